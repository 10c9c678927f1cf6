/*
 * Robolectric tests run the IR21 driver against a stub Fora meter built with its second argument
 * true and loaded with temperature records, checking the printed lines and the discovery answer.
 */
package fi.pelnotia.soberit.fora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.pelnotia.soberit.sensors.Driver;
import stubs.ForaMeter;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class IR21DriverTest {

	private static final String ADDRESS = "00:1C:97:40:50:60";

	private final Host host = new Host();

	/**
	 * Converts a local time to epoch milliseconds in the system default zone, the form in which
	 * the printed lines show times.
	 */
	private static long millis(LocalDateTime time) {
		return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	public void wakesTheThermometerAndBroadcastsEachRecord() throws Exception {
		LocalDateTime afternoon = LocalDateTime.of(2013, 5, 15, 13, 5);
		LocalDateTime morning = LocalDateTime.of(2013, 5, 15, 7, 45);
		host.discover();
		ForaMeter meter = new ForaMeter(ADDRESS, true).temperature(afternoon, 36.6, 22.5).temperature(morning, 37.2, 21.0);
		meter.start();

		host.start(new Intent(IR21Driver.ACTION).putExtra(IR21Driver.INTENT_DEVICE_ADDRESS, ADDRESS));
		host.run(10000, 4);
		host.stop();
		Thread.sleep(200);
		// The link must be closed 200 ms after stop.
		assertFalse(meter.connected());

		// Each record yields a body temperature line and then an ambient line, with records in the
		// order added. Only the first four printed lines are compared, so later lines do not fail
		// the test.
		assertEquals(List.of(
				"Fora Temperature at " + millis(afternoon) + ": temperature 36.6 degrees Celcium",
				"Fora Ambient Temperature at " + millis(afternoon) + ": ambient 22.5 degree Celcium",
				"Fora Temperature at " + millis(morning) + ": temperature 37.2 degrees Celcium",
				"Fora Ambient Temperature at " + millis(morning) + ": ambient 21.0 degree Celcium"),
				host.printed().subList(0, 4));
	}

	@Test
	public void discoverAnswersWithTheDriverAndItsTypes() {
		host.discover();

		// Both type ids and the driver id are fixed values that the discovery answer must carry.
		Driver driver = host.types.get(1325763611000L).getDriver();
		assertEquals(1325763611011L, driver.getId());
		assertEquals(IR21Driver.ACTION, driver.getAction());
		assertEquals("application/vnd.sensor.temperature", host.types.get(1325763611000L).getMimeType());
		assertEquals("application/vnd.sensor.ambient_temperature", host.types.get(1325763611030L).getMimeType());
	}
}
