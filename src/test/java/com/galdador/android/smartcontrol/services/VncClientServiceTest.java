/*
 * Exercises each service call and callback through the in-process binder set up by VncTestSupport,
 * against a server process launched per test. The tests cover listener removal and instance
 * handles. They also cover connect success and its three failure outcomes, key and pointer
 * forwarding, and clamping of relative moves to the screen. Multi-finger averaging and the bell
 * watchdog, driven by the main looper's virtual clock, are tested as well. Callbacks arrive as
 * strings on events and the server's reports arrive on serverOutput.
 */
package com.galdador.android.smartcontrol.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each call and callback of the bound service, against the VNC server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VncClientServiceTest extends VncTestSupport {

	/**
	 * Waits one real second for a callback and passes only if none arrives.
	 */
	private void assertNoEvent() throws InterruptedException {
		assertNull(events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void listenerHearsCallbacksUntilRemoved() throws Exception {
		int inst = connected(0);
		// After removal, the disconnecting and disconnected callbacks from stopConnection must
		// reach no one.
		service.removeEventListener();
		service.stopConnection(inst);
		assertNoEvent();
	}

	@Test
	public void instancesAreDistinctAndFreedHandlesDoNothing() throws Exception {
		int first = newInstance(), second = newInstance();
		assertTrue(first >= 0 && second >= 0);
		assertNotEquals(first, second);
		service.freeClientInstance(first);
		// A freed handle is configured and started against a live server, yet it must produce no
		// callback and answer like a disconnected instance.
		service.setConnectionInfo(first, "127.0.0.1", startServer(0), PASSWORD);
		service.establishConnection(first);
		assertNoEvent();
		assertFalse(service.isConnected(first));
		assertFalse(service.sendKey(first, 'a', true));
		assertEquals(0, service.getConnScreenWidth(first));
	}

	@Test
	public void connectsAndReportsScreenSizeWhileConnected() throws Exception {
		int inst = connected(0);
		assertEquals(WIDTH, service.getConnScreenWidth(inst));
		assertEquals(HEIGHT, service.getConnScreenHeight(inst));
		service.stopConnection(inst);
		assertEquals("disconnecting " + inst, next(events));
		assertEquals("disconnected " + inst, next(events));
		assertFalse(service.isConnected(inst));
		assertEquals(0, service.getConnScreenWidth(inst));
		// Stopping an instance that is already stopped must raise no callbacks.
		service.stopConnection(inst);
		assertNoEvent();
	}

	@Test
	public void wrongPasswordClosedPortAndSilentServerFail() throws Exception {
		// Three failure modes are checked. The server rejects "wrong"; nothing listens on
		// freePort; and the silent socket accepts TCP but never speaks, which must end in a
		// timeout rather than a failure.
		int inst = connect(startServer(0), "wrong");
		assertEquals("failure " + inst, next(events));
		inst = connect(freePort(), PASSWORD);
		assertEquals("failure " + inst, next(events));
		// Bound on loopback with backlog 1 and never accepted from, so the client's TCP connect
		// succeeds but no bytes ever arrive.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			inst = connect(silent.getLocalPort(), PASSWORD);
			assertEquals("timeout " + inst, next(events));
		}
		assertFalse(service.isConnected(inst));
	}

	@Test
	public void keysAndPointerReachTheServer() throws Exception {
		int inst = connected(0);
		assertTrue(service.sendKey(inst, 0x61, true));
		assertEquals("key 97 down", next(serverOutput));
		// 0xff0d arrives as 65293, so key codes are passed through as given.
		assertTrue(service.sendKey(inst, 0xff0d, false));
		assertEquals("key 65293 up", next(serverOutput));
		assertTrue(service.sendPointer(inst, 10, 20, 1));
		assertEquals("pointer 10 20 1", next(serverOutput));
		service.stopConnection(inst);
		assertFalse(service.sendKey(inst, 0x61, true));
		assertFalse(service.sendPointer(inst, 1, 1, 0));
	}

	@Test
	public void deltaMovesAreKeptInsideTheScreen() throws Exception {
		int inst = connected(0);
		assertTrue(service.sendDeltaPointer(inst, 5, 7, 0));
		assertEquals("pointer 5 7 0", next(serverOutput));
		// From (5, 7), x is 5-100 = -95, clamped to 0, and y is 7+1000, clamped to HEIGHT-1 = 47.
		// The next move from (0, 47) clamps x to WIDTH-1 = 63 and y to 0.
		assertTrue(service.sendDeltaPointer(inst, -100, 1000, 4));
		assertEquals("pointer 0 " + (HEIGHT - 1) + " 4", next(serverOutput));
		assertTrue(service.sendDeltaPointer(inst, 1000, -1000, 0));
		assertEquals("pointer " + (WIDTH - 1) + " 0 0", next(serverOutput));
	}

	@Test
	public void multiFingerMovesByTheMeanOfTheFirstFingers() throws Exception {
		int inst = connected(0);
		int[] dx = { 10, 20, 99 }, dy = { 4, 8, 99 };
		// Refused: a null dx, a negative count, and a count above the three-element arrays.
		assertFalse(service.sendMultiPointer(inst, 1, null, dy, 0));
		assertFalse(service.sendMultiPointer(inst, -1, dx, dy, 0));
		assertFalse(service.sendMultiPointer(inst, 4, dx, dy, 0));
		// Only the first two fingers count: x (10+20)/2 = 15 and y (4+8)/2 = 6, so the 99s are
		// ignored.
		assertTrue(service.sendMultiPointer(inst, 2, dx, dy, 1));
		assertEquals("pointer 15 6 1", next(serverOutput));
		// Zero fingers leaves the position unchanged but still sends the new button mask.
		assertTrue(service.sendMultiPointer(inst, 0, dx, dy, 2));
		assertEquals("pointer 15 6 2", next(serverOutput));
		// The x mean of -30 takes 15 to -15, clamped to 0; the y mean (4+8+99)/3 = 37 takes 6 to
		// 43.
		assertTrue(service.sendMultiPointer(inst, 3, new int[] { -90, 0, 0 }, dy, 0));
		assertEquals("pointer 0 43 0", next(serverOutput));
	}

	@Test
	public void watchdogReportsSocketErrorAtTheSixthLostBell() throws Exception {
		int inst = connected(0);
		// the service arms the watchdog on the library's thread, just after the listener hears success
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++)
			Thread.sleep(10);
		// With bellSeconds 0, ten virtual seconds must pass silently, and the next two must bring
		// the socket error; twelve seconds for six lost bells means one check every two seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(events.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("socket error " + inst, events.poll());
	}

	@Test
	public void bellsKeepTheWatchdogQuiet() throws Exception {
		connected(1);
		// Each round gives 1.1 real seconds for a one-second bell to arrive and then advances the
		// virtual clock 1.9 seconds. Seven rounds pass the twelve-second mark, with bells landing
		// between checks.
		for (int i = 0; i < 7; i++) {
			Thread.sleep(1100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		}
		assertTrue(events.isEmpty());
	}

	@Test
	public void anotherInstancesBellsAndDisconnectLeaveTheWatchdogArmed() throws Exception {
		int ringing = connected(1);
		// The second connected call overwrites server, and tearDown destroys only the latest
		// process, so the first one is kept here and destroyed in finally.
		Process ringingServer = server;
		try {
			int quiet = connected(0);
			// About 5.7 virtual seconds pass while the ringing instance's bells arrive; those
			// bells must not reset the quiet instance's count.
			for (int i = 0; i < 3; i++) {
				Thread.sleep(1100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
			}
			// Stopping the ringing instance must also leave the watchdog running for the quiet
			// one.
			service.stopConnection(ringing);
			assertEquals("disconnecting " + ringing, next(events));
			assertEquals("disconnected " + ringing, next(events));
			// twelve seconds after the quiet instance connected: its sixth lost bell
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6300));
			assertEquals("socket error " + quiet, events.poll());
		} finally {
			ringingServer.destroy();
		}
	}

	@Test
	public void serverDroppingTheLinkIsASocketError() throws Exception {
		int inst = connected(0);
		// Killing the process closes the connection from the server's side while the virtual clock
		// stands still.
		server.destroy();
		assertEquals("socket error " + inst, next(events));
		assertFalse(service.isConnected(inst));
	}
}
