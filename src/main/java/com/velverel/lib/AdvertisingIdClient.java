/*
 * Binds to Google Play services' advertising-id service by intent, waits up to ten seconds on a
 * latch for its binder, then makes two raw binder calls: the first reads the id string, the second
 * reads the limit-ad-tracking flag. AdvertisingConnection is the state shared between the binding
 * callback and the waiting worker thread. Once the bind succeeds, the binding is released in a
 * finally block whether the calls end or throw.
 */
package com.velverel.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service over its binder,
 * without the Play services client library.
 */
public final class AdvertisingIdClient {

	private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
	private static final String GMS_PACKAGE = "com.google.android.gms";
	private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	/**
	 * Transaction codes sent to the remote service: the id query carries no argument after the
	 * token, while the flag query carries one int.
	 */
	private static final int TRANSACTION_GET_ID = 1;
	private static final int TRANSACTION_IS_LIMIT_AD_TRACKING = 2;
	private static final long BIND_TIMEOUT_SECONDS = 10;

	public static final class AdInfo {
		private final String advertisingId;
		private final boolean limitAdTrackingEnabled;

		AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
			this.advertisingId = advertisingId;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return advertisingId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}

	/**
	 * Blocks until the service answers, so it must run off the main thread. Throws when the
	 * service cannot be bound.
	 */
	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		// ServiceConnection callbacks arrive on the main thread, so waiting for the binder here
		// would block the very callback that ends the wait.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot be called from the main thread");
		}
		Intent intent = new Intent(ACTION);
		intent.setPackage(GMS_PACKAGE);
		AdvertisingConnection connection = new AdvertisingConnection();
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IOException("Google Play services not available");
		}
		try {
			IBinder binder = connection.getBinder();
			String id = transact(binder, TRANSACTION_GET_ID, false).readString();
			// withFlag true writes an int 1 after the interface token, and any nonzero int in the
			// reply means tracking is limited.
			boolean limited = transact(binder, TRANSACTION_IS_LIMIT_AD_TRACKING, true).readInt() != 0;
			return new AdInfo(id, limited);
		} finally {
			context.unbindService(connection);
		}
	}

	/**
	 * Writes the interface token and an optional int 1, then makes a synchronous call.
	 * readException throws if the service wrote an exception into the reply. Only the request
	 * parcel is recycled here, because the reply goes back to the caller to read.
	 */
	private static Parcel transact(IBinder binder, int code, boolean withFlag) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			if (withFlag) {
				data.writeInt(1);
			}
			binder.transact(code, data, reply, 0);
			reply.readException();
			return reply;
		} finally {
			data.recycle();
		}
	}

	private static final class AdvertisingConnection implements ServiceConnection {
		/**
		 * Opened once, by onServiceConnected.
		 */
		private final CountDownLatch connected = new CountDownLatch(1);
		private volatile IBinder binder;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = service;
			connected.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		IBinder getBinder() throws IOException, InterruptedException {
			// Fails after BIND_TIMEOUT_SECONDS without a connection. A null binder after the latch
			// opens also counts as not connected.
			if (!connected.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS) || binder == null) {
				throw new IOException("Google Play services did not connect");
			}
			return binder;
		}
	}
}
