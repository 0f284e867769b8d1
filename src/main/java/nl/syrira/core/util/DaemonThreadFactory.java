package nl.syrira.core.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads, so background work never keeps the program alive.
 */
public class DaemonThreadFactory implements ThreadFactory {

	private final ThreadFactory delegate = Executors.defaultThreadFactory();

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = delegate.newThread(runnable);
		thread.setDaemon(true);
		return thread;
	}
}
