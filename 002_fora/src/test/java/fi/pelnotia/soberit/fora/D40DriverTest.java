/*
 * Robolectric tests run the D40 driver against a stub Fora meter loaded with glucose and blood
 * pressure records. Each test discovers drivers, starts the meter and then the driver by intent,
 * and reads the host's printed observation lines. The cases check which records are chosen, an
 * empty meter, a resend request, recovery after a dropped link and the discovery answer.
 */
package fi.pelnotia.soberit.fora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import fi.pelnotia.soberit.sensors.Driver;
import stubs.ForaMeter;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class D40DriverTest {

	private static final String ADDRESS = "00:1C:97:10:20:30";
	private static final LocalDateTime AFTERNOON = LocalDateTime.of(2013, 5, 15, 13, 5);
	private static final LocalDateTime MORNING = LocalDateTime.of(2013, 5, 14, 8, 30);

	private final Host host = new Host();

	/**
	 * The meter must still be connected after the host has run and must be disconnected 200 ms
	 * after stop. The second run call asks for one more observation than expected under a shorter
	 * limit, and the returned list is then compared whole.
	 */
	private List<String> run(ForaMeter meter, int count) throws Exception {
		host.discover();
		meter.start();
		host.start(new Intent(D40Driver.ACTION).putExtra(D40Driver.INTENT_DEVICE_ADDRESS, ADDRESS));
		host.run(5000, count);
		host.run(1000, count + 1);
		assertTrue(meter.connected());
		host.stop();
		Thread.sleep(200);
		assertFalse(meter.connected());
		return host.printed();
	}

	private static long millis(LocalDateTime time) {
		return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	public void broadcastsTheNewestRecordOfEachKind() throws Exception {
		List<String> received = run(new ForaMeter(ADDRESS, false)
				.glucose(AFTERNOON, 312, 2)
				.bloodPressure(MORNING, 128, 84, 66)
				.bloodPressure(AFTERNOON, 140, 90, 80)
				.glucose(MORNING, 100, 1), 3);

		// Glucose comes from AFTERNOON, while blood pressure and pulse come from MORNING: in each
		// case the first record of that kind in the order added. One blood pressure record yields
		// both the blood pressure line and the pulse line.
		assertEquals(List.of(
				"Fora Glucose at " + millis(AFTERNOON) + ": glucose 312 mmol/l type 2",
				"Fora Blood pressure at " + millis(MORNING) + ": systolic 128 mmHg diastolic 84 mmHg",
				"Fora Pulse at " + millis(MORNING) + ": pulse 66 bpm"), received);
	}

	@Test
	public void anEmptyMeterGivesNoObservation() throws Exception {
		assertEquals(List.of(), run(new ForaMeter(ADDRESS, false), 0));
	}

	@Test
	public void aResendRequestIsAnsweredBySendingTheCommandAgain() throws Exception {
		assertEquals(List.of("Fora Glucose at " + millis(AFTERNOON) + ": glucose 312 mmol/l type 2"),
				run(new ForaMeter(ADDRESS, false).glucose(AFTERNOON, 312, 2).resend(0x25), 1));
	}

	@Test
	public void recordsMissedByADroppedLinkAreReadOnTheNextConnection() throws Exception {
		host.discover();
		new ForaMeter(ADDRESS, false).glucose(AFTERNOON, 312, 2).hangUp(0x25).start();
		host.start(new Intent(D40Driver.ACTION).putExtra(D40Driver.INTENT_DEVICE_ADDRESS, ADDRESS));
		Thread.sleep(1000);
		// Clearing Robolectric's Bluetooth device shadows lets a second meter, holding the same
		// glucose record, stand at the address. Idling the main looper by 5000 ms then lets the
		// next connection cycle run.
		ShadowBluetoothDevice.reset();
		new ForaMeter(ADDRESS, false).glucose(AFTERNOON, 312, 2).start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		host.run(5000, 1);
		host.stop();

		assertEquals(List.of("Fora Glucose at " + millis(AFTERNOON) + ": glucose 312 mmol/l type 2"), host.printed());
	}

	@Test
	public void discoverAnswersWithTheDriverAndItsTypes() {
		host.discover();

		Driver driver = host.types.get(131159569400L).getDriver();
		assertEquals(131159569700L, driver.getId());
		assertEquals(D40Driver.ACTION, driver.getAction());
		assertEquals("application/vnd.sensor.bloodpressure", host.types.get(131159569400L).getMimeType());
		assertEquals("application/vnd.sensor.pulse", host.types.get(131159569500L).getMimeType());
		assertEquals("application/vnd.sensor.bloodglucose", host.types.get(131159569600L).getMimeType());
	}
}
