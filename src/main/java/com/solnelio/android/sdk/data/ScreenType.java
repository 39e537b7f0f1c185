/*
 * Known screen resolutions, each stored as shorter side by longer side. fromDimension finds an
 * exact size match, and getName gives a label that depends on orientation.
 */
package com.solnelio.android.sdk.data;

public enum ScreenType {
    HVGA(320, 480, "HVGA"), // Half VGA
    QVGA(240, 320, "QVGA"), // 1/4 VGA
    WQVGA(240, 400, "WQVGA"), // Wide-Quarter VGA
    VGA(480, 640, "VGA"), // VGA
    WVGA(480, 800, "WVGA"), // Wide-VGA
    WVGA854(480, 854, "WVGA854");

    private int width;
    private int height;
    private String name;

    private ScreenType(int width, int height, String typeName) {
        this.width = width;
        this.height = height;
        this.name = typeName;
    }
    
    public int getWidth(){
    	return width;
    }
    public int getHeight(){
    	return height;
    }
    /**
     * In portrait, WVGA and WVGA854 report VGA and WQVGA reports QVGA, the types with the same
     * width. Landscape or a null orientation keeps the type's own name.
     */
    public String getName(ScreenOrientation orientation){
    	if (orientation == ScreenOrientation.ORIENTATION_PORTRAIT){
    		if (name.startsWith("WVGA")){
    			return VGA.name;
    		}
    		else if (name.startsWith("WQVGA")){
    			return QVGA.name;
    		}
    	}
    	return name;
    }

    /**
     * Callers must pass the shorter side first. Returns null when no type matches exactly.
     */
    public static ScreenType fromDimension(int width, int height) {
        ScreenType ret = null;
        ScreenType vals[] = ScreenType.values();
        for (ScreenType val : vals) {
            if (val.width == width &&
                    val.height == height) {
                ret = val;
                break;
            }
        }
        return ret;
    }
}
