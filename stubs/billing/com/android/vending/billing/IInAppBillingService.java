/*
 * Stand-in for the store's in-app billing service interface (billing API 3), written from what
 * IabBridge calls: a Binder interface whose Stub a store's service implements and whose
 * asInterface gives callers the local object, or a proxy across processes.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		static final int IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
		static final int GET_SKU_DETAILS = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code < IS_BILLING_SUPPORTED || code > CONSUME_PURCHASE) return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			int apiVersion = data.readInt();
			String packageName = data.readString();
			String first = code == GET_SKU_DETAILS ? data.readString() : null;
			Bundle result;
			switch (code) {
				case IS_BILLING_SUPPORTED:
					int supported = isBillingSupported(apiVersion, packageName, data.readString());
					reply.writeNoException();
					reply.writeInt(supported);
					return true;
				case CONSUME_PURCHASE:
					int consumed = consumePurchase(apiVersion, packageName, data.readString());
					reply.writeNoException();
					reply.writeInt(consumed);
					return true;
				case GET_SKU_DETAILS:
					result = getSkuDetails(apiVersion, packageName, first, readBundle(data));
					break;
				case GET_BUY_INTENT:
					result = getBuyIntent(apiVersion, packageName, data.readString(), data.readString(), data.readString());
					break;
				default:
					result = getPurchases(apiVersion, packageName, data.readString(), data.readString());
			}
			reply.writeNoException();
			writeBundle(reply, result);
			return true;
		}

		static Bundle readBundle(Parcel parcel) {
			return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
		}

		static void writeBundle(Parcel parcel, Bundle bundle) {
			parcel.writeInt(bundle != null ? 1 : 0);
			if (bundle != null) bundle.writeToParcel(parcel, 0);
		}

		private static class Proxy implements IInAppBillingService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/** Sends one call: api version, package name, then the string arguments and the bundle. */
			private Parcel call(int code, int apiVersion, String packageName, Bundle bundle, String... args) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					for (String arg : args) data.writeString(arg);
					if (code == GET_SKU_DETAILS) writeBundle(data, bundle);
					remote.transact(code, data, reply, 0);
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			private int readInt(Parcel reply) {
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			private Bundle readBundle(Parcel reply) {
				try {
					return Stub.readBundle(reply);
				} finally {
					reply.recycle();
				}
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				return readInt(call(IS_BILLING_SUPPORTED, apiVersion, packageName, null, type));
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
				return readBundle(call(GET_SKU_DETAILS, apiVersion, packageName, skusBundle, type));
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				return readBundle(call(GET_BUY_INTENT, apiVersion, packageName, null, sku, type, developerPayload));
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				return readBundle(call(GET_PURCHASES, apiVersion, packageName, null, type, continuationToken));
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				return readInt(call(CONSUME_PURCHASE, apiVersion, packageName, null, purchaseToken));
			}
		}
	}
}
