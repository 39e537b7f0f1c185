/*
 * Stand-in for the binder interface of an outside speech-recognition app, which cannot be had.
 * Written from its callers in this project (voice/BelviRenSpeechManager), in the form that
 * AIDL generates, with the proxy made public so that callers in other packages can build it.
 */
package com.belviren.client.asr.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Declares the binder interface a caller uses to start, stop and cancel recognition, with a Stub
 * that unpacks transactions and a Proxy that packs them. Unlike the listener, every call is
 * synchronous: the Proxy waits for a reply parcel, and readException rethrows an exception
 * reported in it, while the Stub writes writeNoException after each method. startListening sends a
 * 1 or 0 flag before the optional Intent, then the listener as a strong binder, which the Stub
 * turns back into a listener through IVLRecognitionListener.Stub.asInterface.
 */
public interface IVLRecognitionService extends IInterface {

    void startListening(Intent intent, IVLRecognitionListener listener) throws RemoteException;

    void stopListening() throws RemoteException;

    void cancel() throws RemoteException;

    public static abstract class Stub extends Binder implements IVLRecognitionService {
        private static final String DESCRIPTOR = "com.belviren.client.asr.service.IVLRecognitionService";
        static final int TRANSACTION_startListening = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stopListening = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVLRecognitionService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IVLRecognitionService ? (IVLRecognitionService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_startListening:
                data.enforceInterface(DESCRIPTOR);
                Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                startListening(intent, IVLRecognitionListener.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_stopListening:
                data.enforceInterface(DESCRIPTOR);
                stopListening();
                reply.writeNoException();
                return true;
            case TRANSACTION_cancel:
                data.enforceInterface(DESCRIPTOR);
                cancel();
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IVLRecognitionService {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void startListening(Intent intent, IVLRecognitionListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_startListening, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopListening() throws RemoteException {
                call(TRANSACTION_stopListening);
            }

            @Override
            public void cancel() throws RemoteException {
                call(TRANSACTION_cancel);
            }

            private void call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
