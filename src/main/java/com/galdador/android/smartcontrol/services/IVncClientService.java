/*
 * Defines a cross-process Binder contract for driving client instances identified by an integer
 * handle: newClientInstance returns the handle, and the other per-instance methods take it as
 * `inst`. Stub runs in the serving process, reads each incoming Parcel and dispatches to the
 * abstract methods an implementation supplies. Proxy runs in the calling process, writes the
 * interface token and arguments, sends a blocking transaction and reads the reply. Both sides must
 * agree on the transaction codes, the descriptor and the exact order of every write and read, or
 * values land in the wrong parameters.
 */
package com.galdador.android.smartcontrol.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method may throw RemoteException because a call can cross a process boundary and the
 * remote side can die mid-call.
 */
public interface IVncClientService extends IInterface {
	/**
	 * A null listener is allowed: Proxy sends a null binder and Stub.asInterface turns it back
	 * into null.
	 */
	public void setEventListener(IVncEventListener eventListener)
			throws RemoteException;

	public void removeEventListener() throws RemoteException;

	/**
	 * The returned int is the handle that callers pass as `inst` to every per-instance method
	 * below.
	 */
	public int newClientInstance() throws RemoteException;

	public void freeClientInstance(int inst) throws RemoteException;

	public void establishConnection(int inst) throws RemoteException;

	public void stopConnection(int inst) throws RemoteException;

	public boolean isConnected(int inst) throws RemoteException;

	/**
	 * Arguments are written and read in the order inst, ipAddr, port, password; reordering them on
	 * only one side would swap the two strings or misread the ints.
	 */
	public void setConnectionInfo(int inst, String ipAddr, int port,
			String password) throws RemoteException;

	public int getConnScreenWidth(int inst) throws RemoteException;

	public int getConnScreenHeight(int inst) throws RemoteException;

	public boolean sendKey(int inst, int keySym, boolean down)
			throws RemoteException;

	public boolean sendPointer(int inst, int pointX, int pointY, int buttonMask)
			throws RemoteException;

	public boolean sendDeltaPointer(int inst, int pointX, int pointY,
			int buttonMask) throws RemoteException;

	/**
	 * The two arrays travel both ways: the serving side writes them back into the reply after the
	 * boolean result, and Proxy copies those values into the caller's arrays, so any change the
	 * implementation makes becomes visible to the caller.
	 */
	public boolean sendMultiPointer(int inst, int pointNum, int[] arrDx,
			int[] arrDy, int buttonMask) throws RemoteException;

	public static abstract class Stub extends Binder implements
			IVncClientService {
		/**
		 * Each request carries this token and each transaction checks it, so a client and service
		 * built against different descriptor strings reject each other's calls.
		 */
		private static final String DESCRIPTOR = "com.galdador.android.smartcontrol.services.IVncClientService";

		/**
		 * Codes start at FIRST_CALL_TRANSACTION and rise by one per method; they are the wire
		 * identity of each call, so renumbering or reordering them breaks any peer compiled with a
		 * different numbering.
		 */
		static final int TRANSACTION_setEventListener = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_removeEventListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_newClientInstance = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_freeClientInstance = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_establishConnection = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_stopConnection = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_isConnected = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_setConnectionInfo = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_getConnScreenWidth = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_getConnScreenHeight = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_sendKey = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_sendPointer = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_sendDeltaPointer = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_sendMultiPointer = (IBinder.FIRST_CALL_TRANSACTION + 13);

		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface find it when the
			// binder is used inside the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the object itself when the binder is local, and
		 * otherwise a Proxy; for example, a client in another process receives a BinderProxy,
		 * queryLocalInterface returns null, and calls go through Proxy.transact.
		 */
		public static IVncClientService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IVncClientService)
				return (IVncClientService) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query without enforcing the token, since that
			// query is how a peer learns the descriptor.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_setEventListener: {
				// Checks the token Proxy wrote with writeInterfaceToken; a Parcel built for
				// another interface makes this throw instead of reaching the implementation.
				data.enforceInterface(DESCRIPTOR);
				IVncEventListener _eventListener = IVncEventListener.Stub
						.asInterface(data.readStrongBinder());
				this.setEventListener(_eventListener);
				// The no-exception header must come before any result because Proxy calls
				// readException first and only then reads the payload.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_removeEventListener: {
				data.enforceInterface(DESCRIPTOR);
				this.removeEventListener();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_newClientInstance: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.newClientInstance();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_freeClientInstance: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				this.freeClientInstance(_inst);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_establishConnection: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				this.establishConnection(_inst);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopConnection: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				this.stopConnection(_inst);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isConnected: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				boolean _result = this.isConnected(_inst);
				reply.writeNoException();
				// Booleans cross as ints, 1 for true and 0 for false; the reading side treats any
				// non-zero value as true.
				reply.writeInt((_result ? 1 : 0));
				return true;
			}
			case TRANSACTION_setConnectionInfo: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				String _ipAddr = data.readString();
				int _port = data.readInt();
				String _password = data.readString();
				this.setConnectionInfo(_inst, _ipAddr, _port, _password);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getConnScreenWidth: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				int _result = this.getConnScreenWidth(_inst);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getConnScreenHeight: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				int _result = this.getConnScreenHeight(_inst);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_sendKey: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				int _keySym = data.readInt();
				// Any non-zero int becomes true, matching the 1 or 0 Proxy writes for `down`.
				boolean _down = (0 != data.readInt());
				boolean _result = this.sendKey(_inst, _keySym, _down);
				reply.writeNoException();
				reply.writeInt((_result ? 1 : 0));
				return true;
			}
			case TRANSACTION_sendPointer: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				int _pointX = data.readInt();
				int _pointY = data.readInt();
				int _buttonMask = data.readInt();
				boolean _result = this.sendPointer(_inst, _pointX, _pointY,
						_buttonMask);
				reply.writeNoException();
				reply.writeInt((_result ? 1 : 0));
				return true;
			}
			case TRANSACTION_sendDeltaPointer: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				int _pointX = data.readInt();
				int _pointY = data.readInt();
				int _buttonMask = data.readInt();
				boolean _result = this.sendDeltaPointer(_inst, _pointX, _pointY,
						_buttonMask);
				reply.writeNoException();
				reply.writeInt((_result ? 1 : 0));
				return true;
			}
			case TRANSACTION_sendMultiPointer: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				int _pointNum = data.readInt();
				// createIntArray allocates fresh arrays from the Parcel, so the implementation
				// receives copies, not the caller's arrays.
				int[] _arrDx = data.createIntArray();
				int[] _arrDy = data.createIntArray();
				int _buttonMask = data.readInt();
				boolean _result = this.sendMultiPointer(_inst, _pointNum,
						_arrDx, _arrDy, _buttonMask);
				reply.writeNoException();
				reply.writeInt((_result ? 1 : 0));
				// The arrays are written after the boolean, and Proxy reads the boolean and then
				// arrDx and arrDy in that order; changing the order here without changing it there
				// corrupts the reply.
				reply.writeIntArray(_arrDx);
				reply.writeIntArray(_arrDy);
				return true;
			}
			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Each method obtains two Parcels and recycles both in a finally block, so they return to
		 * the pool even when transact or readException throws.
		 */
		private static class Proxy implements IVncClientService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void setEventListener(IVncEventListener eventListener)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is written as a null binder, and the serving side decodes it
					// back into null.
					_data.writeStrongBinder((null != eventListener ? eventListener
							.asBinder() : null));
					// Flags of 0 make the call synchronous: transact blocks until the serving side
					// has filled _reply.
					mRemote.transact(Stub.TRANSACTION_setEventListener, _data,
							_reply, 0);
					// Rethrows any exception the serving side reported, so failures there surface
					// in the caller rather than being read as data.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void removeEventListener() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_removeEventListener,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int newClientInstance() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				// _result is assigned only after a successful reply; if transact or readException
				// throws, the exception propagates past the return and the uninitialized value is
				// never used.
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_newClientInstance, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void freeClientInstance(int inst) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					mRemote.transact(Stub.TRANSACTION_freeClientInstance,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void establishConnection(int inst) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					mRemote.transact(Stub.TRANSACTION_establishConnection,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stopConnection(int inst) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					mRemote.transact(Stub.TRANSACTION_stopConnection, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isConnected(int inst) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					mRemote.transact(Stub.TRANSACTION_isConnected, _data,
							_reply, 0);
					_reply.readException();
					// Decodes the 1 or 0 that onTransact writes for the boolean result.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setConnectionInfo(int inst, String ipAddr, int port,
					String password) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					_data.writeString(ipAddr);
					_data.writeInt(port);
					_data.writeString(password);
					mRemote.transact(Stub.TRANSACTION_setConnectionInfo, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getConnScreenWidth(int inst) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					mRemote.transact(Stub.TRANSACTION_getConnScreenWidth,
							_data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getConnScreenHeight(int inst) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					mRemote.transact(Stub.TRANSACTION_getConnScreenHeight,
							_data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean sendKey(int inst, int keySym, boolean down)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					_data.writeInt(keySym);
					_data.writeInt((down ? 1 : 0));
					mRemote.transact(Stub.TRANSACTION_sendKey, _data, _reply, 0);
					_reply.readException();
					// The value is returned from inside the try block; the finally block still
					// runs and recycles both Parcels before control reaches the caller.
					return (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean sendPointer(int inst, int pointX, int pointY,
					int buttonMask) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					_data.writeInt(pointX);
					_data.writeInt(pointY);
					_data.writeInt(buttonMask);
					mRemote.transact(Stub.TRANSACTION_sendPointer, _data,
							_reply, 0);
					_reply.readException();
					// Any non-zero reply int counts as success.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean sendDeltaPointer(int inst, int pointX, int pointY,
					int buttonMask) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					_data.writeInt(pointX);
					_data.writeInt(pointY);
					_data.writeInt(buttonMask);
					mRemote.transact(Stub.TRANSACTION_sendDeltaPointer, _data,
							_reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean sendMultiPointer(int inst, int pointNum, int[] arrDx,
					int[] arrDy, int buttonMask) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					// pointNum is sent on its own and is not derived from the array lengths, so
					// the caller keeps it consistent with arrDx and arrDy.
					_data.writeInt(pointNum);
					_data.writeIntArray(arrDx);
					_data.writeIntArray(arrDy);
					_data.writeInt(buttonMask);
					mRemote.transact(Stub.TRANSACTION_sendMultiPointer, _data,
							_reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
					// readIntArray overwrites the caller's arrays in place with the values the
					// serving side wrote back, so arrDx and arrDy may differ after the call.
					_reply.readIntArray(arrDx);
					_reply.readIntArray(arrDy);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
