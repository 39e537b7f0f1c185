/*
 * Gives callers the current selection of an input connection, whether or not the platform's
 * InputConnection has getSelectedText(int). The static initializer looks that method up once by
 * reflection and stores it, or stores null when it is absent. Each public call tests that field
 * and then either invokes the method reflectively or falls back. getSelectedText returns null when
 * the method is missing, while getSelectedTextString instead cuts the selection out of the
 * extracted text.
 */
package com.solnelio.android.compat;

import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GetSelectedTextHandler {

    private GetSelectedTextHandler() {
    }

    protected static final Method InputConnection_getSelectedText;

    static {
        Method m = null;
        try {
            // Integer.TYPE matches the primitive int parameter; a failed lookup is ignored and
            // leaves m null.
            m = InputConnection.class.getMethod("getSelectedText", Integer.TYPE);
        } catch (NoSuchMethodException nsme) {
        }
        InputConnection_getSelectedText = m;
    }

    /**
     * Callers must first check that the method field is non-null. An unchecked exception thrown by
     * the target is rethrown unwrapped, and an access failure only logs and yields null.
     */
    private static CharSequence invokeGetSelectedText(InputConnection ic, int flags) {
        CharSequence result = null;
        try {
            result = (CharSequence)InputConnection_getSelectedText.invoke(ic, flags);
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

    public static CharSequence getSelectedText(InputConnection ic, int flags) {
        return (null != InputConnection_getSelectedText)
            ? invokeGetSelectedText(ic, flags)
            : null;
    }

    public static String getSelectedTextString(InputConnection ic) {
        String result = null;
        if (null != InputConnection_getSelectedText) {
            // Flags 0 asks for the selection without styling.
            CharSequence sel = invokeGetSelectedText(ic, 0);
            result = (null != sel) ? sel.toString() : null;
        } else {
            ExtractedTextRequest req = new ExtractedTextRequest();
            // Fallback path: ask for the extracted text with flags 0; when the connection gives
            // none, result stays null.
            ExtractedText t = ic.getExtractedText(req, 0);
            if (null != t) {
                // Ordering the ends lets a backward selection, such as start 7 and end 3, still
                // become subSequence(3, 7).
                int start = Math.min(t.selectionStart, t.selectionEnd);
                int end   = Math.max(t.selectionStart, t.selectionEnd);
                // With no selection the ends are -1, and the result stays null.
                if (start >= 0) {
                    result = t.text.subSequence(start, end).toString();
                }
            }
        }
        return result;
    }
}
