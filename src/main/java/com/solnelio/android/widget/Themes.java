/*
 * Reads the theme name from the core's settings and resolves it as a resource in the caller's own
 * package: as a style to apply to an activity, or as a "<theme>SeekbarTextColor" color for a text
 * view. When getIdentifier finds nothing it returns 0, and the view or activity is left unchanged.
 */
package com.solnelio.android.widget;

import android.app.Activity;
import android.widget.TextView;

import com.solnelio.android.jni.SwypeCore;

public class Themes {
    private Themes(){}

    // Core setting 111 holds the theme name
    public static void setActivityTheme(Activity activity, SwypeCore core) {
        String theme = core.getSetting(111);
        String packageName = activity.getPackageName();
        int identifier = activity.getResources().getIdentifier(theme, "style", packageName);
        if (identifier != 0) {
            activity.setTheme(identifier);
        }
    }
    
    public static void setSeekbarTextColor(TextView text, SwypeCore core) {
        String theme = core.getSetting(111);
        String packageName = text.getContext().getPackageName();
        // For example, a theme named "Dark" looks up the color resource "DarkSeekbarTextColor".
        int identifier = text.getResources().getIdentifier(theme + "SeekbarTextColor", "color", packageName);
        if (identifier != 0) {
            text.setTextColor(text.getResources().getColor(identifier));
        }
    }
    
}
