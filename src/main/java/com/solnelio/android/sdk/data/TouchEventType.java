package com.solnelio.android.sdk.data;

import android.view.MotionEvent;

/* This enum defines the values of the enums a touch event can be in.
 */
public enum TouchEventType {
    
    /**
     * Values are fixed per constant, not taken from declaration order.
     */
    DOWN( 0 ),
    MOVE( 1 ),
    UP  ( 2 );

    private int value;
    
    private TouchEventType( int val ) {
        value = val;
    }
    
    /* Returns the int value of this type.
     */
    public int getValue() {
        return value;
    }
    
    /* This is a lookup function that turns a MotionEvent action into
     * its touch enum type correspondent.
     */
    public static TouchEventType fromMotionEvent(int evtType) {
        // Any action not listed below returns null.
        TouchEventType ret = null;
        
        switch(evtType){
        case MotionEvent.ACTION_DOWN:
            ret = DOWN;
            break;
        case MotionEvent.ACTION_MOVE:
            ret = MOVE;
            break;
        case MotionEvent.ACTION_UP:
            ret = UP;
            break;
        // Cancel is reported as UP, so callers cannot tell a cancelled touch from a release.
        case MotionEvent.ACTION_CANCEL:
            ret = UP;
            break;
        }
        return ret;
    }
};
