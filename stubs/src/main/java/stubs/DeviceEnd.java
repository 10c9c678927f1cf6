package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth device's end of the link, under Robolectric, where every RFCOMM
 * socket is the same one: writes go to what the phone reads, reads take what the phone wrote.
 */
public abstract class DeviceEnd {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	protected final BluetoothSocket socket;
	private final OutputStream toPhone;
	private final InputStream fromPhone;
	private boolean connected;

	protected DeviceEnd(String address, String name) throws IOException {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		toPhone = shadowOf(socket).getInputStreamFeeder();
		fromPhone = shadowOf(socket).getOutputStreamSink();
	}

	/** Whether the phone holds the link open. */
	public boolean connected() {
		return socket.isConnected();
	}

	/** Flushed, so that a phone blocked in read() sees the bytes at once. */
	protected void write(byte[] bytes) throws IOException {
		toPhone.write(bytes);
		toPhone.flush();
	}

	/**
	 * Waits for length bytes from the phone, polling, since a blocked read would see an
	 * unflushed write only after up to a second. Ends once the phone has closed the link.
	 */
	protected byte[] read(int length) throws IOException, InterruptedException {
		while (fromPhone.available() < length) {
			if (socket.isConnected()) {
				connected = true;
			} else if (connected) {
				throw new EOFException("the phone closed the link");
			}
			Thread.sleep(5);
		}
		byte[] bytes = new byte[length];
		fromPhone.read(bytes);
		return bytes;
	}

	/** Drops the link from the device's side: the phone's read then ends, past what was sent. */
	public void hangUp() throws IOException {
		toPhone.close();
	}

	/** Runs the device's side of the link on a thread of its own. */
	protected void start(Runnable device) {
		Thread thread = new Thread(device, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}
}
