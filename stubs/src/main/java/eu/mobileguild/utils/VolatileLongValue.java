package eu.mobileguild.utils;

/**
 * Stand-in for the mobileguild utility library, which can't be had: a value that holds for
 * validityMs after it was set.
 */
public class VolatileLongValue {

	public int value;
	public long lastUpdateTime;
	private long validityMs;

	public VolatileLongValue(long validityMs) {
		this.validityMs = validityMs;
	}

	/**
	 * True while the value was set less than validityMs before now.
	 */
	public boolean hasValue(long now) {
		return now - lastUpdateTime < validityMs;
	}
}
