/*
 * Stand-in for the one-way binder interface through which an outside speech-recognition app, which
 * cannot be had, reports to its caller. Written from its user in this project
 * (voice/BelviRenSpeechManager), in the form that AIDL generates.
 */
package com.belviren.client.asr.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Declares the one-way callback interface through which a recognition service reports to its
 * caller, with a binder Stub that unpacks incoming transactions and a Proxy that packs outgoing
 * calls. The Proxy writes the interface token and then each argument, and sends with FLAG_ONEWAY
 * and no reply parcel, so a call returns without waiting and gives no result. The Stub checks the
 * token and reads the arguments in the same order and form; a leading int of 1 or 0 marks whether
 * a Bundle follows. asInterface gives the local object when the binder lives in this process, and
 * a Proxy otherwise. Transaction codes count up from FIRST_CALL_TRANSACTION, so the Stub and the
 * Proxy must number the methods identically.
 */
public interface IVLRecognitionListener extends IInterface {

    void onBufferReceived(byte[] buffer) throws RemoteException;

    void onReadyForSpeech(Bundle params) throws RemoteException;

    void onBeginningOfSpeech() throws RemoteException;

    void onRmsChanged(float rmsdB) throws RemoteException;

    void onEndOfSpeech() throws RemoteException;

    void onError(int error) throws RemoteException;

    void onResults(List<VLRecognitionResult> results, long resultsTime) throws RemoteException;

    void onStatusMessage(String message) throws RemoteException;

    public static abstract class Stub extends Binder implements IVLRecognitionListener {
        private static final String DESCRIPTOR = "com.belviren.client.asr.service.IVLRecognitionListener";
        static final int TRANSACTION_onBufferReceived = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onReadyForSpeech = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onBeginningOfSpeech = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onRmsChanged = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onEndOfSpeech = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onResults = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onStatusMessage = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVLRecognitionListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IVLRecognitionListener ? (IVLRecognitionListener) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_onBufferReceived || code > TRANSACTION_onStatusMessage) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
            case TRANSACTION_onBufferReceived:
                onBufferReceived(data.createByteArray());
                break;
            case TRANSACTION_onReadyForSpeech:
                onReadyForSpeech(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                break;
            case TRANSACTION_onBeginningOfSpeech:
                onBeginningOfSpeech();
                break;
            case TRANSACTION_onRmsChanged:
                onRmsChanged(data.readFloat());
                break;
            case TRANSACTION_onEndOfSpeech:
                onEndOfSpeech();
                break;
            case TRANSACTION_onError:
                onError(data.readInt());
                break;
            case TRANSACTION_onResults:
                onResults(data.createTypedArrayList(VLRecognitionResult.CREATOR), data.readLong());
                break;
            default:
                onStatusMessage(data.readString());
                break;
            }
            return true;
        }

        private static class Proxy implements IVLRecognitionListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void send(int code, Parcel data) throws RemoteException {
                try {
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onBufferReceived(byte[] buffer) throws RemoteException {
                Parcel data = begin();
                data.writeByteArray(buffer);
                send(TRANSACTION_onBufferReceived, data);
            }

            @Override
            public void onReadyForSpeech(Bundle params) throws RemoteException {
                Parcel data = begin();
                if (params != null) {
                    data.writeInt(1);
                    params.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                send(TRANSACTION_onReadyForSpeech, data);
            }

            @Override
            public void onBeginningOfSpeech() throws RemoteException {
                send(TRANSACTION_onBeginningOfSpeech, begin());
            }

            @Override
            public void onRmsChanged(float rmsdB) throws RemoteException {
                Parcel data = begin();
                data.writeFloat(rmsdB);
                send(TRANSACTION_onRmsChanged, data);
            }

            @Override
            public void onEndOfSpeech() throws RemoteException {
                send(TRANSACTION_onEndOfSpeech, begin());
            }

            @Override
            public void onError(int error) throws RemoteException {
                Parcel data = begin();
                data.writeInt(error);
                send(TRANSACTION_onError, data);
            }

            @Override
            public void onResults(List<VLRecognitionResult> results, long resultsTime) throws RemoteException {
                Parcel data = begin();
                data.writeTypedList(results);
                data.writeLong(resultsTime);
                send(TRANSACTION_onResults, data);
            }

            @Override
            public void onStatusMessage(String message) throws RemoteException {
                Parcel data = begin();
                data.writeString(message);
                send(TRANSACTION_onStatusMessage, data);
            }
        }
    }
}
