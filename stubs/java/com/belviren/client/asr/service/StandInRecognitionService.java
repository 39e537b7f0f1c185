/*
 * Stand-in for the service of an outside speech-recognition app, which cannot be had. It is not part
 * of the keyboard: nothing in the app's manifest declares it; a run or a test installs it as the
 * service that answers the action com.belviren.client.actions.RECOGNIZE. Its binder implements
 * IVLRecognitionService. It has no microphone: the text given to hear() is what the user says at
 * the next listening request, answered on the main thread as ready, beginning and end of speech,
 * then that text as the result; no text gives onError(SpeechRecognizer.ERROR_NO_MATCH). cancel()
 * drops an answer not yet given; stopListening() gives it at once.
 */
package com.belviren.client.asr.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.speech.SpeechRecognizer;

import java.util.Collections;

public class StandInRecognitionService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String speech;
    private Runnable session;

    /** Sets what the user says at the next listening request; null or "" is silence. */
    public void hear(String text) {
        speech = text;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final IVLRecognitionService.Stub binder = new IVLRecognitionService.Stub() {
        @Override
        public void startListening(Intent intent, final IVLRecognitionListener listener) {
            cancel();
            final String text = speech;
            speech = null;
            session = new Runnable() {
                public void run() {
                    session = null;
                    try {
                        answer(text, listener);
                    } catch (RemoteException e) {
                        // the caller is gone
                    }
                }
            };
            handler.post(session);
        }

        @Override
        public void stopListening() {
            Runnable pending = session;
            if (pending != null) {
                handler.removeCallbacks(pending);
                pending.run();
            }
        }

        @Override
        public void cancel() {
            if (session != null) {
                handler.removeCallbacks(session);
                session = null;
            }
        }
    };

    private static void answer(String text, IVLRecognitionListener listener) throws RemoteException {
        listener.onReadyForSpeech(new Bundle());
        if (text == null || text.length() == 0) {
            listener.onError(SpeechRecognizer.ERROR_NO_MATCH);
            return;
        }
        listener.onBeginningOfSpeech();
        listener.onEndOfSpeech();
        Parcel parcel = Parcel.obtain();
        parcel.writeString(text);
        parcel.setDataPosition(0);
        VLRecognitionResult result = new VLRecognitionResult(parcel);
        parcel.recycle();
        listener.onResults(Collections.singletonList(result), System.currentTimeMillis());
    }
}
