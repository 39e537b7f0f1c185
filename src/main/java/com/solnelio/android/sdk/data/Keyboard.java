package com.solnelio.android.sdk.data;

/* This enum defines the indices of the
 * different keyboards. parseFromInt maps
 * an index back to its enum value.
 */
public enum Keyboard {
    KB_Z1,
    KB_NUM,
    KB_EDIT,
    KB_COUNT,
    KB_Z1_BLUE,
    KB_NONE;

    /**
     * Returns the constant whose ordinal equals i, or null for any other index.
     */
    public static Keyboard parseFromInt( int i ) {
        for ( Keyboard k : Keyboard.values() ) {
            if ( k.ordinal() == i )
                return k;
        }

        return null;
    }
};
