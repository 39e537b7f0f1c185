/*
 * Two orientations; ScreenDefinition picks landscape only when width exceeds height.
 */
package com.solnelio.android.sdk.data;

public enum ScreenOrientation {
    ORIENTATION_LANDSCAPE,
    ORIENTATION_PORTRAIT,
};
