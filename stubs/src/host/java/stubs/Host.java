package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import fi.pelnotia.soberit.sensors.BroadcastingService;
import fi.pelnotia.soberit.sensors.Driver;
import fi.pelnotia.soberit.sensors.generic.GenericObservation;
import fi.pelnotia.soberit.sensors.generic.ObservationKeyname;
import fi.pelnotia.soberit.sensors.generic.ObservationType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the host app (the sensor client), under Robolectric: discovers the drivers,
 * starts one, prints each observation it broadcasts, decoded by its type's keynames, and stops
 * it.
 */
public class Host {

	/** An observation as the host decodes it: one value a keyname, Integer or Float. */
	public static class Observation {
		public final ObservationType type;
		public final long time;
		public final List<Number> values = new ArrayList<Number>();

		Observation(ObservationType type, long time) {
			this.type = type;
			this.time = time;
		}

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder(type.getName() + " at " + time + ":");
			for (int i = 0; i < values.size(); i++) {
				ObservationKeyname keyname = type.getKeynames()[i];
				text.append(" " + keyname.getKeyname() + " " + values.get(i) + " " + keyname.getUnit());
			}
			return text.toString().trim();
		}
	}

	public final List<Driver> drivers = new ArrayList<Driver>();
	public final Map<Long, ObservationType> types = new HashMap<Long, ObservationType>();
	public final List<Observation> observations = new ArrayList<Observation>();
	/** What a thread threw and did not catch: on a device, each would end the app. */
	public final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
	private final Context context = RuntimeEnvironment.getApplication();
	private ServiceController<? extends Service> service;

	public Host() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				e.printStackTrace();
				crashes.add(e);
			}
		});
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (BroadcastingService.ACTION_DISCOVERED.equals(intent.getAction())) {
					discovered(intent);
				} else {
					received((GenericObservation) intent.getSerializableExtra(BroadcastingService.EXTRA_OBSERVATION));
				}
			}
		}, filter(), Context.RECEIVER_EXPORTED);
	}

	private static IntentFilter filter() {
		IntentFilter filter = new IntentFilter(BroadcastingService.ACTION_DISCOVERED);
		filter.addAction(BroadcastingService.ACTION_OBSERVATION);
		return filter;
	}

	/** Sends the discovery broadcast and lists the drivers and types that answer. */
	public void discover() {
		context.sendBroadcast(new Intent(BroadcastingService.ACTION_DISCOVER));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void discovered(Intent intent) {
		Driver driver = (Driver) intent.getSerializableExtra(BroadcastingService.EXTRA_DRIVER);
		drivers.add(driver);
		System.out.println("driver " + driver.getId() + ": " + driver.getAction());
		for (ObservationType type : (ObservationType[]) intent.getSerializableExtra(BroadcastingService.EXTRA_OBSERVATION_TYPES)) {
			types.put(type.getId(), type);
			System.out.println("  type " + type.getId() + ": " + type.getName() + " (" + type.getMimeType() + ")");
		}
	}

	private void received(GenericObservation observation) {
		ObservationType type = types.get(observation.getObservationTypeId());
		Observation decoded = new Observation(type, observation.getTime());
		ByteBuffer values = ByteBuffer.wrap(observation.getValues()).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < type.getKeynames().length; i++) {
			decoded.values.add("float".equals(type.getKeynames()[i].getDatatype()) ? (Number) values.getFloat(4 * i) : (Number) values.getInt(4 * i));
		}
		observations.add(decoded);
		System.out.println(decoded);
	}

	/**
	 * Starts the driver's service, as the intent's action names it in the manifest.
	 */
	@SuppressWarnings("unchecked")
	public void start(Intent intent) throws ClassNotFoundException {
		String name = context.getPackageManager().resolveService(intent, 0).serviceInfo.name;
		final ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
		// As on a device, the start command is queued before anything that onCreate posts.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				controller.startCommand(0, 1);
			}
		});
		service = controller.create();
	}

	/**
	 * Lets the main looper run, in short real-time steps, until count observations have come or
	 * the given milliseconds have passed.
	 */
	public void run(long millis, int count) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; observations.size() < count && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void stop() {
		service.destroy();
	}

	/** The observations received, as the host prints them. */
	public List<String> printed() {
		List<String> printed = new ArrayList<String>();
		for (Observation observation : observations) {
			printed.add(observation.toString());
		}
		return printed;
	}

	/** The values of the observations received of the named type, in order. */
	public List<List<Number>> values(String typeName) {
		List<List<Number>> values = new ArrayList<List<Number>>();
		for (Observation observation : observations) {
			if (observation.type.getName().equals(typeName)) {
				values.add(observation.values);
			}
		}
		return values;
	}
}
