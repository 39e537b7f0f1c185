/*
 * Captures the current screen's orientation, pixel size and ScreenType in one object, with
 * orientation stored in the core's numbering rather than Android's. getCurrentScreenDefinition
 * reads the configuration and default display, sorts the two dimensions into short and long side
 * for ScreenType.fromDimension, and passes the caller's display number through unchanged.
 */
package com.solnelio.android.inputmethod;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

public class ScreenDefinition {
	
	private int  	orientation;
	private ScreenType type;
	private int		screenWidth;
	private int		screenHeight;
	private int 	displayNumber;
	
	
	/**
	 * Private, so instances come only from getCurrentScreenDefinition; orientation is converted
	 * here, so getOrientation returns 0 or 1.
	 */
	private ScreenDefinition(int orientation, ScreenType type, int width, int height, int displayNumber) {
		super();
		this.orientation = mapOrientationToCoreValue(orientation);
		this.type = type;
		this.screenWidth = width;
		this.screenHeight = height;
		this.displayNumber = displayNumber;
	}
	
	public int getOrientation() {
		return orientation;
	}
	public ScreenType getType() {
		return type;
	}
	public int getScreenWidth() {
		return screenWidth;
	}
	public int getScreenHeight() {
		return screenHeight;
	}
	public int getDisplayNumber() {
		return displayNumber;
	}
	
	public void setDisplayNumber(int displayNumber) {
		this.displayNumber = displayNumber;
	}
	
	/**
	 * Compares against the mapped landscape value (0), because the stored orientation is already
	 * mapped.
	 */
	public String toString() {
		return type.getName() + " " + screenWidth + " x " + screenHeight + " [" + 
				((orientation == mapOrientationToCoreValue(Configuration.ORIENTATION_LANDSCAPE)) ? "ls" : "pt") + "]";
				
	}

	
	/**
	 * Any value other than landscape, including undefined or square, maps to portrait (1).
	 */
	public static int mapOrientationToCoreValue(int androidOrientation) {
		// Core enumerates as: Landscape = 0, Portrait = 1.
		return (androidOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 0 : 1 ;

	}

	
	public static ScreenDefinition getCurrentScreenDefinition(Context mContext, int lastScreenTypeNumber) {
		int screenOrientation = mContext.getResources().getConfiguration().orientation;
		WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		int screenWidth = defaultDisplay.getWidth();
		int screenHeight = defaultDisplay.getHeight();
		// A 480x800 display reported as 800x480 still gives pixelLength 480 and pixelWidth 800, so
		// rotation does not change the arguments to fromDimension.
		int pixelLength = Math.min(screenWidth, screenHeight);
		int pixelWidth = Math.max(screenWidth, screenHeight);
		ScreenType newScreenType = ScreenType.fromDimension(pixelLength, pixelWidth);
		return  new ScreenDefinition(screenOrientation, newScreenType, screenWidth, screenHeight, lastScreenTypeNumber);
	}

}
