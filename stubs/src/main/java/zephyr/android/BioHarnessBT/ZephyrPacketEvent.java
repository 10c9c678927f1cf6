package zephyr.android.BioHarnessBT;

/**
 * Stand-in for the Zephyr BioHarness SDK, which can't be had: carries one packet.
 */
public class ZephyrPacketEvent {

	private final ZephyrPacketArgs packet;

	public ZephyrPacketEvent(ZephyrPacketArgs packet) {
		this.packet = packet;
	}

	public ZephyrPacketArgs getPacket() {
		return packet;
	}
}
