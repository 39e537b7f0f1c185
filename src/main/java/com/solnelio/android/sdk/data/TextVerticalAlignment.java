package com.solnelio.android.sdk.data;

/* Used to describe the vertical alignment of text
 * relative to its y position.
 */
public enum TextVerticalAlignment{
    
    TOP, // top of the text is at the y position
    BASELINE, // baseline of the text is at the y position
    BOTTOM;// bottom of the text is at the y position
    
    /**
     * Maps by ordinal: TOP is 0, BASELINE 1, BOTTOM 2. Other ints return null.
     */
    public static TextVerticalAlignment valueOf(int nativeInt){
        TextVerticalAlignment ret = null;
        TextVerticalAlignment vals[] = TextVerticalAlignment.values();
        for (TextVerticalAlignment val : vals) {
            if (val.ordinal() == nativeInt) {
                ret = val;
                break;
            }
        }
        return ret;
    }
};
