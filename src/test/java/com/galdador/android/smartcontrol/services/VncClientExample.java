/*
 * Runs the bound service end to end against a real VNC server given by the vnc.host, vnc.port and
 * vnc.password properties, printing each call's result instead of asserting. It binds through
 * Robolectric, registers a listener that prints every callback, creates an instance, and starts
 * connecting. It then waits up to 15 seconds for a connect outcome. If the instance connected, it
 * types the vnc.text characters, sends pointer moves, advances the main looper for five seconds
 * and stops the connection. Either way, the instance is freed afterwards.
 */
package com.galdador.android.smartcontrol.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example client: plays a client app, with Robolectric as the Android host. Run it with
 * mvn -B test -Dtest=VncClientExample -Dvnc.host=HOST -Dvnc.port=PORT -Dvnc.password=PASSWORD [-Dvnc.text=TEXT]
 */
@RunWith(RobolectricTestRunner.class)
public class VncClientExample {
	/**
	 * Counted down by the first OnConnectionSuccess, OnConnectionFailure or OnConnectionTimeout;
	 * once it reaches zero, further countDown calls have no effect.
	 */
	private final CountDownLatch outcome = new CountDownLatch(1);

	private final IVncEventListener.Stub listener = new IVncEventListener.Stub() {
		@Override
		public void OnConnectionSuccess(int inst) { heard("OnConnectionSuccess", inst); }

		@Override
		public void OnConnectionFailure(int inst) { heard("OnConnectionFailure", inst); }

		@Override
		public void OnConnectionTimeout(int inst) { heard("OnConnectionTimeout", inst); }

		@Override
		public void OnDisconnecting(int inst) { heard("OnDisconnecting", inst); }

		@Override
		public void OnDisconnected(int inst) { heard("OnDisconnected", inst); }

		@Override
		public void OnSocketError(int inst) { heard("OnSocketError", inst); }
	};

	private void heard(String callback, int inst) {
		System.out.println("listener: " + callback + "(" + inst + ")");
		// Only the three connect outcomes release the wait; disconnect and socket-error callbacks
		// are only printed.
		if (callback.startsWith("OnConnection"))
			outcome.countDown();
	}

	private static void print(String call, Object result) {
		System.out.println(call + " -> " + result);
	}

	@Test
	public void run() throws Exception {
		IVncClientService service = IVncClientService.Stub
				.asInterface(Robolectric.setupService(VncClientService.class).onBind(new Intent()));
		service.setEventListener(listener);
		int inst = service.newClientInstance();
		print("newClientInstance()", inst);
		// vnc.port defaults to 5900 and vnc.password to an empty string when the property is
		// unset; vnc.host has no default.
		service.setConnectionInfo(inst, System.getProperty("vnc.host"), Integer.getInteger("vnc.port", 5900),
				System.getProperty("vnc.password", ""));
		service.establishConnection(inst);
		// The await result is ignored, so after 15 seconds without an outcome the run continues
		// and isConnected decides whether any input is sent.
		outcome.await(15, TimeUnit.SECONDS);
		print("isConnected(" + inst + ")", service.isConnected(inst));
		print("getConnScreenWidth(" + inst + ")", service.getConnScreenWidth(inst));
		print("getConnScreenHeight(" + inst + ")", service.getConnScreenHeight(inst));
		if (service.isConnected(inst)) {
			// Each character of vnc.text ("hi" by default) is sent as its char code, pressed and
			// then released.
			for (char key : System.getProperty("vnc.text", "hi").toCharArray()) {
				print("sendKey(" + inst + ", " + (int) key + ", true)", service.sendKey(inst, key, true));
				print("sendKey(" + inst + ", " + (int) key + ", false)", service.sendKey(inst, key, false));
			}
			print("sendPointer(" + inst + ", 20, 10, 1)", service.sendPointer(inst, 20, 10, 1));
			print("sendDeltaPointer(" + inst + ", 5, -3, 0)", service.sendDeltaPointer(inst, 5, -3, 0));
			print("sendMultiPointer(" + inst + ", 2, [4, 6], [2, 4], 0)",
					service.sendMultiPointer(inst, 2, new int[] { 4, 6 }, new int[] { 2, 4 }, 0));
			for (int second = 0; second < 5; second++) { // the bell watchdog runs on the main looper's clock
				Thread.sleep(1000);
				// Advances Robolectric's main looper clock by one second for each real second, so
				// timers posted there fire while the connection is held open.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			service.stopConnection(inst);
		}
		service.freeClientInstance(inst);
		print("freeClientInstance(" + inst + ")", "done");
	}
}
