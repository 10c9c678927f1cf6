package stubs;

import eu.mobileguild.utils.LittleEndian;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import zephyr.android.BioHarnessBT.ZephyrProtocol;

/**
 * Stand-in for the Zephyr BioHarness chest strap: once asked for general data (request 0x14,
 * payload 1), writes a general data packet (0x20) for each reading its caller gives.
 */
public class BioHarnessStrap extends DeviceEnd implements Runnable {

	private final List<byte[]> packets = new ArrayList<byte[]>();

	public BioHarnessStrap(String address) throws IOException {
		super(address, "BH BHT000001");
	}

	public BioHarnessStrap reading(LocalDateTime time, int heartRate, double respirationRate, double skinTemperature) {
		byte[] payload = new byte[53];
		LittleEndian.writeWord(time.getYear(), 1, payload);
		payload[3] = (byte) time.getMonthValue();
		payload[4] = (byte) time.getDayOfMonth();
		LittleEndian.writeInt((int) (time.toLocalTime().toNanoOfDay() / 1000000), payload, 5);
		LittleEndian.writeWord(heartRate, 9, payload);
		LittleEndian.writeWord((int) Math.round(respirationRate * 10), 11, payload);
		LittleEndian.writeWord((int) Math.round(skinTemperature * 10), 13, payload);
		packets.add(ZephyrProtocol.frame(0x20, payload));
		return this;
	}

	public void start() {
		start(this);
	}

	public void run() {
		try {
			while (true) {
				if (read(1)[0] != 0x02) {
					continue;
				}
				int msgId = read(1)[0];
				byte[] payload = read(read(1)[0]);
				read(2);
				if (msgId == 0x14 && payload[0] == 1) {
					for (byte[] packet : packets) {
						write(packet);
					}
					return;
				}
			}
		} catch (IOException | InterruptedException e) {
			// the link is gone
		}
	}
}
