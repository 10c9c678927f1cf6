package zephyr.android.BioHarnessBT;

/**
 * Stand-in for the Zephyr BioHarness SDK, which can't be had: told when a BTClient has
 * connected.
 */
public class ConnectListenerImpl {

	public ConnectListenerImpl(Object handler, Object owner) {
	}

	public void Connected(ConnectedEvent<BTClient> eventArgs) {
	}
}
