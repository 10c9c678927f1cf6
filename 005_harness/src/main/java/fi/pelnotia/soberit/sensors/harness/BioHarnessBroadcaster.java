/*
 * Runs a background service that connects to a BioHarness device over Bluetooth and turns its
 * general packets into heart rate, skin temperature and respiration observations passed to
 * addObservation. onStartCommand stores the device address from the start intent.
 * onRegisterDataTypes looks up the three observation types and starts a Handler loop that builds a
 * new BTClient whenever none is running. ConnectionListener enables the packet types on connect
 * and converts each general packet into three timestamped observations. onDestroy stops the loop
 * and closes the client, and the nested Discover class declares the three types and their driver.
 */
package fi.pelnotia.soberit.sensors.harness;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import eu.mobileguild.utils.LittleEndian;

import fi.pelnotia.soberit.sensors.BroadcastingService;
import fi.pelnotia.soberit.sensors.Driver;
import fi.pelnotia.soberit.sensors.generic.GenericObservation;
import fi.pelnotia.soberit.sensors.generic.ObservationKeyname;
import fi.pelnotia.soberit.sensors.generic.ObservationType;

import java.util.Calendar;
import java.util.GregorianCalendar;

import zephyr.android.BioHarnessBT.BTClient;
import zephyr.android.BioHarnessBT.ConnectListenerImpl;
import zephyr.android.BioHarnessBT.ConnectedEvent;
import zephyr.android.BioHarnessBT.PacketTypeRequest;
import zephyr.android.BioHarnessBT.ZephyrPacketArgs;
import zephyr.android.BioHarnessBT.ZephyrPacketEvent;
import zephyr.android.BioHarnessBT.ZephyrPacketListener;
import zephyr.android.BioHarnessBT.ZephyrProtocol;

public class BioHarnessBroadcaster extends BroadcastingService {

	/**
	 * Equals the class's fully qualified name, the same string Discover.getDriver gives the
	 * Driver.
	 */
	public static final String ACTION = BioHarnessBroadcaster.class.getName();

	public static final String INTENT_DEVICE_ADDRESS = "device address";
	public static final String INTENT_TIMEOUT = "timeout";
	/**
	 * Used by onStartCommand when the start intent carries no timeout extra.
	 */
	private static final int DEFAULT_TIMEOUT = 10000;

	/**
	 * Milliseconds between reconnect checks, given to Handler.postDelayed, so 15000 means a check
	 * every 15 seconds.
	 */
	protected static final long RECONNECT_DELAY = 15000;

	@Override
	public String getDriverAction() {
		return ACTION;
	}

	/**
	 * Set to true only in onDestroy; once true, the runnable neither starts clients nor
	 * reschedules itself.
	 */
	protected boolean preventReconnection = false;
	protected String address;
	private int timeout;

	/**
	 * String resource id for the missing-address prompt; -1 means none is set, and the English
	 * fallback text is shown instead.
	 */
	protected int provideBluetoothAddressMessage = -1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int res = super.onStartCommand(intent, flags, startId);

		// A null intent leaves any address and timeout from an earlier start unchanged.
		if (intent == null)
			return res;

		// Null when the extra is absent, which makes the reconnect loop show the prompt instead of
		// connecting.
		address = intent.getStringExtra(INTENT_DEVICE_ADDRESS);
		timeout = intent.getIntExtra(INTENT_TIMEOUT, DEFAULT_TIMEOUT);

		Log.d(TAG, String.format("address : %s, timeout: %d", address, timeout));

		return res;
	}

	private ObservationType pulseType;
	private ObservationType temperatureType;
	private ObservationType respirationType;
	private Handler reconnectHandler;
	private Runnable reconnectRunnable;

	@Override
	protected void onRegisterDataTypes() {
		super.onRegisterDataTypes();
		Log.d(TAG, "onRegisterDataTypes()");

		// These keys match the MIME strings declared in Discover; the broadcast methods read
		// getId() from these fields, so the lookups must succeed before packets arrive.
		pulseType = typesMap.get("application/vnd.sensor.pulse");
		temperatureType = typesMap.get("application/vnd.sensor.temperature");
		respirationType = typesMap.get("application/vnd.sensor.respiration");

		// A Handler built without a Looper binds to the calling thread's Looper, so every
		// reconnect run happens on that thread.
		reconnectHandler = new Handler();
		// Periodically tries to open a connection until the service is destroyed
		reconnectRunnable = new Runnable() {
			public void run() {
				Log.d(TAG, "reconnectRunnable.run() " + preventReconnection);

				// The rescheduling below still happens, so with no address the toast reappears
				// every RECONNECT_DELAY.
				if (address == null || address.trim().length() == 0) {
					String msg = provideBluetoothAddressMessage != -1 ? getString(provideBluetoothAddressMessage)
							: "Please, specify bluetooth address.";
					Toast toast = Toast.makeText(BioHarnessBroadcaster.this, msg, Toast.LENGTH_LONG);
					toast.show();
				}
				else if (!preventReconnection && (btClient == null || !btClient.isAlive())) {
					Log.d("foobar", "starting new thread " + (btClient != null ? btClient.isAlive() : "null"));
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					btClient = new BTClient(adapter, address);
					Log.d("foobar", "thread: " + (btClient instanceof Thread));
					ConnectionListener listener = new ConnectionListener();
					btClient.addConnectedEventListener(listener);
					btClient.start();
				}

				if (!preventReconnection)
					reconnectHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
			}
		};

		// Zero delay makes the first attempt run on the Handler's next pass rather than after 15
		// seconds.
		reconnectHandler.postDelayed(reconnectRunnable, 0);
	}

	protected BTClient btClient;

	class ConnectionListener extends ConnectListenerImpl implements ZephyrPacketListener {

		/**
		 * Its flags choose which packet types the device is asked to send; they are set in
		 * Connected before the protocol is built with it.
		 */
		private PacketTypeRequest RqPacketType = new PacketTypeRequest();

		private GeneralPacketInfo GPInfo = new GeneralPacketInfo();

		final int GP_MSG_ID = 0x20;
		final int BREATHING_MSG_ID = 0x21;
		final int ECG_MSG_ID = 0x22;
		final int RtoR_MSG_ID = 0x24;
		final int ACCEL_100mg_MSG_ID = 0x2A;
		final int SUMMARY_MSG_ID = 0x2B;

		public ConnectionListener() {
			super(null, null);
		}

		public void Connected(ConnectedEvent<BTClient> eventArgs) {
			System.out.println(String.format("Connected to BioHarness %s.", eventArgs.getSource().getDevice().getName()));

			// The flags must be set before the ZephyrProtocol is constructed, because the protocol
			// receives this request object; registering this listener is what routes packets to
			// ReceivedPacket.
			RqPacketType.GP_ENABLE = true;
			RqPacketType.BREATHING_ENABLE = true;
			RqPacketType.LOGGING_ENABLE = true;
			ZephyrProtocol _protocol = new ZephyrProtocol(eventArgs.getSource().getComms(), RqPacketType);
			_protocol.addZephyrPacketEventListener(this);

		}

		public void ReceivedPacket(ZephyrPacketEvent eventArgs) {
			ZephyrPacketArgs msg = eventArgs.getPacket();

			int MsgID = msg.getMsgID();
			byte[] DataArray = msg.getBytes();

			// Only GP_MSG_ID is acted on; packets with any other ID fall through the switch
			// without effect.
			switch (MsgID) {

			case GP_MSG_ID: {

				int HRate = GPInfo.GetHeartRate(DataArray);
				System.out.println("Heart Rate is " + HRate);
				// Each observation is stamped with the time read from the packet, not the phone's
				// clock: the packet's date and its milliseconds of that day.
				Calendar day = new GregorianCalendar(GPInfo.GetTSYear(DataArray), GPInfo.GetTSMonth(DataArray) - 1, GPInfo.GetTSDay(DataArray));
				// Calendar months count from zero, hence the minus one: a packet dated day 5 of
				// month 3 plus 3,600,000 ms gives 01:00 on that March day in the default time
				// zone.
				long time = day.getTimeInMillis() + GPInfo.GetMsofDay(DataArray);
				broadcastPulse(time, GPInfo.GetHeartRate(DataArray));
				broadcastTemperature(time, GPInfo.GetSkinTemperature(DataArray));
				broadcastRespiration(time, GPInfo.GetRespirationRate(DataArray));

				break;
			}

			}

		}
	}

	public void broadcastPulse(long time, int pulse) {
		Log.d(TAG, "broadcastPulse " + pulse);
		// The int is packed into four little-endian bytes, so 72 (0x48) becomes 48 00 00 00.
		byte[] values = new byte[4];
		LittleEndian.writeInt(pulse, values, 0);
		GenericObservation observation = new GenericObservation(pulseType.getId(), time, values);
		addObservation(observation);
	}

	public void broadcastRespiration(long time, double respiration) {
		Log.d(TAG, "broadcastRespiration " + respiration);
		byte[] values = new byte[4];
		// The double is narrowed to a four-byte float, matching the "float" keyname declared in
		// Discover.
		LittleEndian.writeFloat((float) respiration, values, 0);
		GenericObservation observation = new GenericObservation(respirationType.getId(), time, values);
		addObservation(observation);
	}

	public void broadcastTemperature(long time, double temperature) {
		Log.d(TAG, "broadcastTemperature " + temperature);
		byte[] values = new byte[4];
		LittleEndian.writeFloat((float) temperature, values, 0);
		GenericObservation observation = new GenericObservation(temperatureType.getId(), time, values);
		addObservation(observation);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Callbacks are removed before the flag is set, and the client is closed afterwards, so no
		// queued run can start a new client once shutdown begins.
		reconnectHandler.removeCallbacks(reconnectRunnable);
		preventReconnection = true;
		if (btClient != null) {
			Log.d(TAG, "closing connection");
			btClient.Close();
		}

		super.onDestroy();
	}

	public static class Discover extends BroadcastingService.Discover {

		@Override
		public ObservationType[] getObservationTypes(Context context) {
			// The three MIME strings here are the keys onRegisterDataTypes uses to find these
			// types, and each type keeps a fixed id.
			ObservationType[] types = new ObservationType[3];
			ObservationKeyname[] pulseKeynames = new ObservationKeyname[] { new ObservationKeyname("pulse", "bpm", "integer") };
			ObservationKeyname[] respirationKeynames = new ObservationKeyname[] { new ObservationKeyname("respiration", "bpm", "float") };
			ObservationKeyname[] temperatureKeynames = new ObservationKeyname[] { new ObservationKeyname("skin temperature", "C", "float") };

			types[0] = new ObservationType("Bioharness Pulse", "application/vnd.sensor.pulse", "Zephyr Bioharness", pulseKeynames);
			types[0].setId(1312111455555L);
			types[1] = new ObservationType("Bioharness Repiration Rate", "application/vnd.sensor.respiration", "Zephyr Bioharness", respirationKeynames);
			types[1].setId(1312111477999L);
			types[2] = new ObservationType("Bioharness Skin Temperature", "application/vnd.sensor.temperature", "Zephyr Bioharness", temperatureKeynames);
			types[2].setId(1312111479999L);

			// getDriver builds a new Driver on every call, so these types share equal ids and name
			// rather than one object.
			Driver driver = getDriver();
			for (ObservationType type : types)
				type.setDriver(driver);

			return types;
		}

		@Override
		public Driver getDriver() {
			Driver driver = new Driver(BioHarnessBroadcaster.class.getName());
			driver.setId(1311951188888L);
			return driver;
		}

	}

}
