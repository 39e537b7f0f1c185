package com.solnelio.android;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * The text-run cursor that a field's arrow keys move by. Robolectric's legacy Paint answers 0 for
 * it (its native is missing), which sends the caret to the line's start; here it is one character
 * before or after the offset, within the run.
 */
@Implements(Paint.class)
public class ShadowTextRunPaint extends ShadowPaint {
    @Implementation
    protected int nGetTextRunCursor(long paint, char[] text, int start, int length, int dir, int offset, int option) {
        return cursor(start, start + length, offset, option);
    }

    @Implementation
    protected int nGetTextRunCursor(long paint, String text, int start, int end, int dir, int offset, int option) {
        return cursor(start, end, offset, option);
    }

    private static int cursor(int start, int end, int offset, int option) {
        if (option == Paint.CURSOR_AFTER) {
            return Math.min(offset + 1, end);
        }
        return option == Paint.CURSOR_BEFORE ? Math.max(offset - 1, start) : offset;
    }
}
