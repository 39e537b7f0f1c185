package com.solnelio.android.sdk.data;

/* This enum defines the values of the different window types.
 */
public enum WindowType {
    /**
     * getValue returns these numbers regardless of declaration order.
     */
    INPUT_WINDOW( 0 ),
    CHOICE_WINDOW( 1 );
    
    private int value;
    
    private WindowType( int val ) {
        value = val;
    }
    
    public int getValue() {
        return value;
    }
};
