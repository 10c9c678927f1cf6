package stubs;

import java.io.IOException;

/**
 * Stand-in for the Zephyr HxM heart-rate strap: writes a 60-byte record for each reading its
 * caller gives.
 */
public class HxMStrap extends DeviceEnd {

	public HxMStrap(String address) throws IOException {
		super(address, "HXM000001");
	}

	/** One record: heart rate in byte 12, the stride counter (0 to 127) in byte 54. */
	public void send(int heartRate, int strides) throws IOException {
		byte[] record = new byte[60];
		record[0] = 0x02;
		record[1] = 0x26;
		record[2] = 55;
		record[12] = (byte) heartRate;
		record[54] = (byte) strides;
		record[59] = 0x03;
		write(record);
	}
}
