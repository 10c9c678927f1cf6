package stubs;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Fora meter (D40b, or the IR21 thermometer): answers the phone's 8-byte
 * commands from the records its caller gives, the first given being record 0, the newest.
 */
public class ForaMeter extends DeviceEnd implements Runnable {

	private final boolean ir21;
	/** Per record: the time reply's data bytes, then the value reply's. */
	private final List<byte[]> records = new ArrayList<byte[]>();
	private int resend = -1;
	private int hangUp = -1;

	/** An IR21 wakes on the first command and does not answer it. */
	public ForaMeter(String address, boolean ir21) throws IOException {
		super(address, ir21 ? "Fora IR21" : "Fora D40b");
		this.ir21 = ir21;
	}

	public ForaMeter bloodPressure(LocalDateTime time, int systolic, int diastolic, int pulse) {
		return add(time, 0x80, systolic, 0, diastolic, pulse);
	}

	public ForaMeter glucose(LocalDateTime time, int level, int type) {
		return add(time, 0, level, level >> 8, 0, type);
	}

	/** Degrees, sent as tenths. */
	public ForaMeter temperature(LocalDateTime time, double temperature, double ambient) {
		int t = (int) Math.round(temperature * 10);
		int a = (int) Math.round(ambient * 10);
		return add(time, 0, t, t >> 8, a, a >> 8);
	}

	private ForaMeter add(LocalDateTime time, int kind, int... values) {
		int date = (time.getYear() - 2000) << 9 | time.getMonthValue() << 5 | time.getDayOfMonth();
		int clock = time.getHour() << 8 | kind | time.getMinute();
		records.add(new byte[] { (byte) date, (byte) (date >> 8), (byte) clock, (byte) (clock >> 8),
				(byte) values[0], (byte) values[1], (byte) values[2], (byte) values[3] });
		return this;
	}

	/** The next time the phone sends this command, asks for it again (reply 0xE0). */
	public ForaMeter resend(int command) {
		resend = command;
		return this;
	}

	/** When the phone sends this command, drops the link instead of answering. */
	public ForaMeter hangUp(int command) {
		hangUp = command;
		return this;
	}

	public void start() {
		start(this);
	}

	public void run() {
		try {
			for (boolean awake = !ir21;; awake = true) {
				byte[] command = read(8);
				if (command[1] == hangUp) {
					hangUp();
					return;
				}
				if (awake) {
					answer(command);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the link is gone
		}
	}

	private void answer(byte[] command) throws IOException {
		int index = (command[2] & 0xff) | (command[3] & 0xff) << 8;
		byte[] reply = { 0x51, command[1], 0, 0, 0, 0, (byte) 0xa5, 0 };
		if (command[1] == resend) {
			resend = -1;
			reply[1] = (byte) 0xe0;
		} else switch (command[1]) {
		case 0x2b:
			reply[2] = (byte) records.size();
			reply[3] = (byte) (records.size() >> 8);
			break;
		case 0x25:
			System.arraycopy(records.get(index), 0, reply, 2, 4);
			break;
		case 0x26:
			System.arraycopy(records.get(index), 4, reply, 2, 4);
			break;
		}
		for (int i = 0; i < 7; i++) {
			reply[7] += reply[i];
		}
		write(reply);
	}
}
