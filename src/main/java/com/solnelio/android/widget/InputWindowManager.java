package com.solnelio.android.widget;

import android.content.Context;

import com.solnelio.android.inputmethod.ScreenDefinition;
import com.solnelio.android.oem.OemAction;

/**
 * Interface for the Input Window to access external dependencies
 */
public interface InputWindowManager {

    /**
     * Implementers supply each dependency, so the input window never constructs these itself.
     */
    Context getContext();
    ScreenDefinition getScreenDefinition();
    OemAction getOemAction();
    KeyboardBitmapManager getKeyboardBitmapManager();
}
