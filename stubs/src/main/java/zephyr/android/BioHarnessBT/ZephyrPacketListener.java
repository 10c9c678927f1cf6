package zephyr.android.BioHarnessBT;

/**
 * Stand-in for the Zephyr BioHarness SDK, which can't be had: hears the packets a
 * ZephyrProtocol reads.
 */
public interface ZephyrPacketListener {

	void ReceivedPacket(ZephyrPacketEvent eventArgs);
}
