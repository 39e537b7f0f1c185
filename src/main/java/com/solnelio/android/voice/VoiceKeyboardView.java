/*
 * Shows the voice recognizer's state (preparing, listening, working or error) as a text line, an
 * animated icon and a button that cancels dictation. State changes arrive through a Handler
 * created in init, so text and image updates run on that handler's thread; only setPreparing
 * writes the views directly. An error shows its text and schedules a cancel three seconds later.
 * Pressing the button, the window becoming GONE or detachment each cancel: they call the manager's
 * cancel and drop pending error and cancel messages. init must run before any setter, because the
 * handler and the child views are null until then.
 */
package com.solnelio.android.voice;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnelio.android.connect.R;

public class VoiceKeyboardView extends LinearLayout implements View.OnClickListener {

    protected static final int MSG_SET_TEXT = 0;
    protected static final int MSG_START_LISTENING = 1;
    protected static final int MSG_START_WORKING = 2;
    protected static final int MSG_ERROR = 3;
    protected static final int MSG_CANCEL = 4;
    /**
     * Delay before an error state cancels dictation on its own.
     */
    private static final int CANCEL_TIMEOUT_MILLISECONDS = 3000;

    protected TextView message;
    protected ImageView animation;
    protected LinearLayout voiceButton;

    private VoiceKeyboardManager manager;
    private Handler handler;

    public VoiceKeyboardView(Context screen) {
        super(screen);
    }

    public VoiceKeyboardView(Context screen, AttributeSet attributeSet) {
        super(screen, attributeSet);
    }

    /**
     * Called after inflation; the child views are looked up by id inside this panel.
     */
    protected void init(VoiceKeyboardManager manager) {
        this.manager = manager;
        message = (TextView) findViewById(R.id.voice_message);
        animation = (ImageView) findViewById(R.id.voice_animation);
        voiceButton = (LinearLayout) findViewById(R.id.voice_button);
        if (voiceButton != null) {
            voiceButton.setOnClickListener(this);
        }

        // Created with no looper argument, so it binds to the looper of the thread that calls
        // init, and every message below is handled there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_START_LISTENING:
                    message.setText(R.string.voice_listening);
                    animation.setImageResource(R.drawable.voice_listening_animation);
                    AnimationDrawable a = (AnimationDrawable) animation.getDrawable();
                    // The animation must be started after the image is set, or only its first
                    // frame shows; it is skipped when there is no drawable.
                    if (a != null) a.start();
                    break;
                case MSG_START_WORKING:
                    message.setText(R.string.voice_working);
                    animation.setImageResource(R.drawable.voice_working_animation);
                    a = (AnimationDrawable) animation.getDrawable();
                    a.start();
                    break;
                case MSG_SET_TEXT:
                    message.setText((String) (msg.obj));
                    break;
                case MSG_ERROR:
                    message.setText((String) (msg.obj));
                    animation.setImageResource(R.drawable.voice_not_ready);
                    // cancel() removes this pending MSG_CANCEL, so cancelling earlier stops the
                    // timer from firing a second cancel.
                    sendMessageDelayed(obtainMessage(MSG_CANCEL), CANCEL_TIMEOUT_MILLISECONDS);
                    break;
                case MSG_CANCEL:
                    cancel();
                    break;
                }
            }
        };

        this.requestFocus();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.voice_button) {
            cancel();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
         // GONE means the panel is no longer displayed, so dictation is cancelled.
         if (visibility == View.GONE) {
             cancel();
         }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling on detach keeps dictation from outliving the panel.
        cancel();
    }

    // Thread safe method to set the message text
    protected void setMessage(String message) {
        handler.sendMessage(handler.obtainMessage(MSG_SET_TEXT, message));
    }

    /**
     * Writes the views directly instead of posting, so it must run on the view's thread;
     * showVoiceKeyboard calls it right after installing the view.
     */
    protected void setPreparing() {
        message.setText(R.string.voice_not_ready);
        animation.setImageResource(R.drawable.voice_not_ready);
    }

    protected void setListening() {
        handler.sendMessage(handler.obtainMessage(MSG_START_LISTENING));
    }

    protected void setWorking() {
        handler.sendMessage(handler.obtainMessage(MSG_START_WORKING));
    }

    protected void setError(String errorMessage) {
        handler.sendMessage(handler.obtainMessage(MSG_ERROR, errorMessage));
    }

    /**
     * May run more than once in a row (button press, then detach), and each run calls the
     * manager's cancel. Removing queued MSG_ERROR stops a later error from scheduling a new
     * cancel.
     */
    private void cancel() {
        manager.cancel();
        handler.removeMessages(MSG_CANCEL);
        handler.removeMessages(MSG_ERROR);
    }
}
