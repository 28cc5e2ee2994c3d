/*
 * Checks that service calls and listener callbacks still work when each side sees only a
 * forwarding binder, which forces every call through a Proxy and a Parcel. Both the service binder
 * and the listener are wrapped. The test then checks a screen query, a key, a multi-pointer move
 * whose argument arrays come back unchanged, a rejected finger count, and the disconnect
 * callbacks.
 */
package com.galdador.android.smartcontrol.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A client in another process, whose calls and callbacks cross through Parcel. */
@RunWith(RobolectricTestRunner.class)
public class VncClientRemoteTest extends VncTestSupport {

	/** A binder whose local interface the other side can't see, as across processes */
	private static IBinder remote(IBinder local) {
		// The anonymous Binder attaches no interface, so queryLocalInterface on it yields null and
		// asInterface builds a Proxy. Its onTransact relays the parcels unchanged to the real
		// binder.
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return local.transact(code, data, reply, flags);
			}
		};
	}

	@Test
	public void callsAndCallbacksCrossThroughProxies() throws Exception {
		service = IVncClientService.Stub.asInterface(remote(service.asBinder()));
		assertFalse(service instanceof IVncClientService.Stub);
		service.setEventListener(IVncEventListener.Stub.asInterface(remote(listener)));
		int inst = connected(0);
		assertEquals(HEIGHT, service.getConnScreenHeight(inst));
		assertTrue(service.sendKey(inst, 0x62, false));
		assertEquals("key 98 up", next(serverOutput));
		int[] dx = { 2, 4 }, dy = { 6, 8 };
		assertTrue(service.sendMultiPointer(inst, 2, dx, dy, 1));
		// Mean of the two fingers from the origin: x (2+4)/2 = 3, y (6+8)/2 = 7.
		assertEquals("pointer 3 7 1", next(serverOutput));
		// The caller's array is unchanged after its contents crossed the Parcel.
		assertArrayEquals(new int[] { 2, 4 }, dx);
		// A count of three exceeds the two-element arrays, so the call is refused.
		assertFalse(service.sendMultiPointer(inst, 3, dx, dy, 0));
		service.stopConnection(inst);
		assertEquals("disconnecting " + inst, next(events));
		assertEquals("disconnected " + inst, next(events));
	}
}
