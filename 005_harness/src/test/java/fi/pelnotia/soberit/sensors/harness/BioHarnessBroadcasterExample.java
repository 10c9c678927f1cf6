package fi.pelnotia.soberit.sensors.harness;

import android.content.Intent;

import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BioHarnessStrap;
import stubs.Host;

/**
 * Starts the BioHarness driver as the host app does, on a strap that sends two general data
 * packets, and prints what the host receives.
 */
@RunWith(RobolectricTestRunner.class)
public class BioHarnessBroadcasterExample {

	@Test
	public void run() throws Exception {
		Host host = new Host();
		host.discover();

		new BioHarnessStrap("00:07:80:9D:8A:E8")
				.reading(LocalDateTime.of(2026, 12, 17, 9, 30, 0), 72, 14.5, 33.2)
				.reading(LocalDateTime.of(2026, 12, 17, 9, 30, 1), 75, 15.0, 33.3)
				.start();

		host.start(new Intent(BioHarnessBroadcaster.ACTION).putExtra(BioHarnessBroadcaster.INTENT_DEVICE_ADDRESS, "00:07:80:9D:8A:E8"));
		host.run(3000, 6);
		host.stop();
	}
}
