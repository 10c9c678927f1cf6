/*
 * Robolectric tests drive the HxM driver through the stub host and strap. The host discovers
 * drivers, the strap is loaded with readings, the driver is started by intent, and the host
 * collects what it broadcasts. The tests cover pulse and stride values, the read timeout, a strap
 * hanging up, the missing-address toast and its retry, stop cancelling that retry, and the
 * discovery answer.
 */
package fi.pelnotia.soberit.sensors.hxm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fi.pelnotia.soberit.sensors.generic.ObservationType;
import stubs.Host;
import stubs.HxMStrap;

@RunWith(RobolectricTestRunner.class)
public class HxMDriverTest {

	private static final String ADDRESS = "00:07:80:5A:6B:7C";

	private final Host host = new Host();

	/**
	 * Builds the start intent with the strap's address; tests add INTENT_TIMEOUT to it or use an
	 * intent without the address to reach other paths.
	 */
	private Intent start() {
		return new Intent(HxMDriver.ACTION).putExtra(HxMDriver.INTENT_DEVICE_ADDRESS, ADDRESS);
	}

	@Test
	public void broadcastsPulseAndStrideChangesAcrossTheWrap() throws Exception {
		host.discover();
		HxMStrap strap = new HxMStrap(ADDRESS);
		strap.send(72, 120);
		strap.send(75, 124);
		strap.send(150, 3);
		long before = System.currentTimeMillis();

		host.start(start());
		host.run(5000, 6);
		host.stop();

		assertEquals(List.of(List.of(72), List.of(75), List.of(150)), host.values("HxM Pulse"));
		// The strap's counts 120, 124 and 3 become 0, 4 and 7. The first record has nothing to
		// compare with, 124 − 120 = 4, and 3 − 124 + 128 = 7 across the wrap.
		assertEquals(List.of(List.of(0), List.of(4), List.of(7)), host.values("HxM Strides"));
		assertTrue(host.observations.get(0).time >= before);
	}

	@Test
	public void stopsTheLinkWhenNoRecordCameWithinTheTimeout() throws Exception {
		host.discover();
		HxMStrap strap = new HxMStrap(ADDRESS);
		strap.send(70, 10);
		host.start(start().putExtra(HxMDriver.INTENT_TIMEOUT, 300));
		host.run(5000, 2);
		// Sleeping 500 ms outlasts the 300 ms timeout set above before the second reading is sent.
		Thread.sleep(500);
		strap.send(71, 11);
		host.run(5000, 4);
		Thread.sleep(500);

		assertFalse(strap.connected());
		assertEquals(List.of(List.of(70), List.of(71)), host.values("HxM Pulse"));
		host.stop();
	}

	@Test
	public void theStrapClosingTheLinkEndsItWithoutACrash() throws Exception {
		host.discover();
		HxMStrap strap = new HxMStrap(ADDRESS);
		strap.send(70, 10);
		strap.hangUp();
		host.start(start());
		host.run(5000, 2);
		Thread.sleep(500);

		assertFalse(strap.connected());
		assertEquals(List.of(List.of(70)), host.values("HxM Pulse"));
		assertEquals(List.of(), host.crashes);
		host.stop();
	}

	@Test
	public void showsTheAddressToastOnEachReconnectCycle() throws Exception {
		host.start(new Intent(HxMDriver.ACTION));
		assertEquals("Please, specify bluetooth address.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());

		// Idling the main looper by one RECONNECT_DELAY runs the next cycle, which again finds no
		// address and shows a second toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HxMDriver.RECONNECT_DELAY));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void stopRemovesTheTimerAndEndsTheLink() throws Exception {
		HxMStrap strap = new HxMStrap(ADDRESS);
		strap.send(70, 10);
		host.discover();
		host.start(start());
		host.run(5000, 2);
		assertTrue(strap.connected());
		host.stop();
		Thread.sleep(500);
		assertFalse(strap.connected());

		host.start(new Intent(HxMDriver.ACTION));
		host.stop();
		// The single toast comes from the start without an address; a retry still pending after
		// stop would have added more toasts during three delays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * HxMDriver.RECONNECT_DELAY));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void discoverAnswersWithTheDriverAndItsTypes() {
		host.discover();

		assertEquals(1, host.drivers.size());
		assertEquals(1311951140000L, host.drivers.get(0).getId());
		assertEquals(HxMDriver.class.getName(), host.drivers.get(0).getAction());
		ObservationType pulse = host.types.get(1312111477000L);
		assertEquals("application/vnd.sensor.pulse", pulse.getMimeType());
		assertEquals(1311951140000L, pulse.getDriver().getId());
		assertEquals("application/vnd.sensor.strides", host.types.get(1312111478000L).getMimeType());
		assertEquals(2, host.types.size());
	}
}
