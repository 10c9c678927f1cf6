/*
 * Runs as a broadcasting service that keeps a Bluetooth link to a heart-rate sensor and turns its
 * fixed-size records into pulse and stride observations. A handler loop started by
 * onRegisterDataTypes fires at once and then every RECONNECT_DELAY ms, starting a
 * SynchronisationRunnable thread whenever none is alive and an address is set. That runnable's
 * read loop feeds HxMStreamParser, and each complete 60-byte record yields a pulse value and a
 * stride delta passed to broadcastPulse and broadcastStrides. onStartCommand must supply the
 * address and timeout before the loop can connect, and onDestroy stops both the loop and the
 * thread.
 */
package fi.pelnotia.soberit.sensors.hxm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import eu.mobileguild.bluetooth.BluetoothConnectionRunnable;
import eu.mobileguild.utils.DataTypes;
import eu.mobileguild.utils.VolatileLongValue;

import fi.pelnotia.soberit.sensors.BroadcastingService;
import fi.pelnotia.soberit.sensors.Driver;
import fi.pelnotia.soberit.sensors.generic.GenericObservation;
import fi.pelnotia.soberit.sensors.generic.ObservationKeyname;
import fi.pelnotia.soberit.sensors.generic.ObservationType;

import java.io.IOException;
import java.io.InputStream;

/**
 * Driver for the Zephyr HxM sensor. Connects over Bluetooth, reads pulse and strides from the sensor's records and
 * broadcasts them as observations.
 */
public class HxMDriver extends BroadcastingService {

	/**
	 * Milliseconds without a complete record before the read loop stops itself; used when the
	 * start intent carries no timeout extra.
	 */
	private static final int DEFAULT_TIMEOUT = 10000;

	public static final String ACTION = HxMDriver.class.getName();

	public String getDriverAction() {
		return ACTION;
	}

	private ObservationType pulseType;
	private ObservationType stridesType;

	protected Thread connectivityThread;
	private BluetoothConnectionRunnable synchronisationRunnable;

	/**
	 * Address to the Bluetooth sensor.
	 */
	protected String address;

	/**
	 * Timeout for sensor's data receiving.
	 */
	private int timeout;

	/**
	 * Delay between connection checks.
	 */
	protected static final long RECONNECT_DELAY = 15000;

	public static final String INTENT_DEVICE_ADDRESS = "device address";

	public static final String INTENT_TIMEOUT = "timeout";


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int res = super.onStartCommand(intent, flags, startId);

		// A null intent means the service was restarted by the system, so the address and timeout
		// from the last start are kept.
		if (intent == null) {
			return res;
		}

		address = intent.getStringExtra(INTENT_DEVICE_ADDRESS);		
		timeout = intent.getIntExtra(INTENT_TIMEOUT, DEFAULT_TIMEOUT);

	    Log.d(TAG,  String.format("address : %s, timeout: %d", address, timeout));

		return res;
	}	
	
    protected int provideBluetoothAddressMessage = -1;    
    
    /**
     * Set by onDestroy so that a reconnect pass already running neither starts a thread nor posts
     * itself again.
     */
    protected boolean preventReconnection = false;

	/**
	 * this method is called to let service register data that it can provide
	 */
	@Override
	protected void onRegisterDataTypes() {
		super.onRegisterDataTypes();

		Log.d(TAG, "onRegisterDataTypes()");

		// These keys must match the MIME types declared in Discover.getObservationTypes, or the
		// lookups yield null.
		pulseType = typesMap.get("application/vnd.sensor.pulse");
		stridesType = typesMap.get("application/vnd.sensor.strides");

		Log.d(TAG, "pulseTypeId : " + pulseType.getId());
		Log.d(TAG, "pulseTypeId : " + pulseType.getName());

		Log.d(TAG, "stridesTypeId : " + stridesType.getId());
		Log.d(TAG, "stridesTypeId : " + stridesType.getName());

        reconnectHandler = new Handler();
        reconnectRunnable = new Runnable() {

			@Override
			public void run() {
                Log.d(TAG, "reconnectRunnable.run() " + preventReconnection);

                // With no address the pass only shows a toast, and keeps repeating it every
                // RECONNECT_DELAY until an address arrives.
                if (address == null || address.trim().length() == 0) {                	
                	String message = (provideBluetoothAddressMessage == -1) ? "Please, specify bluetooth address." : getString(provideBluetoothAddressMessage);
					Toast.makeText(HxMDriver.this, message, Toast.LENGTH_LONG).show();					
                }				
                else {
					// Only one connection thread exists at a time; a live thread is left alone,
					// and a new one starts only after the previous has ended.
					if (!preventReconnection && (connectivityThread == null || !connectivityThread.isAlive())) {
						synchronisationRunnable =  
								new SynchronisationRunnable(
										address, 
										timeout, 
										pulseType != null,
										stridesType != null								
										);
						connectivityThread = new Thread(synchronisationRunnable);
						connectivityThread.start();
					}
                }
				if (!preventReconnection) {
                    reconnectHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
                }
			}
        };

        // A zero delay makes the first connection attempt happen as soon as the main looper runs
        // this, not after 15 s.
        reconnectHandler.postDelayed(reconnectRunnable, 0);

	}

	private Handler reconnectHandler;
	private Runnable reconnectRunnable;


	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");

        // Removing the pending pass first, then raising preventReconnection, keeps the loop from
        // restarting the thread being stopped.
        reconnectHandler.removeCallbacks(reconnectRunnable);


        preventReconnection = true;
		if (connectivityThread != null && connectivityThread.isAlive()) {		
			Log.d(TAG, "interrupting");			
			connectivityThread.interrupt();
			synchronisationRunnable.setStopFlag(true);
		}

		super.onDestroy();
	}
	
	/**
	 * Broadcast strides
	 * 
	 * @param strides - get from device in the form of value from previous measure
	 */
	public void broadcastStrides(long time, int strides) {
		Log.d(TAG, "broadcastStrides " + strides);

		// The count is packed into four bytes at offset 0, the payload format GenericObservation
		// carries.
		byte[] values = new byte[4];
		DataTypes.intToByteArray(strides, values, 0);

		GenericObservation observation = new GenericObservation(stridesType.getId(), time, values);
		addObservation(observation);
	}	

	/**
	 * Broadcast pulse
	 */
	public void broadcastPulse(long time, int pulse) {		
		Log.d(TAG, "broadcastPulse " + pulse);

		byte[] values = new byte[4];
		DataTypes.intToByteArray(pulse, values, 0);

		GenericObservation observation = new GenericObservation(pulseType.getId(), time, values);
		addObservation(observation);
	}			
	

	class SynchronisationRunnable extends BluetoothConnectionRunnable {

		private HxMStreamParser parser;

		private boolean searchPulse;
		private boolean searchStrides;

		/**
		 * Stays -1 until the first complete record, so the timeout check cannot fire while waiting
		 * for the first data.
		 */
		private long lastCompleteRecordReceived = -1;
		
		public SynchronisationRunnable(String address, int timeout, boolean searchPulse, boolean searchStrides) {
			super(address, timeout);
			this.address = address;
			this.timeout = timeout;
			this.searchPulse = searchPulse;
			this.searchStrides = searchStrides;
		}				
		
		//=============================================================================================
		/**
		 * Creates a parser for the socket's input stream.
		 */
		@Override
		protected void onConnect() throws IOException {
			parser = new HxMStreamParser(socket.getInputStream());
		}

		@Override
		protected void read() throws IOException, InterruptedException {		
			long now = System.currentTimeMillis();
			// Example with the default timeout: a last record at t and a read at t+10001 ms gives
			// 10001 > 10000, so the stop flag is set instead of reading.
			if (lastCompleteRecordReceived != -1 && now - lastCompleteRecordReceived > timeout) {
				Log.d(TAG, String.format("last: %d, timeout: %d", (now - lastCompleteRecordReceived), timeout));
				setStopFlag(true);
			}
			else {
				parser.read();
				if (parser.isRecordComplete()) {										
					// reset only rewinds bufferPos; the bytes stay in the buffer, so the getters
					// below still see this record.
					parser.reset();
					lastCompleteRecordReceived = now;
					// pulse
					if (searchPulse) { 
						broadcastPulse(now, parser.getPulse());				
					}

					// strides
					if (searchStrides) { 
						int strides = readStrides(now);						
						broadcastStrides(now, strides);
					}					
				}
			}
		}

		/**
		 * We would like to calculate the difference between two reads of strides.
		 * The strides counter from the device wraps around at 128.
		 */
	    private VolatileLongValue volatileStrides = new VolatileLongValue(2000);
		/**
		 * Returns the stride change since the previous count, or 0 when no count is held. Either
		 * way the current count becomes the reference for the next read.
		 */
		protected int readStrides(long now) {					
			int newStridesValue = parser.getStrides();
			if (volatileStrides.hasValue(now)) {
				int difference;	
				// counter wrapped around
				if (volatileStrides.value > newStridesValue) {
					difference = HxMStreamParser.HXM_MAX_STRIDES - volatileStrides.value + newStridesValue;
				}
				else {
					difference = newStridesValue - volatileStrides.value; 
				}

				// The stored count and time are refreshed on every call, so each delta is measured
				// against the record just before it.
				volatileStrides.value = newStridesValue;
				volatileStrides.lastUpdateTime = now;
				return difference;    
			}
			else {
				volatileStrides.value = newStridesValue;
				volatileStrides.lastUpdateTime = now; 
			}
			return 0;
		}
	}

	class HxMStreamParser {		
		/**
		 * Records are cut purely by byte count: every 60 bytes read form one record, and no byte
		 * inside is checked to find a boundary.
		 */
		private static final int RECORD_LENGTH = 60;

		private static final int HXM_PULSE_BYTE = 12;				
		private static final int HXM_STRIDES_BYTE = 54;

		private InputStream stream;
		
		private byte [] buffer = new byte[RECORD_LENGTH];
		private int bufferPos = 0;

		public HxMStreamParser(InputStream stream) {
			this.stream = stream;			
		}

		public void read() throws IOException {			
			// Asks only for the bytes still missing from the record, so one call never reads past
			// the end of the buffer; a short read leaves the record incomplete for the next call.
			int bytesRead = stream.read(buffer, bufferPos, RECORD_LENGTH - bufferPos);
			// A read result of -1 means the stream has closed; it is turned into an IOException
			// for the connection runnable.
			if (bytesRead == -1) {
				throw new IOException("end of stream");
			}
			bufferPos += bytesRead;
		}

		public boolean isRecordComplete() {
			if (bufferPos == RECORD_LENGTH) {
				return true;
			}
			return false;
		}
		
		public void reset() {
			bufferPos = 0;
		}

		//=============================================================================================
		public int getPulse() {
		    Log.d(TAG, "pulse" + buffer[HXM_PULSE_BYTE]);
			return DataTypes.readUnsignedByte(HXM_PULSE_BYTE, buffer);
		}
		
		public static final int HXM_MAX_STRIDES = 128;
		private int oldStrides = 0;
		
		public int getStrides() {
			return DataTypes.readUnsignedByte(HXM_STRIDES_BYTE, buffer);
		}
	}
	
	//=============================================================================================
	public static class Discover extends BroadcastingService.Discover {

		@Override
		public ObservationType[] getObservationTypes(Context context) {

			// Index 0 is the pulse type and index 1 the strides type; the fixed ids set below are
			// what the observations are broadcast under.
			ObservationType[] observationTypes = new ObservationType[2];

			ObservationKeyname[] keynames = new ObservationKeyname[] {
					new ObservationKeyname("pulse", "bpm", "integer")
			};

			observationTypes[0] = new ObservationType("HxM Pulse", "application/vnd.sensor.pulse", "Zephyr HxM",
					keynames);
			observationTypes[0].setId(1312111477000l);			
			
			keynames = new ObservationKeyname[] {
					new ObservationKeyname("strides", "steps", "integer")
			};
			
			observationTypes[1] = new ObservationType("HxM Strides", "application/vnd.sensor.strides", "Zephyr HxM",
					keynames);
			observationTypes[1].setId(1312111478000l);						

			// Every type is tied to the same Driver instance built by getDriver.
			Driver driver = getDriver();
			for (ObservationType type : observationTypes) {
				type.setDriver(driver);
			}

			return observationTypes;
		}

		@Override
		public Driver getDriver() {
			// The driver is named by the class name, which equals ACTION, and gets a fixed id; a
			// new instance is built on every call.
			Driver driver = new Driver(HxMDriver.class.getName());
			driver.setId(1311951140000l);
			return driver;
		}
	}	
}
