/*
 * A background service that polls a Bluetooth blood pressure and glucose meter and publishes the
 * readings it finds as observations. A handler loop, started in onRegisterDataTypes, runs every
 * 5000 ms and starts a new SynchronisationRunnable thread whenever no earlier one is alive. That
 * runnable wraps the socket streams in a messenger in onConnect, then in read asks for the stored
 * record count and fetches records by ascending index until one of each wanted kind is seen. The
 * messenger exchanges 8-byte frames ending in a byte-sum checksum and repeats a request until a
 * valid reply arrives. onDestroy stops the loop and interrupts the running thread.
 */
package fi.pelnotia.soberit.fora;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import eu.mobileguild.bluetooth.BluetoothConnectionRunnable;
import eu.mobileguild.utils.DataTypes;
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

public class ForaDriver extends BroadcastingService{
	private Thread connectivityThread;
	/**
	 * Created in onRegisterDataTypes and used again in onDestroy, so onDestroy relies on
	 * onRegisterDataTypes having run first.
	 */
	Handler reconnectHandler;
	boolean preventReconnection = false;
	/**
	 * The fully qualified class name, used both as the Driver action in Discover and as the value
	 * of getDriverAction.
	 */
	public static final String ACTION = ForaDriver.class.getName();
	

	/**
	 * time is in epoch milliseconds as built by foraTimeToTimestamp, so it always has zero seconds
	 * and milliseconds.
	 */
	abstract class Record{
		long time;
		protected Record(long time) {
			super();
			this.time = time;
		}
	}
	class GlucoseRecord extends Record{
		/**
		 * type is the low two bits of data byte 3 of the measurement reply, so 0 to 3; level is
		 * the unsigned word at data bytes 0 and 1.
		 */
		int type;
		int level;
		public GlucoseRecord(long time, int type, int level) {
			super(time);
			this.type = type;
			this.level = level;
		}
	}
	
	class BloodPressureRecord extends Record{
		/**
		 * Each value comes from a single unsigned byte of the measurement reply, so each lies in 0
		 * to 255.
		 */
		int systolic;
		int diastolic;
		int pulse;
		public BloodPressureRecord(long time, int systolic, int diastolic, int pulse) {
			super(time);
			this.systolic = systolic;
			this.diastolic = diastolic;
			this.pulse = pulse;
		}
		
	}
	
	/**
	 * Every outgoing frame starts with 'Q' and has byte 163 at the stop position. The one Calendar
	 * is reused by every timestamp conversion, so a messenger must be used by one thread at a
	 * time.
	 */
	class ForaD40FormatMessenger{
		private static final int MESSAGE_LENGTH = 8;
		private final int BEGINNING_BYTE = 0;
		private final int CMD_BYTE = 1;
		private final int DATA_0_BYTE = 2;
		private final int DATA_1_BYTE = 3;
		private final int DATA_2_BYTE = 4;
		private final int DATA_3_BYTE = 5;
		private final int STOP_BYTE = 6;
		private final int CHECKSUM_BYTE = 7;
		
		/**
		 * These are the values recordType can return, taken from bit 7 of the time word.
		 */
		private static final int GLUCOSE = 0;
		private static final int BLOOD_PRESSURE = 1;
		
		private Calendar calendar = Calendar.getInstance();
		
		private InputStream inputStream;
		private OutputStream outputStream;
		
		public ForaD40FormatMessenger(InputStream inputStream, OutputStream outputStream) {
			this.inputStream = inputStream;
			this.outputStream = outputStream;		
		}
		
		// Checksum is the byte sum of all bytes preceding the checksum byte.
		private byte calculateChecksum(byte[] msg){
			// Byte addition wraps modulo 256. For example, 'Q', '%', 0, 0, 1, 0, 163 sums to
			// 81+37+1+163 = 282, which is stored as 26.
			byte checksum = 0;
			for(int i = 0; i < MESSAGE_LENGTH - 1; i++){
				checksum += msg[i];
			}

			return checksum;
		}

		private boolean isResendRequest(byte[] incomingMsg){
			// The cast is needed because bytes are signed, so 224 is held as -32; a 'T' reply also
			// counts as a resend request here.
			if (incomingMsg[CMD_BYTE] == (byte) 224 || incomingMsg[CMD_BYTE] == 'T' ){
				return true;
			} else {
				return false;
			}
		}

		public int readStorageNumberOfStoredReadings(byte user) throws IOException, InterruptedException   {

			byte[] incomingMsg = null;
			byte[] outgoingMsg = new byte[MESSAGE_LENGTH];
			outgoingMsg[BEGINNING_BYTE] = 'Q';
			outgoingMsg[CMD_BYTE] = '+';
			// Data bytes 1 to 3 stay zero from array creation.
			outgoingMsg[DATA_0_BYTE] = user;
			outgoingMsg[STOP_BYTE] = (byte) 163;
			// 287 is 'Q' (81) + '+' (43) + 163, the same sum calculateChecksum would give. The cast
			// keeps the low 8 bits, so user 0 gives 31.
			outgoingMsg[CHECKSUM_BYTE] = (byte) (287+user);

			printMessage(outgoingMsg);

			incomingMsg = sendForResponse(outgoingMsg);

			printMessage(incomingMsg);

			// A reply that matches the fixed frame in isEmptyResponse yields 0; any other reply is
			// read as an unsigned word at data bytes 0 and 1, so 0 to 65535.
			if(isEmptyResponse(incomingMsg)){
				return 0;
			}else{
				return DataTypes.readUnsignedWord(DATA_0_BYTE, incomingMsg);
			}
		}
		
		private boolean isEmptyResponse(byte[] response) {
			if( response[BEGINNING_BYTE] == 'Q' && 
				response[CMD_BYTE] == '&' &&
				response[DATA_0_BYTE] == 0 &&
				response[DATA_1_BYTE] == 0 &&
				response[DATA_2_BYTE] == 0 &&
				response[DATA_3_BYTE] == 0 &&
				response[STOP_BYTE] == (byte) 163 &&
				response[CHECKSUM_BYTE] == 31 ){
				return true;
			}
			return false;
		}

		// Resends until a valid reply arrives, then drains the extra replies caused by resend requests.
		private byte[] sendForResponse(byte[] outgoingMsg) throws IOException, InterruptedException{
			byte[] incomingMsg = new byte[MESSAGE_LENGTH];
			// resendRequests counts how often the previous reply was a 'T' resend request. It is
			// checked before writing, so the first pass sees the zeroed buffer and does not count.
			int resendRequests = 0;
			do{
				Log.d(TAG, "1");
				if(incomingMsg[CMD_BYTE]=='T'){
					Log.d(TAG, "2");
					resendRequests++;
				}
				
				// The whole request is written again on every pass, including after a reply whose
				// checksum did not match; those passes are not counted as resend requests.
				outputStream.write(outgoingMsg);
				Log.d(TAG, "3");
				int totalBytes = 0;
				int readBytes = 0;
				// A read may return fewer than 8 bytes, so the loop keeps reading until the frame
				// is full; end of stream becomes an IOException rather than a short frame.
				while((totalBytes < MESSAGE_LENGTH)) {
					ThreadUtil.throwIfInterruped();
					readBytes = inputStream.read(incomingMsg, totalBytes, MESSAGE_LENGTH - totalBytes);
					if(readBytes == -1) throw new IOException("end of stream");
					totalBytes += readBytes;					
				}

				Log.d(TAG, "4");
			}while(isResendRequest(incomingMsg) || !(incomingMsg[CHECKSUM_BYTE]==calculateChecksum(incomingMsg)));
			
			// The copy is taken before draining, because the drain loop reuses incomingMsg as its
			// buffer.
			byte[] readContent = new byte[MESSAGE_LENGTH];
			System.arraycopy(incomingMsg, 0, readContent, 0, MESSAGE_LENGTH);
			// Reads and discards one 8-byte frame per counted 'T' reply. For example, replies 'T',
			// 'T' and then a valid frame leave resendRequests at 2, so two more frames are read
			// here.
			while(resendRequests-- > 0){
				int totalBytes = 0;
				int readBytes = 0;
				while((totalBytes < MESSAGE_LENGTH)) {
					ThreadUtil.throwIfInterruped();
					readBytes = inputStream.read(incomingMsg, totalBytes, MESSAGE_LENGTH - totalBytes);
					if(readBytes == -1) throw new IOException("end of stream");
					totalBytes += readBytes;					
				}
				
			}
			return readContent;
		}

		/**
		 * Same retry loop as sendForResponse, but with no resend counting and no draining; it
		 * returns the working buffer itself.
		 */
		private byte[] readResponse(byte[] outgoingMsg) throws IOException, InterruptedException{
			byte[] incomingMsg = new byte[MESSAGE_LENGTH];
			do{
			outputStream.write(outgoingMsg);
				
			int totalBytes = 0;
			int readBytes = 0;
			while((totalBytes < MESSAGE_LENGTH)) {
				ThreadUtil.throwIfInterruped();
				readBytes = inputStream.read(incomingMsg, totalBytes, MESSAGE_LENGTH - totalBytes);
				if(readBytes == -1) throw new IOException("end of stream");
				totalBytes += readBytes;					
			}
			}while(isResendRequest(incomingMsg) || !(incomingMsg[CHECKSUM_BYTE]==calculateChecksum(incomingMsg)));
			
			return incomingMsg;			
		}
		
		/**
		 * Each record takes two exchanges: '%' fetches the time and type word, and '&' fetches the
		 * values. The record index goes in data bytes 0 and 1 of both; the user goes in data byte
		 * 2 for '%' and in data byte 3 for '&'.
		 */
		public Record readRecord(byte user, int no) throws IOException, InterruptedException   {
			byte[] readTimeAndType = new byte[MESSAGE_LENGTH];
			readTimeAndType[BEGINNING_BYTE] = 'Q';
			readTimeAndType[CMD_BYTE] = '%';
			readTimeAndType[DATA_2_BYTE] = user;
			readTimeAndType[STOP_BYTE] = (byte) 163;
			DataTypes.writeIntTo2Bytes(no, DATA_0_BYTE, readTimeAndType);
			// The checksum is computed last, after every other byte of the frame is set.
			readTimeAndType[CHECKSUM_BYTE] = calculateChecksum(readTimeAndType);
			byte[] timeInformation;
			timeInformation = sendForResponse(readTimeAndType);
			Log.d(TAG, "timeInformation: ");
			printMessage(timeInformation);
			long timestamp = foraTimeToTimestamp(timeInformation);
			Log.d(TAG, "timestmap: " + timestamp);

			byte[] readMeasurement = new byte[MESSAGE_LENGTH];
			readMeasurement[BEGINNING_BYTE] = 'Q';
			readMeasurement[CMD_BYTE] = '&';
			readMeasurement[DATA_3_BYTE] = user;
			readMeasurement[STOP_BYTE] = (byte) 163;
			DataTypes.writeIntTo2Bytes(no, DATA_0_BYTE, readMeasurement);
			readMeasurement[CHECKSUM_BYTE] = calculateChecksum(readMeasurement);
			byte[] pressureOrGlucoseInfo;
			pressureOrGlucoseInfo = sendForResponse(readMeasurement);
			// The kind comes from the time reply, not the measurement reply. Type 1 reads
			// systolic, diastolic and pulse from data bytes 0, 2 and 3, skipping byte 1; any other
			// type is read as glucose.
			int type = recordType(timeInformation);
			if(type == BLOOD_PRESSURE) {
				return new BloodPressureRecord(timestamp, DataTypes.readUnsignedByte(DATA_0_BYTE, pressureOrGlucoseInfo), DataTypes.readUnsignedByte(DATA_2_BYTE, pressureOrGlucoseInfo),DataTypes.readUnsignedByte(DATA_3_BYTE, pressureOrGlucoseInfo));
			} else {
				return new GlucoseRecord( timestamp, 
										 DataTypes.readUnsignedByte(DATA_3_BYTE, pressureOrGlucoseInfo) & 0x03,
										 DataTypes.readUnsignedWord(DATA_0_BYTE, pressureOrGlucoseInfo)
										);
				
			}
		}	
		
		private void printMessage(byte[] message) {
			StringBuilder builder = new StringBuilder();
			for(int i = 0; i < message.length; i++) {
				// For a negative Byte, %x prints its unsigned form, so (byte) 163 appears as a3.
				builder.append(String.format("%x:", message[i]));
			}
			// Frames passed here are always 8 bytes, so the builder is never empty when the
			// trailing colon is cut off.
			Log.d(TAG, "message: " + builder.substring(0, builder.length() - 1));
		}

		// Date and time are bit-packed into the two data words of the reply.
		private long foraTimeToTimestamp(byte[] msg){
			int dateWord = DataTypes.readUnsignedWord(DATA_0_BYTE, msg);
			// The year offset is bits 9 to 15, the month is bits 5 to 8 and the day is bits 0 to
			// 4. A month field of 3 is stored as Calendar month 2.
			int year = 2000 + ( (dateWord & 0xff00) >>> 9);
			int month = (( dateWord & 0x1e0) >>> 5);
			int day = (dateWord & 0x1f);
			int timeWord = DataTypes.readUnsignedWord(DATA_2_BYTE, msg);
			// The hour is bits 8 to 12 and the minutes are bits 0 to 5. For example, 0x0E9E gives
			// hour 14 and minute 30, and its set bit 7 makes recordType return 1.
			int hour = (( timeWord & 0x1f00) >> 8);
			int minutes = (timeWord & 0x3f);
			calendar.set(Calendar.MINUTE, minutes);
			calendar.set(Calendar.HOUR_OF_DAY,hour);
			calendar.set(Calendar.DAY_OF_MONTH,day);
			calendar.set(Calendar.MONTH,month - 1);
			calendar.set(Calendar.YEAR, year);
			// Truncating clears the seconds and milliseconds left over from the calendar's earlier
			// time. The date is read in the calendar's default time zone, and truncate hands back
			// a new Calendar that replaces the field.
			calendar = DateUtils.truncate(calendar, Calendar.MINUTE);
			return calendar.getTimeInMillis();
		}
		
		private int recordType(byte[] msg) {
			int timeWord = DataTypes.readUnsignedWord(DATA_2_BYTE, msg);
			return (( timeWord & 0x80) >>> 7);
		}
	}
	
	private String address;
	private ObservationType pressureType;
	private ObservationType glucoseType;
	private ObservationType pulseType;
	private SynchronisationRunnable synchronisationRunnable;
	private Runnable reconnectRunnable;
	/**
	 * -1 never equals a real count, so the first read of a service instance always scans.
	 */
	private int lastNumberOfReadings = -1;
	public static final String INTENT_DEVICE_ADDRESS = "device_address";
	private static final int TIMEOUT = 5000;
	/**
	 * Interval in milliseconds, as used by postDelayed, between runs of reconnectRunnable.
	 */
	private static final long RECONNECT_DELAY = 5000;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int res = super.onStartCommand(intent, flags, startId);
		// A null intent leaves the address from any earlier start in place.
		if(intent == null) return res;
		address = intent.getStringExtra(INTENT_DEVICE_ADDRESS);
		Log.d(TAG, "address: " + address);
		return res;		
	}
	
	class SynchronisationRunnable extends BluetoothConnectionRunnable{

		private ForaD40FormatMessenger foraMessenger;
		private boolean searchGlucose;
		private boolean searchPressure;
		
		/**
		 * A false flag marks that kind as found from the start, so the scan ends without looking
		 * for it.
		 */
		public SynchronisationRunnable(String btAddress, int timeout, boolean searchGlucose, boolean searchPressure) {
			super(btAddress, timeout);
			this.searchGlucose = searchGlucose;
			this.searchPressure = searchPressure;
		}

		@Override
		protected void onConnect() throws IOException {
	    	// A new messenger is made for each connection, tied to the socket the base class
	    	// opened.
	    	foraMessenger = new ForaD40FormatMessenger(socket.getInputStream(), socket.getOutputStream());
		}

		@Override
		protected void read() throws IOException, InterruptedException {
			// The count is read for user 0, while records are read for user 1.
			int currentNumberOfRecords = foraMessenger.readStorageNumberOfStoredReadings((byte) 0x0);	
			// If the stored count has not changed since the last read, no records are fetched. The
			// count is stored once the scan is done, so a link lost during the scan leaves the
			// records to the next connection.
			if(lastNumberOfReadings == currentNumberOfRecords) return;
			Log.d(TAG, "Number of Stored Readings:: " + currentNumberOfRecords);
	
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			boolean glucoseFound = !searchGlucose;
			boolean pressureFound = !searchPressure;
			// Only the first record of each wanted kind is broadcast.
			for(int i = 0; i < currentNumberOfRecords && !(glucoseFound && pressureFound); i++) {
				Record record = foraMessenger.readRecord((byte)0x01, i);
				if(!pressureFound && (record instanceof BloodPressureRecord)) {
					BloodPressureRecord bloodPressureRecord = (BloodPressureRecord) record;
					Log.d(TAG, "Blood pressure record");
					Log.d(TAG, "time: " + sdf.format(bloodPressureRecord.time));
					Log.d(TAG, "systolic: " + bloodPressureRecord.systolic);
					Log.d(TAG, "diastolic: " + bloodPressureRecord.diastolic);
					Log.d(TAG, "pulse: " + bloodPressureRecord.pulse);
					broadcastBloodPressure(bloodPressureRecord);
					pressureFound = true;
				} else if(!glucoseFound && (record instanceof GlucoseRecord)) {
					GlucoseRecord glucoseRecord = (GlucoseRecord) record;
					Log.d(TAG, "Glucose record");
					Log.d(TAG, "time: " + sdf.format(glucoseRecord.time));
					Log.d(TAG, "glucose: " + glucoseRecord.level);
					Log.d(TAG, "type: " + glucoseRecord.type);
					broadcastGlucose(glucoseRecord);
					glucoseFound = true;
				}
			}
			lastNumberOfReadings = currentNumberOfRecords;

			
		}
	}

	protected void onRegisterDataTypes() {
		super.onRegisterDataTypes();
		Log.d(TAG, "onRegisterDataTypes()");
		
		// A type is null when it is not registered; a null type turns off both its search and its
		// broadcast.
		pressureType = typesMap.get("application/vnd.sensor.bloodpressure");
		glucoseType = typesMap.get("application/vnd.sensor.bloodglucose");
		pulseType =   typesMap.get("application/vnd.sensor.pulse");
		
		// The Handler is tied to the looper of the thread calling this method, so
		// reconnectRunnable runs there and never on the connection thread.
		reconnectHandler = new Handler();
		reconnectRunnable = new Runnable() {
			
			public void run() {
				Log.d(TAG, "reconnectRunnable.run()");
				Log.d(TAG, String.format("preventReconnection %b, connectivityThread %b , isAlive %b", preventReconnection, connectivityThread == null, 
						connectivityThread != null && connectivityThread.isAlive()));
				// A new thread starts only when none is alive, so at most one connection runs at a
				// time.
				if(!preventReconnection && (connectivityThread == null || !connectivityThread.isAlive())) {
					synchronisationRunnable = new SynchronisationRunnable(address, TIMEOUT, glucoseType != null, pressureType != null);
					connectivityThread = new Thread(synchronisationRunnable);
					connectivityThread.start();
				}
				// The runnable reposts itself on every run, even when reconnection is blocked, so
				// the loop ends only through removeCallbacks.
				reconnectHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
			}
			
		};
		// The first run is posted with no delay.
		reconnectHandler.postDelayed(reconnectRunnable, 0);
		
	}
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		reconnectHandler.removeCallbacks(reconnectRunnable);
		preventReconnection = true;
		if(connectivityThread != null && connectivityThread.isAlive()) {
			Log.d(TAG, "interrupting");
			connectivityThread.interrupt();
			// Besides the interrupt, the runnable's stop flag is set, since the interrupt alone
			// only affects the blocking calls that check for it.
			synchronisationRunnable.setStopFlag(true);
		}
		super.onDestroy();
	}
	
	public void broadcastBloodPressure(BloodPressureRecord bloodPressureRecord) {
		if(pressureType != null) {
			// The pressure payload puts systolic in bytes 0 to 3 and diastolic in bytes 4 to 7,
			// matching the key order in Discover; pulse goes out as its own observation.
			byte[] data = new byte[8];
			DataTypes.intToByteArray(bloodPressureRecord.systolic, data, 0);
			DataTypes.intToByteArray(bloodPressureRecord.diastolic, data, 4);
			GenericObservation observation = new GenericObservation(pressureType.getId(), bloodPressureRecord.time, data);
			addObservation(observation);
		}
		
		if(pulseType != null) {
			byte[] data = new byte[8];
			DataTypes.intToByteArray(bloodPressureRecord.pulse, data, 0);
			GenericObservation observation = new GenericObservation(pulseType.getId(), bloodPressureRecord.time, data);
			addObservation(observation);
		}
	}
	
	public void broadcastGlucose(GlucoseRecord glucoseRecord) {
		if(glucoseType == null) return;
		byte[] data = new byte[8];
		// The level goes in bytes 0 to 3 and the type in bytes 4 to 7, in the same order as the
		// glucose keynames.
		DataTypes.intToByteArray(glucoseRecord.level, data, 0);
		DataTypes.intToByteArray(glucoseRecord.type, data, 4);
		
		GenericObservation glucoseObservation = new GenericObservation(glucoseType.getId(), glucoseRecord.time, data);
		addObservation(glucoseObservation);
	}
	
	
	public static class Discover extends BroadcastingService.Discover{
		@Override
		public ObservationType[] getObservationTypes(Context context) {
			// The array order is pressure, pulse, glucose; the setId and setDriver calls below
			// index it by that order.
			final ObservationType[] types={
					new ObservationType("Fora Blood pressure", "application/vnd.sensor.bloodpressure", "Fora D40b", new ObservationKeyname[]{
							new ObservationKeyname("systolic", "mmHg", "integer"),
							new ObservationKeyname("diastolic", "mmHg", "integer"),
					}),
					new ObservationType("Fora Pulse", "application/vnd.sensor.pulse", "Fora D40b", new ObservationKeyname[]{
							new ObservationKeyname("pulse", "bpm", "integer"),
					}),
					new ObservationType("Fora Glucose", "application/vnd.sensor.bloodglucose", "Fora D40b", new ObservationKeyname[]{
							new ObservationKeyname("glucose", "mmol/l", "integer"),
							new ObservationKeyname("type", "", "integer")
					})			
			};
			
			types[0].setId(131159569400l);
			types[1].setId(131159569500l);
			types[2].setId(131159569600l);
			
			Driver driver = getDriver();
			
			types[0].setDriver(driver);
			types[1].setDriver(driver);
			types[2].setDriver(driver);
			return types;
		}
		
		@Override
		public Driver getDriver(){
			// Every call builds a new Driver with the same action and id, so the types returned by
			// getObservationTypes all share one driver identity.
			Driver driver = new Driver(ACTION);
			driver.setId(131159569700l);
			return driver;
		}
		
	}	

	public String getDriverAction() {
		return ACTION;
	}

	
}
