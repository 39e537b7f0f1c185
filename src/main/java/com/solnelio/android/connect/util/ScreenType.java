/*
 * Catalogue of named screen resolutions, each stored as portrait width and height with a display
 * name, plus a reverse lookup from exact pixel dimensions.
 */
package com.solnelio.android.connect.util;

public enum ScreenType {
	UNKNOWN(0, 0, "UNKNOWN"),
    HVGA(320, 480, "HVGA"),
    QVGA(240, 320, "QVGA"),
    WQVGA(240, 400, "WQVGA", "QVGA"),
    VGA(480, 640, "VGA"),
    WVGA(480, 800, "WVGA", "VGA"),
    WVGA854(480, 854, "WVGA854", "VGA"),
    WSVGA(600, 1024, "WSVGA"),
    SVGA(600, 800, "SVGA"),
    nHD(360, 640, "nHD"),
    qHD(540, 960, "qHD"),
    WXGA(800, 1280, "WXGA"),
    WXGA53(768, 1280, "WXGA53"),
    XGA(768, 1024, "XGA"),
    HD720(720, 1280, "HD720");
	
	private int width;
	private int height;
	private String name;
	
	ScreenType(int width, int height, String name){
		this.width = width;
		this.height = height;
		this.name = name;
	}

	// The portrait bitmap suffix is accepted but not stored.
	ScreenType(int width, int height, String name, String portraitBitmapSuffix){
		this(width, height, name);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Both values must match exactly, in declaration order, so orientation matters: 480×800 yields
	 * WVGA, but 800×480 yields UNKNOWN, as does any size that is not listed.
	 */
	public static ScreenType fromDimension(int width, int height){
		for(ScreenType screenType : ScreenType.values()){
			if(screenType.width == width && screenType.height == height){
				return screenType;
			}
		}
		return UNKNOWN;
	}
}
