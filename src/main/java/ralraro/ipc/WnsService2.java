/*
 * Defines a Binder IPC interface in the usual AIDL shape. Stub is the base class for the service
 * side: onTransact reads each call from a Parcel and passes it to the abstract methods. Proxy is
 * the client-side implementation: it writes the arguments into a Parcel, calls transact and reads
 * the reply. asInterface picks the local Stub or a new Proxy. For each transaction code both sides
 * must write and read fields in the same order: the interface token comes first, and in the reply
 * the exception header comes before any result.
 */
package ralraro.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.B2Ticket;

import java.util.Map;

/**
 * Every method declares RemoteException, which a Proxy call can throw when the remote process has
 * died or the transaction fails.
 */
public interface WnsService2 extends IInterface {
	boolean isConnected() throws RemoteException;
	/**
	 * The callback travels as a strong binder reference, so the service side gets a RemoteCallback
	 * it can call back into across processes.
	 */
	int sendRequest(int channel, Bundle request, RemoteCallback callback) throws RemoteException;
	int sendBundle(Bundle data) throws RemoteException;

	void updateStatus(long appid, boolean connected, int status) throws RemoteException;
	void setEnabled(long appid, boolean enabled) throws RemoteException;
	void setProperty(String strKey, String strVal) throws RemoteException;
	A2Ticket getA2Ticket(String uin) throws RemoteException;
	Map getValues(String[] keys) throws RemoteException;
	Map getAll() throws RemoteException;
	B2Ticket getB2Ticket(long appid) throws RemoteException;
	int getStatus() throws RemoteException;
	Map getConfigs() throws RemoteException;
	int submitRequest(String service, long appid, long timeout, boolean acceptHint) throws RemoteException;
	int cancelTask(String service) throws RemoteException;
	boolean containsKey(String key) throws RemoteException;
	long getTimestamp() throws RemoteException;

	/**
	 * A service subclasses Stub and implements the methods; the same object is both the Binder and
	 * the local implementation.
	 */
	abstract class Stub extends Binder implements WnsService2 {
		/**
		 * Proxy runs on the client side of a cross-process binder. In each method both Parcels
		 * come from the pool and are recycled in finally, even when transact or readException
		 * throws.
		 */
		private static class Proxy implements WnsService2 {
			private IBinder remote;
			Proxy(IBinder remote) {
				this.remote = remote;
			}
			public IBinder asBinder() {
				return remote;
			}

			public boolean isConnected() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					// The token goes first because the Stub's enforceInterface checks it before
					// reading anything else and throws SecurityException on a mismatch.
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_isConnected, data, reply, 0);
					// readException rethrows an exception that the service wrote with its reply
					// header; it must come before reading the result.
					reply.readException();
					// Booleans travel as ints, and any nonzero value reads as true.
					_result = 0 != reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public int sendRequest(int channel, Bundle request, RemoteCallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(channel);
					// A nullable Bundle is preceded by a presence flag: a null request writes only
					// the int 0, and the Stub then leaves request null without reading a Bundle.
					if (request != null) {
						data.writeInt(1);
						request.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// A null callback writes a null binder.
					data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
					remote.transact(Stub.TRANSACTION_sendRequest, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			/**
			 * The Bundle parameter takes the name data, so the outgoing Parcel here is called
			 * _data.
			 */
			public int sendBundle(Bundle data) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (data != null) {
						_data.writeInt(1);
						data.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_sendBundle, _data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally {
					reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * Void methods still pass a reply Parcel and call readException. Flags of 0 make the
			 * call synchronous, so exceptions thrown on the service side surface here.
			 */
			public void updateStatus(long appid, boolean connected, int status) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(appid);
					_data.writeInt((connected ? 1 : 0));
					_data.writeInt(status);
					remote.transact(Stub.TRANSACTION_updateStatus, _data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					_data.recycle();
				}
			}

			public void setEnabled(long appid, boolean enabled) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(appid);
					_data.writeInt((enabled ? 1 : 0));
					remote.transact(Stub.TRANSACTION_setEnabled, _data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * writeString accepts null, and readString on the Stub side returns null for it, so a
			 * null key or value gets through.
			 */
			public void setProperty(String strKey, String strVal) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(strKey);
					_data.writeString(strVal);
					remote.transact(Stub.TRANSACTION_setProperty, _data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					_data.recycle();
				}
			}

			public A2Ticket getA2Ticket(String uin) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				A2Ticket _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(uin);
					remote.transact(Stub.TRANSACTION_getA2Ticket, _data, reply, 0);
					reply.readException();
					// A flag of 0 means the service returned no ticket; the flag mirrors the
					// writeInt(1) or writeInt(0) in the Stub's getA2Ticket case.
					if (0 != reply.readInt()) {
						_result = A2Ticket.CREATOR.createFromParcel(reply);
					} else {
						_result = null;
					}
				} finally {
					reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public Map getValues(String[] keys) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStringArray(keys);
					remote.transact(Stub.TRANSACTION_getValues, _data, reply, 0);
					reply.readException();
					// The map is read inside try before finally recycles the reply. The Proxy's
					// class loader is used to resolve any custom value classes stored in the map.
					return reply.readHashMap(getClass().getClassLoader());
				} finally {
					reply.recycle();
					_data.recycle();
				}
			}

			public Map getAll() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getAll, _data, reply, 0);
					reply.readException();
					return reply.readHashMap(getClass().getClassLoader());
				} finally {
					reply.recycle();
					_data.recycle();
				}
			}

			public B2Ticket getB2Ticket(long appid) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				B2Ticket _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(appid);
					remote.transact(Stub.TRANSACTION_getB2Ticket, _data, _reply, 0);
					_reply.readException();
					// Same presence-flag protocol as getA2Ticket, paired with the Stub's
					// getB2Ticket case.
					if (0 != _reply.readInt()) {
						_result = B2Ticket.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public int getStatus() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getStatus, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public Map getConfigs() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getConfigs, data, reply, 0);
					reply.readException();
					return reply.readHashMap(getClass().getClassLoader());
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public int submitRequest(String service, long appid, long timeout, boolean acceptHint) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The order service, appid, timeout, acceptHint must match the reads in the
					// Stub's submitRequest case; swapping appid and timeout would still parse,
					// because both are longs, but would silently exchange their values.
					_data.writeString(service);
					_data.writeLong(appid);
					_data.writeLong(timeout);
					_data.writeInt((acceptHint ? 1 : 0));
					remote.transact(Stub.TRANSACTION_submitRequest, _data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally {
					reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public int cancelTask(String service) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(service);
					remote.transact(Stub.TRANSACTION_cancelTask, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public boolean containsKey(String key) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(key);
					remote.transact(Stub.TRANSACTION_containsKey, data, reply, 0);
					reply.readException();
					_result = 0 != reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;

			}

			public long getTimestamp() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				long _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getTimestamp, data, reply, 0);
					reply.readException();
					// The result is read with readLong to match writeLong in the Stub's
					// getTimestamp case; reading it as an int would take only part of the value.
					_result = reply.readLong();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

		}

		/**
		 * Both processes must use this exact descriptor. It is written as the interface token and
		 * is used to look up the local interface.
		 */
		private static final String DESCRIPTOR = "com.tencent.wns.ipc.IWnsService";
		/**
		 * Codes are numbered in sequence from FIRST_CALL_TRANSACTION, so both sides must share
		 * this table. Inserting a method before sendBundle would move sendBundle from +2 to +3,
		 * and a peer built with the old table would run a different call.
		 */
		private static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 0;
		private static final int TRANSACTION_sendRequest = IBinder.FIRST_CALL_TRANSACTION + 1;
		private static final int TRANSACTION_sendBundle = IBinder.FIRST_CALL_TRANSACTION + 2;
		private static final int TRANSACTION_updateStatus = IBinder.FIRST_CALL_TRANSACTION + 3;
		private static final int TRANSACTION_setEnabled = IBinder.FIRST_CALL_TRANSACTION + 4;
		private static final int TRANSACTION_setProperty = IBinder.FIRST_CALL_TRANSACTION + 5;
		private static final int TRANSACTION_getA2Ticket = IBinder.FIRST_CALL_TRANSACTION + 6;
		private static final int TRANSACTION_getValues = IBinder.FIRST_CALL_TRANSACTION + 7;
		private static final int TRANSACTION_getAll = IBinder.FIRST_CALL_TRANSACTION + 8;
		private static final int TRANSACTION_getB2Ticket = IBinder.FIRST_CALL_TRANSACTION + 9;
		private static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 10;
		private static final int TRANSACTION_getConfigs = IBinder.FIRST_CALL_TRANSACTION + 11;
		private static final int TRANSACTION_submitRequest = IBinder.FIRST_CALL_TRANSACTION + 12;
		private static final int TRANSACTION_cancelTask = IBinder.FIRST_CALL_TRANSACTION + 13;
		private static final int TRANSACTION_containsKey = IBinder.FIRST_CALL_TRANSACTION + 14;
		private static final int TRANSACTION_getTimestamp = IBinder.FIRST_CALL_TRANSACTION + 15;
		public Stub() {
			// Registering this object under DESCRIPTOR makes queryLocalInterface return it, which
			// is how asInterface finds the local Stub.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static WnsService2 asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// Within the same process this returns the Stub itself, and calls skip parceling
			// entirely. Across processes it returns null, and a Proxy wraps the binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof check keeps out a local interface of some other type registered under
			// the same descriptor; in that case a Proxy is used instead.
			if (((iin != null)) && (iin instanceof WnsService2)) {
				return (WnsService2) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// INTERFACE_TRANSACTION is answered with the descriptor and no enforceInterface
				// check, so a peer can ask which interface this binder implements.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
			}
			
			switch (code) {
				case TRANSACTION_isConnected:
				{
					// Each case checks the token, reads the arguments in the order the Proxy wrote
					// them, calls the implementation, and then writes writeNoException before any
					// result, matching the Proxy's readException then read.
					data.enforceInterface(DESCRIPTOR);
					boolean result = isConnected();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_sendRequest:
				{
					data.enforceInterface(DESCRIPTOR);
					int channel = data.readInt();
					Bundle request = null;
					// The Bundle is read only when the presence flag is nonzero, which keeps the
					// following strong-binder read aligned.
					if (0 != data.readInt()) {
						request = Bundle.CREATOR.createFromParcel(data);
					}
					RemoteCallback callback = RemoteCallback.Stub.asInterface(data.readStrongBinder());
					int result = sendRequest(channel, request, callback);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_sendBundle:
				{
					data.enforceInterface(DESCRIPTOR);
					Bundle bundle = null;
					if (0 != data.readInt()) {
						bundle = Bundle.CREATOR.createFromParcel(data);
					}
					int result = sendBundle(bundle);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_updateStatus:
				{
					data.enforceInterface(DESCRIPTOR);
					long appid = data.readLong();
					boolean connected = 0 != data.readInt();
					int status = data.readInt();
					updateStatus(appid, connected, status);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setEnabled:
				{
					data.enforceInterface(DESCRIPTOR);
					long app_id = data.readLong();
					boolean enable = (0 != data.readInt());
					setEnabled(app_id, enable);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setProperty:
				{
					data.enforceInterface(DESCRIPTOR);
					String strKey = data.readString();
					String strVal = data.readString();
					setProperty(strKey, strVal);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getA2Ticket:
				{
					data.enforceInterface(DESCRIPTOR);
					String uin = data.readString();
					A2Ticket ticket = getA2Ticket(uin);
					reply.writeNoException();
					if (ticket != null) {
						reply.writeInt(1);
						// PARCELABLE_WRITE_RETURN_VALUE marks the write as a return value under
						// the Parcelable contract; the leading 1 tells the Proxy a ticket follows.
						ticket.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_getValues:
				{
					data.enforceInterface(DESCRIPTOR);
					String[] keys = data.createStringArray();
					Map result = getValues(keys);
					reply.writeNoException();
					// writeMap pairs with readHashMap in the Proxy. Its keys and values must be
					// types that Parcel can write, or the write throws a RuntimeException.
					reply.writeMap(result);
					return true;
				}
				case TRANSACTION_getAll:
				{
					data.enforceInterface(DESCRIPTOR);
					Map result = getAll();
					reply.writeNoException();
					reply.writeMap(result);
					return true;
				}
				case TRANSACTION_getB2Ticket:
				{
					data.enforceInterface(DESCRIPTOR);
					long appid = data.readLong();
					B2Ticket ticket = getB2Ticket(appid);
					reply.writeNoException();
					if (ticket != null) {
						reply.writeInt(1);
						ticket.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_getStatus:
				{
					data.enforceInterface(DESCRIPTOR);
					int result = getStatus();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_getConfigs:
				{
					data.enforceInterface(DESCRIPTOR);
					Map result = getConfigs();
					reply.writeNoException();
					reply.writeMap(result);
					return true;
				}
				case TRANSACTION_submitRequest:
				{
					data.enforceInterface(DESCRIPTOR);
					String service = data.readString();
					long appid = data.readLong();
					long timeout = data.readLong();
					boolean acceptHint = 0 != data.readInt();
					int result = submitRequest(service, appid, timeout, acceptHint);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_cancelTask:
				{
					data.enforceInterface(DESCRIPTOR);
					String service = data.readString();
					int result = cancelTask(service);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_containsKey:
				{
					data.enforceInterface(DESCRIPTOR);
					String key = data.readString();
					// The service's boolean result is written as 1 or 0 to match the Proxy's
					// nonzero test.
					boolean result = containsKey(key);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_getTimestamp:
				{
					data.enforceInterface(DESCRIPTOR);
					long result = getTimestamp();
					reply.writeNoException();
					reply.writeLong(result);
					return true;
				}
			}
			// Unknown codes fall through to Binder.onTransact, which handles the system codes and
			// returns false for the rest.
			return super.onTransact(code, data, reply, flags);
		}

	}
}
