package fi.pelnotia.soberit.sensors;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import fi.pelnotia.soberit.sensors.generic.GenericObservation;
import fi.pelnotia.soberit.sensors.generic.ObservationType;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the sensor drivers. A driver registers the observation types that its own nested
 * Discover declares, and broadcasts its observations to the host app.
 */
public abstract class BroadcastingService extends Service {

	/** Sent by the host app; each driver's Discover answers it. */
	public static final String ACTION_DISCOVER = "fi.pelnotia.soberit.sensors.DISCOVER";
	/** A Discover's answer, with EXTRA_DRIVER and EXTRA_OBSERVATION_TYPES. */
	public static final String ACTION_DISCOVERED = "fi.pelnotia.soberit.sensors.DISCOVERED";
	/** An observation, with EXTRA_OBSERVATION and EXTRA_DRIVER_ACTION. */
	public static final String ACTION_OBSERVATION = "fi.pelnotia.soberit.sensors.OBSERVATION";

	public static final String EXTRA_DRIVER = "driver";
	public static final String EXTRA_OBSERVATION_TYPES = "observation types";
	public static final String EXTRA_OBSERVATION = "observation";
	public static final String EXTRA_DRIVER_ACTION = "driver action";

	protected String TAG = getClass().getSimpleName();

	/**
	 * The observation types this service can provide, keyed by MIME type.
	 */
	protected Map<String, ObservationType> typesMap = new HashMap<String, ObservationType>();

	public abstract String getDriverAction();

	@Override
	public void onCreate() {
		super.onCreate();
		onRegisterDataTypes();
	}

	/**
	 * Registers the types declared by the concrete driver's nested Discover.
	 */
	protected void onRegisterDataTypes() {
		Discover discover;
		try {
			discover = (Discover) Class.forName(getClass().getName() + "$Discover").getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (ObservationType type : discover.getObservationTypes(this)) {
			typesMap.put(type.getMimeType(), type);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected void addObservation(GenericObservation observation) {
		Intent intent = new Intent(ACTION_OBSERVATION);
		intent.putExtra(EXTRA_OBSERVATION, observation);
		intent.putExtra(EXTRA_DRIVER_ACTION, getDriverAction());
		sendBroadcast(intent);
	}

	/**
	 * Answers the host's discovery broadcast with the driver and the types it provides.
	 */
	public static abstract class Discover extends BroadcastReceiver {

		public abstract ObservationType[] getObservationTypes(Context context);

		public abstract Driver getDriver();

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent answer = new Intent(ACTION_DISCOVERED);
			answer.putExtra(EXTRA_DRIVER, getDriver());
			answer.putExtra(EXTRA_OBSERVATION_TYPES, getObservationTypes(context));
			context.sendBroadcast(answer);
		}
	}
}
