package com.galdador.android.smartcontrol.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

/**
 * Bound service exposing native VNC client instances over binder. The listener, handler and native
 * contexts are static, so every binding shares them.
 */
public class VncClientService extends Service {

	private static final String TAG = "VncClientService";

	/*
	 * Each instance has its own bell check: the message's obj is the boxed
	 * instance (small ints box to one Integer, which removeMessages matches)
	 * and arg2 counts the checks it has lost in a row.
	 */
	private static final int MESSAGE_BELL_LOST = 1;
	/**
	 * Timeline: a check armed at 0 s with count 0 fires at 2 s and re-arms with count 1. Counts 2
	 * to 5 follow every 2 s, so with no bell the socket error is reported about 12 s after the
	 * last arm.
	 */
	private static final int CHECK_BELL_DELAY_TIME = 2000;
	private static final int CHECK_BELL_LOST_MAX = 5;

	/**
	 * Only one listener is held at a time. A later setEventListener replaces the earlier one for
	 * all instances.
	 */
	private static IVncEventListener mEventListener = null;
	/**
	 * Created during class initialization, so that thread must have a Looper, and the callback
	 * runs on it. sendMessageDelayed may be called from any thread.
	 */
	private static Handler mHandler = new Handler(
			new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					switch (msg.what) {
					case MESSAGE_BELL_LOST:
						int inst = msg.arg1;
						Message cmd;
						if (msg.arg2 >= CHECK_BELL_LOST_MAX) {
							/* Too many bell checks lost in a row, disconnect */
							Log.d(TAG,
									"BellLostCnt is greater the max count, disconnect vnc socket!");
							// This ends the chain: no further check is scheduled for this
							// instance.
							OnSocketError(inst);
						} else {
							// Re-arms only while the instance is connected, so the chain stops by
							// itself after a disconnect.
							if (VncClientService.isClientConnected(inst)) {
								cmd = mHandler.obtainMessage(
										MESSAGE_BELL_LOST, inst, msg.arg2 + 1, inst);
								mHandler.sendMessageDelayed(cmd,
										CHECK_BELL_DELAY_TIME);
							}
						}
						break;
					}
					return true;
				}
			});

	private IVncClientService.Stub mServiceBinder = new IVncClientService.Stub() {

		@Override
		public void setEventListener(IVncEventListener eventListener)
				throws RemoteException {
			mEventListener = eventListener;
		}

		@Override
		public void removeEventListener() throws RemoteException {
			mEventListener = null;
		}

		@Override
		public int newClientInstance() throws RemoteException {
			return newClientContext();
		}

		@Override
		public void freeClientInstance(int inst) throws RemoteException {
			freeClientContext(inst);
		}

		@Override
		public void establishConnection(int inst) throws RemoteException {
			// The boolean from clientConnect is discarded, so callers get no success flag from
			// this call.
			clientConnect(inst);
		}

		@Override
		public void stopConnection(int inst) throws RemoteException {
			clientDisconnect(inst);
		}

		@Override
		public boolean isConnected(int inst) throws RemoteException {
			return isClientConnected(inst);
		}

		@Override
		public void setConnectionInfo(int inst, String ipAddr, int port,
				String password) throws RemoteException {
			setClientContext(inst, ipAddr, port, password);
		}

		@Override
		public int getConnScreenWidth(int inst) throws RemoteException {
			return getServerScreenWidth(inst);
		}

		@Override
		public int getConnScreenHeight(int inst) throws RemoteException {
			return getServerScreenHeight(inst);
		}

		@Override
		public boolean sendKey(int inst, int keySym, boolean down)
				throws RemoteException {
			return clientSendKeyEvent(inst, keySym, down);
		}

		@Override
		public boolean sendPointer(int inst, int pointX, int pointY,
				int buttonMask) throws RemoteException {
			return clientSendPointerEvent(inst, pointX, pointY, buttonMask);
		}

		@Override
		public boolean sendDeltaPointer(int inst, int pointX, int pointY,
				int buttonMask) throws RemoteException {
			return clientSendDeltaPointerEvent(inst, pointX, pointY, buttonMask);
		}

		@Override
		public boolean sendMultiPointer(int inst, int pointNum, int[] arrDx,
				int[] arrDy, int buttonMask) throws RemoteException {
			// Bad input is rejected here instead of being passed to native code, so the native
			// side never reads past either array. For example, pointNum 3 with arrays of length 2
			// returns false; pointNum 0 is accepted.
			if (arrDx == null || arrDy == null || pointNum < 0
					|| pointNum > arrDx.length || pointNum > arrDy.length) {
				return false;
			}
			return clientSendMultiFingerEvent(inst, pointNum, arrDx, arrDy,
					buttonMask);
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		// Runs on every bind. System.loadLibrary does nothing when the library is already loaded
		// by this class loader.
		load();
		return mServiceBinder;
	}

	private static void OnConnectionSuccess(int inst) {
		if (mEventListener != null) {
			// A RemoteException is only logged, so the bell check below is still armed even when
			// the listener's process is gone.
			try {
				mEventListener.OnConnectionSuccess(inst);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// Starts the bell check with a lost count of 0.
		if (VncClientService.isClientConnected(inst)) {
			Message cmd = mHandler
					.obtainMessage(MESSAGE_BELL_LOST, inst, 0, inst);
			mHandler.sendMessageDelayed(cmd, CHECK_BELL_DELAY_TIME);
		}
	}

	private static void OnConnectionFailure(int inst) {
		if (mEventListener != null) {
			try {
				mEventListener.OnConnectionFailure(inst);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private static void OnConnectionTimeout(int inst) {
		if (mEventListener != null) {
			try {
				mEventListener.OnConnectionTimeout(inst);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private static void OnDisconnecting(int inst) {
		// Cancels the pending check so that a deliberate disconnect is not later reported as a
		// socket error.
		if (mHandler.hasMessages(MESSAGE_BELL_LOST, inst)) {
			mHandler.removeMessages(MESSAGE_BELL_LOST, inst);
		}
		if (mEventListener != null) {
			try {
				mEventListener.OnDisconnecting(inst);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private static void OnDisconnected(int inst) {
		if (mEventListener != null) {
			try {
				mEventListener.OnDisconnected(inst);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private static void OnSocketError(int inst) {
		if (mEventListener != null) {
			try {
				mEventListener.OnSocketError(inst);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private static void OnBellRing(int inst) {
		Log.d(TAG, "OnBellRing() inst:" + inst);
		// Any bell resets the lost count: the pending check is dropped and a fresh one is armed
		// with count 0.
		if (mHandler.hasMessages(MESSAGE_BELL_LOST, inst)) {
			mHandler.removeMessages(MESSAGE_BELL_LOST, inst);
		}
		Message cmd;
		if (VncClientService.isClientConnected(inst)) {
			cmd = mHandler.obtainMessage(MESSAGE_BELL_LOST, inst, 0, inst);
			mHandler.sendMessageDelayed(cmd, CHECK_BELL_DELAY_TIME);
		}
	}

	/** Load JNI library */
	private static void load() {
		Log.v(TAG, "Trying to load library vncclient-android");
		try {
			System.loadLibrary("vncclient-android");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, e.toString());
		}
	}

	/** Create native client context, return instance handle */
	private static native int newClientContext();

	/**
	 * Free the client instance(client context)
	 * 
	 * @param inst
	 *            : Client instance(handle) number
	 */
	private static native void freeClientContext(int inst);

	/**
	 * Set client info
	 * 
	 * @param inst
	 *            : Client instance(handle) number
	 * @param host
	 *            : Host IP address
	 * @param port
	 *            : Server port number
	 * @param password
	 *            : Server connection password
	 */
	private static native void setClientContext(int inst, String host,
			int port, String password);

	/**
	 * Issue command to connect server
	 * 
	 * @param inst
	 *            : Client instance(handle) number
	 */
	private static native boolean clientConnect(int inst);

	/**
	 * Issue command to disconnect server
	 * 
	 * @param inst
	 *            : Client instance(handle) number
	 */
	private static native boolean clientDisconnect(int inst);

	/**
	 * Check client thread state
	 * 
	 * @param inst
	 *            : Client instance(handle) number
	 * @return True if server is connected.
	 */
	private static native boolean isClientConnected(int inst);

	/**
	 * Querying server screen width
	 * 
	 * @param inst
	 *            : Client instance(handle) number
	 * @return the screen width of server.
	 */
	private static native int getServerScreenWidth(int inst);

	/**
	 * Querying server screen height
	 * 
	 * @param inst
	 *            : Client instance(handle) number
	 * @return the screen height of server.
	 */
	private static native int getServerScreenHeight(int inst);

	/**
	 * Sending key event
	 * 
	 * @param inst
	 *            : Client instance(handle) number
	 * @param key
	 *            : KeySym of X keycode
	 * @param bDown
	 *            : True to send down, false to send up
	 */
	private static native boolean clientSendKeyEvent(int inst, int key,
			boolean bDown);

	/**
	 * Sending mouse single finger event
	 * 
	 * @param inst
	 *            : Client instance(handle) number
	 * @param x
	 *            : Horizontal position
	 * @param y
	 *            : Vertical position
	 * @param buttonMask
	 *            : Mouse button mask
	 */
	private static native boolean clientSendPointerEvent(int inst, int x,
			int y, int buttonMask);

	/**
	 * Sending mouse delta pointer event
	 * 
	 * @param inst
	 *            : Client instance(handle) number
	 * @param dx
	 *            : Horizontal position
	 * @param dy
	 *            : Vertical position
	 * @param buttonMask
	 *            : Mouse button mask
	 */
	private static native boolean clientSendDeltaPointerEvent(int inst, int dx,
			int dy, int buttonMask);

	/**
	 * Sending mouse multi finger event
	 * 
	 * @param inst
	 *            : Client instance(handle) number
	 * @param nFngr
	 *            : Number of fingers
	 * @param arrDx
	 *            : Delta position X of fingers in array [n1, n2, n3,...]
	 * @param arrDy
	 *            : Delta position Y of fingers in array [n1, n2, n3,...]
	 * @param buttonMask
	 *            : Buttons mask of mouse
	 */
	private static native boolean clientSendMultiFingerEvent(int inst,
			int nFngr, int[] arrDx, int[] arrDy, int buttonMask);

}
