/*
 * Runs as a broadcasting service that keeps reconnecting to a Bluetooth device, reads every stored
 * temperature reading from it and adds each reading as a temperature and an ambient-temperature
 * observation. onRegisterDataTypes looks up the two observation types and starts a handler loop.
 * Every five seconds the loop starts a new SynchronisationRunnable thread for the address taken
 * from the start intent, unless a thread is still alive or onDestroy has set preventReconnection.
 * That runnable wraps the socket streams in the messenger, runs its handshake, asks for the record
 * count, then fetches each record with two fixed eight-byte command/reply exchanges and hands it
 * to broadcastTemperature.
 */
package fi.pelnotia.soberit.fora;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import eu.mobileguild.bluetooth.BluetoothConnectionRunnable;
import eu.mobileguild.utils.LittleEndian;
import eu.mobileguild.utils.ThreadUtil;

import fi.pelnotia.soberit.sensors.BroadcastingService;
import fi.pelnotia.soberit.sensors.Driver;
import fi.pelnotia.soberit.sensors.generic.GenericObservation;
import fi.pelnotia.soberit.sensors.generic.ObservationKeyname;
import fi.pelnotia.soberit.sensors.generic.ObservationType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang.time.DateUtils;

public class IR21Driver extends BroadcastingService{

	/**
	 * Connection timeout handed to each SynchronisationRunnable; its meaning is defined by
	 * BluetoothConnectionRunnable.
	 */
	private static final int TIMEOUT = 5000;
	/**
	 * Milliseconds between reconnect checks, as passed to postDelayed.
	 */
	private static final long RECONNECT_DELAY = 5000;


	/**
	 * The fully qualified class name, used both as the Driver action in Discover and as the value
	 * of getDriverAction.
	 */
	public final static String ACTION = IR21Driver.class.getName();
	public static final String INTENT_DEVICE_ADDRESS = "device_address";

	// intent stuff
	private String address;
	
	// used for connecting service
	private Thread connectivityThread;
	/**
	 * Replaced whenever a new connection thread starts, so onDestroy always reaches the runnable
	 * of the latest thread.
	 */
	private SynchronisationRunnable synchronisationRunnable;
 	Handler reconnectHandler;
 	private Runnable reconnectRunnable;
 	/**
 	 * Set only in onDestroy; once true, the reconnect loop still reposts itself but never starts
 	 * another thread.
 	 */
 	boolean preventReconnection = false;

	// only one driver
	private ObservationType temperatureType;
	private ObservationType ambientTemperatureType;
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int res = super.onStartCommand(intent, flags, startId);
		// A null intent returns the parent's result and leaves any earlier address in place.
		if (intent == null)
			return res;
		
		// The literal key matches INTENT_DEVICE_ADDRESS.
		address = intent.getStringExtra("device_address");
		Log.d(TAG, "address: " + address);
		return res;
	}

	@Override
	protected void onRegisterDataTypes() {
		super.onRegisterDataTypes();
		
		Log.d(TAG, "onRegisterDataTypes()");
		// Either lookup may yield null, in which case broadcastTemperature skips that value.
		temperatureType = typesMap.get("application/vnd.sensor.temperature");
		ambientTemperatureType = typesMap.get("application/vnd.sensor.ambient_temperature");
			
		
		// The no-argument Handler binds to the calling thread's Looper, so reconnectRunnable runs
		// on that thread, not on the connection thread.
		reconnectHandler = new Handler();
		
		reconnectRunnable = new Runnable() {

			public void run() {
				Log.d(TAG, "reconnectRunnable.run()");
				Log.d(TAG, String.format(
						"preventReconnection %b, connectivityThread %b , isAlive %b",
						preventReconnection,
						connectivityThread == null, 
								connectivityThread != null && connectivityThread.isAlive()
								));

				// A live thread means a sync is still in progress, so no second connection is
				// opened to the same device.
				if (!preventReconnection &&
						(connectivityThread == null || !connectivityThread.isAlive())) {
					synchronisationRunnable = new SynchronisationRunnable(address, TIMEOUT);

					connectivityThread = new Thread (synchronisationRunnable);
					connectivityThread.start();
					
				}
				// run itself again
				reconnectHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
			}};
		
			// Zero delay makes the first connection attempt happen as soon as the handler gets to
			// it.
			reconnectHandler.postDelayed(reconnectRunnable, 0);
	}
	
	@Override
	public void onDestroy () {
		Log.d(TAG, "onDestroy");
		// The loop is removed before the thread is stopped so it cannot start a replacement thread
		// afterwards.
		reconnectHandler.removeCallbacks(reconnectRunnable);
		preventReconnection = true;
		if (connectivityThread != null && connectivityThread.isAlive()) {
			Log.d(TAG, "interrupting");
			
	        // Interrupting makes readMessage throw at its next interrupt check; the stop flag is
	        // the runnable's own signal.
	        connectivityThread.interrupt();
	        synchronisationRunnable.setStopFlag(true);
		}
        super.onDestroy();
	}

	
	
	/**
	 * Describes the driver and its two observation types without a running service; ids are fixed
	 * constants so they stay the same across calls.
	 */
	public static class Discover extends BroadcastingService.Discover{

		@Override
		public ObservationType[] getObservationTypes(Context context) {
			ObservationType[] types = new ObservationType[2];
			
			
			ObservationKeyname[] temperatureKeynames = new ObservationKeyname[1];
		    temperatureKeynames[0] = new ObservationKeyname("temperature", "degrees Celcium", "float");
		    
		    ObservationKeyname[] ambientKeynames = new ObservationKeyname[1];
		    ambientKeynames[0] = new ObservationKeyname("ambient", "degree Celcium", "float");
		    
		    // Fetched once so both types share the same Driver instance.
		    Driver driver = getDriver();

			    
			types[0] = new ObservationType("Fora Temperature", "application/vnd.sensor.temperature" ,
					"Fora IR20 temperature", temperatureKeynames);
			types[0].setId(1325763611000L);
			types[0].setDriver(driver);

			types[1] = new ObservationType("Fora Ambient Temperature", "application/vnd.sensor.ambient_temperature", 
					"Fora IR21 ambient temperatures", ambientKeynames);
			types[1].setId(1325763611030L);
			types[1].setDriver(driver);
			
			return types;
		}

		/**
		 * Builds a new Driver on each call, always with the same action and id.
		 */
		@Override
		public Driver getDriver() {
			Driver driver = new Driver(ACTION);
			driver.setId(1325763611011L);
			return driver;
		}
		
	}

	
	/**
	 * Each value goes into an eight-byte buffer as a little-endian float in the first four bytes,
	 * leaving the rest zero; both observations share the record's time.
	 */
	public void broadcastTemperature (TemperatureRecord record) {

		if (temperatureType != null) {
			byte[] buffer = new byte[8];
			LittleEndian.writeFloat(record.temperature, buffer, 0);
			GenericObservation obs = new GenericObservation(temperatureType.getId(),
					record.time, buffer);
			addObservation(obs);
		}
		
		if (ambientTemperatureType != null) {
			byte[] buffer = new byte[8];
			LittleEndian.writeFloat(record.ambient, buffer, 0);
			GenericObservation obs = new GenericObservation(ambientTemperatureType.getId(),
					record.time, buffer);
			addObservation(obs);
		}
		
	}

	/**
	 * Holds one reading: time in milliseconds from foraTimeToTimestamp, and both temperatures
	 * already divided by 10.
	 */
	class TemperatureRecord {
		long time;
		float temperature;
		float ambient;
		
		protected TemperatureRecord(long time, float temperature, float ambient) {
			this.time = time;
			this.temperature = temperature;
			this.ambient = ambient;
		}
	}
	
	/**
	 * onConnect must have created foraMessenger before read uses it.
	 */
	class SynchronisationRunnable extends BluetoothConnectionRunnable {
		private ForaIR21FormatMessenger foraMessenger;

		public SynchronisationRunnable(String address, int timeout) {
			super (address,timeout);		
		}

		@Override
		protected void onConnect() throws IOException, InterruptedException {
			foraMessenger = new ForaIR21FormatMessenger(socket.getInputStream(),
					socket.getOutputStream());
			foraMessenger.establishCommunication();
	
		}

		@Override
		protected void read() throws IOException, InterruptedException {

			int currentNumberOfRecords;

			// The count is asked for with user 0, while records below are fetched with user 1.
			currentNumberOfRecords = foraMessenger.readStorageNumberOfStoredReadings(0);

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			
			// A count of 0, including the empty reply case, skips the loop; each record is
			// broadcast right after it is read, so an exception midway keeps the earlier ones.
			for (int i = 0; i < currentNumberOfRecords; i++) {
				TemperatureRecord record = 
						foraMessenger.readRecord((byte)1,i);
				// at this point it makes sense to have a transaction
				Log.d(TAG,"Temperature record: " + i);
				Log.d(TAG,"time: " + format.format(record.time));
				Log.d(TAG,"temperature: " + record.temperature);
				Log.d(TAG,"ambient: " + record.ambient);
	
				broadcastTemperature(record);
			}
		}
	}

	/**
	 * Every message is eight bytes: start byte, command, four data bytes, stop byte, checksum.
	 */
	class ForaIR21FormatMessenger {
		private InputStream inputStream;
		private OutputStream outputStream;
		
		// positions in the byte array of a message
		private final int BEGINNING_BYTE = 0;
		private final int CMD_BYTE = 1;
		private final int DATA_0_BYTE = 2;
		private final int DATA_1_BYTE = 3;
		private final int DATA_2_BYTE = 4;
		private final int DATA_3_BYTE = 5;
		private final int STOP_BYTE = 6;
		private final int CHECKSUM_BYTE = 7;
		
		private final static int MESSAGE_LENGTH = 8;
		
		private static final byte MESSAGE_START_BYTE = 0x51;
		private static final byte CMD_STOP_BYTE = (byte) 0xa3;
		private static final int CMD_STORAGE_NUMBER = 0x2b;
		private static final int CMD_READ_RECORD_1 = 0x25;
		private static final int CMD_READ_RECORD_2 = 0x26;
		private static final int ACK_ENTERING_COMMUNICATION = 0x54;
		/**
		 * Replies end with this stop byte, not CMD_STOP_BYTE.
		 */
		private static final byte ACK_STOP_BYTE = (byte) 0xa5;

		/**
		 * Reused for every timestamp; fields foraTimeToTimestamp does not set keep their values
		 * from when the instance was created, apart from those truncate clears.
		 */
		private Calendar calendar = Calendar.getInstance();
	
		public ForaIR21FormatMessenger (InputStream inputStream, OutputStream outputStream) {
			this.inputStream = inputStream;
			this.outputStream = outputStream;
		}

		public void establishCommunication() throws IOException, InterruptedException {
			Log.d(TAG, "establishCommunication");
			
			// first establish communication
			byte[] outgoingMsg = getCommandMessage(CMD_STORAGE_NUMBER, 0, 0,0,0);
			outputStream.write(outgoingMsg);
			Thread.sleep(1000);
			outputStream.write(outgoingMsg);
			Thread.sleep(1000);
			outputStream.write(outgoingMsg);
			Thread.sleep(1000);
			Log.d(TAG, "send requests");
			byte[] incomingMsg = new byte[MESSAGE_LENGTH];
			// read the first answer to prevent processing an old message
			readMessage(incomingMsg);
			Log.d(TAG, "skipped first");
			printMessage(incomingMsg);
			readMessage(incomingMsg);
			Log.d(TAG, "skipped second");
			printMessage(incomingMsg);

			// on this moment the old message stream should have been purged
			
			
		}

		private byte calculateChecksum(byte[] msg) {
			byte checkSum = 0;
			// Sums bytes 0 to 6 with byte wraparound, i.e. modulo 256; for the count request
			// 0x51+0x2b+0xa3 = 287, giving 0x1f.
			for (int i = 0; i < CHECKSUM_BYTE; i++) {
				checkSum += msg[i];
			}
			return checkSum;
		}

		private boolean isResendRequest(byte[] incomingMsg) {
			// Either value in the command byte makes sendMessage send the same request again.
			if (incomingMsg[CMD_BYTE] == (byte)0xe0
					|| incomingMsg[CMD_BYTE] == ACK_ENTERING_COMMUNICATION)
				return true;
			else			
				return false;
		}

		/**
		 * Each data argument keeps only its low eight bits.
		 */
		private byte[] getCommandMessage(int cmd, int data0, int data1,int data2, int data3) {
			byte[] msg = new byte[MESSAGE_LENGTH];
			
			msg[BEGINNING_BYTE] = MESSAGE_START_BYTE;
			msg[CMD_BYTE] = (byte)cmd;
			msg[DATA_0_BYTE] = (byte)data0;
			msg[DATA_1_BYTE] = (byte)data1;
			msg[DATA_2_BYTE] = (byte)data2;
			msg[DATA_3_BYTE] = (byte)data3;
			msg[STOP_BYTE] = CMD_STOP_BYTE;
			// Gives the same value as calculateChecksum, because the sign-extended stop byte wraps
			// to 0xa3 once cast to byte.
			msg[CHECKSUM_BYTE] = (byte) (MESSAGE_START_BYTE + cmd + data0 + data1 + data2 + data3 + CMD_STOP_BYTE);
			return msg;
		}

		
		public int readStorageNumberOfStoredReadings(int user) throws IOException, InterruptedException {
			byte[] response = null;
	
			byte[] outgoingMsg = getCommandMessage(CMD_STORAGE_NUMBER, user, 0,0,0);
			printMessage(outgoingMsg);
			

			response = sendMessage (outgoingMsg);

			printMessage(response);
			
			if (isEmptyResponse(response))
				
				return 0;
			
			// Data bytes 0 and 1 form the count low byte first; bytes 0x05, 0x01 give 261.
			return LittleEndian.readUnsignedWord(DATA_0_BYTE, response);
		}
		
		private boolean isEmptyResponse(byte[] response) {
			// Matches only this one exact reply, all data zero with checksum 0x1a, which is
			// treated as no stored readings.
			if (response[BEGINNING_BYTE] == MESSAGE_START_BYTE && response[CMD_BYTE] == CMD_READ_RECORD_2
					&& response[DATA_0_BYTE]==0 && response[DATA_1_BYTE]==0
					&& response[DATA_2_BYTE]==0 && response[DATA_3_BYTE]==0
					&& response[STOP_BYTE]==ACK_STOP_BYTE && response[CHECKSUM_BYTE]==0x1a)
				return true;
			else
				return false;
		}

		
		
		private void readMessage(byte[] incomingMsg)
				throws InterruptedException, IOException {
			int bytesRead = 0;
			// read may return fewer bytes than asked, so it loops until all eight have arrived,
			// checking for interruption before each blocking read.
			while (bytesRead  < MESSAGE_LENGTH) {
				ThreadUtil.throwIfInterruped();
				int read = inputStream.read(incomingMsg, bytesRead , MESSAGE_LENGTH - bytesRead);
				if (read == -1)
					throw new IOException("end of stream");
				bytesRead += read;
			}
		}

		// sends the message out and gets the incoming message	
		// takes care of re-requesting
		private byte[] sendMessage(byte[] msg) throws IOException, InterruptedException {
			byte[] response = new byte[MESSAGE_LENGTH];

			// The whole request is rewritten for every bad or resend reply; there is no retry
			// count, so only an acceptable reply or an exception ends the loop.
			do {
				outputStream.write(msg);
				readMessage(response);
			} while (isResendRequest(response)
					|| response[CHECKSUM_BYTE] != calculateChecksum(response));
			return response;
		}

		public TemperatureRecord readRecord(byte user, int position) throws IOException, InterruptedException {
			byte[] outgoingMsg;
		
			// get timestamp
			outgoingMsg = getCommandMessage(CMD_READ_RECORD_1, 0, 0,0, user);
			// The position overwrites data bytes 0 and 1 little-endian, e.g. 300 becomes 0x2c,
			// 0x01, so the checksum built with zeros must be recomputed.
			LittleEndian.writeWord(position, DATA_0_BYTE, outgoingMsg);
			outgoingMsg[CHECKSUM_BYTE] = calculateChecksum(outgoingMsg);
			
			byte[] incomingMsg = sendMessage(outgoingMsg);
			Log.d(TAG, "timeInformation: ");
			printMessage(incomingMsg);
			long time = foraTimeToTimestamp(incomingMsg);
			Log.d(TAG, "timestmap: " + time);
			
			outgoingMsg = getCommandMessage(CMD_READ_RECORD_2, 0, 0,0, user);
			LittleEndian.writeWord(position, DATA_0_BYTE, outgoingMsg);
			outgoingMsg[CHECKSUM_BYTE] = calculateChecksum(outgoingMsg);
			incomingMsg = sendMessage(outgoingMsg);

			
			// Raw words are tenths of a degree; 0x0172 is 370, giving 37.0.
			return new TemperatureRecord(time,
					LittleEndian.readUnsignedWord(DATA_0_BYTE, incomingMsg)/10f,
					LittleEndian.readUnsignedWord(DATA_2_BYTE, incomingMsg)/10f);
		}

		private void printMessage(byte[] msg) {
	    	StringBuilder out = new StringBuilder();
			for (int i =0; i < msg.length; i++) {			
				// Prints each byte as unpadded hex followed by a colon; the last colon is cut off
				// below.
				out.append(String.format("%x:", msg[i]));
			}

			Log.d(TAG, "message: " + out.substring(0, out.length()-1));
		}

		private long foraTimeToTimestamp(byte[] msg) {

			// The first word packs the year offset in bits 9 to 15, the month in bits 5 to 8 and
			// the day in bits 0 to 4; 0x1865 gives offset 12, month 3, day 5.
			int bitset = LittleEndian.readUnsignedWord(DATA_0_BYTE, msg);
			int year = 2000+((bitset & 0xff00)>>>9);  // >>> fills upper gaps with 0
			int month = (bitset & 0x1e0)>>>5; 
			int day = bitset & 0x1f;
			bitset = LittleEndian.readUnsignedWord(DATA_2_BYTE, msg);
			// The second word has the hour in bits 8 to 12 and the minute in bits 0 to 5; 0x0E1E
			// gives 14:30.
			int hour = (bitset & 0x1f00) >> 8;
			int minute = bitset & 0x3f;
			
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			// Calendar months start at 0, so the device month is lowered by one.
			calendar.set(Calendar.MONTH, month - 1);
			calendar.set(Calendar.YEAR, year);
			
			// truncate returns a new Calendar with seconds and milliseconds zeroed, which replaces
			// the shared field.
			calendar = DateUtils.truncate(calendar,Calendar.MINUTE);
			
			return calendar.getTimeInMillis();
		}		
	}

	@Override
	public String getDriverAction() {
		// Same action string that Discover.getDriver puts on the Driver.
		return ACTION;
	}		

}
