/*
 * Base class for manufacturer-specific hooks called by the input method. Every method except
 * getOemId has a do-nothing or not-handled default, so a subclass overrides only the events it
 * cares about.
 */
package com.solnelio.android.oem;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.solnelio.android.inputmethod.SwypeInputMethod;

public abstract class OemAction
{
	public abstract OEMBuildID getOemId();

	public void onShowing() {}
	public void onHiding() {}
	
	public void updateKeyboardInfo(int keyboardWidth, int keyboardHeight) {}
	
	public void onCleanup() {}
	
	/**
	 * Returns -1 to mean that no custom keyboard applies to this editor.
	 */
	public int getCustomKeyboard(EditorInfo attribute) {return -1;}
	
	public void onChangeInputLanguage(String localeStr) {}

	static public final int EDITOR_PROP_ACTION_NONE = -1;
	static public final int EDITOR_PROP_ACTION_SHOW_NUMERIC_LAYER = 0;
	static public final int EDITOR_PROP_ACTION_SHOW_ALPHA_LAYER = 1;

	/**
	 * Returning false leaves the key to the input method's normal handling; true means the event
	 * was consumed here.
	 */
	public boolean handleKeyDown(int keyCode, KeyEvent event, SwypeInputMethod instance)
	{
		return false;
	}

	public boolean handleKeyUp(int keyCode, KeyEvent event, SwypeInputMethod instance)
	{
		return false;
	}
    
    public boolean handleShowInputRequested(int flags, boolean configChange) 
    {
        return false;
    }
	public boolean handleExtractedTextClicked()
	{
		return false;
	}

	public void onExtractedSelectionChanged(int selectionStart, int selectionEnd)
	{		
	}

	/**
	 * Get flag to determine if SwypeInput should use the Vibrator
	 * interface to handle haptic feedback.
	 */
	public boolean IsUsingVibratorInterfaceForHaptic() {
		return false;
	}
}
