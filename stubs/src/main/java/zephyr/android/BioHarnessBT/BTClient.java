package zephyr.android.BioHarnessBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Zephyr BioHarness SDK, which can't be had: connects an RFCOMM socket to the
 * strap, then tells its listeners; the thread lives as long as the link.
 */
public class BTClient extends Thread {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter adapter;
	private final String address;
	private final List<ConnectListenerImpl> listeners = new CopyOnWriteArrayList<ConnectListenerImpl>();
	private BluetoothDevice device;
	private BluetoothSocket comms;

	public BTClient(BluetoothAdapter adapter, String address) {
		this.adapter = adapter;
		this.address = address;
	}

	public void addConnectedEventListener(ConnectListenerImpl listener) {
		listeners.add(listener);
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public BluetoothSocket getComms() {
		return comms;
	}

	@Override
	public void run() {
		try {
			device = adapter.getRemoteDevice(address);
			comms = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			comms.connect();
		} catch (IOException e) {
			Log.d("BTClient", "connecting to " + address + " failed: " + e);
			return;
		}
		for (ConnectListenerImpl listener : listeners) {
			listener.Connected(new ConnectedEvent<BTClient>(this));
		}
		while (comms.isConnected()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Ends the link, and with it the reading of any protocol on it. */
	public void Close() {
		try {
			if (comms != null) {
				comms.close();
			}
		} catch (IOException e) {
			Log.d("BTClient", "close failed: " + e);
		}
	}
}
