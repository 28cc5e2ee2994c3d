/*
 * Defines a binder callback contract for six connection events, each carrying an int instance
 * handle, along with its two sides. Stub is the class a listener extends to receive calls. Proxy
 * turns each method call into a Parcel transaction on a remote IBinder. Stub.asInterface returns
 * the Stub itself when the binder lives in this process and a Proxy otherwise. Proxy writes the
 * descriptor token and then the int; Stub.onTransact checks the token, reads the int, dispatches
 * by transaction code and writes an empty exception header, which Proxy reads back.
 */
package com.galdador.android.smartcontrol.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVncEventListener extends IInterface {
	public void OnConnectionSuccess(int inst) throws RemoteException;

	public void OnConnectionFailure(int inst) throws RemoteException;

	public void OnConnectionTimeout(int inst) throws RemoteException;

	public void OnDisconnecting(int inst) throws RemoteException;

	public void OnDisconnected(int inst) throws RemoteException;

	public void OnSocketError(int inst) throws RemoteException;

	public static abstract class Stub extends Binder implements
			IVncEventListener {
		/**
		 * Interface token that each Proxy call writes and that enforceInterface in onTransact
		 * checks; both sides must use the same string or the call is rejected.
		 */
		private static final String DESCRIPTOR = "com.galdador.android.smartcontrol.services.IVncEventListener";

		/**
		 * Transaction codes are offsets from FIRST_CALL_TRANSACTION in declaration order. Proxy
		 * and onTransact share these constants, so renumbering one of them would send its calls to
		 * a different callback.
		 */
		static final int TRANSACTION_OnConnectionSuccess = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_OnConnectionFailure = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_OnConnectionTimeout = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_OnDisconnecting = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_OnDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_OnSocketError = (IBinder.FIRST_CALL_TRANSACTION + 5);

		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
			// it and same-process callers skip the Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IVncEventListener asInterface(IBinder obj) {
			if (obj == null)
				return null;
			// queryLocalInterface returns the registered object only when the binder belongs to
			// this process. A binder that merely forwards transactions, without attaching an
			// interface, yields null here and gets a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IVncEventListener)
				return (IVncEventListener) iin;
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
			// INTERFACE_TRANSACTION is the descriptor query; answering with DESCRIPTOR tells a
			// caller which interface this binder serves.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_OnConnectionSuccess: {
				// Rejects the parcel if its leading token isn't DESCRIPTOR, before the int is
				// read; reads must mirror the order in which Proxy wrote.
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				this.OnConnectionSuccess(_inst);
				// Writes the no-exception header that Proxy's readException consumes. If the
				// callback throws, the exception leaves onTransact before reaching this line.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_OnConnectionFailure: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				this.OnConnectionFailure(_inst);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_OnConnectionTimeout: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				this.OnConnectionTimeout(_inst);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_OnDisconnecting: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				this.OnDisconnecting(_inst);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_OnDisconnected: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				this.OnDisconnected(_inst);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_OnSocketError: {
				data.enforceInterface(DESCRIPTOR);
				int _inst = data.readInt();
				this.OnSocketError(_inst);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not matched above fall through to Binder's own onTransact.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side for a binder in another process: it holds only the remote IBinder and
		 * serializes each call into parcels.
		 */
		private static class Proxy implements IVncEventListener {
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
			public void OnConnectionSuccess(int inst) throws RemoteException {
				// Parcels are taken from a pool by obtain and returned by recycle in finally, so
				// they go back even when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					// Flags 0 makes this a blocking call; it returns only after the remote
					// onTransact has run and filled _reply.
					mRemote.transact(Stub.TRANSACTION_OnConnectionSuccess, _data, _reply, 0);
					// Rethrows here any exception the remote side reported in the reply header; on
					// a normal reply it just consumes the header.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void OnConnectionFailure(int inst) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					mRemote.transact(Stub.TRANSACTION_OnConnectionFailure, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void OnConnectionTimeout(int inst) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					mRemote.transact(Stub.TRANSACTION_OnConnectionTimeout, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void OnDisconnecting(int inst) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					mRemote.transact(Stub.TRANSACTION_OnDisconnecting, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void OnDisconnected(int inst) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					mRemote.transact(Stub.TRANSACTION_OnDisconnected, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void OnSocketError(int inst) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(inst);
					mRemote.transact(Stub.TRANSACTION_OnSocketError, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
