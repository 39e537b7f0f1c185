package com.solnelio.android.sdk.data;

/* Used to describe the horizontal alignment of text
 * relative to its x position.
 */

public enum TextHorizontalAlignment{

    LEFT, // left side of the text is at the native position
    CENTER, // text center is at the native position
    RIGHT; // right side of the text is at the native position
    
    /**
     * Maps by ordinal: LEFT is 0, CENTER 1, RIGHT 2. Other ints return null.
     */
    public static TextHorizontalAlignment valueOf(int nativeInt){
        TextHorizontalAlignment ret = null;
        TextHorizontalAlignment vals[] = TextHorizontalAlignment.values();
        for (TextHorizontalAlignment val : vals) {
            if (val.ordinal() == nativeInt) {
                ret = val;
                break;
            }
        }
        return ret;
    }
};
