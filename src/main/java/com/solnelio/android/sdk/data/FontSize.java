package com.solnelio.android.sdk.data;

/*  This enum specifies how fonts should be sized.
 *  FONT_SMALL indicates the text should take up its normal size
 *  FONT_LARGE indicates the text should have larger font.
 */

public enum FontSize {
    /**
     * Ordinal order is the native encoding: FONT_SMALL is 0, FONT_LARGE 1.
     */
    FONT_SMALL,
    FONT_LARGE;
    
    /**
     * Any int other than 0 or 1 returns null.
     */
    public static FontSize valueOf(int nativeInt){
        FontSize ret = null;
        FontSize vals[] = FontSize.values();
        for (FontSize val : vals) {
            if (val.ordinal() == nativeInt) {
                ret = val;
                break;
            }
        }
        
        return ret;
    }
};
