/*
 * Stand-in for com.sina.sso.RemoteSSO, the interface of the Sina Weibo client's
 * single sign-on service (from the Weibo SDK, which no Maven repository serves).
 * Written from the caller, SinaSSOHelper: Stub.asInterface wraps the binder the
 * Weibo client hands over and asks it, by transaction, for the package and the
 * activity that sign in. The service side is the Weibo client's and is not here.
 */
package com.sina.sso;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteSSO {

	String getPackageName() throws RemoteException;

	String getActivityName() throws RemoteException;

	class Stub {
		private static final String DESCRIPTOR = "com.sina.sso.RemoteSSO";

		public static RemoteSSO asInterface(final IBinder binder) {
			return new RemoteSSO() {
				@Override
				public String getPackageName() throws RemoteException {
					return ask(binder, IBinder.FIRST_CALL_TRANSACTION);
				}

				@Override
				public String getActivityName() throws RemoteException {
					return ask(binder, IBinder.FIRST_CALL_TRANSACTION + 1);
				}
			};
		}

		private static String ask(IBinder binder, int code) throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				binder.transact(code, data, reply, 0);
				reply.readException();
				return reply.readString();
			} finally {
				reply.recycle();
				data.recycle();
			}
		}
	}
}
