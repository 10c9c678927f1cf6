/*
 * Runs an Android background service that polls a Bluetooth blood pressure and glucose meter and
 * turns its stored readings into generic observations. A handler loop started in
 * onRegisterDataTypes checks every five seconds whether a connection thread is alive and, if not,
 * starts a SynchronisationRunnable for the address taken from the start intent. On each connection
 * the runnable wraps the socket streams in a ForaD40FormatMessenger, which exchanges fixed
 * eight-byte request and reply frames to read the record count and then single records. The first
 * blood pressure and glucose records found are packed into little-endian byte buffers and passed
 * to addObservation. Discover builds the three observation type descriptions and the driver they
 * share, and onDestroy stops the loop and the running thread.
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

public class D40Driver extends BroadcastingService {

    /**
     * The class name doubles as the action: getDriverAction returns it and Discover.getDriver
     * builds the Driver with it, so renaming the class changes the action.
     */
    public static final String ACTION = D40Driver.class.getName();
    public static final String INTENT_DEVICE_ADDRESS = "device_address";
    /**
     * Handed to BluetoothConnectionRunnable and also used as the reconnect period, so the handler
     * loop wakes every 5000 ms.
     */
    private static final int TIMEOUT = 5000;
    private static final long RECONNECT_DELAY = TIMEOUT;
    /**
     * Each type stays null when typesMap has no entry for its MIME type; a null type turns off
     * both the search for that record kind and its broadcast.
     */
    private ObservationType pressureType;
    private ObservationType glucoseType;
    private ObservationType pulseType;
    private Thread connectivityThread;
    private SynchronisationRunnable synchronisationRunnable;
    private String address;
    Handler reconnectHandler;
    /**
     * Set only in onDestroy; reconnectRunnable checks it before starting a new connection thread.
     */
    boolean preventReconnection = false;
    /**
     * A count read from the device is an unsigned word, at least 0, so -1 never matches it.
     */
    private int lastNumberOfReadings = -1;

    /**
     * The address is read only when the reconnect loop builds a new runnable, so a changed address
     * takes effect at the next reconnection. With a null intent the earlier address is kept.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        int res = super.onStartCommand(intent, flags, startId);
        if (intent == null) return res;
        else address = intent.getStringExtra(INTENT_DEVICE_ADDRESS);
        Log.d(TAG, "address: " + address);
        return res;
    }

    @Override
    protected void onRegisterDataTypes() {
        super.onRegisterDataTypes();
        Log.d(TAG, "onRegisterDataTypes()");
        // These MIME type keys must match the ones Discover.getObservationTypes registers.
        pressureType = typesMap.get("application/vnd.sensor.bloodpressure");
        glucoseType = typesMap.get("application/vnd.sensor.bloodglucose");
        pulseType = typesMap.get("application/vnd.sensor.pulse");

        // new Handler() binds to the looper of the calling thread, so reconnectRunnable runs there
        // and never on the connection thread.
        reconnectHandler = new Handler();
        reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "reconnectRunnable.run()");
                Log.d(TAG, String.format("preventReconnection %b, connectivityThread %b , isAlive %b",
                                         preventReconnection, connectivityThread == null,
                                         connectivityThread != null && connectivityThread.isAlive()));
                // A connection starts only when none is alive, so a thread that ended after a lost
                // link is replaced on the next tick. The two flags tell the runnable which record
                // kinds to look for.
                if (!preventReconnection && (connectivityThread == null || !connectivityThread.isAlive())) {
                    synchronisationRunnable = new SynchronisationRunnable(address, TIMEOUT,
                                                                          glucoseType != null, pressureType != null);
                    connectivityThread = new Thread(synchronisationRunnable);
                    connectivityThread.start();
                }
                // Reposts itself on every run, alive thread or not, so polling continues until
                // onDestroy removes the callback.
                reconnectHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
            }
        };
        // Zero delay, so the first connection attempt starts right after the types are registered.
        reconnectHandler.postDelayed(reconnectRunnable, 0);

    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Removing the queued run stops the loop; the flag also keeps a run that still executes
        // from starting another thread.
        reconnectHandler.removeCallbacks(reconnectRunnable);
        preventReconnection = true;
        if (connectivityThread != null && connectivityThread.isAlive()) {
            Log.d(TAG, "interrupting");
            // The messenger's read loops check for interruption between reads through ThreadUtil;
            // the stop flag goes to the base runnable.
            connectivityThread.interrupt();
            synchronisationRunnable.setStopFlag(true);
        }
        super.onDestroy();
    }

    /**
     * A new instance is built for every reconnection, so its fields start fresh each time, while
     * lastNumberOfReadings stays in the service.
     */
    class SynchronisationRunnable extends BluetoothConnectionRunnable {

        private boolean searchGlucose;
        private boolean searchPressure;
        private ForaD40FormatMessenger foraMessenger;

        public SynchronisationRunnable(String address, int timeout,
                                       boolean searchGlucose, boolean searchPressure) {
            super(address, timeout);
            this.searchGlucose = searchGlucose;
            this.searchPressure = searchPressure;
        }

        @Override
        protected void onConnect() throws IOException {
            // One messenger per connection, built over this socket's streams.
            foraMessenger = new ForaD40FormatMessenger(socket.getInputStream(), socket.getOutputStream());
        }

        @Override
        protected void read() throws IOException, InterruptedException {
            // lastNumberOfReadings belongs to the service, not to this runnable, so it survives
            // reconnections. Records are scanned again only when the count changes; the initial -1
            // makes the first read always scan. The count is stored once the scan is done, so a
            // link lost during the scan leaves the records to the next connection.
            int currentNumberOfRecords = foraMessenger.readStorageNumberOfStoredReadings((byte) 0);
            if (lastNumberOfReadings == currentNumberOfRecords) return;
            Log.d(TAG, "Number of Stored Readings:: " + currentNumberOfRecords);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // A kind that is not searched counts as found from the start; if neither is searched
            // the loop body never runs, yet the count is still stored.
            boolean glucoseFound = !searchGlucose;
            boolean pressureFound = !searchPressure;
            // Scans upward from index 0 and stops once every searched kind has been seen, so each
            // scan broadcasts at most one record per kind, the one with the lowest index. Example:
            // count 5, pressure at index 0, glucose at index 3: indexes 0 to 3 are read, two
            // observations go out and index 4 is never read.
            for (int i = 0; i < currentNumberOfRecords && (!glucoseFound || !pressureFound); i++) {
                // Records are read for user 1, while the count above is requested for user 0.
                Record record = foraMessenger.readRecord((byte) 1, i);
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
            lastNumberOfReadings = currentNumberOfRecords;
        }
    }

    /**
     * The pressure observation carries systolic in bytes 0-3 and diastolic in bytes 4-7, the same
     * order as the keynames in Discover. Pulse gets its own observation with the same timestamp,
     * its bytes 4-7 left zero. Either one is skipped when its type is null.
     */
    public void broadcastBloodPressure(BloodPressureRecord bpm) {
        if (pressureType != null) {
            byte[] buffer = new byte[8];
            LittleEndian.writeInt(bpm.systolic, buffer, 0);
            LittleEndian.writeInt(bpm.diastolic, buffer, 4);
            GenericObservation observation =
                    new GenericObservation(pressureType.getId(), bpm.time, buffer);

            addObservation(observation);
        }

        if (pulseType != null) {
            byte[] buffer = new byte[8];
            LittleEndian.writeInt(bpm.pulse, buffer, 0);
            GenericObservation observation =
                    new GenericObservation(pulseType.getId(), bpm.time, buffer);
            addObservation(observation);
        }

    }

    public void broadcastGlucose(GlucoseRecord bgm) {
        if (glucoseType == null) return;

        // Level goes in bytes 0-3 and type in bytes 4-7, matching the keyname order "glucose",
        // "type" in Discover.
        byte[] buffer = new byte[8];
        LittleEndian.writeInt(bgm.level, buffer, 0);
        LittleEndian.writeInt(bgm.type, buffer, 4);
        GenericObservation observation =
                new GenericObservation(glucoseType.getId(), bgm.time, buffer);

        addObservation(observation);
    }


    public static class Discover extends BroadcastingService.Discover {

        public ObservationType[] getObservationTypes(Context context) {
            // The fixed ids keep each type's id the same across runs, and the MIME types must
            // match the lookups in onRegisterDataTypes.
            ObservationType[] types = new ObservationType[3];

            ObservationKeyname[] pressureKeynames = new ObservationKeyname[]{
                    new ObservationKeyname("systolic", "mmHg", "integer"),
                    new ObservationKeyname("diastolic", "mmHg", "integer")};
            ObservationKeyname[] pulseKeynames = new ObservationKeyname[]{
                    new ObservationKeyname("pulse", "bpm", "integer")};
            ObservationKeyname[] glucoseKeynames = new ObservationKeyname[]{
                    new ObservationKeyname("glucose", "mmol/l", "integer"),
                    new ObservationKeyname("type", "", "integer")};


            types[0] = new ObservationType("Fora Blood pressure", "application/vnd.sensor.bloodpressure",
                    "Fora D40b", pressureKeynames);
            types[0].setId(131159569400L);
            types[1] = new ObservationType("Fora Pulse", "application/vnd.sensor.pulse", "Fora D40b",
                    pulseKeynames);
            types[1].setId(131159569500L);
            types[2] = new ObservationType("Fora Glucose", "application/vnd.sensor.bloodglucose", "Fora D40b",
                    glucoseKeynames);
            types[2].setId(131159569600L);

            // All three types share one Driver; each getDriver call makes a new Driver with the
            // same ACTION and id.
            Driver driver = getDriver();
            types[0].setDriver(driver);
            types[1].setDriver(driver);
            types[2].setDriver(driver);
            return types;
        }

        public Driver getDriver() {
            Driver driver = new Driver(ACTION);
            driver.setId(131159569700L);
            return driver;
        }
    }

    /**
     * Every frame, sent or received, is eight bytes: start byte 0x51, command, four data bytes,
     * stop byte 0xa3, and a checksum over the first seven.
     */
    class ForaD40FormatMessenger {

        private static final int MESSAGE_LENGTH = 8;
        private static final int GLUCOSE = 0;
        private static final int BLOOD_PRESSURE = 1;
        private InputStream inputStream;
        private OutputStream outputStream;
        private final int BEGINNING_BYTE = 0;
        private final int CMD_BYTE = 1;
        private final int DATA_0_BYTE = 2;
        private final int DATA_1_BYTE = 3;
        private final int DATA_2_BYTE = 4;
        private final int DATA_3_BYTE = 5;
        private final int STOP_BYTE = 6;
        private final int CHECKSUM_BYTE = 7;
        /**
         * Reused for every timestamp, and replaced by the truncated copy in foraTimeToTimestamp.
         */
        private Calendar calendar = Calendar.getInstance();

        public ForaD40FormatMessenger(InputStream inputStream, OutputStream outputStream) {
            this.inputStream = inputStream;
            this.outputStream = outputStream;
        }

        /**
         * The sum is kept in a byte, so it wraps modulo 256. Example: 0x51 + 0x2b + 0 + 0 + 0 + 0
         * + 0xa3 = 287, which wraps to 0x1f, the checksum of the count request for user 0.
         */
        private byte calculateChecksum(byte[] msg) {
            byte sum = 0;
            for (int i = 0; i < MESSAGE_LENGTH - 1; i++)
                sum += msg[i];
            return sum;
        }

        /**
         * sendForResponse and readResponse send the same request again while a reply carries
         * either of these command bytes.
         */
        private boolean isResendRequest(byte[] incomingMsg) {
            if (incomingMsg[CMD_BYTE] == (byte) 0xe0 || incomingMsg[CMD_BYTE] == 0x54)
                return true;
            else
                return false;
        }

        /* reads number of records in a device  */
        public int readStorageNumberOfStoredReadings(byte user) throws IOException, InterruptedException {
            byte[] outgoingMsg = new byte[MESSAGE_LENGTH];
            byte[] incomingMsg;
            outgoingMsg[BEGINNING_BYTE] = 0x51;
            outgoingMsg[CMD_BYTE] = 0x2b; /* read number of records*/
            outgoingMsg[DATA_0_BYTE] = user;
            outgoingMsg[DATA_1_BYTE] = 0;
            outgoingMsg[DATA_2_BYTE] = 0;
            outgoingMsg[DATA_3_BYTE] = 0;
            outgoingMsg[STOP_BYTE] = (byte) 0xa3;
            // The same sum calculateChecksum makes, written out; user is the only term that
            // varies.
            outgoingMsg[CHECKSUM_BYTE] = (byte) (0x51 + 0x2b + user + 0x0
                                                 + 0x0 + 0x0 + 0xa3);
            printMessage(outgoingMsg);
            incomingMsg = sendForResponse(outgoingMsg);
            printMessage(incomingMsg);
            // Only this exact reply is read as zero records; any other reply takes its count from
            // the data bytes.
            if (isEmptyResponse(incomingMsg)) { // 51,26,0,0,0,0,a3,1f
                return 0;
            }
            // Read as an unsigned word through LittleEndian from DATA_0 and DATA_1, so the count
            // lies between 0 and 65535.
            return LittleEndian.readUnsignedWord(DATA_0_BYTE, incomingMsg);
        }

        private boolean isEmptyResponse(byte[] incomingMsg) {
            if (incomingMsg[BEGINNING_BYTE] == 0x51 && incomingMsg[CMD_BYTE] == 0x26 &&
                incomingMsg[DATA_0_BYTE] == 0 && incomingMsg[DATA_1_BYTE] == 0 &&
                incomingMsg[DATA_2_BYTE] == 0 && incomingMsg[DATA_3_BYTE] == 0 &&
                incomingMsg[STOP_BYTE] == (byte) 0xa3 && incomingMsg[CHECKSUM_BYTE] == 0x1f)
                return true;
            else return false;
        }

        private byte[] sendForResponse(byte[] outgoingMsg) throws IOException, InterruptedException {
            byte[] incomingMsg = new byte[MESSAGE_LENGTH];
            int resendRequest = 0;
            do {
                // The first pass sees an all-zero buffer, so this counts only 0x54 replies from
                // the pass before. Replies of 0xe0 and bad checksums are resent without being
                // counted.
                if (incomingMsg[CMD_BYTE] == (byte) 0x54)
                    resendRequest++;
                outputStream.write(outgoingMsg);
                // Loops because a single read may return fewer bytes than asked; end of stream
                // ends the connection with an IOException.
                for (int total_read = 0; total_read < MESSAGE_LENGTH; ) {
                    ThreadUtil.throwIfInterruped();
                    int read = inputStream.read(incomingMsg, total_read, MESSAGE_LENGTH - total_read);
                    if (read == -1) throw new IOException("end of stream");
                    total_read += read;
                }
            } while (isResendRequest(incomingMsg) || incomingMsg[CHECKSUM_BYTE] != calculateChecksum(incomingMsg));
            // The copy is needed because the loop below reads into incomingMsg again.
            byte[] tmp = new byte[MESSAGE_LENGTH];
            System.arraycopy(incomingMsg, 0, tmp, 0, MESSAGE_LENGTH);
            // One extra eight-byte frame is read and dropped for each counted 0x54 reply. Example:
            // replies 0x54, 0x54, then a valid frame give resendRequest 2, so two more frames are
            // read after the good one.
            while (resendRequest-- > 0) {
                for (int total_read = 0; total_read < MESSAGE_LENGTH; ) {
                    ThreadUtil.throwIfInterruped();
                    int read = inputStream.read(incomingMsg, total_read, MESSAGE_LENGTH - total_read);
                    if (read == -1) throw new IOException("end of stream");
                    total_read += read;
                }
            }
            return tmp;
        }

        /**
         * The same send-and-retry exchange as sendForResponse, but it counts no 0x54 replies,
         * drains nothing and returns its own buffer.
         */
        private byte[] readResponse(byte[] outgoingMsg) throws IOException, InterruptedException {
            byte[] incomingMsg = new byte[MESSAGE_LENGTH];
            do {
                outputStream.write(outgoingMsg);
                for (int total_read = 0; total_read < MESSAGE_LENGTH; ) {
                    ThreadUtil.throwIfInterruped();
                    int read = inputStream.read(incomingMsg, total_read, MESSAGE_LENGTH - total_read);
                    if (read == -1) throw new IOException("end of stream");
                    total_read += read;
                }
            } while (isResendRequest(incomingMsg) || incomingMsg[CHECKSUM_BYTE] != calculateChecksum(incomingMsg));
            return incomingMsg;
        }

        /**
         * Each record takes two exchanges: command 0x25 for the time, then 0x26 for the values.
         * The time reply also holds the bit that tells the record's kind.
         */
        public Record readRecord(byte user, int recordIndex) throws IOException, InterruptedException {
            byte[] outgoingMsg;
            byte[] incomingMsg;
            outgoingMsg = new byte[MESSAGE_LENGTH];
            outgoingMsg[BEGINNING_BYTE] = 0x51;
            outgoingMsg[CMD_BYTE] = 0x25; /* read record time */
            outgoingMsg[DATA_0_BYTE] = 0;
            outgoingMsg[DATA_1_BYTE] = 0;
            outgoingMsg[DATA_2_BYTE] = user;
            outgoingMsg[DATA_3_BYTE] = 0;
            outgoingMsg[STOP_BYTE] = (byte) 0xa3;
            // writeWord puts the index over the zeros in DATA_0 and DATA_1, so it must follow them
            // and come before the checksum. user sits in DATA_2 here but in DATA_3 for the record
            // request.
            LittleEndian.writeWord(recordIndex, DATA_0_BYTE, outgoingMsg);
            outgoingMsg[CHECKSUM_BYTE] = calculateChecksum(outgoingMsg);

            incomingMsg = sendForResponse(outgoingMsg);
            Log.d(TAG, "timeInformation: ");
            printMessage(incomingMsg);
            long time = foraTimeToTimestamp(incomingMsg);
            Log.d(TAG, "timestmap: " + time);
            // the record type is encoded in the time response
            byte[] timeInformation = incomingMsg;

            outgoingMsg = new byte[MESSAGE_LENGTH];
            outgoingMsg[BEGINNING_BYTE] = 0x51;
            outgoingMsg[CMD_BYTE] = 0x26; /* read record */
            outgoingMsg[DATA_0_BYTE] = 0;
            outgoingMsg[DATA_1_BYTE] = 0;
            outgoingMsg[DATA_2_BYTE] = 0;
            outgoingMsg[DATA_3_BYTE] = user;
            outgoingMsg[STOP_BYTE] = (byte) 0xa3;
            LittleEndian.writeWord(recordIndex, DATA_0_BYTE, outgoingMsg);
            outgoingMsg[CHECKSUM_BYTE] = calculateChecksum(outgoingMsg);

            incomingMsg = sendForResponse(outgoingMsg);

            // Bit 7 set means BLOOD_PRESSURE; any other value is read as glucose.
            int type = recordType(timeInformation);
            if (type == BLOOD_PRESSURE)
                return new BloodPressureRecord(time,
                                               LittleEndian.readUnsignedByte(DATA_0_BYTE, incomingMsg),
                                               LittleEndian.readUnsignedByte(DATA_2_BYTE, incomingMsg),
                                               LittleEndian.readUnsignedByte(DATA_3_BYTE, incomingMsg));
            else
                return new GlucoseRecord(time,
                                         LittleEndian.readUnsignedByte(DATA_3_BYTE, incomingMsg) & 0x03,
                                         LittleEndian.readUnsignedWord(DATA_0_BYTE, incomingMsg));
        }

        private void printMessage(byte[] message) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < message.length; i++) {
                // %x prints a Byte within 8 bits, so (byte) 0xa3 appears as a3 and not as a
                // sign-extended int. The substring below drops the final colon.
                builder.append(String.format("%x:", message[i]));
            }
            Log.d(TAG, "message: " + builder.substring(0, builder.length() - 1));

        }

        /**
         * First word: bits 9-15 are years after 2000, bits 5-8 the month, bits 0-4 the day. Second
         * word: bits 8-12 the hour, bits 0-5 the minutes. Bit 7, the record kind, falls outside
         * both masks. Example: second word 0x0E1E gives hour 0x0E00 >> 8 = 14 and minutes 0x1E =
         * 30.
         */
        private long foraTimeToTimestamp(byte[] msg) {
            int word = LittleEndian.readUnsignedWord(DATA_0_BYTE, msg);
            int year = 2000 + ((word & 0xff00) >>> 9);
            int month = (word & 0x01e0) >>> 5;
            int day = word & 0x001f;
            word = LittleEndian.readUnsignedWord(DATA_2_BYTE, msg);
            int hour = (word & 0x1f00) >> 8;
            int minutes = word & 0x003f;

            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.DATE, day);
            // Calendar months start at 0, so month 1 from the device becomes 0.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.YEAR, year);
            // Clears the seconds and milliseconds left over from the time of getInstance.
            // DateUtils.truncate returns a new Calendar, which is why the field is reassigned. The
            // result is in the default time zone.
            calendar = DateUtils.truncate(calendar, Calendar.MINUTE);

            return calendar.getTimeInMillis();
        }

        /**
         * Reads bit 7 of the word at DATA_2, giving 1 for BLOOD_PRESSURE and 0 for GLUCOSE.
         */
        private int recordType(byte[] msg) {
            int word = LittleEndian.readUnsignedWord(DATA_2_BYTE, msg);
            return (word & 0x0080) >>> 7;
        }

    }

    abstract class Record {
        /**
         * Milliseconds since the epoch as built by foraTimeToTimestamp, always on a whole minute.
         */
        long time;

        protected Record(long time) {
            this.time = time;
        }
    }

    class GlucoseRecord extends Record {
        int type;
        int level;

        public GlucoseRecord(long time, int type, int level) {
            super(time);
            this.type = type;
            this.level = level;
        }
    }

    class BloodPressureRecord extends Record {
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
     * Returns the same action the Discover driver is built with.
     */
    public String getDriverAction() {
        return ACTION;
    }

    /**
     * Assigned in onRegisterDataTypes; the runnable reposts itself through this field, and
     * onDestroy removes it through this field.
     */
    private Runnable reconnectRunnable;
}
