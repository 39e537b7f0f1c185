/*
 * Calls InputConnection.setComposingRegion(int, int) where the platform has it, and returns false
 * otherwise. The static initializer resolves the method once by reflection and stores null when it
 * is missing, and setComposingRegion checks that field before each reflective call. Unchecked
 * exceptions from the call reach the caller unwrapped and checked ones are wrapped, while an
 * access failure logs and returns false.
 */
package com.solnelio.android.compat;

import android.view.inputmethod.InputConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SetComposingRegionHandler {
    private SetComposingRegionHandler() {}

    protected static final Method InputConnection_setComposingRegion;

    static {
        Method sqer = null;
        try {
            sqer = InputConnection.class.getMethod("setComposingRegion",
                    Integer.TYPE, Integer.TYPE);
        } catch (NoSuchMethodException nsme) {
        }
        InputConnection_setComposingRegion = sqer;
    }

    private static boolean invokeSetComposingRegion(InputConnection c, int start, int end) {
        boolean result = false;
        try {
            // start and end are boxed for invoke and passed on unchanged, and the cast unboxes the
            // Boolean result.
            result = (Boolean)InputConnection_setComposingRegion.invoke(c, start, end);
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

    public static boolean setComposingRegion(InputConnection c, int start, int end) {
        return (null != InputConnection_setComposingRegion)
            ? invokeSetComposingRegion(c, start, end)
            : false;
    }

}
