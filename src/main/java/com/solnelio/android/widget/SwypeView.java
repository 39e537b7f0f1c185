package com.solnelio.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solnelio.android.compat.MultitouchHandler;
import com.solnelio.android.inputmethod.ConfigSetting;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.jni.SwypeCore;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Base for views that draw into an off-screen bitmap through a PaintBuffer and copy that bitmap to
 * the screen in onDraw. Subclasses supply the window size, the bitmap size and the buffer draw
 * callbacks.
 */
public abstract class SwypeView extends View implements MultitouchEventReceiver, PaintBuffer.PaintBufferListener {
    static final int TEXT_LENGTH_STYLE_NONE = 0;
    static final int TEXT_LENGTH_STYLE_AUTOWRAP = 1;
    static final int TEXT_LENGTH_CAP_LEFT = 2;
    static final int TEXT_LENGTH_CAP_RIGHT = 3;
  
    private final static String FONT_DIR = "keyboards/";
    private final static String FONT_SYSTEM_DIR = "/system/fonts/";
    private final static String FONT_EXTENSION = ".ttf";  

    protected float bigTextSize;
    protected float defaultTextSize;

    protected Bitmap offScreenBitmap;
    protected Canvas offScreenCanvas;
        
    protected Paint linePaint;
    protected Paint textPaint;
    
    protected Typeface typefaceNormal = null;
    protected Typeface typefaceBold = null;
    protected boolean useGiantFonts;
    private SwypeCore core;
    private SwypeApplication app;
    private int windowId;
    protected PaintBuffer paintBuffer;
    /**
     * While true, onDraw still replays buffered commands into the off-screen bitmap but does not
     * copy it to the screen.
     */
    protected boolean isDrawingHalted;
    protected boolean isCanvasDirty = false;

    public SwypeView(Context context) {
        super(context);
    }

    public SwypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwypeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    // Expose a way to stop any drawing of the off-screen bitmap to the view.
    public void haltDrawing(boolean halt) {
        isDrawingHalted = halt;
    }

    // ----------------------------------------------------
    // Methods for measuring and drawing view
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w;
        int h;
        
        ViewSize windowSize = getWindowSize();
        if (windowSize == null) {
            windowSize = new ViewSize(0, 0);
        }
            
        w = windowSize.getWidth() + getPaddingLeft() + getPaddingRight();

        // The width is restricted to the size given to us by the framework unless it fits
        // within a small margin; the height can expand to its actual size.
        if (MeasureSpec.getSize(widthMeasureSpec) < w+10) {
            // The framework's width wins when it is below the needed width plus 10 px. For a
            // needed 480, a spec of 485 gives 485, 400 gives 400 and 500 keeps 480. The spec mode
            // is not looked at.
            w = MeasureSpec.getSize(widthMeasureSpec);
        }
        
        // Height ignores the spec entirely and is always the window height plus padding.
        h = windowSize.getHeight() + getPaddingTop() + getPaddingBottom(); 
        
        setMeasuredDimension(w, h);
    }

    /**
     * Buffered commands must be replayed into the off-screen bitmap before it is copied, or the
     * screen shows the previous frame.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Check to make sure that the off-screen canvas hasn't been cleared and has to be reinitialized
        if (!checkBitmap()) {
        	// No bitmap to draw to, so clear the paintBuffer commands
        	paintBuffer.clear();
            // Commands are dropped rather than kept, so anything queued while no bitmap exists is
            // never drawn.
            return;
        }

        // Redraw the buffered content to the off-screen canvas
        onBufferRedraw();

        // Transfer the off-screen bitmap to the main canvas
        if (!isDrawingHalted) {
            canvas.drawBitmap(offScreenBitmap, 0, 0, null);
        }
    }
    
    // ----------------------------------------------------
    // Methods for dealing with touch events
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	// Both paths end in onMultitouchEvent with pressure 0. Only the single-touch path replays
    	// historical points.
    	if (ConfigSetting.MULTI_TOUCH_SUPPORT) {
	    	// Pass the event along to the multitouch handler to deal with
	    	MultitouchHandler.handleMT(ev, this, windowId);
    	} else {
            // First, check if it's an ACTION_MOVE event with historical data to process
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_MOVE) {
                // Replay the historical points of the move
                TouchEventType historicalMove = TouchEventType.fromMotionEvent(MotionEvent.ACTION_MOVE);
                int numHistoryEvents = ev.getHistorySize();
                
                int i, x, y;
                long time;
                // Batched move samples are sent before the current event so the receiver sees
                // points in time order.
                for (i = 0; i < numHistoryEvents; i++) {
                    // Get the event details for the touch event
                    x = (int)ev.getHistoricalX(i);
                    y = (int)ev.getHistoricalY(i);
                    time = ev.getHistoricalEventTime(i);
                    
                    // Pass the touch event to a common handler with the multitouch messages
                    onMultitouchEvent(historicalMove, x, y, 0, time);                        
                }
            }
            
            // Extract the details for the current event
            float x = ev.getX();
            float y = ev.getY();
            TouchEventType delta = TouchEventType.fromMotionEvent(action);
            
            // Actions that TouchEventType does not map come back null and are skipped.
            if (delta != null) {
                // Pass the touch event to a common handler with multitouch messages
                onMultitouchEvent(delta, (int)x, (int)y, 0, ev.getEventTime());
            }
    	}

    	
        // Always consumes the event; returning false on ACTION_DOWN would stop the rest of the
        // gesture from arriving.
        return true;
    }
        
    // ----------------------------------------------------
    // Methods for initializing common view elements and sizing canvas
    protected void init(int whichWindow) {
        windowId = whichWindow;
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
                
        paintBuffer = new PaintBuffer(this);
        
        // Get a reference to the core
        app = ((SwypeApplication)getContext().getApplicationContext());
        // app must be set before checkBitmap, which returns false while app is null.
        core = app.getSwypeCore();
        
        // Go ahead and check bitmaps to make sure we have them set up
        if (!checkBitmap()) {
            // With no bitmap size available, the paints stay unset and onBufferInitDraw is not
            // called.
            return;
        }
                
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setAlpha(255);
        
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAlpha(255);
        
        typefaceBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        typefaceNormal = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        // Core setting 95: use giant fonts
        useGiantFonts = core.getSettingBool(95);

        onBufferInitDraw();
    }
    
    protected abstract void onBufferInitDraw();
    protected abstract void onBufferRedraw();
    
    /**
     * Alignment 1 is center, 2 is right, anything else is left. Style 2 takes bigTextSize; the
     * size is taken from the fields, not from the defaultTextSize argument.
     */
    protected void setTextStyle(int style, float defaultTextSize, String fontName, int fontColor, int alignment) {
        Paint.Align align;

        switch (alignment) {
            case 1:
                align = Paint.Align.CENTER;
                break;
            case 2:
                align = Paint.Align.RIGHT;
                break;
            default:
                align = Paint.Align.LEFT;
                break;
        }

        textPaint.setTextAlign(align);
        // Any alpha in fontColor is replaced, so text is always opaque: 0x336699 becomes
        // 0xFF336699.
        textPaint.setColor( 0xFF000000 | fontColor );

        float fontScale = 1;
        if (useGiantFonts) {
            // Giant fonts scale the size by 1.5, so 20 becomes 30.
            fontScale = 1.5f;
        }
        
        // The substitution happens before lookup, so the non-bold face is what gets loaded and
        // cached.
        if (app.isForcingNonBoldFont() && (fontName != null) && (fontName.equals("DroidSans-Bold"))) {
            fontName = "DroidSans";
        }
        textPaint.setTypeface(getTypeface(fontName, style));
        
        boolean fakeBold = false;
        if (fontName != null) {
        	// A null font name never gets fake bold. Names already containing "bold" in any case
        	// are left alone.
        	fakeBold = !app.isForcingNonBoldFont() && app.isApplyingFakeBoldFont() &&  !fontName.toLowerCase().contains("bold");
        }
        textPaint.setFakeBoldText(fakeBold);
        
        // Style 2 uses the big text size
        if (style == 2) {
            textPaint.setTextSize(fontScale * bigTextSize);
        } else {
            textPaint.setTextSize(fontScale * defaultTextSize);
        }
    }
    
    public void resizeCanvas() {
        ViewSize windowSize = getOffScreenBitmapSize();
        if (windowSize != null){
            offScreenCanvas = new Canvas();
            offScreenBitmap = Bitmap.createBitmap(windowSize.getWidth(), windowSize.getHeight(), Bitmap.Config.ARGB_8888);
            offScreenCanvas.setBitmap(offScreenBitmap);
        }
        // A new bitmap size can change the measured height, so layout is requested again.
        requestLayout();
        isCanvasDirty = true;
    }
 
    
    //--------------------------------------------------------
    // Methods for drawing text
    // Draws text to the canvas.  In the case where the text length is limited
    // and the given text is longer than the size, have the region limit
    // the text either to the left or right depending on the size needed.
    protected void drawText(String text, Rect region, boolean reverseVideo, float defaultTextSize,
            String fontName, int style, int fontColor, int alignment, int verticalAlign, int textLengthStyle) {
        // The paint is configured first; the size passed on below is the already scaled paint
        // size.
        setTextStyle(style, defaultTextSize, fontName, fontColor, alignment);
        // Only text longer than two characters is wrapped. Shorter text goes through the
        // single-line path even in autowrap style.
        if (textLengthStyle == TEXT_LENGTH_STYLE_AUTOWRAP && text.length() > 2) {
            drawTextWrapped(text, region, reverseVideo, textPaint.getTextSize(), fontName, style, fontColor, alignment, verticalAlign);
        } else {
        	drawTextSingleLine(text, region, reverseVideo, textPaint.getTextSize(), fontName, style, fontColor, alignment, verticalAlign, textLengthStyle);
        }
    }
    
    // Draws a single line of text to the canvas.  In the case where the text length is limited
    // and the given text is longer than the size, have the region limit
    // the text either to the left or right depending on the size needed.
    private void drawTextSingleLine(String text, Rect region, boolean reverseVideo, float defaultTextSize,
            String fontName, int style, int fontColor, int alignment, int verticalAlign, int textLengthStyle) {
        String string;
       
        // Capping drops one character per pass and keeps at least one. CAP_LEFT keeps the start,
        // so "abcdef" becomes "abcde", then "abcd". CAP_RIGHT keeps the end instead.
        if (textLengthStyle == TEXT_LENGTH_CAP_LEFT || textLengthStyle == TEXT_LENGTH_CAP_RIGHT) {
            // Get the width of the box
            int width = region.width();
            
            // Measure the current width of the text
            int textWidth = getTextWidth(text);
            int i = 0;
            int length = text.length();
            string = text;
            
            // Trim characters from the string until it will fit
            while ((textWidth > width) && (i < length - 1)) {
                i++;
                if(textLengthStyle == TEXT_LENGTH_CAP_LEFT) {
                    string = text.substring(0, length - i);
                } else {
                    string = text.substring(i);
                }
                textWidth = getTextWidth(string);
            }
        } else {
            string = text;
        }
        
        // The anchor x matches the paint alignment set in setTextStyle: left edge, center or right
        // edge of the region.
        int centerX;
        switch (alignment) {
          case 2:
              centerX = region.right;
              break;
          case 1:
              centerX = (region.left + region.right) / 2;
              break;
          default:
              centerX = region.left;
              break;
        }

        

        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();        
        int baselineY;
        switch (verticalAlign) {
        case 0:
            // fm.top is negative, so the tallest glyph touches region.top.
            baselineY = region.top - fm.top;
            break;
        case 3:
        	// If we want to center text that never goes below the baseline, we should use the actual bounding box rather than the font metrics.
        	// Use getTextBounds to determine that area to be taken up when the text is rendered, then offset that by 1/2 the size of the region
            Rect textBounds = new Rect();
        	textPaint.getTextBounds(string, 0, string.length(), textBounds); 
            // Centers the glyphs' own ink. For a region spanning 0 to 40 with textBounds.top =
            // -20, the baseline is 30 and the ink spans 10 to 30.
            baselineY = (region.top + region.bottom - textBounds.top) / 2;
            break;
        case 2:
            // The lowest possible descent touches region.bottom.
            baselineY = region.bottom - fm.bottom;
            break;
        default:
            // Centers the full font height. For top 0, bottom 40 and fm.top = -24, the baseline is
            // 32.
            baselineY = (region.top + region.bottom - (fm.top)) / 2;
            break;        
        }
    
        Canvas canvas = getCurCanvas();
        
        // Drawing the text is very susceptible to null pointers, so only draw it if we know we have both the canvas and paint objects, as well as some text
        if(canvas != null && string != null && textPaint != null) {
        	// Adjusted values are read from the shared adjuster's fields right after the call,
        	// before any other call can overwrite them.
        	specialTextAdjuster.adjustTextPosition(string, centerX, baselineY, fm, textPaint);
            canvas.drawText(specialTextAdjuster.text, specialTextAdjuster.x, specialTextAdjuster.y, textPaint);
        }
    }
    
    private Rect textBounds = new Rect();
    /**
     * Results are cached per text and region size: the font size always, and the rebuilt lines
     * only when joining changed them. The caller's Rect is moved in place and is not restored.
     */
    private void drawTextWrapped(String text, Rect region, boolean reverseVideo, float defaultTextSize, 
            String fontName, int style, int fontColor, int alignment, int verticalAlign) {
        if (text == null) {
            return;
        }

        // Only one leading newline is removed.
        if (text.charAt(0) == '\n') {
            text = text.substring(1, text.length());
        }
        
        // For "ab", width 100 and height 50, the key is "ab100;50".
        String key = text + region.width() + ";" + region.height();      
        Float wrappedFontSize = fontSizeMap.get(key);
        float wrappedHeight;
        Vector<String> textLinesVector = textLinesMap.get(key);
        
        String str;
        float newFontSize;
        
        if (textLinesVector == null) {
            if (textSplitter == null) {
                textSplitter = new TextUtils.SimpleStringSplitter('\n');            
            }
            textSplitter.setString(text);
            textLinesVector = new Vector<String>(3);
        
            for (String sub : textSplitter) {
                textLinesVector.add(sub);
            }
        }
        
        if (textLinesVector.size() == 0) {
            return;
        }
      
        // Runs once per key. Later calls reuse the cached size.
        if (wrappedFontSize == null) {
            newFontSize = defaultTextSize;
            textPaint.setTextSize(newFontSize);
            
            boolean regionChanged = false;
            final int SEPARATOR_WIDTH = 8;
            int w = region.width();
            int h = region.height();
            
            // Joined lines must fit 16 px inside each side. The final shrink check uses the full
            // width.
            int actualWidth = w;
            actualWidth -= 2 * SEPARATOR_WIDTH;
            
            Vector<String> regionStringVector = new Vector<String>(3);
            
            StringBuilder line = new StringBuilder(textLinesVector.get(0));
            int len, index;
            
            // Join lines that end with a hyphen with the following line when they fit
            int size = textLinesVector.size();
            // A line ending in '-' has its hyphen replaced by the next line. If the result is too
            // wide, the hyphen is restored and the line is kept separate.
            for (int i = 1; i < size; i++) {
                str = textLinesVector.get(i);           
                len = line.length();
                index = len - 1;
                
                if (len > 0) {
                    if (line.charAt(index) == '-') {
                        line.replace(index, len, str);
                        if (textPaint.measureText(line.toString()) < actualWidth) {
                            regionChanged = true;
                            continue;
                        }
                        line.replace(index, line.length(), "-");
                    }
                    regionStringVector.add(line.toString());
                }
                
                // The next pass continues from the start of this line.
                line.replace(0, len, str);
            }
           
            str = line.toString();
            regionStringVector.add(str);
            
            textLinesVector.clear();
            textLinesVector.addAll(regionStringVector);
            regionStringVector.clear();
            
            // Join consecutive lines separated by a space when they fit
            line.replace(0, line.length(), textLinesVector.get(0));
            size = textLinesVector.size();
            
            // Second pass: neighbouring lines are joined with a space while they stay narrower
            // than actualWidth.
            for (int i = 1; i < size; i++) {
                str = textLinesVector.get(i);
                len = line.length();
                
                if (len > 0) {
                    line.append(" ");
                    line.append(str);
                    if (textPaint.measureText(line.toString()) < actualWidth) {
                        regionChanged = true;
                        continue;
                    }
                    // Keeps the line as it was before the failed append.
                    regionStringVector.add(line.substring(0, len));
                }
                
                line.replace(0, line.length(), str);
            }

            str = line.toString();
            regionStringVector.add(str);
            
            // Shrink the font until every line fits within the region
            size = regionStringVector.size();
            // Font size only decreases, in 0.5 steps, and carries over between lines. It ends as
            // the largest size at which every line fits the width and all lines together fit the
            // height.
            for (String string : regionStringVector) {
                while (newFontSize > 0) {
                    Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
                    int wrappedFontHeight = fm.descent - fm.ascent;
                    if (textPaint.measureText(string) > w || wrappedFontHeight * size > h) {
                        newFontSize -= 0.5f;
                        textPaint.setTextSize(newFontSize);
                    } else {
                        break;
                    }
                }
            }
            
            fontSizeMap.put(key, newFontSize);
            wrappedFontSize = newFontSize;
            
            // Unchanged line lists are not cached, so they are split again on each call.
            if (regionChanged) {
                regionStringVector.trimToSize();
                textLinesMap.put(key, regionStringVector);
            }
            
            textLinesVector = regionStringVector;
        } else if (wrappedFontSize.floatValue() != defaultTextSize) {
            wrappedFontSize = wrappedFontSize.floatValue();
            textPaint.setTextSize(wrappedFontSize);            
        }
        
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        int wrappedFontHeight = fm.descent - fm.ascent;
        
        // Shifts the block up by half its extra height so it stays centered on the region. Three
        // lines of height 20 shift by 20. The division is integer, so two lines of height 25 shift
        // by 12.
        wrappedHeight = (textLinesVector.size() - 1) * wrappedFontHeight / 2;
        
        region.top -= wrappedHeight;
        region.bottom -= wrappedHeight;
        
        for (String string : textLinesVector) {
            drawTextSingleLine(string, region, reverseVideo, wrappedFontSize, fontName, style, fontColor, alignment, verticalAlign, TEXT_LENGTH_STYLE_NONE);
            region.top += wrappedFontHeight;
            region.bottom += wrappedFontHeight;
        }
    }

    /**
     * Per-glyph position and glyph fixes, as fractions of the font's ascent-to-descent height.
     * With a height of 30, "_" rises 6 px and "|" rises 3 px.
     */
    static class SpecialTextAdjuster {
    	int x;
    	int y;
    	String text;
    	
        /**
         * Returns whether anything was changed. Fields are overwritten on every call.
         */
        boolean adjustTextPosition(String text, int x, int y, Paint.FontMetricsInt fm, Paint textPaint) {
      	    this.x = x;
      	    this.y = y;
      	    this.text = text;
            int rectHeight = fm.descent - fm.ascent; 

            boolean moved = true;
            if(text.equals("_")) {
          	    this.y -= rectHeight / 5;
            } else if(text.equals("|")) {
          	    this.y -= rectHeight / 10;
            } else if(text.equals("\u00A1")) {
                this.y -= rectHeight / 5;
            } else if(text.equals("\u3001")) {
        	    this.x += textPaint.measureText("\u3001") / 2;
            } else if(text.equals("\u2026")) {
        	    this.x += textPaint.measureText("\u2026") / 10;
            } else if(text.equals("\u0302")) {
                // Standalone combining marks are swapped for their spacing forms so they render
                // without a base character.
                this.text = "\u02C6";
            } else if(text.equals("\u031B")) {
                this.text = ",";
                this.y -= 3 * rectHeight / 5;                     
            } else if(text.equals("\u0306")) {
        	    this.text = "\u02D8";
            } else if(text.equals("\u0304")) {
        	    this.text = "\u00AF";
            } else if(text.equals("\u06D4")) {
        	    this.text = ".";
            } else if(text.equals("\u0625") || text.equals("\u0623") || text.equals("\u0622")) {
        	    this.y += rectHeight / 10;
            } else {
          	    moved = false;
            }
            
            return moved;
        }
    };
    /**
     * A single instance is reused for every draw call.
     */
    private SpecialTextAdjuster specialTextAdjuster = new SpecialTextAdjuster();
    
    /**
     * True when the string contains a newline.
     */
    protected boolean doWrapText(String str) {
        return str.indexOf('\n') >= 0;
    }
    
    protected void setFontSize(int id) {
        defaultTextSize = getResources().getDimension(id);
    }

    protected void setFontSizeBig(int id) {
        bigTextSize = getResources().getDimension(id);
    }
    
    // ----------------------------------------------------
    // Methods dealing with the paint buffer
    protected void addCommand(PaintCommand command) {
    	paintBuffer.addCommand(command);
    }
    
    protected PaintCommand getCommandWithType(PaintCommandType type) {
        // Commands come from the buffer's pool rather than being created new.
        PaintCommand command = paintBuffer.getPaintCommandPool().checkout(type);
        return command;
    } 
    
    @Override
    public void paintBufferUpdated(Rect with) {
        // The whole view is invalidated regardless of the rectangle passed. postInvalidate may be
        // called off the UI thread.
        postInvalidate();
    }

    public void onDrawFlush() {
        PaintCommand command = getCommandWithType(PaintCommandType.FLUSH_DRAWING);
        addCommand(command);
    }
    
    

    //--------------------------------------------------------
    // Debug
    protected void debugDrawRect(Rect rect, int color) {
        // Paint colour and stroke width are restored afterwards so later drawing is unaffected.
        // This needs the off-screen canvas to exist.
        int col = linePaint.getColor();
        float width = linePaint.getStrokeWidth();

        linePaint.setColor(color);
        linePaint.setStrokeWidth(1);
        getCurCanvas().drawRect(rect, linePaint);
        linePaint.setColor(col);
        linePaint.setStrokeWidth(width);
    }
      
    protected Canvas getCurCanvas() {
        return offScreenCanvas;
    }

    
    //--------------------------------------------------------
    // Cached font methods
    protected Map<String, Typeface> nameTypefaceMap = new HashMap<String, Typeface>();
    protected Map<String, Float> fontSizeMap = new HashMap<String, Float>();
    /**
     * Holds only line lists whose joining changed the original lines.
     */
    private Map<String, Vector<String>> textLinesMap = new HashMap<String, Vector<String>>();
    private static final int COMBINE_LINES_MARGIN = 16;
    
    /**
     * Lookup order: asset "keyboards/<name>.ttf", then "/system/fonts/<name>.ttf", then the
     * built-in sans-serif face. Styles 1 and 2 fall back to bold.
     */
    private Typeface getTypeface(String font, int style) {
        Typeface tf = null;
        if (font != null && font.length() > 0) {
            if (nameTypefaceMap.containsKey(font)) {
                tf = nameTypefaceMap.get(font);
            } else {
                try {
                    tf = Typeface.createFromAsset(getContext().getAssets(), FONT_DIR + font + FONT_EXTENSION);
                } catch (RuntimeException ex) {
                    StringBuilder fontName = new StringBuilder();
                    fontName.append(FONT_SYSTEM_DIR);
                    fontName.append(font);
                    fontName.append(FONT_EXTENSION);
                    try {
                        tf = Typeface.createFromFile(fontName.toString());
                    } catch (RuntimeException e) {
                        Log.e("View", "Failed to load TTF font (" + font + ").", ex);
                    }
                }
                // Failed loads are cached as null so they are not retried. The cache key is the
                // name only, not the style.
                nameTypefaceMap.put(font, tf);
            }
        }

        if (tf == null) {
            if ((style == 2) || (style == 1)) {
                tf = typefaceBold;
            } else {
                tf = typefaceNormal;
            }
        }
        return tf;
    }

    protected TextUtils.SimpleStringSplitter textSplitter;
    
    /**
     * Uses ink bounds, not advance width, so outer spacing is not counted.
     */
    private int getTextWidth(String text) {
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        return (textBounds.right - textBounds.left);
    }
    
    // Further methods for dealing with touch events
    int[] screenLocation = new int[2];
    /**
     * The array is reused to avoid allocating on each call.
     */
    @Override
    public int getRawYPosition() {
    	// Get the y position of the view on the screen
    	getLocationOnScreen(screenLocation);
    	
    	// There are two ints in the array, the first is the x coordinate and 
    	// the second is the y coordinate of the view.
        return screenLocation[1];
    }

    
    //--------------------------------------------------------------
    // Methods for recycling existing bitmaps
    public static void recycleBitmap(Bitmap bm) {
    	bm.recycle();
    }

    /**
     * Returns false until init has run or while no bitmap size is known. A missing or recycled
     * bitmap is fetched again from the application and cleared to transparent. An existing bitmap
     * is kept without comparing its size.
     */
    public boolean checkBitmap() {
    	ViewSize windowSize = getOffScreenBitmapSize();
    	
    	if (windowSize != null && app != null) {
	        if (offScreenBitmap == null || offScreenBitmap.isRecycled()) {
	            offScreenBitmap = app.getBitmap(windowId, 
	                                            windowSize.getWidth(),
	                                            windowSize.getHeight());
	            offScreenCanvas = new Canvas(offScreenBitmap);
	            offScreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	        }
	        return true;
    	}
        return false;
    }
    
    public abstract ViewSize getWindowSize();
    public abstract ViewSize getOffScreenBitmapSize();
}
