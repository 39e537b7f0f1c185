/*
 * Reports whether a KeyEvent is a long press, answering false where KeyEvent has no isLongPress().
 * The method is looked up once by reflection in the static initializer, or left null, and
 * isLongPress tests that field before each reflective call. Unchecked exceptions from the call
 * reach the caller unwrapped, while an access failure only logs and yields false.
 */
package com.solnelio.android.compat;

import android.view.KeyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LongPressHandler {

    private LongPressHandler() {
    }

    protected static final Method KeyEvent_isLongPress;

    static {
        Method m = null;
        try {
            m = KeyEvent.class.getMethod("isLongPress");
        } catch (NoSuchMethodException nsme) {
        }
        KeyEvent_isLongPress = m;
    }

    private static boolean invokeIsLongPress(KeyEvent event) {
        boolean result = false;
        try {
            // The reflective call returns a boxed Boolean, which the cast unboxes.
            result = (Boolean)KeyEvent_isLongPress.invoke(event);
        } catch (InvocationTargetException ite) {
            /* unpack original exception when possible */
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                /* unexpected checked exception; wrap and re-throw */
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            System.err.println("unexpected " + ie);
        }

        return result;
    }

    public static boolean isLongPress(KeyEvent event) {
        return (null != KeyEvent_isLongPress) ? invokeIsLongPress(event) : false;
    }
}
