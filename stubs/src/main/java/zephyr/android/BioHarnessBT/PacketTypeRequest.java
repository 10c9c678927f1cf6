package zephyr.android.BioHarnessBT;

/**
 * Stand-in for the Zephyr BioHarness SDK, which can't be had: the packet types to ask the
 * strap for.
 */
public class PacketTypeRequest {

	public boolean GP_ENABLE;
	public boolean BREATHING_ENABLE;
	public boolean LOGGING_ENABLE;
}
