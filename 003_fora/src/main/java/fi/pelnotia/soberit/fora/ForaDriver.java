/*
 * Polls a Bluetooth blood pressure and glucose meter from an Android service and turns its stored
 * readings into generic observations. After the data types are registered, a Handler loop on the
 * service's thread starts a SynchronisationRunnable thread whenever none is alive. Once connected,
 * that thread wraps the socket streams in a ForaD40FormatMessenger. In read() it asks for the
 * record count and walks the records through fixed 8-byte request/response exchanges, each one
 * resent until a valid reply arrives. Records that are found go to broadcastBloodPressure or
 * broadcastGlucose, which pack them into byte buffers for addObservation, and onDestroy stops both
 * the loop and the running thread.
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

/**
 * Driver for Fora D40b blood pressure and glucose meter.
 */
public class ForaDriver extends BroadcastingService {
    /**
     * Action string that identifies this driver; getDriverAction returns it and Discover.getDriver
     * builds its Driver with it.
     */
    public static final String ACTION = ForaDriver.class.getName();

    public static final String INTENT_DEVICE_ADDRESS = "device_address";

    /**
     * Timeout handed to every new SynchronisationRunnable together with the current address.
     */
    private static final int TIMEOUT = 5000;
    private String address;

    private ObservationType pressureType;
    private ObservationType glucoseType;
    private ObservationType pulseType;

    /**
     * Milliseconds between reconnect checks, used with postDelayed.
     */
    private static final long RECONNECT_DELAY = 5000;

    /**
     * Both fields are replaced together on each reconnect, so synchronisationRunnable is non-null
     * whenever connectivityThread is.
     */
    private SynchronisationRunnable synchronisationRunnable;
    private Thread connectivityThread;

    Handler reconnectHandler;
    /**
     * Set only in onDestroy; once it is true, the reconnect loop keeps running but starts no
     * thread.
     */
    boolean preventReconnection = false;

    //set to an invalid value, so it gets set right in the first round
    private int lastNumberOfReadings = -1;

    /**
     * Reposts itself every RECONNECT_DELAY until onDestroy removes it from reconnectHandler.
     */
    private Runnable reconnectRunnable;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int res = super.onStartCommand(intent, flags, startId);
        // A null intent leaves the address from an earlier start in place.
        if (intent == null) {
            return res;
        }
        // bluetooth address of the device, as discovered
        address = intent.getStringExtra(INTENT_DEVICE_ADDRESS);
        Log.d(TAG, "address: " + address);
        return res;
    }

    @Override
    protected void onRegisterDataTypes() {
        super.onRegisterDataTypes();
        Log.d(TAG, "onRegisterDataTypes()");
        // These keys must equal the MIME strings declared in Discover. A type that isn't
        // registered stays null, so its records are neither searched for nor broadcast.
        pressureType = typesMap.get("application/vnd.sensor.bloodpressure");
        glucoseType = typesMap.get("application/vnd.sensor.bloodglucose");
        pulseType = typesMap.get("application/vnd.sensor.pulse");

        // The no-argument Handler binds to the Looper of the calling thread, so reconnectRunnable
        // and the field checks inside it always run on that one thread.
        reconnectHandler = new Handler();
        reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "reconnectRunnable.run()");
                Log.d(
                        TAG,
                        String.format("preventReconnection %b, connectivityThread %b , isAlive %b", preventReconnection, connectivityThread == null, connectivityThread != null
                                && connectivityThread.isAlive()));
                if (!preventReconnection) {
                    // A thread starts only when none exists or the last one has ended, so at most
                    // one connection runs at a time. The address is read when each runnable is
                    // made, so a new address from onStartCommand takes effect at the next
                    // reconnect.
                    if ((connectivityThread == null || !connectivityThread.isAlive())) {
                        synchronisationRunnable = new SynchronisationRunnable(address, TIMEOUT, glucoseType != null, pressureType != null);
                        connectivityThread = new Thread(synchronisationRunnable);
                        connectivityThread.start();
                    }
                }
                // Reposted unconditionally, so the check repeats every 5 s while a thread is alive
                // and even after reconnection is prevented.
                reconnectHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
            }
        };
        // A delay of zero makes the first connection attempt on the handler's next turn instead of
        // after 5 s.
        reconnectHandler.postDelayed(reconnectRunnable, 0);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The callback is removed before the thread is stopped, so no later run can start a fresh
        // thread.
        reconnectHandler.removeCallbacks(reconnectRunnable);
        preventReconnection = true;
        if (connectivityThread != null && connectivityThread.isAlive()) {
            Log.d(TAG, "interrupting");
            // The interrupt is seen in sendForResponse before its next read; the stop flag is
            // handled by BluetoothConnectionRunnable.
            connectivityThread.interrupt();
            synchronisationRunnable.setStopFlag(true);
        }
        super.onDestroy();
    }

    /**
     * A wrapper that parses a blood pressure record and broadcasts its
     * parameters (blood pressure and pulse) separately.
     * 
     * @param bpm
     *            the observation.
     */
    public void broadcastBloodPressure(BloodPressureRecord bpm) {
        // Systolic fills bytes 0–3 and diastolic bytes 4–7, in the order of the pressure keynames
        // in Discover. Pulse becomes its own observation with the same timestamp and leaves bytes
        // 4–7 zero.
        if (pressureType != null) {
            byte[] buffer = new byte[8];
            DataTypes.intToByteArray(bpm.systolic, buffer, 0);
            DataTypes.intToByteArray(bpm.diastolic, buffer, 4);
            GenericObservation observation = new GenericObservation(pressureType.getId(), bpm.time, buffer);
            addObservation(observation);
        }
        if (pulseType != null) {
            byte[] buffer = new byte[8];
            DataTypes.intToByteArray(bpm.pulse, buffer, 0);
            GenericObservation observation = new GenericObservation(pulseType.getId(), bpm.time, buffer);
            addObservation(observation);
        }
    }

    /**
     * With no registered glucose type, the record is dropped; otherwise the level goes in bytes
     * 0–3 and the 0–3 type code in bytes 4–7, matching the glucose keynames.
     */
    public void broadcastGlucose(GlucoseRecord bgm) {
        if (glucoseType == null) {
            return;
        }
        byte[] buffer = new byte[8];
        DataTypes.intToByteArray(bgm.level, buffer, 0);
        DataTypes.intToByteArray(bgm.type, buffer, 4);
        GenericObservation observation = new GenericObservation(glucoseType.getId(), bgm.time, buffer);
        addObservation(observation);
    }

    @Override
    public String getDriverAction() {
        return ACTION;
    }

    /**
     * Declares three observation types and one driver, each with a fixed id; their MIME strings
     * are what onRegisterDataTypes looks up.
     */
    public static class Discover extends BroadcastingService.Discover {

        @Override
        public ObservationType[] getObservationTypes(Context context) {
            ObservationType[] types = new ObservationType[3];
            ObservationKeyname[] pressureKeynames = { new ObservationKeyname("systolic", "mmHg", "integer"),
                    new ObservationKeyname("diastolic", "mmHg", "integer") };
            ObservationKeyname[] pulseKeynames = { new ObservationKeyname("pulse", "bpm", "integer") };
            ObservationKeyname[] glucoseKeynames = { new ObservationKeyname("glucose", "mmol/l", "integer"),
                    new ObservationKeyname("type", "", "integer") };
            types[0] = new ObservationType("Fora Blood pressure", "application/vnd.sensor.bloodpressure", "Fora D40b", pressureKeynames);
            types[0].setId(131159569400L);
            types[1] = new ObservationType("Fora Pulse", "application/vnd.sensor.pulse", "Fora D40b", pulseKeynames);
            types[1].setId(131159569500L);
            types[2] = new ObservationType("Fora Glucose", "application/vnd.sensor.bloodglucose", "Fora D40b", glucoseKeynames);
            types[2].setId(131159569600L);
            // All three types share this one Driver instance; getDriver builds a new one on each
            // call, always with the same id.
            Driver driver = getDriver();
            types[0].setDriver(driver);
            types[1].setDriver(driver);
            types[2].setDriver(driver);
            return types;
        }

        @Override
        public Driver getDriver() {
            Driver driver = new Driver(ACTION);
            driver.setId(131159569700L);
            return driver;
        }
    }

    /**
     * Runnable that handles bluetooth connectivity and reads the latest records.
     */
    class SynchronisationRunnable extends BluetoothConnectionRunnable {

        /**
         * Created in onConnect, so read depends on a connection having been made first.
         */
        private ForaD40FormatMessenger foraMessenger;
        /**
         * Each flag is true when the matching type is registered; read treats a false flag as the
         * type already being found.
         */
        private boolean searchGlucose;
        private boolean searchPressure;

        public SynchronisationRunnable(String address, int timeout, boolean searchGlucose, boolean searchPressure) {
            super(address, timeout);
            this.searchGlucose = searchGlucose;
            this.searchPressure = searchPressure;
        }

        @Override
        protected void onConnect() throws IOException {
            this.foraMessenger = new ForaD40FormatMessenger(socket.getInputStream(), socket.getOutputStream());
        }

        @Override
        protected void read() throws IOException, InterruptedException {
            // reading number of stored readings

            int currentNumberOfRecords = foraMessenger.readStorageNumberOfStoredReadings((byte) 1);
            //dont read if no new data available; the count is stored once the scan is done, so a
            //link lost during the scan leaves the records to the next connection
            if(lastNumberOfReadings == currentNumberOfRecords){
                return;
            }
            
            // The first call always gets here, since lastNumberOfReadings starts at -1 and the
            // count is an unsigned 16-bit word. That field belongs to the outer service, so it
            // outlives the runnable made for each reconnect.
            Log.d(TAG, "Number of Stored Readings: " + currentNumberOfRecords);

            // reading records
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
 
            // Scans from index 0 upward and stops once each wanted type has one record, so only
            // the first record of each type met is broadcast. For example, with both types wanted,
            // glucose at 0 and 1 and pressure at 2, indices 0 to 2 are read; index 1 is ignored,
            // and the loop ends after 2.
            boolean glucoseFound = !searchGlucose;
            boolean pressureFound = !searchPressure;
            for (int i = 0; i < currentNumberOfRecords && (!glucoseFound || !pressureFound); i++) {
                // Each record costs two request/response exchanges with the meter.
                Record record = foraMessenger.readRecord((byte) 1, i);
                //TODO: what if glucose sensor sends multible glucose observations before a blood pressure measurement is done?
                
                if (!pressureFound && record instanceof BloodPressureRecord) {
                    BloodPressureRecord bpm = (BloodPressureRecord) record;
                    Log.d(TAG, "Blood pressure record");
                    Log.d(TAG, "time: " + format.format(bpm.time));
                    Log.d(TAG, "systolic: " + bpm.systolic);
                    Log.d(TAG, "diastolic: " + bpm.diastolic);
                    Log.d(TAG, "pulse: " + bpm.pulse);
                    broadcastBloodPressure(bpm);
                    pressureFound = true;
                } else if (!glucoseFound && record instanceof GlucoseRecord) {
                    GlucoseRecord bgm = (GlucoseRecord) record;
                    Log.d(TAG, "Glucose record");
                    Log.d(TAG, "time: " + format.format(bgm.time));
                    Log.d(TAG, "glucose: " + bgm.level);
                    Log.d(TAG, "type: " + bgm.type);
                    broadcastGlucose(bgm);
                    glucoseFound = true;
                }
            }
            // With a count of 0 the loop is skipped and 0 is stored, so later polls stop until the
            // count changes.
            lastNumberOfReadings = currentNumberOfRecords;
        }
    }

    /*
     * Messenger abstracting reading the records from the connected Fora D40b
     * device.
     */
    class ForaD40FormatMessenger {
        /**
         * Byte positions within every 8-byte message: start byte, command, four data bytes, stop
         * byte and checksum.
         */
        private final int BEGINNING_BYTE = 0;
        private final int CMD_BYTE = 1;
        private final int DATA_0_BYTE = 2;
        private final int DATA_1_BYTE = 3;
        private final int DATA_2_BYTE = 4;
        private final int DATA_3_BYTE = 5;
        private final int STOP_BYTE = 6;
        private final int CHECKSUM_BYTE = 7;

        /**
         * Length of a single message.
         */
        private static final int MESSAGE_LENGTH = 8;
        /**
         * Values returned by recordType; readRecord builds a blood pressure record only for
         * BLOOD_PRESSURE.
         */
        private static final int GLUCOSE = 0;
        private static final int BLOOD_PRESSURE = 1;
        private InputStream inputStream;
        private OutputStream outputStream;
        /**
         * One Calendar, in the default time zone, reused by foraTimeToTimestamp for every record.
         */
        private Calendar calendar = Calendar.getInstance();

        public ForaD40FormatMessenger(InputStream inputStream, OutputStream outputStream) {
            this.inputStream = inputStream;
            this.outputStream = outputStream;
        }

        /**
         * @param msg
         *            - the message; all but its last byte are summed
         * @return the checksum of the message
         */
        private byte calculateChecksum(byte[] msg) {
            // Byte addition wraps modulo 256. For example, 0x51, 0x2b, 0x01, then zeros and 0xa3
            // sum to 81+43+1+163 = 288, stored as 32 (0x20).
            byte sum = 0;
            for (int i = 0; i < MESSAGE_LENGTH - 1; i++) {
                sum += msg[i];
            }
            return sum;
        }

        private boolean isResendRequest(byte[] incomingMsg) {
            return (incomingMsg[CMD_BYTE] & 0xff) == 0xe0;

        }

        /**
         * Read number of records in this device's storage.
         * 
         * @param user
         *            - the user whose records are counted
         * @return number of available records for specified user
         * @throws IOException
         */
        public int readStorageNumberOfStoredReadings(byte user) throws IOException, InterruptedException {
            byte[] outgoingMsg = new byte[MESSAGE_LENGTH];
            outgoingMsg[BEGINNING_BYTE] = 0x51;
            outgoingMsg[CMD_BYTE] = 0x2b;
            outgoingMsg[DATA_0_BYTE] = user;
            outgoingMsg[STOP_BYTE] = (byte) 0xa3;
            outgoingMsg[CHECKSUM_BYTE] = calculateChecksum(outgoingMsg);
            byte[] response = sendForResponse(outgoingMsg);
            // The user goes in the first data byte of the request; the reply's first two data
            // bytes form an unsigned word, so the count lies between 0 and 65535.
            return DataTypes.readUnsignedWord(DATA_0_BYTE, response);

        }

        /**
         * Sends msg and returns the response, resending until a valid
         * response arrives.
         * 
         * @throws IOException
         */
        private byte[] sendForResponse(byte[] outgoingMsg) throws IOException,InterruptedException {
            byte[] incomingMsg = new byte[MESSAGE_LENGTH];
            // The same request is written again while the reply has command byte 0xe0 or a
            // checksum that doesn't match its first seven bytes.
            do {
                outputStream.write(outgoingMsg);
                // A read may return fewer bytes than asked for, so the loop runs until all 8 are
                // in. End of stream throws rather than spinning.
                for (int bytesRead = 0; bytesRead < MESSAGE_LENGTH;) {
                    ThreadUtil.throwIfInterruped();
                    int read = inputStream.read(incomingMsg, bytesRead, MESSAGE_LENGTH - bytesRead);
                    if (read == -1) {
                        throw new IOException("end of stream");
                    }
                    bytesRead += read;
                }
            } while (isResendRequest(incomingMsg) || incomingMsg[CHECKSUM_BYTE] != calculateChecksum(incomingMsg));
            return incomingMsg;
        }

        /**
         * Read the information about a single record on this measurement
         * device's storage.
         * 
         * The method also reads time and type of the record, that are returned
         * by corresponding commands.
         * 
         * @param user
         *            - the user whose record is read
         * @param index
         *            - the number of the record (ranged from 0 to
         *            readStorageNumberOfStoredReadings() - 1)
         * @return a record read from the device's storage
         * @throws IOException
         */
        public Record readRecord(byte user, int index) throws IOException, InterruptedException {
            // The first exchange puts the index in DATA_0/DATA_1 and the user in DATA_2; its reply
            // carries both the timestamp fields and the record type.
            byte[] timeInformation = null;
            long time;
            {
                byte[] outgoingMsg = new byte[MESSAGE_LENGTH];
                outgoingMsg[BEGINNING_BYTE] = 0x51;
                outgoingMsg[CMD_BYTE] = 0x25;
                outgoingMsg[DATA_2_BYTE] = user;
                outgoingMsg[STOP_BYTE] = (byte) 0xa3;
                DataTypes.writeIntTo2Bytes(index, DATA_0_BYTE, outgoingMsg);
                outgoingMsg[CHECKSUM_BYTE] = calculateChecksum(outgoingMsg);
                timeInformation = sendForResponse(outgoingMsg);
                Log.d(TAG, "timeInformation: ");
                printMessage(timeInformation);
                time = foraTimeToTimestamp(timeInformation);
                Log.d(TAG, "timestmap: " + time);

            }
            byte[] measurementInfo;
            {
                // The second exchange sends the same index but places the user in DATA_3; its
                // reply holds the measured values.
                byte[] outgoingMsg = new byte[MESSAGE_LENGTH];
                outgoingMsg[BEGINNING_BYTE] = 0x51;
                outgoingMsg[CMD_BYTE] = 0x26;
                outgoingMsg[DATA_3_BYTE] = user;
                outgoingMsg[STOP_BYTE] = (byte) 0xa3;
                DataTypes.writeIntTo2Bytes(index, DATA_0_BYTE, outgoingMsg);
                outgoingMsg[CHECKSUM_BYTE] = calculateChecksum(outgoingMsg);
                measurementInfo = sendForResponse(outgoingMsg);
            }
            // The type comes from the first reply, not from the measurement reply.
            int sensorType = recordType(timeInformation);
            if (sensorType == BLOOD_PRESSURE) {
                // Systolic, diastolic and pulse are single unsigned bytes at DATA_0, DATA_2 and
                // DATA_3; DATA_1 is not used.
                return new BloodPressureRecord(time, DataTypes.readUnsignedByte(DATA_0_BYTE, measurementInfo), DataTypes.readUnsignedByte(DATA_2_BYTE, measurementInfo), DataTypes.readUnsignedByte(DATA_3_BYTE,
                        measurementInfo));
            } else {
                // The constructor takes the type before the level. The type is the low two bits of
                // DATA_3 (0–3), and the level is the unsigned word at DATA_0.
                return new GlucoseRecord(time, (DataTypes.readUnsignedByte(DATA_3_BYTE, measurementInfo) & 0x3), DataTypes.readUnsignedWord(DATA_0_BYTE, measurementInfo));
            }
        }

        /**
         * Logs the bytes as lower-case hex joined by colons; the substring drops the trailing
         * colon. Because %x on a Byte adds 256 to negative values, 0xa3 prints as a3.
         */
        private void printMessage(byte[] message) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < message.length; i++) {
                builder.append(String.format("%x:", message[i]));
            }

            Log.d(TAG, "message: " + builder.substring(0, builder.length() - 1));
        }

        private long foraTimeToTimestamp(byte[] msg) {
            int dateinbits = DataTypes.readUnsignedWord(DATA_0_BYTE, msg);
            // The first word packs year offset into bits 9–15, month into bits 5–8 and day into
            // bits 0–4. For example, 0x1C2F yields 14, 1 and 15 for those fields.
            int year = 2000 + ((dateinbits & 0xff00) >>> 9);
            int month = (dateinbits & 0x1e0) >>> 5;
            int day = (dateinbits & 0x1f);
            dateinbits = DataTypes.readUnsignedWord(DATA_2_BYTE, msg);
            // The second word holds hour in bits 8–12 and minutes in bits 0–5, so 0x0A1E gives
            // hour 10 and minute 30.
            int hour = (dateinbits & 0x1f00) >> 8;
            int minutes = (dateinbits & 0x3f);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // Calendar months count from 0, so the device's month 1 becomes 0.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.YEAR, year);
            // clear seconds and milliseconds
            calendar = DateUtils.truncate(calendar, Calendar.MINUTE);
            return calendar.getTimeInMillis();
        }

        /**
         * Takes bit 7 of the word at DATA_2, giving only 0 or 1, which match GLUCOSE and
         * BLOOD_PRESSURE.
         */
        private int recordType(byte[] msg) {
            int sensortypeinbits = DataTypes.readUnsignedWord(DATA_2_BYTE, msg);
            return (sensortypeinbits & 0x80) >>> 7;
        }

    }

    /**
     * A record of an observation.
     * 
     */
    abstract class Record {
        /**
         * Milliseconds since the epoch, as produced by foraTimeToTimestamp.
         */
        long time;

        protected Record(long time) {

            this.time = time;
        }

    }

    class GlucoseRecord extends Record {
        /**
         * The level is the unsigned 16-bit word from DATA_0; the type is a two-bit code from 0 to
         * 3.
         */
        int level;
        int type;

        public GlucoseRecord(long time, int type, int level) {
            super(time);
            this.type = type;
            this.level = level;
        }
    }

    class BloodPressureRecord extends Record {
        /**
         * Each value is a single unsigned byte, so each lies between 0 and 255.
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
}
