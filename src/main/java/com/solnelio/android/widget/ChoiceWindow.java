/*
 * Draws the word-choice list for a native SwypeCore by replaying buffered paint commands. The core
 * calls the onChoiceWindowDraw methods, and each one packs a text, icon, tiled icon or polygon
 * request into a PaintCommand queued in the paint buffer. onBufferRedraw later replays every
 * buffered frame onto the off-screen canvas, and paintBufferUpdated invalidates the view so the
 * canvas is shown. Touches go back to the core as mouse events. init must run before sizing or
 * drawing, since it sets the core, the fonts and the polygon path.
 */
package com.solnelio.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import com.solnelio.android.connect.R;
import com.solnelio.android.jni.SwypeCore;

import java.util.ArrayList;
import java.util.List;

public class ChoiceWindow extends SwypeView {

    /**
     * Size reported by getWindowSize; set by init and resize.
     */
    private int width;
    private int height;
    /**
     * ARGB background used when a frame is cleared; a zero alpha byte clears to transparent
     * instead.
     */
    private int bgColor;
    private SwypeCore core;
    private Rect myRect = new Rect();
    private Rect textBoundsRect = new Rect();
    /**
     * Picks the DRAWTEXT style: type 3 draws with style 3, any other value with style 1.
     */
    private int winType = 0;
    protected Path path;

    public ChoiceWindow(Context context) {
        super(context);
    }

    public ChoiceWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChoiceWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getWindowType() {
        return winType;
    }

    public void setWindowType(int windowType) {
        winType = windowType;
    }

    public void init(int width, int height, SwypeCore core) {
        this.width = width;
        this.height = height;
        this.core  = core;
        setChoiceWindowBg(Color.WHITE);
        init(1);
        setFontSize(R.dimen.choicewindow_font_default);
        setFontSizeBig(R.dimen.choicewindow_font_big);
        path = new Path();
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        requestLayout();
    }

    @Override
    public ViewSize getWindowSize() {
        return new ViewSize(width, height);
    }

    public void setChoiceWindowBg(int bgColor) {
        this.bgColor = bgColor;
    }

    @Override
    public ViewSize getOffScreenBitmapSize() {
        final Display display = ((WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A zero from the core means no height was set, so half the display height is used; for
        // example, a 1920-pixel tall display gives 960. The width is always the display width.
        int bitmapHeight = core.getParamAsInt("wcw_height");
        if (bitmapHeight == 0) {
            bitmapHeight = display.getHeight() / 2;
        }
        return new ViewSize(display.getWidth(), bitmapHeight);
    }

    @Override
    public void paintBufferUpdated(Rect r) {
        invalidate();
    }

    public void onChoiceWindowDrawText(boolean isHighlighted, String text, int left, int top, int right,
                                       int bottom, int textcolor, int bgcolor, int align) {
        final PaintCommand cmd = getCommandWithType(PaintCommandType.DRAWTEXT);
        cmd.setStrParams(text, null, null);
        // The three string slots come first, so onBufferRedraw reads these ints back at indices 3
        // through 10.
        cmd.setIntParams(isHighlighted ? 1 : 0, left, top, right, bottom, textcolor, bgcolor, align);
        addCommand(cmd);
    }

    public void onChoiceWindowDrawBitmap(String iconName, int dx, int dy) {
        final PaintCommand cmd = getCommandWithType(PaintCommandType.DRAWICON);
        cmd.setStrParams(iconName);
        // The single string slot is index 0, so dx and dy are read back as arguments 1 and 2.
        cmd.setIntParams(new int[] {dx, dy});
        addCommand(cmd);
    }

    public void onChoiceWindowDrawBitmapTiledX(String iconName, int dx, int dy, int count) {
        final PaintCommand cmd = getCommandWithType(PaintCommandType.DRAWBITMAPTILEDX);
        cmd.setStrParams(iconName);
        // Read back as arguments 1 to 3; count is how many copies are drawn side by side.
        cmd.setIntParams(dx, dy, count);
        addCommand(cmd);
    }

    public void onChoiceWindowDrawPolygon(int color, short[] pts) {
        PaintCommand cmd = getCommandWithType(PaintCommandType.DRAWPOLYGON);
        // pts holds x,y pairs, so 8 shorts give 4 points; capacity covers the color, the point
        // count and every coordinate, which start at index 2.
        cmd.ensureCapacity(pts.length + 2);
        cmd.setIntParams(new int[] { color, pts.length / 2 });
        cmd.setIntParams(2, pts);
        addCommand(cmd);
    }

    @Override
    protected void onBufferInitDraw() {
        // Arithmetic shift of the alpha byte: 0x00FFFFFF >> 24 is 0 and clears, while any nonzero
        // alpha, even one that shifts to a negative value, paints the color.
        if ((bgColor >> 24) == 0) {
            // alpha is zero, so clear graphics
            offScreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else {
            offScreenCanvas.drawColor(bgColor);
        }
    }

    @Override
    protected void onBufferRedraw() {
        // Frames are borrowed from the buffer and returned by checkinFrames once all are drawn.
        final List<PaintBuffer.Frame> frames = new ArrayList<PaintBuffer.Frame>();
        paintBuffer.getAllFrames(frames);
        for (PaintBuffer.Frame f : frames) {
            // A frame with more than one command repaints the background first; a single-command
            // frame draws over what is already there.
            if (f.size() > 1) onBufferInitDraw();
            for (final PaintCommand cmd : f) {
                final PaintCommandType type = cmd.getType();
                if (type == PaintCommandType.FLUSH_DRAWING) {
                    // Ends only this frame's replay; later frames still draw.
                    break;
                } else if (type == PaintCommandType.DRAWICON) {
                    // A name with no drawable skips the command.
                    final Drawable d = KeyboardBitmapManager.getDrawableByName(getContext(), cmd.getArg(0), true);
                    if (d != null) {
                        final int x = cmd.getArgAsInt(1);
                        final int y = cmd.getArgAsInt(2);
                        myRect.set(x, y, x + d.getIntrinsicWidth(), y + d.getIntrinsicHeight());
                        d.setBounds(myRect);
                        d.draw(offScreenCanvas);
                    }
                } else if (type == PaintCommandType.DRAWBITMAPTILEDX) {
                    final Drawable d = KeyboardBitmapManager.getDrawableByName(getContext(), cmd.getArg(0), true);
                    if (d != null) {
                        final int x = cmd.getArgAsInt(1);
                        final int y = cmd.getArgAsInt(2);
                        final int count = cmd.getArgAsInt(3);
                        // Each copy sits one intrinsic width to the right of the last; for
                        // example, a 10-pixel icon at x=5 with count 3 draws at 5, 15 and 25.
                        myRect.set(x, y, x + d.getIntrinsicWidth(), y + d.getIntrinsicHeight());
                        for (int i = 0; i < count; i++) {
                            d.setBounds(myRect);
                            d.draw(offScreenCanvas);
                            // Move next to current tiled image
                            myRect.left += d.getIntrinsicWidth();
                            myRect.right += d.getIntrinsicWidth();
                        }
                    }
                } else if (type == PaintCommandType.DRAWTEXT) {
                    final boolean isHighlighted = cmd.getArgAsInt(3) == 1;
                    final int left = cmd.getArgAsInt(4);
                    final int top = cmd.getArgAsInt(5);
                    final int right = cmd.getArgAsInt(6);
                    final int bottom = cmd.getArgAsInt(7);
                    final int textColor = cmd.getArgAsInt(8);
                    // Hides the field of the same name; it applies only to this text's background.
                    final int bgColor = cmd.getArgAsInt(9);
                    final int align = cmd.getArgAsInt(10);
                    final String text = cmd.getArg(0);

                    textPaint.getTextBounds(text, 0, text.length(), textBoundsRect);
                    myRect.set(left, top, right, bottom);
                    // textBoundsRect.top is negative (above the baseline), so this centers the
                    // glyphs vertically: with top 0, bottom 40 and text top -20, the baseline
                    // lands at 40 - (40 - 20) / 2 = 30 and the glyphs span 10 to 30.
                    myRect.bottom = bottom - (myRect.height() + textBoundsRect.top) / 2;
                    // Align 1 maps to horizontal alignment 0; every other value maps to 2.
                    final int horAlign = align == 1 ? 0 : 2;
                    final int style = (winType == 3) ? 3 : 1;
                    drawText(text, myRect, isHighlighted, defaultTextSize, null, bgColor, textColor, align, style, horAlign);
                } else if (type == PaintCommandType.DRAWPOLYGON) {
                    int index = 0;
                    final int color = cmd.getArgAsInt(index++);
                    final int nPoints = cmd.getArgAsInt(index++);
                    path.reset();
                    // The first point starts the outline and the rest extend it; close joins the
                    // last point back to the first, and a count of 0 leaves the path empty.
                    for (int i = 0; i < nPoints; i++) {
                        final int x = cmd.getArgAsInt(index++);
                        final int y = cmd.getArgAsInt(index++);
                        if (i == 0) {
                            path.moveTo(x, y);
                        } else {
                            path.lineTo(x, y);
                        }
                    }
                    path.close();
                    // Forces full alpha, so 0x0000FF00 draws opaque green.
                    linePaint.setColor(color | 0xFF000000);
                    linePaint.setStrokeWidth(1);
                    offScreenCanvas.drawPath(path, linePaint);
                }
            }
        }
        paintBuffer.checkinFrames(frames);
    }

    @Override
    public void onMultitouchEvent(TouchEventType evtType, int x, int y, int pathId, long time) {
        // Every touch is forwarded to the core unchanged.
        core.sendMouseEvent(1, evtType, x, y, pathId, time);
    }

    /**
     * The returned Rect is the shared field, so the next measurement or redraw overwrites it.
     */
    public Rect getTextBounds(String text, int noHighlightStyle, int horizontalAlign) {
        setTextStyle(noHighlightStyle, defaultTextSize, null, 0 /*bgColor*/, horizontalAlign);
        textPaint.getTextBounds(text, 0, text.length(), textBoundsRect);

        // A single character in style 2 is widened and heightened to at least the bounds of "W",
        // so a narrow glyph such as "i" gets the same box.
        if (noHighlightStyle == 2 && text.length() == 1) {
            final Rect sizedRect = new Rect();
            textPaint.getTextBounds("W", 0, text.length(), sizedRect);
            if ((textBoundsRect.right - textBoundsRect.left) < (sizedRect.right - sizedRect.left)) {
                textBoundsRect.left = sizedRect.left;
                textBoundsRect.right = sizedRect.right;
            }
            if ((textBoundsRect.bottom - textBoundsRect.top) < (sizedRect.bottom - sizedRect.top)) {
                textBoundsRect.top = sizedRect.top;
                textBoundsRect.bottom = sizedRect.bottom;
            }
        }

        return textBoundsRect;
    }
}
