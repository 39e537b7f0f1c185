/*
 * Limits where an input method window accepts touches to a rectangle, on platforms whose
 * InputMethodService.Insets has a public touchableRegion field. The field is found once by
 * reflection. setTouchableRegion reads the Region that field holds, sets it to the rectangle and
 * switches touchableInsets to region mode, returning true only when all of that happened.
 */
package com.solnelio.android.compat;

import android.graphics.Rect;
import android.graphics.Region;
import android.inputmethodservice.InputMethodService;

import java.lang.reflect.Field;

public class TouchableRegionSetter {

    private TouchableRegionSetter() {
    }

    private static final Field Insets_touchableRegion;

    static {
        Field f = null;
        try {
            f = InputMethodService.Insets.class.getField("touchableRegion");
        } catch (NoSuchFieldException nsfe) {
        }
        Insets_touchableRegion = f;
    }

    private static Region getTouchableRegion(InputMethodService.Insets insets) {
        Region result = null;
        try {
            result = (Region)Insets_touchableRegion.get(insets);
        } catch (IllegalAccessException iae) {
            System.err.println("unexpected " + iae);
        }
        return result;
    }

    public static boolean setTouchableRegion(final InputMethodService.Insets insets, Rect b) {
        boolean result = false;
        if (null != Insets_touchableRegion) {
            Region t = getTouchableRegion(insets);
            if (null != t) {
                // The Region held by the insets is changed in place, so the field never needs to
                // be written back.
                t.set(b);
                // Region mode makes the area just set in touchableRegion the window's touchable
                // area.
                insets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION;
                result = true;
            }
        }
        return result;
    }
}
