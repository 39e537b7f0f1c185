/*
 * Runs a tutorial together with the native SwypeCore. start hands this object to the core as its
 * TutorialCallback. The callback methods only post messages to mHandler, so every Bubble change
 * runs on the thread that built the Tutorial, at the input-view position captured in the
 * constructor. The bubble's buttons call next, back or stop; stop drops the bubble, which turns
 * every later message into a no-op.
 */
package com.solnelio.android.inputmethod;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.solnelio.android.jni.SwypeCore;

public class Tutorial implements SwypeCore.TutorialCallback
{
    static final String LOGTAG = "SwypeTutorial";

    /**
     * Message codes for mHandler: each callback posts one, and handleMessage applies it to the
     * bubble.
     */
    private static final int MESSAGE_REPLACE_TUTORIAL_TEXT = 1;
    private static final int MESSAGE_APPEND_TUTORIAL_TEXT = 2;
    private static final int MESSAGE_ENABLE_BUTTON = 3;
    private static final int MESSAGE_SHOW_BUBBLE = 4;
    private static final int MESSAGE_ON_TRACEPATH = 5;
    private static final int MESSAGE_STOP_TUTORIAL = 6;

    public Tutorial (Context context, View inputView)
    {
        app = ((SwypeApplication)context.getApplicationContext());

        if (app != null)
        {
            core = app.getSwypeCore();
        }

        bubble = new Bubble(context, this, inputView);
        // Read once: every later show uses these fixed coordinates, so the bubble always sits
        // above this point.
        inputView.getLocationInWindow(bubble_pos);
    }

    public void start()
    {
        if (!core.startTutorial(this))
            return;
    }

    public void suspend()
    {
        if (bubble != null)
        {
            bubble.hide();
        }
    }

    public void resume()
    {
        Message msg = mHandler.obtainMessage(MESSAGE_SHOW_BUBBLE);
        // suspend only hides the bubble, so this reshows the same text at the stored position
        // after 500 ms.
        mHandler.sendMessageDelayed(msg, 500);
    }

    public void next()
    {
        core.tutorialOnButtonPress(ButtonType.BUTTON_NEXT);
    }

    public void back()
    {
        core.tutorialOnButtonPress(ButtonType.BUTTON_PREV);
    }

    public void stop()
    {
        if (bubble != null)
        {
            bubble.hide();
            // Once bubble is null, pending handler messages do nothing and getCurrentTutorialText
            // returns an empty string.
            bubble = null;
        }

        core.stopTutorial();

        // The tutorial ended, so notify the application after a short delay.
        if(app != null)
        {
            Handler handler = app.getHandler();
            if(handler != null)
            {
                Message msg = handler.obtainMessage(20);
                handler.sendMessageDelayed(msg, 500);
            }
        }
    }

    /** The following methods are SwypeCore.TutorialCallback interface implementation */

    public void setTutorialText (String text, boolean replaceCurrentContent)
    {
        // The replace flag only selects the message code; the text travels as msg.obj and is cast
        // back in handleMessage.
        Message msg = mHandler.obtainMessage(replaceCurrentContent ?
                                            MESSAGE_REPLACE_TUTORIAL_TEXT : MESSAGE_APPEND_TUTORIAL_TEXT,
                                            text);
        mHandler.sendMessage (msg);
    }

    /** Gets the text that is currently displayed in the tutorial bubble
     */
    public String getCurrentTutorialText ()
    {
        return bubble != null ? bubble.getTextView().getText().toString() : "";
    }

    /** It specifies the button type to be enabled for the tutorial bubble. */
    public void enableButton (ButtonType whichButton, boolean enable)
    {
        // The ordinal and the enable flag as 1 or 0 travel in an Integer array that handleMessage
        // unpacks; Bubble then matches the ordinal against BUTTON_NEXT and BUTTON_PREV.
        Message msg = mHandler.obtainMessage(MESSAGE_ENABLE_BUTTON,
                                             new Integer[] {whichButton.ordinal(),
                                             enable == true ? 1 : 0});
        mHandler.sendMessage(msg);
    }

    public void updateButton (ButtonType whichButton, boolean newDraw)
    {
    }

    public void setInputModeToSwype()
    {
    }

    public void onTracePath(boolean started, boolean isProgrammatic)
    {
        int started_val = (started ? 1 : 0);
        int isProgrammatic_val = (isProgrammatic ? 1 : 0);

        // started and isProgrammatic reach Bubble.onTracePath as its first and second arguments:
        // the second picks the translucent background and the first hides the buttons.
        Message msg = mHandler.obtainMessage(MESSAGE_ON_TRACEPATH,
                                             new Integer[] {started_val, isProgrammatic_val});
        mHandler.sendMessage(msg);
    }
    
    public void setIsInIMEConversionInputMode(boolean isInConversionInputMode)
    {
        wasInIMEConversionInputMode = isInConversionInputMode;
    }
    
    public boolean getIsInIMEConversionInputMode()
    {
        return wasInIMEConversionInputMode;
    }

    private boolean wasInIMEConversionInputMode;

    /***** Private interface. *****/

    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The handler was created without a Looper argument, so it runs on the constructing
            // thread; each case checks bubble because stop may already have cleared it.
            switch(msg.what)
            {
                case MESSAGE_REPLACE_TUTORIAL_TEXT:
                    if (bubble != null)
                    {
                        bubble.setText((String)msg.obj, true);
                        // show follows each text change so the window is resized to the newly
                        // wrapped text.
                        bubble.show(bubble_pos[0], bubble_pos[1]);
                    }
                    break;

                case MESSAGE_APPEND_TUTORIAL_TEXT:
                    if (bubble != null)
                    {
                        bubble.setText((String)msg.obj, false);
                        bubble.show(bubble_pos[0], bubble_pos[1]);
                    }
                    break;

                case MESSAGE_ENABLE_BUTTON:
                    Integer[] params = (Integer[])msg.obj;
                    int whichButton = params[0].intValue();
                    boolean enable = (params[1].intValue() == 1);
                    if (bubble != null)
                    {
                        bubble.enableButton(whichButton, enable);
                        // Invalidating the panel redraws the changed button visibility.
                        bubble.refreshButtonDisplay();
                    }
                    break;

                case MESSAGE_SHOW_BUBBLE:
                    if (bubble != null)
                    {
                        bubble.show(bubble_pos[0], bubble_pos[1]);
                    }
                    break;

                case MESSAGE_ON_TRACEPATH:
                    params = (Integer[])msg.obj;
                    boolean started = (params[0].intValue() == 1);
                    boolean isProgrammatic = (params[1].intValue() == 1);

                    if (bubble != null)
                    {
                        bubble.onTracePath(started, isProgrammatic);
                    }
                    break;
                case MESSAGE_STOP_TUTORIAL:
                	stop();
                	break;
            }
        }
    };

    private SwypeApplication app;
    private Bubble bubble;
    private SwypeCore core;

    /** Location of the input view in its window, used to place the bubble */
    private int[] bubble_pos = new int[2];
}
