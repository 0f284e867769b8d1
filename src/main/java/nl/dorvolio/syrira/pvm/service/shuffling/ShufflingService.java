/*
 * Contract for reordering a raw list while reporting to a progress tracker.
 */
package nl.dorvolio.syrira.pvm.service.shuffling;

import java.util.List;

import nl.dorvolio.syrira.pvm.core.ProgressTracker;

public interface ShufflingService {
	void shuffle(List items, ProgressTracker progressTracker);
}
