/*
 * Reduces Android MotionEvent action codes to three touch phases (down, move and up), each holding
 * a fixed int of 0, 1 or 2 that getValue exposes.
 */
package com.solnelio.android.widget;

import android.view.MotionEvent;

public enum TouchEventType {
    DOWN(0),
    MOVE(1),
    UP(2);
    
    @Override
    public final String toString() {
        switch(value) {
        case 0:
            return "DOWN";
        case 1:
            return "MOVE";
        case 2:
            return "UP";
        }
        return "";
    }

    private int value;
    TouchEventType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static TouchEventType fromMotionEvent(int evt) {
        TouchEventType type;
        // Masking drops the pointer-index bits, so a second finger's ACTION_POINTER_DOWN still
        // matches; cancel is treated as a lift.
        switch (evt & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            type = TouchEventType.DOWN;
            break;
        case MotionEvent.ACTION_MOVE:
            type = TouchEventType.MOVE;
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
            type = TouchEventType.UP;
            break;
        // Other actions give null, which callers such as onTouchEvent must check before use.
        default:
            type = null;
            break;
        }
        
        return type;
    }
}
