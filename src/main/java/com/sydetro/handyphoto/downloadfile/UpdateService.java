/*
 * Defines a binder interface with three void, argument-free calls, plus the glue that lets them
 * cross process boundaries. Stub is the receiving side: a service subclasses it and implements the
 * three methods, and onTransact maps each incoming transaction code to the matching method. Proxy
 * is the calling side: it writes the interface token, sends the code over the remote binder and
 * rethrows any exception reported back. asInterface picks between the real object and a Proxy, so
 * callers use the same interface whether the object is local or remote.
 */
package com.sydetro.handyphoto.downloadfile;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UpdateService extends IInterface {

    public void resumeDownload() throws RemoteException;

    public void pauseDownload() throws RemoteException;

    public void canceledDownload() throws RemoteException;

    public static abstract class Stub extends Binder implements UpdateService {

        /**
         * Transaction codes shared by Proxy and onTransact. A call reaches the right method only
         * while both sides use the same numbers. 1 is the first code binder leaves free for user
         * calls.
         */
        static final int TRANSACTION_canceledDownload = 3;
        static final int TRANSACTION_pauseDownload = 2;
        static final int TRANSACTION_resumeDownload = 1;
        /**
         * Token written by every Proxy call and checked by enforceInterface, and the key under
         * which the stub registers itself. Both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.sydetro.handyphoto.downloadfile.UpdateService";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface returns the
            // object itself, which asInterface depends on.
            this.attachInterface(this, DESCRIPTOR);
        }


        /**
         * Returns null for a null binder. If the object lives in this process it is returned
         * itself, so calls skip parceling. Otherwise a new Proxy wraps the binder.
         */
        public static UpdateService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (( iin != null ) && ( iin instanceof UpdateService )) {
                return (UpdateService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch ( code ) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_resumeDownload: {
                    // enforceInterface throws when the caller's token differs from DESCRIPTOR, so
                    // a transaction meant for another interface never runs a method here.
                    data.enforceInterface(DESCRIPTOR);
                    this.resumeDownload();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pauseDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pauseDownload();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_canceledDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    this.canceledDownload();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes this interface does not define fall through to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements UpdateService {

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
            public void resumeDownload() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call that blocks until the remote method
                    // returns. readException then rethrows any exception the remote side wrote,
                    // and the finally block returns both parcels to the pool even when the call
                    // fails.
                    mRemote.transact(Stub.TRANSACTION_resumeDownload, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pauseDownload() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_pauseDownload, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void canceledDownload() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_canceledDownload, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
