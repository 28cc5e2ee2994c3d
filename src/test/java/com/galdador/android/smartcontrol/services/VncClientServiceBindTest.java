/*
 * Checks the manifest entry for VncClientService: its package, that it is exported, and the
 * application's icon, label and theme resources. It then binds in-process and confirms that onBind
 * hands back the Stub itself. Finally it checks that a new instance handle is non-negative and can
 * be freed.
 */
package com.galdador.android.smartcontrol.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VncClientServiceBindTest {

	@Test
	public void manifestExportsServiceAndOnBindGivesItsInterface() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ServiceInfo info = context.getPackageManager().getServiceInfo(
				new ComponentName(context, VncClientService.class), 0);
		assertEquals("com.galdador.android.smartcontrol.services", info.packageName);
		assertTrue(info.exported);
		assertEquals(R.drawable.ic_launcher_acerrevosuite, info.applicationInfo.icon);
		assertEquals(R.string.app_name, info.applicationInfo.labelRes);
		assertEquals(R.style.AppTheme, info.applicationInfo.theme);

		VncClientService service = Robolectric.setupService(VncClientService.class);
		IVncClientService binder = IVncClientService.Stub.asInterface(service.onBind(new Intent()));
		// In the same process, asInterface finds the local interface, so calls skip parcels
		// entirely.
		assertTrue(binder instanceof IVncClientService.Stub);
		int inst = binder.newClientInstance();
		assertTrue(inst >= 0);
		binder.freeClientInstance(inst);
	}
}
