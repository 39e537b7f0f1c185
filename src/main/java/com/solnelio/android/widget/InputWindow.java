/*
 * Draws the keyboard view by queuing paint commands received through the onKB* methods and
 * replaying them frame by frame in onBufferRedraw, onto an off-screen bitmap or onto numbered side
 * buffers. It forwards touches to the core, subtracting keyboardOffsetX so the core sees
 * keyboard-relative X, and lets the user drag the keyboard sideways between GRID_COUNT slots by
 * pressing a move wing. keyboardOffsetX, keyboardCurrentWidth and wingWidth are shared by the
 * drawing and touch paths; they are recomputed from getKbBoundingRect when the slot, display or
 * canvas size changes. inputMethodInit must run before the other methods, because almost all of
 * them dereference ime or core.
 */
package com.solnelio.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputConnection;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.ConfigSetting;
import com.solnelio.android.inputmethod.ScreenDefinition;
import com.solnelio.android.inputmethod.SwypeInputMethod;
import com.solnelio.android.inputmethod.VirtualKeyCode;
import com.solnelio.android.jni.SwypeCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputWindow extends SwypeView {  
  final boolean DEBUG = false;
  /**
   * Compared by ordinal against core setting 48 in resetKeyboardPosition.
   */
  public enum KeyboardDisplay { SMALL_DISPLAY, LARGE_DISPLAY };
  private SwypeInputMethod ime;
  private SwypeCore core;

  /**
   * -1 means no color is pending. onKBDrawBackground stores a color, and the end of onBufferRedraw
   * strokes an outline in it and resets the field to -1.
   */
  private int backgroundColor = -1;

  /**
   * Collects the consecutive DRAWLINE segments of one frame into a single path, which is stroked
   * once after the frame's commands.
   */
  private Path linePath;
  private Path pathTracePath;
  /**
   * Cleared on an UP after a touch left the keyboard area, and set again on the next DOWN; while
   * false, DRAWTRACEPATH commands are ignored.
   */
  private boolean drawTracePath = true;
  /**
   * Used by drawHighLight for the non-glow highlight: it copies a region of the current bitmap
   * onto itself with inverted colors.
   */
  private Paint paintPermHighlight;
  private Drawable keyPressGlow;
  
  /**
   * Entity id passed to core.sendMouseEvent for touches on the keyboard.
   */
  public static final int ENTITY_KEYBOARD = 0;
  public static final int ENTITY_KEYBOARD_W_HANDLES = 1;
  
  private boolean force_bold_font;
  
  /**
   * Matches exactly two uppercase ASCII letters. drawText sizes such labels as if they were "NN",
   * so every match gets the same size for a given key width.
   */
  private static final Pattern LANGUAGE_KEY_STRING_PATTERN = Pattern.compile("[A-Z]{2}");
    
  /**
   * Scratch rectangles reused by drawText, drawBitmap and the highlight code; their contents only
   * hold within one call.
   */
  private Rect m_destRect = new Rect();
  private Rect m_tempRect = new Rect();
  private Rect highLightRectEnlarged = new Rect();

  /**
   * A label whose alternative icon has this name is handled as the return key in drawText.
   */
  private static final String RETURN_KEY_ALTERNATIVE_ICON = "SwypeReturnKeyIcon";

  public static final int HIGHLIGHT_COLOR = 0xAA333333;

  /**
   * Current drawing target. BEGIN_DRAW and flushCanvas point it at the off-screen canvas, and
   * setCurCanvas points it at a side buffer.
   */
  private Canvas mCurCanvas;
  private Bitmap mCurBitmap;
  
  /**
   * Number of horizontal slots the keyboard can occupy; slot indices run from 0 to 2.
   */
  private static final int GRID_COUNT = 3;
  private static final int MIN_GRID_MOVEMENT = 10;
  /**
   * A move-wing press released within this many milliseconds ends the move without changing the
   * slot.
   */
  private static final long MIN_HANDLE_PRESS_TO_ACTIVATE = 150;
  
  private boolean displayWingTransparent = false;

  /**
   * Index 0 is the left standard wing, 1 the right standard wing, 2 and 3 the left and right move
   * wings, and 4 and 5 their highlighted forms. reLoadWingGraphics leaves the list with 0, 2 or 6
   * entries.
   */
  private List<Drawable> wingDrawables;
  /**
   * Intrinsic width of the left move wing when one is loaded, otherwise of the left standard wing,
   * and 0 with no wings.
   */
  private int wingWidth;
  /**
   * Slot index used by getKbBoundingRect to place the keyboard.
   */
  private int keyboardPosition;
  /**
   * Left edge of the keyboard bitmap in view pixels. It is added to every X drawn and subtracted
   * from every X sent to the core.
   */
  private int keyboardOffsetX;
  /**
   * Width of the keyboard bitmap alone, without wings.
   */
  private int keyboardCurrentWidth = 0;

  /**
   * Display number the wings were last loaded for; -1 makes the first reLoadWingGraphics call load
   * them.
   */
  private int display_no = -1;

  private int mCurX;
  /**
   * Distance from the press X to the left edge of the keyboard rectangle, wings included, when a
   * move starts. It keeps the dragged image at the same spot under the finger.
   */
  private int mPressXOffset;
  private boolean keyboardIsInMoveState;
  /**
   * Slot chosen by snapToGrid during a drag; it is applied on release if the press lasted long
   * enough.
   */
  private int positionToMove;
  private long lastMovePress;
  public int moveableKbOutlineColor;
  /**
   * These flags are static, so every instance shares them; setToggletosmallerkeyboard is the only
   * method here that writes them.
   */
  public static boolean isSmallerkb=false;
  public static boolean isToggleCalled=false;
  /**
   * Counts DRAWBITMAP commands whose name contains "Wing". It is reset to 0 when the display
   * changes, and a count above 1 makes hasMovableWingsDyn true.
   */
  public int isWingDrawnInDynamic;
  /**
   * Snapshots taken when a move starts: the full off-screen bitmap, and its crop to the keyboard
   * rectangle. Both are recycled when the move ends.
   */
  private Bitmap mLastKeyboard;
  private Bitmap mLastKeyboardCropped;

  /**
   * Side buffers keyed by the index of DRAW_BUF commands. Index 1 is never stored because it means
   * the off-screen canvas.
   */
  private Map<Integer, DrawBuffer> mBufMap = new HashMap<Integer, DrawBuffer>();
  
  /**
   * Canvas and bitmap pair for one side buffer; the canvas draws into that bitmap.
   */
  private static class DrawBuffer {
    public Canvas canvas = null;
    public Bitmap bitmap = null;
  }

  public InputWindow(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public InputWindow(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  public InputWindow(Context context) {
    super(context);
  }
 

  /**
   * Set when a touch outside a move reaches the keyboard's left or right edge or beyond. On the
   * next UP it forces a new canvas and a keyboard refresh, and turns off trace drawing.
   */
  private boolean userVenturedOutsideKeyboardBoundaries;
  /**
   * Pointer index that drives the current move, and -1 once a move has ended.
   */
  private int mMovePathId;
  private static final int MAX_NUMBER_OF_PATHS = 10;
  /**
   * Per-pointer states in pathStates. A pointer that goes down at a negative coordinate becomes
   * blocked, and its events are dropped until its UP.
   */
  private static final int PATH_INACTIVE_UNBLOCKED = 0;
  private static final int PATH_ACTIVE = 1;
  private static final int PATH_BLOCKED = 2;
  /**
   * Last DOWN or UP seen for each pointer index; onKeyFromCore reads it to check that the pointer
   * is still down.
   */
  private Map<Integer, TouchEventType> touchStates = new HashMap<Integer, TouchEventType>();
  /**
   * Taken from the last DRAWKEYBOARD command. While false, drawText ignores the core's text size
   * and fits its own.
   */
  private boolean isKeyboardDynamic = false;
  
  /**
   * One state per pointer index below MAX_NUMBER_OF_PATHS; all start as PATH_INACTIVE_UNBLOCKED.
   */
  private int[] pathStates = new int[]{0,0,0,0,0,0,0,0,0,0};

  /**
   * Stores the input method and core, loads wing graphics and places the keyboard, then sets up
   * paints and the glow drawable.
   */
  public void inputMethodInit(SwypeInputMethod inputMethod, SwypeCore core) {
    Log.d("Swype", "inputMethodInit()");
    this.ime = inputMethod;
    this.core = core;

    // Wings load first because resetKeyboardPosition reads hasMovableWings and wingWidth through
    // getKbBoundingRect.
    reLoadWingGraphics();
    resetKeyboardPosition();
    
    Resources res = getResources();

    init(ENTITY_KEYBOARD);
    
    setFontSize(R.dimen.inputwindow_font_default);
    pathTracePath = new Path();
    linePath = new Path();
    
    // Inverts the colors for the permanent highlight
    paintPermHighlight = new Paint();
    // Each color channel becomes 255 minus its value and alpha is kept; for example, a red of 0x20
    // becomes 0xDF.
    ColorMatrix colorMatPermHighlight = new ColorMatrix(new float[] {
        -1,0, 0, 0, 0xff,
         0,-1,0, 0, 0xff,
         0,0, -1,0, 0xff,
         0,0, 0, 1, 0  
    });
    paintPermHighlight.setColorFilter(new ColorMatrixColorFilter(colorMatPermHighlight));
    
    // The glow drawable name is the display-specific prefix followed by "glow".
    keyPressGlow = KeyboardBitmapManager.getDrawableByName(getContext(), 
        KeyboardBitmapManager.getPrefixForDisplay(inputMethod.getScreenDefinition().getDisplayNumber()) + "glow", true);
    invalidate();
    backgroundColor = -1;    
    force_bold_font = res.getBoolean(R.bool.force_bold_font);
    
    moveableKbOutlineColor = res.getColor(R.color.moveableKbOutlineColor);
    
    ViewSize bitmapSize = inputMethod.getKeyboardBitmapSize();
    // Only a keyboard bitmap at least as wide as the screen gets an opaque window background.
    // Since backgroundColor was just set to -1, that background is the black default.
    if (bitmapSize != null && bitmapSize.getWidth() >= inputMethod.getScreenDefinition().getScreenWidth()) {
      int windowColor = backgroundColor;
      if (windowColor < 0) {
        // Default to an opaque black background.
        windowColor = 0xFF000000;
      }

      setBackgroundDrawable(new ColorDrawable(windowColor));
    }
  }

  @Override
  // Returns the size of the window hosting the keyboard.
  public ViewSize getWindowSize() {
    // Height comes from the keyboard bitmap and width is replaced by the full screen width, so the
    // window spans the screen even when the keyboard is narrower. Returns null when ime has no
    // bitmap size.
    ViewSize viewSize = ime.getKeyboardBitmapSize();
    if (viewSize != null) {
      viewSize.width = ime.getScreenDefinition().getScreenWidth();
    }
    return viewSize;
  }
  
  @Override
  // Returns the size of the off-screen drawing bitmap.
  public ViewSize getOffScreenBitmapSize() {
    // Being screen-wide, the off-screen bitmap has room for the wings and for a keyboard shifted
    // into any slot.
    return getWindowSize();
  }

  /**
   * Asks the core to draw the whole view rectangle, and does nothing while the view is not shown.
   */
  public void onKBInvalidate() {
  	if (isShown()){
  	    Rect dirtyRect = new Rect();
  	    this.getDrawingRect(dirtyRect);      
  	    core.drawKeyboard(dirtyRect);
  	}
  }  
  public void onKBInvalidateRect(Rect rect) {
    if (isShown()) {
    	core.drawKeyboard(rect);
    }
  }
  /**
   * Each onKB* drawing method only queues a command with addCommand; onBufferRedraw replays the
   * queue later. BEGIN_DRAW retargets the off-screen canvas and resets the clip.
   */
  public void onKBDrawBegin() {
  	PaintCommand paintCommand = getCommandWithType(PaintCommandType.BEGIN_DRAW);
  	addCommand(paintCommand);
  }
  /**
   * At replay, index 1 selects the off-screen canvas and any other index selects a side buffer
   * from mBufMap.
   */
  public void onKBBeginDrawBuf(int index) {
    PaintCommand paintCommand = getCommandWithType(PaintCommandType.DRAW_BUF);
    paintCommand.setIntParams(index);
    addCommand(paintCommand);
  }
  /**
   * The core's coordinates are keyboard-relative, so they are shifted by keyboardOffsetX. Edges at
   * or past the keyboard's boundaries are widened to the view edges so the wing areas are
   * included. Example: with offset 40 and width 400, the pair 0..400 becomes 40..440 and is then
   * widened to 0..bitmap width.
   */
  public void onKBSetClipping( int x1, int y1, int x2, int y2) {
    if (keyboardOffsetX > 0) {
      x1 = x1 + keyboardOffsetX;
      x2 = x2 + keyboardOffsetX;
      if (x1 <= keyboardOffsetX) {
    	  x1 = 0;
      }
      if (x2 >= keyboardOffsetX + keyboardCurrentWidth) {
        x2 = offScreenBitmap.getWidth();
      }        
    }

    PaintCommand paintCommand = getCommandWithType(PaintCommandType.SET_CLIP);
    paintCommand.setIntParams(x1, y1, x2, y2);
    addCommand(paintCommand);
  }
  public void onKBDrawKeyboardBitmap(String bitmap, int duplication, int stretch, int layer_count, boolean isDynamic) {
  	PaintCommand paintCommand = getCommandWithType(PaintCommandType.DRAWKEYBOARD);
    paintCommand.setStrParams(bitmap);
    // The dynamic flag travels as the fourth int (1 or 0); onBufferRedraw copies it into
    // isKeyboardDynamic.
    paintCommand.setIntParams(duplication, stretch, layer_count, isDynamic?1:0);
    
    addCommand(paintCommand);
  }
  public void onKBDrawBitmap(String bitmap, Rect rect, int horizontalAlign, int verticalAlign, int scaling) {
  	PaintCommand paintCommand = getCommandWithType(PaintCommandType.DRAWBITMAP);
    paintCommand.setStrParams(bitmap);
    paintCommand.setIntParams(rect.left, rect.top, rect.right, rect.bottom, 
                              horizontalAlign, verticalAlign, scaling);
    
    addCommand(paintCommand);
  }
  public void onKBDrawLine(int x1, int y1, int x2, int y2, int color, int width) {
  	PaintCommand paintCommand = getCommandWithType(PaintCommandType.DRAWLINE);
  	paintCommand.setIntParams(x1, y1, x2, y2, color, width);
    addCommand(paintCommand);
  }
  /**
   * Int parameters are laid out as color, pen width, then x and y pairs. For example, a buffer of
   * 6 shorts gives 8 parameters and a trace through 3 points.
   */
  public void onKBDrawTrace(int color, int penWidth, short[] buffer) {
    PaintCommand paintCommand = getCommandWithType(PaintCommandType.DRAWTRACEPATH);
    paintCommand.setNumOfIntParams(buffer.length + 2);
    paintCommand.setIntParamAtIndex(0, color);
    paintCommand.setIntParamAtIndex(1, penWidth);
    paintCommand.setIntParams(2, buffer);
    addCommand(paintCommand);
  }    
  /**
   * The three strings become arguments 0 to 2 and the eight ints become arguments 3 to 10, which
   * is how drawText indexes them.
   */
  public void onKBDrawText(String text, int left, int top, int right, int bottom, int alignmentX, int textSize, int alignmentY, int scalable, String alternativeIcon, String bgImage) {
  	PaintCommand paintCommand = getCommandWithType(PaintCommandType.DRAWTEXT);
    paintCommand.setStrParams(text, alternativeIcon, bgImage);
    paintCommand.setIntParams(left, top, right, bottom, alignmentX, textSize, alignmentY, scalable);
    
    addCommand(paintCommand);
  }
  public void onKBDrawHighlight(int left, int top, int right, int bottom, int mode) {
  	PaintCommand paintCommand = getCommandWithType(PaintCommandType.DRAWHIGHLIGHT);
    paintCommand.setIntParams(left, top, right, bottom, mode);
    
    addCommand(paintCommand);
  }

  /**
   * Only stored, not queued; the outline is drawn at the end of the next onBufferRedraw.
   */
  public void onKBDrawBackground(int color) {
    backgroundColor = color;
  }

  /**
   * Applies the same offset shift and edge widening as onKBSetClipping before queuing the flush.
   */
  public void onKBFlushDrawingBuf(int x1, int y1, int x2, int y2) {
    if (keyboardOffsetX > 0) {
      x1 = x1 + keyboardOffsetX;
      x2 = x2 + keyboardOffsetX;
      if (x1 <= keyboardOffsetX) {
        x1 = 0;
      }
      if (x2 >= keyboardOffsetX + keyboardCurrentWidth) {
        x2 = offScreenBitmap.getWidth();
      }        
    }    
  	PaintCommand paintCommand = getCommandWithType(PaintCommandType.FLUSH_BUF);
    paintCommand.setIntParams(x1, y1, x2, y2);
    
    addCommand(paintCommand);
  }

  @Override
  protected void onBufferInitDraw() {
  }

  private void drawText(PaintCommand paintCommand) {
    // Arguments are indexed across both lists: 0 to 2 are the strings set in onKBDrawText and 3 to
    // 10 its ints, so 3 to 6 are the keyboard-relative key rectangle.
    m_destRect.set(keyboardOffsetX + paintCommand.getArgAsInt(3), paintCommand.getArgAsInt(4),
                   keyboardOffsetX + paintCommand.getArgAsInt(5), paintCommand.getArgAsInt(6));

    int alignmentX = paintCommand.getArgAsInt(7);
    float textSize = paintCommand.getArgAsInt(8);
    int alignmentY = paintCommand.getArgAsInt(9);
    int scalable = paintCommand.getArgAsInt(10);

    String text = paintCommand.getArg(0);
    String altImageName = paintCommand.getArg(1);
    String bgImage = paintCommand.getArg(2);
    
    // For a non-dynamic keyboard, the size from the core is replaced by defaultTextSize and then
    // fitted to the key. Single-character labels other than the return key keep defaultTextSize.
    if (!isKeyboardDynamic) {
      textSize = defaultTextSize;
      boolean doScaleText = false;
      // A zero-height rectangle gets a height of textSize above its bottom, so the fit and the
      // text have room.
      if (m_destRect.height() == 0) {
        m_destRect.top = (int)(m_destRect.bottom - textSize);
      }
      
      // Labels longer than two characters, and the return key, are shrunk to fit only when
      // doWrapText reports they cannot be wrapped.
      if (text.length() > 2 || altImageName.equals(RETURN_KEY_ALTERNATIVE_ICON)) {
        if (!doWrapText(text)) {
          doScaleText = true;
          
          if (altImageName.equals(RETURN_KEY_ALTERNATIVE_ICON)) {
            textSize += 3; // For the return key, we want to be a bit bigger seeing as it is a single character.
          }
        }
      }
      
      // Two-character labels matching the pattern are fitted from defaultTextSize as "NN". Any
      // other two-character label is scaled to its own width.
      if (text.length() == 2) {
        Matcher m = LANGUAGE_KEY_STRING_PATTERN.matcher(text);
        if (m.matches()) {
          doScaleText = false;
          textSize = computeTextSizeBestFit(defaultTextSize, "NN", m_destRect);
        } else {
          doScaleText = true;
        }
      }
      
      if (doScaleText) {
        textSize = computeTextSizeBestFit(textSize, text, m_destRect);
      }
      // A non-dynamic keyboard always passes scalable as 1, whatever the core sent.
      scalable = 1;
    }

    // Text too small to be readable: draw the alternative icon instead.
    if (textSize < 8 && altImageName != null && altImageName.length() > 0) {
      Drawable drawable = KeyboardBitmapManager.getDrawableByName(getContext(), altImageName, true);
      if (drawable != null) {
        // Centers the icon at its intrinsic size in the key. Example: key from 10 to 50 and icon
        // width 20 give newLeft (60 - 20) / 2 = 20 and right 40.
        int newLeft = ((m_destRect.right + m_destRect.left) - drawable.getIntrinsicWidth()) / 2;
        int newTop = ((m_destRect.bottom + m_destRect.top) - drawable.getIntrinsicHeight()) / 2;
        m_destRect.left = newLeft;
        m_destRect.right = newLeft + drawable.getIntrinsicWidth();
        m_destRect.top = newTop;
        m_destRect.bottom = newTop + drawable.getIntrinsicHeight();
        drawable.setBounds(m_destRect);
        drawable.draw(mCurCanvas);
      } else {
        Log.e("Swype", "alternativeIcon not found: " + altImageName);
      }
    } else {
      drawText(text, m_destRect, false, textSize, bgImage,
          force_bold_font?1:0, alignmentX, alignmentY, scalable, 1);
    }

    if (ConfigSetting.DEBUG_DRAW_BOUNDING_RECT) {
      debugDrawRect(m_destRect, 0xFF0000FF); 
    }
  }

  protected void drawBitmap(PaintCommand paintCommand) {
    // Counted before the lookup, so wing commands increase the counter even when the drawable is
    // missing.
    if (paintCommand.getArg(0).contains("Wing")) {
        isWingDrawnInDynamic++;
    }    
    
    Drawable drawable = KeyboardBitmapManager.getDrawableByName(getContext(), paintCommand.getArg(0), true);
    if(drawable != null) {
      int[] args = paintCommand.getIntArgs();
      int alignX = args[4];
      int alignY = args[5];
      int scaling = args[6];
  
      m_tempRect.set(args[0], args[1], args[2], args[3]);
      // A zero-width rectangle is treated as a center point and widened by half the intrinsic
      // width on each side; for example, 100..100 with a 30-pixel drawable becomes 85..115.
      if (m_tempRect.width() == 0) {
        int halfWidth = drawable.getIntrinsicWidth() / 2;
        m_tempRect.left -= halfWidth;
        m_tempRect.right += halfWidth;
      }
      // Same treatment vertically for a zero-height rectangle.
      if (m_tempRect.height() == 0) {
        int halfHeight = drawable.getIntrinsicHeight() / 2;
        m_tempRect.top -= halfHeight;
        m_tempRect.bottom += halfHeight;
      }
  
      int width = 0;
      int height = 0;
  
      // scaling: 0 = intrinsic size, 1 = fit keeping aspect ratio, 2 = stretch
      switch (scaling) {
      case 0:
        width = drawable.getIntrinsicWidth();
        height = drawable.getIntrinsicHeight();
        break;
  
      // Uses the smaller ratio so the whole drawable fits; a 60x40 box and a 30x30 drawable give
      // factors 2 and 1.33, so the drawable is 40x40.
      case 1: {
        double factorX = (double)m_tempRect.width() / (double)drawable.getIntrinsicWidth();
        double factorY = (double)m_tempRect.height() / (double)drawable.getIntrinsicHeight();
        double factor = Math.min(factorX, factorY);
        width = (int)((double)drawable.getIntrinsicWidth() * factor);
        height = (int)((double)drawable.getIntrinsicHeight() * factor);
        break;
      }
  
      case 2:      
        width = m_tempRect.width();
        height = m_tempRect.height();
        break;
  
      } // switch scaling
  
      // alignX: 0 = left, 2 = right, otherwise centered
      switch (alignX) {
  
      case 0:
        m_destRect.left = m_tempRect.left;
        m_destRect.right = m_tempRect.left + width;
        break;
  
      case 2:
        m_destRect.right = m_tempRect.right;
        m_destRect.left = m_destRect.right - width;
        break;
  
      default:
        {
          // Centered horizontally: box 0..100 and width 40 give 30..70.
          m_destRect.left = ((m_tempRect.right + m_tempRect.left) - width) / 2;
          m_destRect.right = m_destRect.left + width;
        }
        break;
  
      }
      
      // alignY: 0 = top, 1 = middle, 2 = bottom, otherwise left unchanged
      switch (alignY) {
  
      case 0: {
        m_destRect.top = m_tempRect.top;
        m_destRect.bottom = m_destRect.top + height;
        break;
      }
  
      case 2: {
        m_destRect.bottom = m_tempRect.bottom;
        m_destRect.top = m_destRect.bottom - height;
        break;
      }
  
      case 1:
        {
          m_destRect.top = ((m_tempRect.top + m_tempRect.bottom) - height) / 2;
          m_destRect.bottom = m_destRect.top + height;
        }
        break;

      default:
        break;
      } // switch alignY
      
      // Alignment is worked out in keyboard-relative coordinates; the offset is added only at the
      // end.
      m_destRect.left += keyboardOffsetX;
      m_destRect.right += keyboardOffsetX;      
      drawable.setBounds(m_destRect);
      drawable.draw(mCurCanvas);
  
      if (ConfigSetting.DEBUG_DRAW_BOUNDING_RECT) {
        // The debug box shows the rectangle as received, before alignment and scaling.
        m_destRect.set(keyboardOffsetX + args[0], args[1], keyboardOffsetX + args[2], args[3]); 
        debugDrawRect(m_destRect, 0xFF0000FF); 
      }
    }    
  }

  @Override
  protected void onBufferRedraw() {
    // Nothing is drawn while this input method is not selected, and the queued frames stay in the
    // buffer.
    if (!SwypeInputMethod.isSelected()) {
      return;
    }
    
    // During a drag, queued frames are not replayed; only the ghost keyboard is drawn.
    if (keyboardIsInMoveState) {
      drawGhostKeyboard();
      return;
    }

    // Frames taken with getAllFrames are handed back with checkinFrames at the end of this method.
    List<PaintBuffer.Frame> fullFrames = new ArrayList<PaintBuffer.Frame>();
    paintBuffer.getAllFrames(fullFrames);
    
    // The line and trace paths are reset per frame, so each frame strokes only its own segments.
    for (PaintBuffer.Frame frame : fullFrames) {
      linePath.reset();
      pathTracePath.reset();
      
      int lineColor = 0;
      int lineWidth = 0;
      int traceColor = 0;
      int traceWidth = 0;

      for (PaintCommand paintCommand : frame) {

        PaintCommandType commandType = paintCommand.getType();
        // FLUSH_DRAWING ends processing of the current frame; any commands after it in that frame
        // are skipped.
        if (commandType == PaintCommandType.FLUSH_DRAWING) {
          break;
        } else if (commandType == PaintCommandType.BEGIN_DRAW) {
          // Reload wing graphics in case the display has changed.
          reLoadWingGraphics();
          
          // The dirty flag is replaced by a fresh off-screen bitmap before drawing starts.
          if (isCanvasDirty) {
            createNewCanvas();
            isCanvasDirty = false;
          }
          
          mCurCanvas = offScreenCanvas;
          mCurBitmap = offScreenBitmap;
          
          Rect rect = new Rect(0, 0, getWidth(), getHeight());
          // REPLACE discards any clip left by an earlier SET_CLIP.
          mCurCanvas.clipRect(rect, Region.Op.REPLACE);
        } else if (commandType == PaintCommandType.DRAWKEYBOARD) {
          if (mCurCanvas != null) {
            int[] args = paintCommand.getIntArgs();
            isKeyboardDynamic = (args[3] != 0);
            drawKeyboardBitmap(paintCommand.getArg(0));
          }
        } else if (commandType == PaintCommandType.DRAWLINE) {
          // Only the first DRAWLINE in a frame sets the color, width and start point. Later ones
          // just extend the path, so their colors and widths are ignored.
          if (linePath.isEmpty()) {
            lineColor = paintCommand.getArgAsInt(4);            
            lineWidth = paintCommand.getArgAsInt(5);
            linePath.moveTo(keyboardOffsetX + paintCommand.getArgAsInt(0), 
                            paintCommand.getArgAsInt(1));
          }
          linePath.lineTo(keyboardOffsetX + paintCommand.getArgAsInt(2), 
                          paintCommand.getArgAsInt(3));
        } else if (commandType == PaintCommandType.DRAWTRACEPATH) {
          if (drawTracePath) {
            int[] args = paintCommand.getIntArgs();
            traceColor = args[0];
            traceWidth = args[1];
            // Arguments 2 and up are x and y pairs; the first pair starts a new subpath, so
            // several traces in one frame stay separate.
            pathTracePath.moveTo(keyboardOffsetX + args[2], args[3]);
            for (int i = 4; i < args.length; i += 2) {
              pathTracePath.lineTo(keyboardOffsetX + args[i], args[i + 1]);
            }
          }
        } else if (commandType == PaintCommandType.DRAWTEXT) {
          if (mCurCanvas != null) {
            drawText(paintCommand);
          }
        } else if (commandType == PaintCommandType.DRAWHIGHLIGHT) {
          if (mCurCanvas != null) {
            // The highlight rectangle is shifted by keyboardOffsetX like every other
            // keyboard-relative command.
            m_destRect.set(keyboardOffsetX + paintCommand.getArgAsInt(0), 
                            paintCommand.getArgAsInt(1), 
                            keyboardOffsetX + paintCommand.getArgAsInt(2), 
                            paintCommand.getArgAsInt(3));
            // 1 = draw glow, 2 = draw inverted highlight, 3 = debug rectangle
            int currentHighlight = paintCommand.getArgAsInt(4);
            if (currentHighlight == 1) {
              drawHighLight(true, m_destRect);
            } else if (currentHighlight == 2) {
              drawHighLight(false, m_destRect);
            } else if (currentHighlight == 3) {
              debugDrawRect(m_destRect, Color.RED);
            }
          }
        } else if (commandType == PaintCommandType.DRAWBITMAP) {
          if (mCurCanvas != null) {
            drawBitmap(paintCommand);
          }
        } else if (commandType == PaintCommandType.DRAW_BUF) {
          int[] args = paintCommand.getIntArgs();
          setCurCanvas(args[0]);
        } else if (commandType == PaintCommandType.FLUSH_BUF) {
          int[] args = paintCommand.getIntArgs();
          Rect rect = new Rect(args[0], args[1], args[2], args[3]);
          flushCanvas(rect);
        } else if (commandType == PaintCommandType.SET_CLIP) {
          if (mCurCanvas != null) {
            int[] args = paintCommand.getIntArgs();
            Rect clipRect = new Rect(args[0], args[1], args[2], args[3]);
            // The clip is clamped to the view before use, so a widened or offset rectangle cannot
            // reach past the bitmap.
            sanitizeRect(clipRect);
            setClipping(clipRect);
          }
        } else if (commandType == PaintCommandType.DRAWPOLYGON) {
          // Polygon points are used as given, without the keyboardOffsetX shift that the other
          // commands get.
          if (mCurCanvas != null) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeCap(Paint.Cap.ROUND);

            p.setColor(moveableKbOutlineColor);
            p.setStrokeWidth(2);
            
            Path path = new Path();
            int[] args = paintCommand.getIntArgs();
            path.moveTo(args[0], args[1]);
            for (int i = 2; i < args.length; i += 2) {
              path.lineTo(args[i], args[i + 1]);
            }
            
            mCurCanvas.drawPath(path, p);
          } 
        }
      }
      
      // Lines and traces are stroked after all of the frame's commands, so they sit on top of its
      // keys and text.
      if (mCurCanvas!=null){
        if(!linePath.isEmpty()) {
          linePaint.setColor(lineColor);        
          linePaint.setStrokeWidth(lineWidth);
          mCurCanvas.drawPath(linePath, linePaint);
        }
        if(!pathTracePath.isEmpty()) {
          linePaint.setColor(traceColor);        
          linePaint.setStrokeWidth(traceWidth);
          mCurCanvas.drawPath(pathTracePath, linePaint);
        }
      }
    }
    
    // Strokes a 2-pixel rectangle in the stored background color around the keyboard area, then
    // clears the request.
    if (backgroundColor != -1){     
      Paint p = new Paint();
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeJoin(Paint.Join.ROUND);
      p.setStrokeCap(Paint.Cap.ROUND);

      p.setColor(backgroundColor);
      p.setStrokeWidth(2);
      
      ViewSize deviceSize = ime.getKeyboardBitmapSize();
      Path path = new Path();
      int lineWidth = deviceSize.getWidth();
      int lineHeight = deviceSize.getHeight();
      //TOP LINE
      path.moveTo(keyboardOffsetX + 1, 2);
      path.lineTo(keyboardOffsetX + lineWidth - 1, 2);
      //RIGHT
      path.lineTo(lineWidth + keyboardOffsetX - 1, lineHeight - 1);
      //BOTTOM LINE
      path.lineTo(keyboardOffsetX + 1, lineHeight - 1);      
      //LEFT LINE
      path.lineTo(keyboardOffsetX + 1, 2);           

      if (mCurCanvas == null) {
        mCurCanvas = offScreenCanvas;
      }
      
      mCurCanvas.drawPath(path, p);

      backgroundColor = -1;        
    }
    paintBuffer.checkinFrames(fullFrames);
  }

  @Override
  public void onMultitouchEvent(TouchEventType touchEventType, int mouseX,
      int mouseY, int pathIndex, long eventTime) {

    // With keyboardOffsetX at 0, an X of 0 would satisfy the mouseX <= keyboardOffsetX test below
    // and count as outside the keyboard; as 1 it does not.
    if (mouseX == 0) {
      mouseX = 1;
    }
    if (mouseY == 0) {
      mouseY = 1;
    }

    // Pointer filter for indices below 10. A DOWN at a negative coordinate blocks the pointer,
    // moves of a blocked pointer are dropped, and the UP of a blocked pointer unblocks it and is
    // dropped. An UP at a negative coordinate for an inactive pointer is also dropped.
    if (pathIndex < MAX_NUMBER_OF_PATHS) {
      if (touchEventType == TouchEventType.DOWN) {
        if (mouseX < 0 || mouseY < 0) {
          pathStates[pathIndex] = PATH_BLOCKED;
          return;
        }
        pathStates[pathIndex] = PATH_ACTIVE;
      } else if (touchEventType == TouchEventType.UP) {
        if (pathStates[pathIndex] == PATH_INACTIVE_UNBLOCKED && (mouseX < 0 || mouseY < 0))
          return;
        if (pathStates[pathIndex] == PATH_BLOCKED) {
          pathStates[pathIndex] = PATH_INACTIVE_UNBLOCKED;
          return;
        }
        if (pathStates[pathIndex] == PATH_ACTIVE) {
          pathStates[pathIndex] = PATH_INACTIVE_UNBLOCKED;
        }
      } else {
        if (pathStates[pathIndex] == PATH_BLOCKED) {
          return;
        }
      }
    }

    if (!SwypeInputMethod.isSelected() || !ime.isKeyboardViewActive()) {
      return;
    }

    if (mMovePathId == pathIndex) {
      mCurX = mouseX;
    }

    // Touches go to the core unless a move is in progress or this DOWN starts one.
    boolean sendToCore = !keyboardIsInMoveState;

    if (touchEventType == TouchEventType.UP) {
      // Ends the drag for the pointer that started it. The core redraws the keyboard and the
      // snapshots are freed. The new slot is applied only if the press lasted more than
      // MIN_HANDLE_PRESS_TO_ACTIVATE.
      if (mMovePathId == pathIndex && keyboardIsInMoveState) {
        long deltaTime = SystemClock.uptimeMillis() - lastMovePress;
        lastMovePress = -1;
        mMovePathId = -1;

        core.refreshKeyboard();
        recycleBitmap(mLastKeyboard);
        recycleBitmap(mLastKeyboardCropped);
        if (deltaTime > MIN_HANDLE_PRESS_TO_ACTIVATE) {
          setKeyboardPosition(positionToMove);
          createNewCanvas();
          ime.keyboardMoved();
        }
        keyboardIsInMoveState = false;
      }

      // A new canvas and a refresh erase whatever the touch drew outside the keyboard.
      if (userVenturedOutsideKeyboardBoundaries) {
        createNewCanvas();
        userVenturedOutsideKeyboardBoundaries = false;
        drawTracePath = false;
        core.refreshKeyboard();
      }
    }
    if (touchEventType == TouchEventType.DOWN) {
      drawTracePath = true;
      // A DOWN within wingWidth of either keyboard edge starts a move. Example: offset 100, width
      // 400 and wing 40 give the ranges 60..99 and 500..539.
      if (!keyboardIsInMoveState && hasMovableWings()) {
        if ((mouseX >= (keyboardOffsetX - wingWidth) && mouseX < keyboardOffsetX)
            || (mouseX >= (keyboardOffsetX + keyboardCurrentWidth) && mouseX < (keyboardOffsetX + keyboardCurrentWidth + wingWidth))) {
          startKeyboardMove(mouseX, pathIndex);
          sendToCore = false;
        }
      }
    }

    if (keyboardIsInMoveState && mMovePathId == pathIndex) {
      // The dragged rectangle's left edge, X minus the press offset, is snapped to a slot;
      // postInvalidate lets onBufferRedraw draw the ghost.
      positionToMove = snapToGrid(mouseX - mPressXOffset);
      postInvalidate();
    }

    if ((mouseX >= keyboardOffsetX + keyboardCurrentWidth || mouseX <= keyboardOffsetX)
        && !keyboardIsInMoveState) {
      userVenturedOutsideKeyboardBoundaries = true;
    }

    if (touchEventType == TouchEventType.DOWN
        || touchEventType == TouchEventType.UP) {
      // Only DOWN and UP are stored, so a pointer reads as down until its UP arrives.
      touchStates.put(pathIndex, touchEventType);
    }

    if (sendToCore) {
      // X is sent keyboard-relative; Y is unchanged.
      core.sendMouseEvent(ENTITY_KEYBOARD, touchEventType,
          mouseX - keyboardOffsetX, mouseY, pathIndex, eventTime);
    }
  }

  /**
   * Index 1 maps to the off-screen canvas. Other indices get a view-sized ARGB bitmap that is
   * created on first use and replaced when the view grows. An existing canvas is pointed at the
   * new bitmap rather than rebuilt.
   */
  private void setCurCanvas(int index) {
    if (index == 1) {
      mCurCanvas = offScreenCanvas;
      mCurBitmap = offScreenBitmap;
    } else {
      DrawBuffer buf = mBufMap.get(index);
      if (buf == null) {
        buf = new DrawBuffer();
      }
      
      if (buf.canvas == null 
          || buf.bitmap.getWidth() < getWidth() 
          || buf.bitmap.getHeight() < getHeight()) {
        if (buf.bitmap != null) {
          buf.bitmap.recycle();
        }
        buf.bitmap = Bitmap.createBitmap(getWidth(),
                                     getHeight(),
                                     Bitmap.Config.ARGB_8888);
        if (buf.canvas != null) {
          buf.canvas.setBitmap(buf.bitmap);
        }
      }
      
      if (buf.canvas == null) {
        buf.canvas = new Canvas(buf.bitmap);
        // A new buffer goes into the map only here, when its canvas is first created.
        mBufMap.put(index, buf);
      }
      mCurCanvas = buf.canvas;
      mCurBitmap = buf.bitmap;
    }
  }

  /**
   * Drops buffer 0's bitmap and canvas so the next setCurCanvas(0) allocates fresh ones. It also
   * builds a new off-screen bitmap at view size, or at window size before layout when the view is
   * still 0 wide or high.
   */
  public void createNewCanvas(){
    DrawBuffer buf = mBufMap.get(0);
    if (buf == null) {
      buf = new DrawBuffer();
    }
    buf.bitmap = null;
    buf.canvas = null;
    mBufMap.put(0, buf);
    int width = getWidth();
    int height = getHeight();
    if (width == 0 || height == 0) {
      ViewSize windowSize = getWindowSize();
      width = windowSize.getWidth();
      height = windowSize.getHeight();
    }
    offScreenBitmap = Bitmap.createBitmap(width,
                                          height,
                                          Bitmap.Config.ARGB_8888);    
    offScreenCanvas = new Canvas();
    offScreenCanvas.setBitmap(offScreenBitmap);
  }

  /**
   * Copies the given region of the current side buffer onto the off-screen canvas at the same
   * coordinates, and always switches back to the off-screen target. No copy is made when the
   * off-screen canvas is already current.
   */
  private void flushCanvas(Rect rect) {
    if (mCurCanvas != offScreenCanvas && offScreenCanvas != null && mCurBitmap != null) {
      sanitizeRect(rect);      
      offScreenCanvas.drawBitmap(mCurBitmap, rect, rect, null);
    }
    mCurCanvas = offScreenCanvas;
    mCurBitmap = offScreenBitmap;

    ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
    setBackgroundDrawable(colorDrawable); // Clear our background after the flush.

  }

  private void setClipping(Rect rect) {
    mCurCanvas.clipRect(rect, Region.Op.REPLACE);
  }

  /**
   * Paints in this order: the left fill wing from 0 to the offset, the left move wing just left of
   * the keyboard, the keyboard itself, the right fill wing up to the canvas edge, then the right
   * move wing. A missing keyboard drawable draws nothing.
   */
  private void drawKeyboardBitmap(String name) {
    Drawable drawable = KeyboardBitmapManager.getKeyboard(getContext(), name);
    if (drawable == null) {
      // Bitmap not found. Lets not crash here.
      return;
    }
    
    try {
      if (wingDrawables.size() > 0) {

        if (wingDrawables.get(0) != null && keyboardOffsetX > 0 && !getWingBackgroundTransparent()) {
          wingDrawables.get(0).setBounds(0, 0, keyboardOffsetX,
              wingDrawables.get(0).getIntrinsicHeight() );
          wingDrawables.get(0).draw(mCurCanvas);

        }
        if (hasMovableWings()) {
          // 4 = highlighted left move wing, 2 = left move wing
          int idx = keyboardIsInMoveState ? 4 : 2;
          if (wingDrawables.get(idx) != null) {
            Rect rect = new Rect(
                keyboardOffsetX - wingDrawables.get(idx).getIntrinsicWidth(),
                0,
                keyboardOffsetX, wingDrawables.get(idx).getIntrinsicHeight());
                                sanitizeRect(rect);
            wingDrawables.get(idx).setBounds(rect);
            wingDrawables.get(idx).draw(mCurCanvas);

          }
        }
      }

      // An overlap argument of 0 gives the keyboard rectangle without the wings, the same one
      // keyboardOffsetX comes from.
      m_destRect.set(getKbBoundingRect(keyboardPosition, 0));
      drawable.setBounds(m_destRect);
      drawable.draw(mCurCanvas);
    
      if (wingDrawables.size() > 0) {
        if (wingDrawables.get(1) != null
            && mCurCanvas.getWidth() - drawable.getIntrinsicWidth() - keyboardOffsetX > 0 && !getWingBackgroundTransparent()) {
          int drawablewid = drawable.getIntrinsicWidth() + keyboardOffsetX;
          wingDrawables.get(1).setBounds(drawablewid, 0, mCurCanvas.getWidth(),
                    wingDrawables.get(0).getIntrinsicHeight() );
          wingDrawables.get(1).draw(mCurCanvas);

        }
        if (hasMovableWings()) {
          // 5 = highlighted right move wing, 3 = right move wing
          int idx = keyboardIsInMoveState ? 5 : 3;
          if (wingDrawables.get(idx) != null) {
            Rect rect = new Rect(
                drawable.getIntrinsicWidth() + keyboardOffsetX, 0,
                drawable.getIntrinsicWidth() + keyboardOffsetX + wingDrawables.get(idx).getIntrinsicWidth(),
                wingDrawables.get(idx).getIntrinsicHeight());
                                sanitizeRect(rect);
            wingDrawables.get(idx).setBounds(rect);
            wingDrawables.get(idx).draw(mCurCanvas);
          }

        }
      }
    } catch (RuntimeException ex) {
      // Any runtime failure while drawing wings or the keyboard is logged, and the rest of the
      // frame continues.
      Log.e("Swype", "RuntimeException at InputWindow.drawKeyboardBitmap: " + ex.getMessage());
    }
  }

  /**
   * Glow mode grows the rectangle by three quarters of its size on each side: a 40x60 key gets 30
   * and 45 extra, giving a 100x150 glow. The other mode inverts the pixels already in the
   * rectangle.
   */
  private void drawHighLight(boolean glow, Rect rect) {
    if (!ConfigSetting.DEBUG_DRAW_BOUNDING_RECT && glow) {
      highLightRectEnlarged.set(rect);
      
      int widthExtra = rect.width() * 3 / 4;
      highLightRectEnlarged.left -= widthExtra;
      highLightRectEnlarged.right += widthExtra;

      int heightExtra = rect.height() * 3 / 4;
      highLightRectEnlarged.top -= heightExtra;
      highLightRectEnlarged.bottom += heightExtra;
      keyPressGlow.setBounds(highLightRectEnlarged);
      keyPressGlow.draw(mCurCanvas);
    } else {
      mCurCanvas.drawBitmap(mCurBitmap, rect, rect, 
          paintPermHighlight);
    }
  }


  /**
   * Results are cached by text plus rectangle width, for example "NN" and 48 give "NN48". A cached
   * size is returned whatever textSize or rectangle height is passed later.
   */
  private float computeTextSizeBestFit(float textSize, String maxText, Rect rect) {
    
    String key = maxText + rect.width();
    if (fontSizeMap != null) {
      Float sizeObj = fontSizeMap.get(key);  
      if (sizeObj != null) {
        return sizeObj;
      }
    }
    
    int padding = 0;
    // Labels longer than two characters keep 3 pixels of padding on each side.
    if (maxText.length() > 2) {
      padding = 3;
    }
    int allowedWidth = rect.width() - padding * 2;
    // Starts 4 points above the requested size and steps down by 0.5 until the measured width
    // fits; for example, 20 becomes 24, then 23.5 and so on.
    textSize = textSize + 4;
    // Shrink the text until it fits the allowed width.
    while (true) {
      textPaint.setTextSize(textSize);
      
      if (textPaint.measureText(maxText) > allowedWidth) {
        textSize = (float) (textSize - 0.5);
     } else {
      break;
     }
    }    

    if (fontSizeMap == null) {
      fontSizeMap = new HashMap<String, Float>();
    }
    fontSizeMap.put(key, textSize);    
    return textSize;
  }

  public int getWingWidth() {
    return wingWidth;
  }

  /**
   * Reloads only when the display number changes; it then resets the move state and the wing
   * counter and recomputes the offset. The move wings load only when the left standard wing
   * exists, and the four move and highlight drawables load only when the left move wing exists.
   */
  public void reLoadWingGraphics(){
    ScreenDefinition screenDefinition = ime.getScreenDefinition();
    int displayNo = screenDefinition.getDisplayNumber();

    if (display_no != displayNo){
      isWingDrawnInDynamic = 0;
      wingDrawables = new ArrayList<Drawable>();
      keyboardIsInMoveState = false;
      display_no = displayNo;
      wingWidth = 0;
      int displayOrientation = screenDefinition.getOrientation();


      // Each wing name is built from core setting 34, the display, the orientation, the side and
      // the wing kind.
      String name = KeyboardBitmapManager.getWingName(core.getSettingBool(34), displayNo, displayOrientation,"Left","Standard");
      Drawable wingDrawable = KeyboardBitmapManager.getDrawableByName(getContext(),name,true);
      if(wingDrawable != null){
        wingDrawables.add(wingDrawable);
        name = KeyboardBitmapManager.getWingName(core.getSettingBool(34), displayNo,displayOrientation,"Right","Standard");
        wingDrawable = KeyboardBitmapManager.getDrawableByName(getContext(),name,false);
        wingDrawables.add(wingDrawable);
        
        wingWidth = wingDrawables.get(0).getIntrinsicWidth();

        name = KeyboardBitmapManager.getWingName(core.getSettingBool(34), displayNo,displayOrientation,"Left","Move");
        wingDrawable = KeyboardBitmapManager.getDrawableByName(getContext(),name,true);
        if(wingDrawable != null){
          wingWidth = wingDrawable.getIntrinsicWidth();
          wingDrawables.add(wingDrawable);
          name = KeyboardBitmapManager.getWingName(core.getSettingBool(34), displayNo,displayOrientation,"Right","Move");
          wingDrawable = KeyboardBitmapManager.getDrawableByName(getContext(),name,false);
          wingDrawables.add(wingDrawable);
          name = KeyboardBitmapManager.getWingName(core.getSettingBool(34), displayNo,displayOrientation,"Left","MoveHL");
          wingDrawable = KeyboardBitmapManager.getDrawableByName(getContext(),name,false);
          wingDrawables.add(wingDrawable);
          name = KeyboardBitmapManager.getWingName(core.getSettingBool(34), displayNo,displayOrientation,"Right","MoveHL");
          wingDrawable = KeyboardBitmapManager.getDrawableByName(getContext(),name,false);
          wingDrawables.add(wingDrawable);
        }
      }
      recalculateKeyboardOffsetX();
    }
  }
  
  
  /**
   * True only when the move and highlight wings were loaded, that is, with six entries.
   */
  public boolean hasMovableWings() {
    return (wingDrawables.size() > 2);
  }
  
  /**
   * True once more than one wing bitmap was drawn through DRAWBITMAP since the last display
   * change.
   */
  public boolean hasMovableWingsDyn() {
    return (isWingDrawnInDynamic > 1);
  }
  
  public boolean hasWings() {
      return hasMovableWings() || hasMovableWingsDyn();
    }
  /**
   * Writes the static flags; resetKeyboardPosition reads them when deciding whether to restore the
   * stored slot.
   */
  public void setToggletosmallerkeyboard(boolean tosmall){
    isSmallerkb = tosmall;
    isToggleCalled = true;
  }

  @Override
  protected Canvas getCurCanvas() {
    return mCurCanvas;
  }

  /**
   * Clamps each edge to the view bounds in place; a rectangle lying wholly outside can end up
   * empty or inverted.
   */
  private void sanitizeRect(Rect clipRect) {
    if(clipRect.left < 0) {
      clipRect.left = 0;
    }
    if(clipRect.top < 0) {
      clipRect.top = 0;
    }
    if(clipRect.right > getWidth()) {
      clipRect.right = getWidth();
    }
    if(clipRect.bottom > getHeight()) {
      clipRect.bottom = getHeight();
    }    
  }
  
  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    // Becoming visible drops queued frames and asks the core to redraw.
    if (visibility == View.VISIBLE) { 
      // View is now visible.
      forceRedraw();
    }
    super.onWindowVisibilityChanged(visibility);
  }

  /**
   * Clearing first keeps stale frames from being replayed before the core's new drawing.
   */
  public void forceRedraw(){
    clearBuffer();
    core.refreshKeyboard();
  }

  public void clearBuffer(){
    paintBuffer.clear();
  }
  
  /**
   * Slot 1 is the middle of the three slots.
   */
  private int getCenterPosition(){
    return 1;
  }

  /**
   * The stored slot is read from the core only when the keyboard can move, or when setting 48
   * equals LARGE_DISPLAY and no toggle happened; an out-of-range value falls back to the center.
   * The offset is recomputed in every case.
   */
  private void resetKeyboardPosition() { 
    if (hasMovableWings() || hasMovableWingsDyn() || isSmallerkb ||(core.getSettingInt(48, KeyboardDisplay.SMALL_DISPLAY.ordinal())==KeyboardDisplay.LARGE_DISPLAY.ordinal() && !isToggleCalled)) {
      keyboardPosition = core.getKeyboardHorzPos();
      if (keyboardPosition < 0 || keyboardPosition >= GRID_COUNT) {
        keyboardPosition = getCenterPosition();
      }
    }
    recalculateKeyboardOffsetX();
  }

  /**
   * Ignores the current slot and out-of-range slots; a valid new slot is saved in the core before
   * the offset is recomputed.
   */
  private void setKeyboardPosition(int pos) {
    if (hasMovableWings() || hasMovableWingsDyn() || isSmallerkb) {
      if (keyboardPosition == pos || pos < 0 || pos >= GRID_COUNT) {
        return;
      }
      core.setKeyboardHorzPos(pos);
      keyboardPosition = pos;
    }
    recalculateKeyboardOffsetX();
  }

  /**
   * Offset and width come from the bitmap size and the no-overlap rectangle of the current slot,
   * so drawing and touch math stay consistent.
   */
  public void recalculateKeyboardOffsetX() {
    ViewSize kbBitmapSize = ime.getKeyboardBitmapSize();
    keyboardCurrentWidth = kbBitmapSize.getWidth();
    
    Rect rect = getKbBoundingRect(keyboardPosition, 0);
    keyboardOffsetX = rect.left;
  }
  
  public int getKeyboardOffsetX() {
    return keyboardOffsetX;
  }

  /**
   * Tries the dragged keyboard's left edge, center and right edge. Each maps to a slot whose
   * center is clamped to keep the keyboard on screen, and the slot nearest the keyboard center
   * wins. Example: screen 1080, keyboard 600 with wings, left edge 400 while in slot 1: the center
   * 700 is 160 from slot 1, which is over 60 and rejected, and 80 from slot 2, so slot 2 wins.
   */
  private int snapToGrid(int mouseXLeft){
    mouseXLeft = Math.max(0, mouseXLeft);
    
    ViewSize kbBitmapSize = ime.getKeyboardBitmapSize();
    int kbWidth = kbBitmapSize.getWidth() + 2 * wingWidth;
    int halfWidth = kbWidth/2;
    int mouseX = mouseXLeft + halfWidth;
 
    ScreenDefinition screenDefinition = ime.getScreenDefinition();
    int screenWidth = screenDefinition.getScreenWidth();
    int slotWidth = screenWidth / GRID_COUNT;
    // Half the pixels left over after splitting the screen into slots; for example, a width of
    // 1081 gives slot 360 and a remainder split of 0.
    int slotRemainderSplit = (screenWidth % slotWidth) / 2;
    int distance = screenWidth;
    int position = keyboardPosition;

    for (int tryPosition : new int[]{mouseX - halfWidth, mouseX, mouseX + halfWidth}) {
      int testPosition = Math.min(GRID_COUNT - 1, (tryPosition + slotRemainderSplit) / slotWidth);
      int startX = testPosition * slotWidth + slotWidth / 2;
      int centerX = Math.min(Math.max(startX, halfWidth), screenWidth - halfWidth);
      int tryDistance = Math.abs(mouseX - centerX);   
      // Staying in the current slot needs the keyboard to be within 10% of its width.
      if (tryDistance < distance && (testPosition != keyboardPosition || tryDistance <= kbWidth * 10 / 100)) {
        distance = tryDistance;
        position = testPosition;
      }
    }

    return position;
  }

  /**
   * Centers the keyboard, wings included, on the slot's middle and clamps it inside the screen. An
   * overlap argument of 0 strips the wings. Example: screen 1080, bitmap 520 and wing 40 give a
   * width of 600; slot 0 clamps its start from -120 to 0, giving 40..560, and slot 2 clamps from
   * 600 to 480, giving 520..1040.
   */
  private Rect getKbBoundingRect(int position, int allowOverlap) {
    ViewSize kbBitmapSize = ime.getKeyboardBitmapSize();

    int kbWidth = kbBitmapSize.getWidth() + 2 * wingWidth;
    int halfWidth = kbWidth / 2;
    ScreenDefinition screenDefinition = ime.getScreenDefinition();
    int screenWidth = screenDefinition.getScreenWidth();
    int slotWidth = screenWidth / GRID_COUNT;
    int slotAdjustement = (screenWidth % slotWidth) / 2;

    int centerX = slotWidth * position - slotAdjustement + slotWidth / 2;
    int startX = centerX - halfWidth; 
    if (startX < 0) {
      startX = 0;            
    } else if (startX + kbWidth > screenWidth) {
      startX = screenWidth - kbWidth;
    }
    Rect rect = new Rect();
    rect.top = 0;
    rect.bottom = ime.getKeyboardBitmapSize().getHeight();
    rect.left = startX + (allowOverlap == 0 ? wingWidth : 0);
    rect.right = rect.left + kbWidth - (allowOverlap == 0 ? 2 * wingWidth : 0);

    return rect;
  }

  /**
   * Recomputes the offset first, then adds both wings only when move wings are loaded.
   */
  public int getKbBoundingWidth() {
    recalculateKeyboardOffsetX();
    int kbWidth = keyboardCurrentWidth;
    if (hasMovableWings()) {
      kbWidth += wingWidth * 2;
    } 

    return kbWidth;
  }

  public void setDisplayWingTransparent(boolean wingTransparent) {
    displayWingTransparent = wingTransparent;
  }

  public boolean getWingBackgroundTransparent() {
    return displayWingTransparent;
  }

  /**
   * Clears the canvas and, unless the wings are transparent, paints white with the old keyboard
   * snapshot at about 25% alpha. It outlines the target slot, then draws the cropped keyboard at
   * about 75% alpha with an inner blur under the finger, clamped to the view.
   */
  public void drawGhostKeyboard() {
    mCurCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
 
    Paint p = new Paint();
    p.setStyle(Paint.Style.FILL);
    p.setColor(Color.WHITE);
    p.setAlpha(0xFF);

    if (!getWingBackgroundTransparent()) {
      mCurCanvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), p);
      p.setAlpha(0x3F);
      mCurCanvas.drawBitmap(mLastKeyboard, 0, 0, p);
    }

    if (keyboardIsInMoveState) {
      Paint borderPaint = new Paint();
      borderPaint.setStyle(Paint.Style.STROKE);
      borderPaint.setStrokeJoin(Paint.Join.ROUND);
      borderPaint.setStrokeCap(Paint.Cap.ROUND);

      borderPaint.setColor(moveableKbOutlineColor);
      borderPaint.setStrokeWidth(2);
      
      Rect rect = getKbBoundingRect(positionToMove, 1);
      // Insetting by 1 pixel keeps the 2-pixel outline inside the target rectangle.
      rect.left++;
      rect.top++;
      rect.right--;
      rect.bottom--;
      mCurCanvas.drawRect(rect, borderPaint);      
    }
    
    p.setAlpha(0xBF);
    p.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.INNER));
    int drawKbX = mCurX - mPressXOffset;
    if (drawKbX < 0) {
      drawKbX = 0;
    }
    if (drawKbX > getWidth() - mLastKeyboardCropped.getWidth()) {
      drawKbX =  getWidth() - mLastKeyboardCropped.getWidth();
    }
    mCurCanvas.drawBitmap(mLastKeyboardCropped, drawKbX, 0, p);
  }
  
  public boolean getKeyboardIsInMoveState() {
    return keyboardIsInMoveState;
  }

  @Override
  public void resizeCanvas() {
    // After a resize, the slot is reread and the offset recomputed for the new size.
    super.resizeCanvas();
    resetKeyboardPosition();
  }

  /**
   * Finishes pending conversion and composing text, and cancels the current gesture so nothing
   * from this touch reaches the editor. It then snapshots the keyboard for the ghost and switches
   * drawing to the off-screen canvas with a full-window clip.
   */
  public void startKeyboardMove(int mouseXDown, int touchId) {
    keyboardIsInMoveState = true;
    lastMovePress = SystemClock.uptimeMillis();
    
    core.finishPendingConversion(true);
    
    InputConnection con = ime.getCurrentInputConnection();
   
    if (con != null) {
      con.finishComposingText();
    }
    
    core.cancelCurrentInputGesture();
    ime.hideCandidateViewIfMoveable(true);
    
    mLastKeyboard = Bitmap.createBitmap( offScreenBitmap );
    Rect kbRect = getKbBoundingRect(keyboardPosition, 1);
    // The press offset uses the keyboard rectangle before clamping, so the ghost stays under the
    // finger; the crop uses the clamped rectangle.
    mPressXOffset = mouseXDown - kbRect.left;  
    sanitizeRect(kbRect);
    mLastKeyboardCropped = Bitmap.createBitmap(mLastKeyboard,
                                               kbRect.left, 
                                               kbRect.top,
                                               kbRect.width(),
                                               kbRect.height());

    positionToMove = keyboardPosition;
    mMovePathId = touchId;
    
    setCurCanvas(1);    
    Rect rect = new Rect(0, 0, getWindowSize().width, getWindowSize().height);
    mCurCanvas.clipRect(rect, Region.Op.REPLACE);
  }

  public void onKeyFromCore(int unicode, int keyCode, int keyState, int pathId, int mouseX, int mouseY) {
    // Key state 3 on a move key for a pointer that is still down starts a drag. The core's X is
    // keyboard-relative, so the slot's left edge is added.
    if (keyState == 3 && VirtualKeyCode.isMove(keyCode) && pathId != -1) {
      TouchEventType touchType = touchStates.get(pathId);
      if (touchType != null && touchType == TouchEventType.DOWN) {
        int startMouseX = getKbBoundingRect(keyboardPosition, 0).left;
        startKeyboardMove(startMouseX + mouseX, pathId);
      }
    }
  }

  /**
   * Reports true only for move keys; the page, position and pressed arguments do not affect the
   * result.
   */
  public boolean onHighlight(int indexPage, int keyNumber, int leftPosition, int topPosition, int rightPosition, int pressed) {
    return VirtualKeyCode.isMove(keyNumber);
  }
}
