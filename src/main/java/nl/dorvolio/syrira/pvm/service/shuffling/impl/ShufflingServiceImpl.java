package nl.dorvolio.syrira.pvm.service.shuffling.impl;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.service.shuffling.ShufflingService;

/**
 * Shuffles the list in place with a secure random source, so the order of the output says
 * nothing about the order of the input.
 */
public class ShufflingServiceImpl implements ShufflingService {

	private final SecureRandom random = new SecureRandom();

	@Override
	public void shuffle(List items, ProgressTracker progressTracker) {
		Collections.shuffle(items, random);
	}
}
