package fi.pelnotia.soberit.fora;

import android.content.Intent;

import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ForaMeter;
import stubs.Host;

/**
 * Starts the D40b driver as the host app does, on a meter holding a glucose and two blood
 * pressure records, and prints what the host receives.
 */
@RunWith(RobolectricTestRunner.class)
public class D40DriverExample {

	@Test
	public void run() throws Exception {
		Host host = new Host();
		host.discover();

		new ForaMeter("00:1C:97:10:20:30", false)
				.glucose(LocalDateTime.of(2013, 5, 15, 13, 5), 112, 1)
				.bloodPressure(LocalDateTime.of(2013, 5, 15, 8, 30), 128, 84, 66)
				.bloodPressure(LocalDateTime.of(2013, 5, 14, 8, 30), 135, 88, 70)
				.start();

		host.start(new Intent(D40Driver.ACTION).putExtra(D40Driver.INTENT_DEVICE_ADDRESS, "00:1C:97:10:20:30"));
		host.run(3000, 3);
		host.stop();
	}
}
