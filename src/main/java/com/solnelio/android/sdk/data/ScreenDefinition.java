/*
 * Snapshot of the default display's pixel width, height, orientation and matching screen type,
 * with no setters. The private constructor means instances are made only by
 * getCurrentScreenDefinition, which reads the display once and classifies it.
 */
package com.solnelio.android.sdk.data;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class ScreenDefinition {

    private ScreenOrientation orientation;
    private ScreenType type;
    private int screenWidth;
    private int screenHeight;

    private ScreenDefinition( ScreenOrientation orientation, ScreenType type, int screenWidth, int screenHeight) {
        this.orientation = orientation;
        this.type = type;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public ScreenOrientation getOrientation() {
        return orientation;
    }

    public ScreenType getType() {
        return type;
    }
    
    public int getScreenWidth(){
    	return screenWidth;
    }
    
    public int getScreenHeight(){
    	return screenHeight;
    }

    // Static method to extract the proper screen type for the screen we are
    // running on.
    public static ScreenDefinition getCurrentScreenDefinition(Context ctx) {
        // The sizes are read at call time, so a snapshot taken before a rotation keeps the old
        // width, height and orientation.
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // get the screen orientation (portrait or landscape)
        ScreenOrientation screenOrientation = (screenWidth > screenHeight) ? ScreenOrientation.ORIENTATION_LANDSCAPE
                : ScreenOrientation.ORIENTATION_PORTRAIT;
        // get the screen size
        ScreenType screenType = ScreenType.fromDimension(Math.min(screenWidth, screenHeight),
                Math.max(screenWidth, screenHeight));

        // Orientation is landscape only when width strictly exceeds height, so a square display
        // counts as portrait. The type lookup passes the shorter side first, so 800x480 and
        // 480x800 both match WVGA(480, 800). Any size not listed in ScreenType leaves the type
        // null.
        return new ScreenDefinition(screenOrientation, screenType, screenWidth, screenHeight);
    }
}
