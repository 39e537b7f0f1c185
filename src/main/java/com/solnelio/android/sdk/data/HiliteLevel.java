package com.solnelio.android.sdk.data;

/* Use this enum to determine the level of the recommended highlight.
 * HILITE_PERMANENT indicates that the highlight should be drawn permanently
 * HILITE_TEMPORARY indicates that the highlight should be drawn temporarily
 * HILITE_NONE indicates to turn off highlight
 */
public enum HiliteLevel {
    /**
     * Declaration order is the native encoding: NONE is 0, TEMPORARY 1, PERMANENT 2. Reordering
     * changes the mapping.
     */
    HILITE_NONE,
    HILITE_TEMPORARY,
    HILITE_PERMANENT;
    
    /**
     * Values outside 0 to 2 return null.
     */
    public static HiliteLevel valueOf(int nativeInt){
        HiliteLevel ret = null;
        HiliteLevel vals[] = HiliteLevel.values();
        for (HiliteLevel val : vals) {
            if (val.ordinal() == nativeInt) {
                ret = val;
                break;
            }
        }
        
        return ret;
    }
   
};
