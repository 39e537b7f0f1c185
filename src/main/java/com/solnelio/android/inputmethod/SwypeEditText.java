package com.solnelio.android.inputmethod;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Edit text field whose input is performed by the Swype input method.
 */
public class SwypeEditText extends EditText
{
    private GestureDetector doubleTapDetector;
    private InputMethodManager imm;
    /**
     * Upper bound on text length, read from the max_tut_length resource and enforced in
     * onTextChanged.
     */
    private int maxTextLength;

	public SwypeEditText (Context context, AttributeSet attrs)
    {
        super(context, attrs);

		imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // A single tap is confirmed only after the double-tap timeout, so one gesture sends either
        // the tap or the double-tap command, never both.
        doubleTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                sendTapNotificationToIME(true);
                return true;
            }

            public boolean onDoubleTap(MotionEvent e)
            {
                sendTapNotificationToIME(false);
                return true;
            }
        });

        maxTextLength = getResources().getInteger(R.integer.max_tut_length);
	}

    /**
     * These strings must match the input method's side. relaunch and tutorial_start are received
     * here; tap and doubletap are sent.
     */
    public static final String IMM_PRIV_COMMAND_RELAUNCH_SWYPE = "com.solnelio.android.inputmethod/relaunch";
	public static final String IMM_PRIV_COMMAND_START_TUTORIAL = "com.solnelio.android.inputmethod/tutorial_start";
    public static final String IMM_PRIV_COMMAND_TAP = "com.solnelio.android.inputmethod/cmd_tap";
    public static final String IMM_PRIV_COMMAND_DOUBLETAP = "com.solnelio.android.inputmethod/cmd_doubletap";

    private void sendTapNotificationToIME(boolean isSingleTap)
    {
        String command;
        if (isSingleTap)
        {
            command = IMM_PRIV_COMMAND_TAP;
        }
        else
        {
            command = IMM_PRIV_COMMAND_DOUBLETAP;
        }

        // If sending fails, fetch the input method manager again and retry.
        try
        {
            // Sends only while this view is the manager's active target; a null manager sends
            // nothing.
            if(imm != null && imm.isActive(this))
            {
                imm.sendAppPrivateCommand(this, command, null);
            }
        }

        catch(Exception exception)
        {
            imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The retry skips the isActive check, and an exception it throws reaches the caller.
            imm.sendAppPrivateCommand(this, command, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean rval;
        // While Swype is not the selected input method, a finger lift opens the picker and is
        // consumed, so neither the EditText nor the tap detector sees it.
        if(event.getAction() == MotionEvent.ACTION_UP && !SwypeInputMethod.isSelected())
        {
            // If the action was touch up, and it is not yet selected, then
            // display the input picker
            imm.showInputMethodPicker();
            rval =  false;
        }
        else
        {
            rval = super.onTouchEvent(event);
            // The detector is fed after the EditText has handled the event.
            doubleTapDetector.onTouchEvent(event);
        }

        return rval;
    }

    /** Called when the input method sends us a command. */
    @Override
    public boolean onPrivateIMECommand (String action, Bundle data)
    {
        boolean rval;
        // action must not be null.
        if (action.equals(IMM_PRIV_COMMAND_RELAUNCH_SWYPE))
        {
            // The IME is requesting we reopen the keyboard.
            imm.showSoftInput(this, 0);
            rval = true;
        }
        else if (action.equals(IMM_PRIV_COMMAND_START_TUTORIAL))
        {
            // Clear the edit text when a tutorial starts.
            setText("");
            rval = true;
        }
        else
        {
            rval = super.onPrivateIMECommand(action, data);
        }

        return rval;
    }

    protected void onCreateContextMenu(ContextMenu menu)
    {
        // Do nothing. We do not want a long click to bring up the copy-paste menu.
    }

    @Override
    public boolean isInputMethodTarget()
    {
        // Always return false.
        return false;
    }

    //Put the cursor at the end
	public void setCursorToEnd()
    {
        // In an empty field the cursor goes to 0.
        setSelection(length());
    }

    //Show the soft keyboard
	public void showSoftKeyboard()
    {
        imm.showSoftInput(this, 0);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after)
    {
        // Enforce a max length of maxTextLength characters
        int len = text.length();
        // Truncating calls setText, which re-enters here with exactly maxTextLength characters and
        // takes the else branch. For example with a limit of 100, pasting to 105 characters keeps
        // the first 100 and puts the cursor after them.
        if (len > maxTextLength)
        {
            setText(text.subSequence(0, maxTextLength));
            setCursorToEnd();
        }
        else
        {
            super.onTextChanged(text, start, before, after);
        }
    }
}
