/*
 * Provides voice input through an external recognition service found through the
 * "com.belviren.client.actions.RECOGNIZE" intent action. It sends the service the field's current
 * text, cursor position and package, and feeds recognition results back to the input method.
 * startListening first binds if no service reference is held and then returns; the
 * ServiceConnection stores the service and calls startListening again, which shows the voice
 * keyboard and starts recognition. The listener stub updates the view at each stage, turns error
 * codes into messages, and on results hides the keyboard and sends the first result to the input
 * method.
 */
package com.solnelio.android.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.speech.SpeechRecognizer;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.SwypeInputMethod;
import com.belviren.client.asr.service.IVLRecognitionListener;
import com.belviren.client.asr.service.IVLRecognitionService;
import com.belviren.client.asr.service.VLRecognitionResult;

import java.util.List;

/**
 * Voice input through a separately installed belviren recognition service. The service is bound on
 * first use and kept bound afterwards.
 */
public class BelviRenSpeechManager extends VoiceKeyboardManager {
    public final static String FIELD_ID_VP_MAIN = "vp_main";
    /**
     * Null until onServiceConnected stores a service, and set back to null on disconnect;
     * startListening uses null to decide whether it must bind first.
     */
    protected IVLRecognitionService belvirenService;

    /**
     * True only when at least one installed service resolves the recognition action; isAvailable
     * below returns true without making this check.
     */
    public static boolean isRecognitionAvailable(Context context) {
        Intent intent = new Intent("com.belviren.client.actions.RECOGNIZE");
        List<ResolveInfo> results = context.getPackageManager()
                .queryIntentServices(intent, 0);
        return !results.isEmpty();
    }

    public BelviRenSpeechManager(SwypeInputMethod ime) {
        super(ime);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void startListening() {
        Intent intent = new Intent("com.belviren.client.actions.RECOGNIZE");

        // attach to the service if we are not already attached
        boolean startNow = true;
        // With no service yet, this call only binds, and BIND_AUTO_CREATE starts the service if
        // needed; recognition begins later, when onServiceConnected calls startListening again.
        if (this.belvirenService == null) {
            this.ime.bindService(intent, this.connection,
                    Context.BIND_AUTO_CREATE);
            startNow = false;
        }

        if (startNow) {
            showVoiceKeyboard();

            InputConnection ic = this.ime.getCurrentInputConnection();

            String curText = "";
            int curCursorPos = 0;
            // If no extracted text is returned, an empty string and cursor 0 are sent; otherwise
            // selectionStart gives the cursor position within the extracted text.
            ExtractedText et = ic.getExtractedText(
                    new ExtractedTextRequest(), 0);
            if (et != null) {
                if (et.text != null) {
                    curText = et.text.toString();
                }
                curCursorPos = et.selectionStart;
            }
            intent.putExtra("com.belviren.client.actions.RECOGNIZE.cur_text",
                    curText);
            intent.putExtra("com.belviren.client.actions.RECOGNIZE.cursor_pos",
                    curCursorPos);
            intent.putExtra("com.belviren.client.actions.RECOGNIZE.field_id",
                    FIELD_ID_VP_MAIN);

            String packageName = this.ime.getCurrentInputEditorInfo().packageName;
            // the field context is only sent when a package name is known
            if (packageName != null) {
                intent.putExtra(
                        "com.belviren.client.actions.RECOGNIZE.field_context",
                        packageName);
            }

            try {
                // A failing remote call ends the session through cancel, which also hides the
                // voice keyboard.
                this.belvirenService.startListening(intent, this.listener);
            } catch (RemoteException e) {
                cancel();
            }
        }
    }

    @Override
    protected boolean stopListening() {
        boolean ret = false;
        // Returns true only when the remote stop call completes without a RemoteException.
        try {
            this.belvirenService.stopListening();
            ret = true;
        } catch (RemoteException e) {
        }
        return ret;
    }

    @Override
    public void cancel() {
        hideVoiceKeyboard();
        // The keyboard is hidden even when no service is bound, and in that case no remote cancel
        // is attempted.
        if (this.belvirenService != null) {
            try {
                this.belvirenService.cancel();
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Return the first string of the list
     */
    protected String getFirstResult(List<VLRecognitionResult> results) {
        // An empty result list gives an empty string rather than an index error.
        if (results.isEmpty()) {
            return "";
        }
        return results.get(0).mText;
    }

    protected final IVLRecognitionListener listener = new IVLRecognitionListener.Stub() {
        // Set to false at the beginning of speech and to true at its end; onError passes it along
        // so that a network timeout during recording can be told apart from one that happens
        // afterwards.
        private boolean endpointed;

        @Override
        public void onBufferReceived(byte[] buffer) throws RemoteException {
        }

        @Override
        public void onReadyForSpeech(Bundle noiseParams) throws RemoteException {
            BelviRenSpeechManager.this.view.setListening();
        }

        @Override
        public void onBeginningOfSpeech() throws RemoteException {
            this.endpointed = false;
        }

        @Override
        public void onRmsChanged(float rmsdB) throws RemoteException {
        }

        @Override
        public void onEndOfSpeech() throws RemoteException {
            this.endpointed = true;
            BelviRenSpeechManager.this.view.setWorking();
        }

        @Override
        public void onError(int error) throws RemoteException {
            int messageId = getErrorStringId(error, this.endpointed);
            BelviRenSpeechManager.this.view
                    .setError(BelviRenSpeechManager.this.view.getResources()
                            .getString(messageId));
        }

        @Override
        public void onResults(List<VLRecognitionResult> results, long resultsTime)
                throws RemoteException {
            hideVoiceKeyboard();
            String resultString = getFirstResult(results);
            sendResultsToIME(resultString);
        }

        @Override
        public void onStatusMessage(String message) throws RemoteException {
            BelviRenSpeechManager.this.view.setMessage(message);
        }
    };

    /**
     * Example: ERROR_NETWORK_TIMEOUT arriving before onEndOfSpeech, with isSpeechComplete false,
     * shows voice_too_much_speech, while the same code after end of speech shows
     * voice_network_error. Any code not listed maps to voice_error.
     */
    private int getErrorStringId(int error, boolean isSpeechComplete) {
        switch (error) {
        case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            if (!isSpeechComplete) {
                // Treat this as hitting the max duration of recording
                return R.string.voice_too_much_speech;
            } else {
                return R.string.voice_network_error;
            }
        case SpeechRecognizer.ERROR_NETWORK:
            return R.string.voice_network_error;
        case SpeechRecognizer.ERROR_AUDIO:
            return R.string.voice_audio_error;
        case SpeechRecognizer.ERROR_SERVER:
            return R.string.voice_server_error;
        case SpeechRecognizer.ERROR_CLIENT:
            return R.string.voice_not_installed;
        case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            return R.string.voice_speech_timeout;
        case SpeechRecognizer.ERROR_NO_MATCH:
            return R.string.voice_no_match;
        default:
            return R.string.voice_error;
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IVLRecognitionService recognitionService;
            if (service == null) {
                recognitionService = null;
            } else {
                // use the local implementation if present, otherwise a remote proxy
                IInterface localInterface = service
                        .queryLocalInterface("com.belviren.client.asr.service.IVLRecognitionService");
                // queryLocalInterface returns the service object itself when it runs in this
                // process; otherwise a Proxy wraps the binder so that calls are made across
                // processes.
                recognitionService = localInterface instanceof IVLRecognitionService
                        ? (IVLRecognitionService) localInterface
                        : new IVLRecognitionService.Stub.Proxy(service);
            }
            BelviRenSpeechManager.this.belvirenService = recognitionService;
            // Calling this again completes the request that caused the bind, because
            // belvirenService is now set and startListening goes past the binding branch.
            startListening();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BelviRenSpeechManager.this.belvirenService = null;
        }
    };

}
