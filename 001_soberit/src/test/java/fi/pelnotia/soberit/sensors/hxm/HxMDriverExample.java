package fi.pelnotia.soberit.sensors.hxm;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.HxMStrap;

/**
 * Starts the HxM driver as the host app does, on a strap that sends three readings, and prints
 * what the host receives.
 */
@RunWith(RobolectricTestRunner.class)
public class HxMDriverExample {

	@Test
	public void run() throws Exception {
		Host host = new Host();
		host.discover();

		HxMStrap strap = new HxMStrap("00:07:80:5A:6B:7C");
		strap.send(72, 120);
		strap.send(75, 124);
		strap.send(80, 3);

		host.start(new Intent(HxMDriver.ACTION).putExtra(HxMDriver.INTENT_DEVICE_ADDRESS, "00:07:80:5A:6B:7C"));
		host.run(1000, 6);
		host.stop();
	}
}
