/*
 * Lists known screen resolutions, each with a width, height, name and font flag value, and maps
 * measured dimensions to one of them through fromDimension. Dimensions that match no entry give
 * UNKNOWN.
 */
package com.solnelio.android.inputmethod;

import android.os.Build;

public enum ScreenType {
	UNKNOWN		(0, 	0, 		"UNKNOWN", 	1),
	HVGA		(320, 	480, 	"HVGA", 	0),
	QVGA		(240, 	320, 	"QVGA", 	2),
	WQVGA		(240, 	400, 	"WQVGA",	2),
	VGA			(480, 	640, 	"VGA", 		1),
	WVGA		(480, 	800, 	"WVGA",		1),
	WVGA854		(480, 	854, 	"WVGA854",	1),
	WSVGA		(600, 	1024,  	"WSVGA", 	1),
	SVGA		(600, 	800, 	"SVGA", 	1),
	nHD			(360, 	640, 	"nHD",  	1),
	qHD			(540, 	960, 	"qHD", 		1),
	WXGA		(800,	1280, 	"WXGA", 	1),
	WXGA53		(768,	1280,	"WXGA53",	1),
	XGA			(768, 	1024, 	"XGA", 		1),
	HD720		(720, 	1280, 	"HD720", 	1),
	HD900		(900, 	1600, 	"HD900",	1) ;

	
	private int width;
	private int height;
	private String name;
	private int fontFlags;
		
	private ScreenType(int w, int h, String n, int f) {
		this.width = w;
		this.height = h;
		this.name = n;
		this.fontFlags = f;
	}

	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}
	
	public final String getName() {
		return name;
	}
	
	public final int getFontFlags() {
		return fontFlags;
	}	
	
	/**
	 * Scans the entries in declaration order, and an exact width and height match wins and stops
	 * the scan. On SDK 11 or later, the first entry that is equal in one dimension and at most 10%
	 * larger in the other is kept, but a later exact match still replaces it. Example: for 480x780
	 * the limit is 780*110/100 = 858, so WVGA (480x800) is chosen.
	 */
	public static ScreenType fromDimension(int w, int h) {
		ScreenType ret = UNKNOWN;
		ScreenType test;
		ScreenType[] allTypes = ScreenType.values();
		for(int i=0; i<allTypes.length; i++) {
			test = allTypes[i];
			if ((test.width == w) && (test.height == h)) {
				ret = test;
				break;
			}
			// while no screen type has matched yet, accept one that is
			// at most 10% bigger in one dimension and equal in the other
			else if ((Build.VERSION.SDK_INT >= 11)&&(UNKNOWN == ret)) {
				if ((test.width > w) &&(test.width <= w * 110 / 100) && (test.height == h)) {
					ret = test;
				}
				else if ((test.height > h) && (test.height <= h * 110 / 100) && (test.width == w)) {
					ret = test;
				}
			}
		}
		 
		return ret;
	}	
}
