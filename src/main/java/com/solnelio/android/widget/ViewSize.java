package com.solnelio.android.widget;

/**
 * A width and height in pixels. The fields are public and may be changed in place.
 */
public class ViewSize {
    public int width;
    public int height;

    public ViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
