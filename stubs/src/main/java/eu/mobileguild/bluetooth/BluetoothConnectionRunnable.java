package eu.mobileguild.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the mobileguild Bluetooth library, which can't be had. Opens an RFCOMM socket
 * to the device, then reads until stopped; an IOException or an interruption ends the run.
 */
public abstract class BluetoothConnectionRunnable implements Runnable {

	private static final String TAG = "BluetoothConnection";
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	protected String address;
	protected int timeout;
	protected BluetoothSocket socket;
	private volatile boolean stopFlag;

	public BluetoothConnectionRunnable(String address, int timeout) {
		this.address = address;
		this.timeout = timeout;
	}

	public void setStopFlag(boolean stopFlag) {
		this.stopFlag = stopFlag;
	}

	/** Called once the socket is connected. */
	protected abstract void onConnect() throws IOException, InterruptedException;

	/** Called over and over while the link runs. */
	protected abstract void read() throws IOException, InterruptedException;

	public void run() {
		try {
			socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
					.createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
			onConnect();
			while (!stopFlag && !Thread.currentThread().isInterrupted()) {
				read();
			}
		} catch (IOException e) {
			Log.d(TAG, "connection to " + address + " ended: " + e);
		} catch (InterruptedException e) {
			Log.d(TAG, "connection to " + address + " interrupted");
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					Log.d(TAG, "close failed: " + e);
				}
			}
		}
	}
}
