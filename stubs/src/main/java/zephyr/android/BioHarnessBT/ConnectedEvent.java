package zephyr.android.BioHarnessBT;

/**
 * Stand-in for the Zephyr BioHarness SDK, which can't be had: names what has connected.
 */
public class ConnectedEvent<T> {

	private final T source;

	public ConnectedEvent(T source) {
		this.source = source;
	}

	public T getSource() {
		return source;
	}
}
