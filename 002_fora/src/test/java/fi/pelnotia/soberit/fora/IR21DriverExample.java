package fi.pelnotia.soberit.fora;

import android.content.Intent;

import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ForaMeter;
import stubs.Host;

/**
 * Starts the IR21 driver as the host app does, on a thermometer holding two records, and prints
 * what the host receives.
 */
@RunWith(RobolectricTestRunner.class)
public class IR21DriverExample {

	@Test
	public void run() throws Exception {
		Host host = new Host();
		host.discover();

		new ForaMeter("00:1C:97:40:50:60", true)
				.temperature(LocalDateTime.of(2013, 5, 15, 13, 5), 36.6, 22.5)
				.temperature(LocalDateTime.of(2013, 5, 15, 7, 45), 37.2, 21.0)
				.start();

		host.start(new Intent(IR21Driver.ACTION).putExtra(IR21Driver.INTENT_DEVICE_ADDRESS, "00:1C:97:40:50:60"));
		host.run(8000, 4);
		host.stop();
	}
}
