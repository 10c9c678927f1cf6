package eu.mobileguild.utils;

/**
 * Stand-in for the mobileguild utility library, which can't be had.
 */
public class ThreadUtil {

	/**
	 * Throws when the current thread was interrupted, clearing its flag.
	 */
	public static void throwIfInterruped() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}
}
