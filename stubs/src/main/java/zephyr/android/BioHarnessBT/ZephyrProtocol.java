package zephyr.android.BioHarnessBT;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Zephyr BioHarness SDK, which can't be had. Asks the strap for the enabled
 * packet types, and once it has a listener reads frames (STX, message id, length, payload, CRC,
 * ETX) and hands each to its listeners, until the link is closed.
 */
public class ZephyrProtocol {

	private static final String TAG = "ZephyrProtocol";
	private static final int STX = 0x02;
	private static final int ETX = 0x03;
	private static final int SET_GENERAL_DATA = 0x14;
	private static final int SET_BREATHING = 0x15;

	private final BluetoothSocket comms;
	private final List<ZephyrPacketListener> listeners = new CopyOnWriteArrayList<ZephyrPacketListener>();
	private Thread reader;

	public ZephyrProtocol(BluetoothSocket comms, PacketTypeRequest request) {
		this.comms = comms;
		try {
			OutputStream out = comms.getOutputStream();
			if (request.GP_ENABLE) {
				out.write(frame(SET_GENERAL_DATA, new byte[] { 1 }));
			}
			if (request.BREATHING_ENABLE) {
				out.write(frame(SET_BREATHING, new byte[] { 1 }));
			}
			out.flush();
		} catch (IOException e) {
			Log.d(TAG, "request failed: " + e);
		}
	}

	/** A frame of the strap's link, its CRC the CRC-8 (polynomial 0x8C) of the payload. */
	public static byte[] frame(int msgId, byte[] payload) {
		byte[] frame = new byte[payload.length + 5];
		frame[0] = STX;
		frame[1] = (byte) msgId;
		frame[2] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		int crc = 0;
		for (byte b : payload) {
			crc ^= b & 0xff;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8c : crc >>> 1;
			}
		}
		frame[payload.length + 3] = (byte) crc;
		frame[payload.length + 4] = ETX;
		return frame;
	}

	public synchronized void addZephyrPacketEventListener(ZephyrPacketListener listener) {
		listeners.add(listener);
		if (reader == null) {
			reader = new Thread(new Runnable() {
				public void run() {
					readFrames();
				}
			}, TAG);
			reader.start();
		}
	}

	private void readFrames() {
		try {
			InputStream in = comms.getInputStream();
			while (true) {
				if (next(in, 1)[0] != STX) {
					continue;
				}
				int msgId = next(in, 1)[0] & 0xff;
				byte[] payload = next(in, next(in, 1)[0] & 0xff);
				next(in, 2); // CRC and ETX
				ZephyrPacketEvent event = new ZephyrPacketEvent(new ZephyrPacketArgs(msgId, payload));
				for (ZephyrPacketListener listener : listeners) {
					listener.ReceivedPacket(event);
				}
			}
		} catch (IOException | InterruptedException e) {
			Log.d(TAG, "reading ended: " + e);
		}
	}

	/** Polls for the bytes, so that closing the link ends a wait for them. */
	private byte[] next(InputStream in, int length) throws IOException, InterruptedException {
		while (in.available() < length) {
			if (!comms.isConnected()) {
				throw new IOException("link closed");
			}
			Thread.sleep(10);
		}
		byte[] bytes = new byte[length];
		in.read(bytes);
		return bytes;
	}
}
