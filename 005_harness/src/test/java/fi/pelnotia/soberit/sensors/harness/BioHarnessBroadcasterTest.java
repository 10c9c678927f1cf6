/*
 * Robolectric tests run the BioHarness driver against a stub strap that sends general data packets
 * built from timed readings. They check the printed lines per packet, a retry after a failed
 * connection, the missing-address toast on each cycle, and the discovery answer.
 */
package fi.pelnotia.soberit.sensors.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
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
import org.robolectric.shadows.ShadowToast;

import fi.pelnotia.soberit.sensors.Driver;
import stubs.BioHarnessStrap;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BioHarnessBroadcasterTest {

	private static final String ADDRESS = "00:07:80:9D:8A:E8";

	private final Host host = new Host();

	private static long millis(LocalDateTime time) {
		return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	public void broadcastsPulseTemperatureAndRespirationOfEachGeneralPacket() throws Exception {
		host.discover();
		LocalDateTime morning = LocalDateTime.of(2026, 12, 17, 9, 30, 0);
		// 23:59:59.999 is 86,399,999 ms of day, above 65,535, so the time comes out right only if
		// both little-endian words of that field are combined.
		LocalDateTime midnight = LocalDateTime.of(2026, 12, 17, 23, 59, 59, 999000000);
		// Heart rate 181 is above 127, so it must be read as unsigned.
		BioHarnessStrap strap = new BioHarnessStrap(ADDRESS).reading(morning, 72, 14.5, 33.2).reading(midnight, 181, 20.0, 34.1);
		strap.start();

		host.start(new Intent(BioHarnessBroadcaster.ACTION).putExtra(BioHarnessBroadcaster.INTENT_DEVICE_ADDRESS, ADDRESS));
		host.run(5000, 6);
		host.stop();

		// Each packet yields three lines in the order pulse, skin temperature, respiration, all
		// stamped with the packet's own time.
		assertEquals(List.of(
				"Bioharness Pulse at " + millis(morning) + ": pulse 72 bpm",
				"Bioharness Skin Temperature at " + millis(morning) + ": skin temperature 33.2 C",
				"Bioharness Repiration Rate at " + millis(morning) + ": respiration 14.5 bpm",
				"Bioharness Pulse at " + millis(midnight) + ": pulse 181 bpm",
				"Bioharness Skin Temperature at " + millis(midnight) + ": skin temperature 34.1 C",
				"Bioharness Repiration Rate at " + millis(midnight) + ": respiration 20.0 bpm"),
				host.printed());
		assertFalse(strap.connected());
	}

	@Test
	public void aFailedConnectionIsTriedAgainOnTheNextCycle() throws Exception {
		host.discover();
		// An RFCOMM socket to the address is made and closed before the driver starts; this test
		// relies on it to make the first attempt fail.
		BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(null).close();
		host.start(new Intent(BioHarnessBroadcaster.ACTION).putExtra(BioHarnessBroadcaster.INTENT_DEVICE_ADDRESS, ADDRESS));
		Thread.sleep(500);
		ShadowBluetoothDevice.reset();
		new BioHarnessStrap(ADDRESS).reading(LocalDateTime.of(2026, 12, 17, 9, 30, 0), 72, 14.5, 33.2).start();
		// One RECONNECT_DELAY of main-looper time brings the next cycle, which finds the fresh
		// strap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BioHarnessBroadcaster.RECONNECT_DELAY));
		host.run(5000, 3);
		host.stop();

		// One packet gives three observations, so 3 shows that the retry connected and read the
		// packet.
		assertEquals(3, host.observations.size());
	}

	@Test
	public void showsTheAddressToastOnEachReconnectCycle() throws Exception {
		host.start(new Intent(BioHarnessBroadcaster.ACTION));
		assertEquals("Please, specify bluetooth address.", ShadowToast.getTextOfLatestToast());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BioHarnessBroadcaster.RECONNECT_DELAY));
		// Without an address each cycle shows the toast again, so one delay later there are two.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void discoverAnswersWithTheDriverAndItsTypes() {
		host.discover();

		Driver driver = host.drivers.get(0);
		assertEquals(1311951188888L, driver.getId());
		assertEquals(BioHarnessBroadcaster.ACTION, driver.getAction());
		assertEquals("application/vnd.sensor.pulse", host.types.get(1312111455555L).getMimeType());
		assertEquals("application/vnd.sensor.respiration", host.types.get(1312111477999L).getMimeType());
		assertEquals("application/vnd.sensor.temperature", host.types.get(1312111479999L).getMimeType());
	}
}
