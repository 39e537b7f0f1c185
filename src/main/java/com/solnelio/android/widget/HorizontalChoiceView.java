/*
 * Draws a horizontally scrollable row of candidate words, each tagged with a packed property int,
 * and turns touches on the row into click and long-press callbacks on a listener. setListOfWords
 * stores the words and properties, calculateWordBoundaries fills the per-word offset and width
 * arrays, and onDraw walks those arrays to paint highlights, text, icons and dividers while
 * recording which indices are visible. onTouchEvent maps the down position through the same arrays
 * to a selected index, and on release it either clicks, picks the default word or nudges the
 * scroll; a GestureDetector handles drags, flings and long presses. The word list, properties and
 * selection are read and changed under a lock on choiceWords. setIME has to run before words are
 * measured or drawn, because both paths dereference the theme it stores.
 */
package com.solnelio.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.solnelio.android.connect.R;
import com.solnelio.android.jni.SwypeCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HorizontalChoiceView extends View {

  /**
   * Wraps one packed int: the low 16 bits hold the candidate type and the bits from 16 up hold
   * format flags. For example 0x00080001 is a default word (type 1) that also carries the add-word
   * flag (0x8 after shifting).
   */
  public static class CandidateProperty
  {

    public static final int CANDIDATE_TYPE_NONE             = 0x00000000;

    public static final int CANDIDATE_TYPE_DEFAULT_WORD     = 0x00000001;
    public static final int CANDIDATE_TYPE_EXACT_TAPPED_WORD= 0x00000002;
    public static final int CANDIDATE_TYPE_CHINESE_TEXT     = 0x00000003;
    public static final int CANDIDATE_TYPE_JAPANESE_TEXT    = 0x00000004;
    public static final int CANDIDATE_TYPE_JAPANESE_SPECIAL = 0x00000005;
    public static final int CANDIDATE_TYPE_NWP              = 0x00000006;

    /**
     * Format flags are tested after a right shift by 16, so in the packed int they sit at 0x10000,
     * 0x20000, 0x40000 and so on.
     */
    public static final int CANDIDATE_FORMAT_LOCK_ICON      = 0x00000001;
    public static final int CANDIDATE_FORMAT_FILL_SCREEN    = 0x00000002;
    public static final int CANDIDATE_FORMAT_NON_INTERACTIVE= 0x00000004;
    public static final int CANDIDATE_FORMAT_ADD_WORD       = 0x00000008;
    public static final int CANDIDATE_FORMAT_HWCL_TIP       = 0x00000010;

    private int property;


    CandidateProperty(int property)
    {
      this.property = property;
    }

    public final int getCandidateType()
    {
      return (property & 0x0000FFFF);
    }

    public final int getCandidateFormatBits()
    {
      // Arithmetic shift, so a packed value with bit 31 set gives a negative number; hasProperty
      // only masks the low flag bits, so that sign does not change its result.
      return (property >> 16);
    }

    public final boolean hasProperty(final int check)
    {
      // True if any bit of check is set, so a mask that combines several flags matches when just
      // one of them is present.
      return (getCandidateFormatBits() & check) != 0;
    }

    /**
     * Works on raw packed ints rather than CandidateProperty objects; a null or empty array gives
     * false, otherwise true as soon as one entry carries the add-word flag.
     */
    public static boolean isAddWordList(final int[] properties)
    {
       if (properties != null)
       {
          for (int i = 0; i < properties.length; i++)
          {
             int candidateBits = (properties[i] >> 16);
             if ((candidateBits & CandidateProperty.CANDIDATE_FORMAT_ADD_WORD) != 0)
             {
                return true;
             }
          }
       }
       return false;
    }
    /**
     * Same scan as isAddWordList, but for the HWCL tip flag.
     */
    public static boolean isTipShownInHWCLCheck(final int[] properties)
    {
       if (properties != null)
       {
          for (int i = 0; i < properties.length; i++)
          {
             int candidateBits = (properties[i] >> 16);
             if ((candidateBits & CandidateProperty.CANDIDATE_FORMAT_HWCL_TIP) != 0)
             {
                return true;
             }
          }
       }
       return false;
    }

  }

   /**
    * Marker searched for inside a tip's text; setListOfWords splits the tip around it, and where
    * the text falls relative to it decides where the icon is drawn.
    */
   public static final String SWYPE_KEY_ICON = "%ICON%";

  /**
   * Added on each side of a word's text, so a word's slot is its text width plus twice this.
   */
  private static final int WORD_PADDING_X = 10;
	/**
	 * Results of getSelectionType: nothing, the word under the finger, or the default word when
	 * the finger is released below the view.
	 */
	private static final int SELECTING_NONE = 0;
	private static final int SELECTING_INDEX = 1;
	private static final int SELECTING_DEFAULT = 2;
	/**
	 * Capacity of the three per-word geometry arrays; onDraw draws at most this many words.
	 */
	private static final int MAX_WORD_COUNT = 500;
	/**
	 * Pixels moved per frame by scrollToTarget while animating toward mTargetScrollX.
	 */
	private static final int SCROLL_FRAME_PIXEL_STEP = 30;
	/**
	 * Share of an edge word that must be visible for a tap on it to click; with less showing, the
	 * tap scrolls the word into view instead. For a 100 px word the left-edge threshold is 20 px
	 * hidden.
	 */
	private static final double PERCENT_WORD_SHOW = 0.8;
    /**
     * Horizontal movement in pixels beyond which a touch counts as a drag rather than a tap.
     */
    private static final int MIN_X_MOVEMENT_SCROLLING = 20;

    /**
     * Expressed in dp; the constructor scales it by display density, so at density 2.0 it becomes
     * 32 px.
     */
    private static final float MIN_HWCL_TIP_TEXT_SIZE = 16;

    /**
     * Where the tip icon is drawn relative to the tip text; setListOfWords sets it and clear
     * resets it to NONE.
     */
    private final int HWCL_ICON_POSITION_NONE = 0;
    private final int HWCL_ICON_POSITION_LEADING = 1;
    private final int HWCL_ICON_POSITION_BETWEEN = 2;
    private final int HWCL_ICON_POSITION_TRAILING = 3;
    private int hwclTipIconPosition = HWCL_ICON_POSITION_NONE;

	private HorizontalChoiceViewContainer parentContainer;
	/**
	 * Also serves as the lock object for all word, property and selection state shared between the
	 * UI callbacks.
	 */
	private final List<CharSequence> choiceWords = new ArrayList<CharSequence>();
    /**
     * Parallel to choiceWords: entry i describes word i. setListOfWords pads it so there is an
     * entry for every word.
     */
    private final List<CandidateProperty> properties = new ArrayList<CandidateProperty>();
	private Drawable mSelectionHighlight;
	private Drawable mDivider;
	private Drawable tappedHighlight;
	private Drawable mLock;
	private Drawable mAddWord;
	private Drawable mSwypeKeyIcon;
	/**
	 * Index into choiceWords, or -1 when none; mSelectedIndex is the word under the finger,
	 * mDefaultIndex the first default-type word.
	 */
	private int mSelectedIndex = -1;
	private int mDefaultIndex = -1;
	/**
	 * Sum of all word slot widths plus the tip icon width; used as the scroll range and as the
	 * right-hand limit when dragging or flinging.
	 */
	private int totalWidth;
	/**
	 * Width the view always measures to; calculateWordBoundaries also uses a fifth of it as the
	 * minimum slot width.
	 */
	private int choiceWidth;
	private int defaultWordColor;
	private int pressedWordColor;
    private int plainTextColor;
    private int customTextColor;
    private int nwpWordColor;
	/**
	 * Reused by onDraw for each word so tabs can be replaced without allocating a new string per
	 * frame.
	 */
	private final StringBuffer wordStrBuffer = new StringBuffer();
    // Touch Tracking Fields
    private double downX = -1;
    private double downY = -1;
    private double lastX;
    private double lastY;
    private boolean mIsScrolling;

    private final int [] mWordOffsetX = new int [MAX_WORD_COUNT]; // Left most X location of each word
    private final int [] mWordWidth = new int [MAX_WORD_COUNT]; // Available clickable width for word
    private final int [] mTextWidth = new int [MAX_WORD_COUNT]; // Text width of each word - used for offseting text for add word
	/**
	 * First and last word indices that the most recent onDraw found visible.
	 */
	private int mFirstDrawnIndex = -1;
	private int mLastDrawnIndex = -1;
	/**
	 * Snapshot of the visible range taken on ACTION_DOWN, so a fling aligns against what was on
	 * screen when the gesture began.
	 */
	private int mFirstDrawnOnTouch = -1;
	private int mLastDrawnOnTouch = -1;
	/**
	 * Scroll destination; while it differs from getScrollX, each onDraw moves one step toward it
	 * through scrollToTarget.
	 */
	private int mTargetScrollX;
	private HwclTheme theme;
	/**
	 * Background padding, recomputed on every draw and used to inset highlights and icons
	 * vertically.
	 */
	private Rect mBgPadding;
	private float minHwclTipTextSize = MIN_HWCL_TIP_TEXT_SIZE;

	private HorizontalViewClickListener listener;

  private GestureDetector gestureDetector;

  // cached objects for use in the inner drawing method
  private Paint mPaint;
  /**
   * Taken once from the paint at its initial text size and reused for the baseline in onDraw.
   */
  private int mFontDescent;

  /**
   * Set by setListOfWords when any entry scanned before the default word carries the lock flag.
   */
  private boolean mIsLocked;

  /**
   * Sets up the shared paint and a gesture detector whose callbacks act on the same scroll and
   * selection state as onTouchEvent.
   */
  public HorizontalChoiceView(Context context, AttributeSet attrs) {
       super(context, attrs);
       mPaint = new Paint();
       mPaint.setAntiAlias(true);
       mPaint.setTextSize(getResources().getDimension(R.dimen.choicewindow_font_default));
       mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
       mPaint.setStrokeWidth(0);
       mFontDescent = (int) mPaint.descent();
       minHwclTipTextSize = MIN_HWCL_TIP_TEXT_SIZE * context.getResources().getDisplayMetrics().density;

       // A plain View skips onDraw unless this flag is cleared.
       setWillNotDraw(false);
       setHorizontalScrollBarEnabled(false);
       setVerticalScrollBarEnabled(false);

        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
               @Override
               public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                  synchronized(choiceWords){
                  int measuredWidth = getWidth();
                  // A drag counts as scrolling only when one callback's movement is mostly
                  // horizontal and larger than 20 px; once set, the following release does not
                  // click.
                  if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > MIN_X_MOVEMENT_SCROLLING)
                  {
                     mIsScrolling = true;
                  }
                  // distanceX is the previous x minus the current x, so dragging the finger left
                  // gives a positive value and scrolls toward later words.
                  int destX = getScrollX() + (int)distanceX;

                  if (destX < 0)
                  {
                     destX = 0;
                  }

                  // Special Case for Swipe quickly to scroll - should stop if reached the end
                  if (distanceX > 0 && measuredWidth + destX > totalWidth)
                  {
                     destX -= (int)distanceX;
                  }

                  // Keeping the target equal to the new position stops onDraw from animating back
                  // to an old target.
                  mTargetScrollX = destX;
                  scrollTo(destX, getScrollY());

                  invalidate();
               }
               return false;
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
               synchronized(choiceWords){
                  boolean doClick = true;
                  // No visible range was recorded when the touch began, so there is nothing to
                  // align to.
                  if (mLastDrawnOnTouch == -1 || mFirstDrawnOnTouch == -1)
                  {
                     return doClick;
                  }

                  // Don't allow scrolling if all content fits in the view or if it is too slow
                  if (totalWidth < getWidth())
                  {
                     doClick = true;
                  }
                  else if (velocityX < 100 && velocityX > -100)
                  {
                     doClick = true;
                  }
                  else
                  {
                     mIsScrolling = true;
                     // Flings snap to word edges: with a 300 px view, 900 px of words and the last
                     // visible word at 500, a leftward fling scrolls to 500; if that word were at
                     // 700 it would clamp to 900-300=600.
                     int destX = 0;
                     // scroll left, so align to the right
                     if (velocityX < 0)
                     {
                        if (mWordOffsetX[mLastDrawnOnTouch] + getWidth() > totalWidth)
                        {
                           destX = totalWidth - getWidth();
                        }
                        else
                        {
                           destX = mWordOffsetX[mLastDrawnOnTouch];
                        }
                     }
                     else // scroll right, so align to right
                     {
                        // Bring Start to almost as beginning as possible;
                        int idx = mWordOffsetX[mFirstDrawnOnTouch + 1] - getWidth();
                        destX = idx < 0 ? 0 : idx;
                     }
                     mTargetScrollX = destX;
                     scrollTo(destX, getScrollY());

                     invalidate();
                     doClick = false;
                  }
                  return doClick;
               }
            }

            @Override
            public void onLongPress(MotionEvent e) {
               synchronized(choiceWords){
                  // Only fires while a word is under the finger and the touch has not become a
                  // drag.
                  if (mSelectedIndex != -1 && !mIsScrolling) {
                     if (listener != null) {
                        boolean result = listener.onHorizontalViewLongPressed(parentContainer, mSelectedIndex);
                        if (result) {
                           // Clearing the selection and the down position makes the later
                           // ACTION_UP see SELECTING_NONE, so the long press is not followed by a
                           // click.
                           mSelectedIndex = -1;
                           downY = downX = -1;

                           // An existing touch action should get clobbered by this long click
                           invalidate();
                        }
                     }
                  }
               }
            }
	    });
  }
	
  public int getTotalWidth() {
	  return totalWidth;
  }

  public void setChoiceWidth(int choiceWidth) {
	this.choiceWidth = choiceWidth;
  }
  
  /**
   * Stores the callbacks and theme and resolves all text colours from it; must run before any
   * words are set or drawn.
   */
  public void setIME(HorizontalChoiceViewContainer parentContainer, HorizontalViewClickListener listener, HwclTheme theme, SwypeCore swypeCore) {
	this.parentContainer = parentContainer;
    this.listener = listener;
    this.theme = theme;
    setBackgroundResource(theme.getBackgroundResource());
    Resources res = getResources();
    plainTextColor = res.getColor(theme.getPlainTextColorId());
    defaultWordColor = res.getColor(theme.getDefaultWordColorId());
    pressedWordColor = res.getColor(theme.getPressedWordColorId());
    customTextColor = res.getColor(theme.getJapaneseSpellingTextColorId());
    nwpWordColor = res.getColor(theme.getNWPWordColorId());
    // Optional setting 53 holds the default word colour
    defaultWordColor = swypeCore.getOptionalSettingInt(53, defaultWordColor) | 0xff000000;
  }
  
  public int getNumberOfChoiceWords() {
	  return choiceWords.size();
  }

  /**
   * Replaces the list: clears old state, stores words and their properties, splits an icon tip
   * into pieces, sets the font size, measures slots and finds the default word. Null words leave
   * the view empty, and the scroll always returns to the start.
   */
  public void setListOfWords(List<CharSequence> words, List<Integer> candidateTypes) {
    clear();
    mDefaultIndex = -1;
    mIsLocked = false;

    if(words != null) {
        synchronized(choiceWords){
           mSelectedIndex = -1;
           choiceWords.addAll(words);
           if(candidateTypes != null) {
              for(int i = 0; i < candidateTypes.size(); i++)
              {
                 properties.add(new CandidateProperty(candidateTypes.get(i)));
              }
           }

           mIsLocked = false;
           int count = properties.size();
           // Pads with CANDIDATE_TYPE_NONE so properties.get(i) is valid for every word even when
           // fewer types than words are given.
           int sizeDiff = choiceWords.size() - count;
           for (int i = sizeDiff; i > 0; i--)
           {
              properties.add(new CandidateProperty(CandidateProperty.CANDIDATE_TYPE_NONE));
           }

           if ( choiceWords.size() > 0)
           {
              final int resId;
              // The font size is chosen only from the first candidate's type and applies to the
              // whole row.
              switch (properties.get(0).getCandidateType())
              {
                 case CandidateProperty.CANDIDATE_TYPE_CHINESE_TEXT:
                    resId = R.dimen.chinese_candidate_font_default;
                    break;
                 case CandidateProperty.CANDIDATE_TYPE_JAPANESE_TEXT:
                    resId = R.dimen.japanese_candidate_font_default;
                    break;
                 default:
                    resId = R.dimen.choicewindow_font_default;
              }

              // Only the first word is checked for a tip.
              if (properties.get(0).hasProperty(CandidateProperty.CANDIDATE_FORMAT_HWCL_TIP))
              {
                 String tip = choiceWords.get(0).toString();
                 if (tip.contains(SWYPE_KEY_ICON))
                 {
                    // The marker has no regex metacharacters, so it splits literally and trailing
                    // empty pieces are dropped: "Press %ICON%" yields one piece (icon trailing),
                    // "%ICON% to type" yields an empty first piece (icon leading), and "Hold
                    // %ICON% then" yields two texts with the icon between them. Only the first two
                    // pieces are used.
                    String tipStr[] = tip.split(SWYPE_KEY_ICON);
                    if (tipStr.length == 1)
                    {
                       choiceWords.set(0, tipStr[0].trim());
                       hwclTipIconPosition = HWCL_ICON_POSITION_TRAILING;
                    }
                    else if (tipStr.length > 1)
                    {
                       if (tipStr[0].equals(""))
                       {
                          choiceWords.set(0, tipStr[1].trim());
                          hwclTipIconPosition = HWCL_ICON_POSITION_LEADING;
                       }
                       else
                       {
                          hwclTipIconPosition = HWCL_ICON_POSITION_BETWEEN;
                          choiceWords.set(0, tipStr[0].trim());
                          choiceWords.add(1, tipStr[1].trim());
                          // The second text piece becomes its own word and shares the same
                          // CandidateProperty object, so it is measured and drawn as a tip too.
                          properties.add(1, properties.get(0));
                       }
                    }
                 }
              }

              // The paint size has to be set before measuring, so slot widths match what onDraw
              // renders.
              mPaint.setTextSize(getResources().getDimension(resId));
              calculateWordBoundaries();

              mDefaultIndex = -1;
              // Stops at the first default-type word, so a lock flag only counts when it appears
              // on an entry before that word.
              for(int i = 0; i < properties.size(); i++)
              {
                 if (properties.get(i).hasProperty(CandidateProperty.CANDIDATE_FORMAT_LOCK_ICON))
                 {
                    mIsLocked = true;
                 }
                 else if (properties.get(i).getCandidateType() == CandidateProperty.CANDIDATE_TYPE_DEFAULT_WORD)
                 {
                    mDefaultIndex = i;
                    break;
                 }
              }
           }
        }
    }

    // A new list always starts scrolled to the left, with no pending animation.
    scrollTo(0, getScrollY());
    mTargetScrollX = 0;
    invalidate();
  }

  /**
   * Lays the words end to end, so each word's offset is the sum of the slot widths before it, and
   * sets totalWidth. A slot is text width plus padding on both sides, raised to a fifth of
   * choiceWidth when smaller (for example 100 px for choiceWidth 500) unless the word is a tip. A
   * null word gets a zero-width slot at the running offset.
   */
  private void calculateWordBoundaries()
  {
     final int MIN_CHOICE_WIDTH = choiceWidth/5;
     if (mLock == null){
        mLock = getResources().getDrawable(theme.getLockDrawableId());
     }

     if (mAddWord == null){
        mAddWord = getResources().getDrawable(theme.getAddWordDrawable());
     }

     if (mSwypeKeyIcon == null){
        mSwypeKeyIcon = getResources().getDrawable(theme.getSwypeKeyDrawable());
     }

     int offsetX = 0;
     int hwclTipIndex = -1;

     for( int i = 0; i < choiceWords.size(); i++)
     {
        CharSequence word = choiceWords.get(i);
        CandidateProperty property = properties.get(i);
        int candidateType = property.getCandidateType();
        if (word == null)
        {
           mWordWidth[i] = 0;
           mTextWidth[i] = 0;
           mWordOffsetX[i] = offsetX;
        }
        else
        {
           int wordWidth = 0;
           int textWidth = 0;
           if (!property.hasProperty(CandidateProperty.CANDIDATE_FORMAT_LOCK_ICON))
           {
              // Default and exact-tapped words and tips are measured in bold, as onDraw draws
              // them, so the slot fits the bold text.
              Typeface typeFace = Typeface.defaultFromStyle(Typeface.NORMAL);
              if (candidateType == CandidateProperty.CANDIDATE_TYPE_DEFAULT_WORD
                    ||
                  candidateType == CandidateProperty.CANDIDATE_TYPE_EXACT_TAPPED_WORD)
              {
                  typeFace = Typeface.DEFAULT_BOLD;
              }
              else if (property.hasProperty(CandidateProperty.CANDIDATE_FORMAT_HWCL_TIP))
              {
                  typeFace = Typeface.DEFAULT_BOLD;
              }

              mPaint.setTypeface(typeFace);
              int addPadding = 0;
              boolean isAddWord = property.hasProperty(CandidateProperty.CANDIDATE_FORMAT_ADD_WORD);
              if (isAddWord)
              {
                 // Add-word slots reserve room for the icon plus one padding gap ahead of the
                 // text.
                 addPadding = mAddWord.getIntrinsicWidth() + WORD_PADDING_X;
              }

              // Fallback logic to reduce text size if it is too large we do this for
              // add words and swype tips
              if (isAddWord ||
                 property.hasProperty(CandidateProperty.CANDIDATE_FORMAT_HWCL_TIP))
              {
                 // Holds the view's width; it is 0 before layout, in which case shrinking is
                 // skipped until onLayout measures again.
                 float totalHeight = getWidth();
                 if (totalHeight != 0)
                 {
                    float currentTextSize = mPaint.getTextSize();
                    // Measures all words joined together, so the combined text must fit the view
                    // width, not just this word.
                    String text = TextUtils.join("", choiceWords);
                    float tipIconPadding = hwclTipIconPosition == HWCL_ICON_POSITION_NONE ?
                          addPadding : mSwypeKeyIcon.getIntrinsicWidth();
                    tipIconPadding += WORD_PADDING_X * 2;

                    // Steps the size down 2 px at a time until the text plus icon and padding
                    // fits, or until the size falls below the density-scaled minimum. The smaller
                    // size stays on the shared paint for later words and for onDraw until
                    // setListOfWords sets it again.
                    while(currentTextSize >= minHwclTipTextSize && mPaint.measureText(text) + tipIconPadding >= totalHeight)
                    {
                       currentTextSize = currentTextSize - 2;
                       mPaint.setTextSize(currentTextSize);
                    }
                 }
              }

              textWidth = (int)(addPadding + mPaint.measureText(word, 0, word.length()));
              wordWidth = textWidth + WORD_PADDING_X * 2;
           }
           else
           {
              // A locked entry shows only the lock icon, so its slot is the icon width plus
              // padding.
              textWidth = mLock.getIntrinsicWidth();
              wordWidth = textWidth + WORD_PADDING_X * 2;
           }

           // Exclude swype tips from minimum width fitting
           if (wordWidth < MIN_CHOICE_WIDTH && !property.hasProperty(CandidateProperty.CANDIDATE_FORMAT_HWCL_TIP))
           {
              wordWidth = MIN_CHOICE_WIDTH;
           }
           mWordWidth[i] = wordWidth;
           mTextWidth[i] = textWidth;
           mWordOffsetX[i] = offsetX;
           offsetX += wordWidth;

           // If several words carry the fill flag, the last one wins.
           if(property.hasProperty(CandidateProperty.CANDIDATE_FORMAT_FILL_SCREEN)) {
              hwclTipIndex = i;
           }
        }
     }

     if (hwclTipIconPosition != HWCL_ICON_POSITION_NONE)
     {
        // The tip icon has no slot of its own; its width is added to the total only.
        offsetX += mSwypeKeyIcon.getIntrinsicWidth();
     }

     totalWidth = offsetX;

     // When the row is narrower than the view, the fill word's slot widens by the gap and later
     // words shift right: a 480 px view with 400 px of words adds 80 px, making the total 480.
     if (totalWidth < getWidth() && hwclTipIndex != -1 ) {
        int extraPadding = getWidth() - totalWidth;
        mWordWidth[hwclTipIndex] += extraPadding;

        for (int i = hwclTipIndex + 1; i < choiceWords.size(); i++)
        {
           mWordOffsetX[i] += extraPadding;
        }
        totalWidth = offsetX + extraPadding;
     }
  }

  public int getDefaultIndex() {
		return mDefaultIndex;
  }

  @Override
  protected void onDraw(Canvas canvas) {
	  // Paints every visible word left to right: tapped and selection highlights, text in its
	  // chosen colour and typeface, add-word, tip and lock icons, and dividers. Along the way it
	  // records the first and last visible indices and steps any pending scroll animation.
	  if (canvas == null) {return;}
	  super.onDraw(canvas);
	  
	  // Baseline that roughly centres the text vertically: height 60, text size 30 and descent 7
	  // give 41.
	  int textY = (int)(getHeight() + mPaint.getTextSize() - mFontDescent)/2;
	  mBgPadding = new Rect(0,0,0,0);
	  if(getBackground() != null) {
		  getBackground().getPadding(mBgPadding);
	  }
	  
	  if(mDivider == null) {
		  mDivider = getResources().getDrawable(theme.getDividerDrawableId());
		  // Bounds are set once, when the divider is first loaded, from the height and padding at
		  // that moment; each draw only translates it.
		  mDivider.setBounds(0, mBgPadding.top, mDivider.getIntrinsicWidth(), getHeight() - mBgPadding.bottom);
	  }
	  
	  if(mSelectionHighlight == null) {
		  mSelectionHighlight = getResources().getDrawable(theme.getPressedDrawableId());
	  }
	  
	  if (tappedHighlight == null) {
		  tappedHighlight = getResources().getDrawable(theme.getTappedDrawableId());
	  }
	  
  	  if (mLock == null){
        mLock = getResources().getDrawable(theme.getLockDrawableId());    	  
      }
  	  if (mAddWord == null){
  		    mAddWord = getResources().getDrawable(theme.getAddWordDrawable());
  	  }

	  mLastDrawnIndex = -1;
	  mFirstDrawnIndex = -1;
      synchronized(choiceWords){
	
		  int wordLeftX = 0;
		  final int selectionType = getSelectionType();
		  // Caps the loop at the geometry arrays' capacity.
		  final int size = Math.min(MAX_WORD_COUNT, choiceWords.size());
		  final int scrollX = getScrollX();
		  for(int i = 0; i < size ; i++) {
			  CharSequence word = choiceWords.get(i);
			  if(word == null){ continue;}

			  final int wordWidth = mWordWidth[i]; // Only considered clickable width
			  final int textWidth = mTextWidth[i]; // Length of actual text - whitespace is kept left

			  final CandidateProperty property = properties.get(i);
              int candidateType = property.getCandidateType();
			  final boolean isExactTappedWord = candidateType == CandidateProperty.CANDIDATE_TYPE_EXACT_TAPPED_WORD;

			  if (isExactTappedWord)
			  {
				  // Exact-tapped highlights are drawn whenever the slot overlaps the visible
				  // range, before the visible indices are recorded.
				  if (wordLeftX + wordWidth >= scrollX && wordLeftX < getWidth() + scrollX) {
					  canvas.translate(wordLeftX, 0);
					  tappedHighlight.setBounds(0, mBgPadding.top, wordWidth, getHeight() - mBgPadding.bottom);
					  tappedHighlight.draw(canvas);
					  canvas.translate(-wordLeftX, 0);
				  }
			  }

			  // A word counts as visible when its right edge is at or past the scroll position and
			  // its left edge is inside the view.
			  if (wordLeftX + wordWidth >= scrollX && wordLeftX + 1 < getWidth() + scrollX) {
				  if(mFirstDrawnIndex == -1) {
					  mFirstDrawnIndex = i;
				  }
				  mLastDrawnIndex = i;

				  final boolean isNonInteractive = property.hasProperty(CandidateProperty.CANDIDATE_FORMAT_NON_INTERACTIVE); 
				  // Non-interactive words are never highlighted; otherwise either the touched word
				  // or, when the finger was released below the view, the default word is pressed.
				  final boolean pressIt = selectionType == SELECTING_INDEX && i == mSelectedIndex && !isNonInteractive ||
						  selectionType == SELECTING_DEFAULT && i == mDefaultIndex && !isNonInteractive;
				  if (pressIt) {
					  canvas.translate(wordLeftX, 0);
					  mSelectionHighlight.setBounds(0, mBgPadding.top, wordWidth, getHeight() - mBgPadding.bottom);
					  mSelectionHighlight.draw(canvas);
					  canvas.translate(-wordLeftX, 0);
				  } 

				  wordStrBuffer.setLength(0);
				  wordStrBuffer.append(word);

				  // Replace tabs with spaces before drawing
				  for(int x = 0; x < wordStrBuffer.length(); x++)
				  {
				     if (wordStrBuffer.charAt(x) == '\t')
				     {
				        wordStrBuffer.setCharAt(x, ' ');
				     }
				  }

				  // Draw the word or lock
				  if(!property.hasProperty(CandidateProperty.CANDIDATE_FORMAT_LOCK_ICON)) {
					  final boolean defaultWord = i == mDefaultIndex;
					  Typeface typeFace;
					  if (defaultWord) {
						  typeFace = Typeface.defaultFromStyle(Typeface.BOLD);
					  } else {
						  typeFace = Typeface.defaultFromStyle(Typeface.NORMAL);
					  }
					  // Colour precedence: pressed, then default, then plain; the type-specific
					  // colours below override all of these.
					  int wordColor = plainTextColor;

						  if (pressIt)
						  {
							  wordColor = pressedWordColor;
						  }
						  else if (defaultWord)
						  {
							  wordColor = defaultWordColor;
						  }

					    // This excludes other types that could have Chinese or Japanese candidate types
						if(candidateType == CandidateProperty.CANDIDATE_TYPE_JAPANESE_SPECIAL)
						{
						  wordColor = customTextColor;
						}
						else if (candidateType == CandidateProperty.CANDIDATE_TYPE_NWP)
						{
						   wordColor = nwpWordColor;
						}
						else if (property.hasProperty(CandidateProperty.CANDIDATE_FORMAT_HWCL_TIP))
						{
						   wordColor = defaultWordColor;
						   typeFace = Typeface.defaultFromStyle(Typeface.BOLD);

						}
						
						mPaint.setColor(wordColor);
						mPaint.setTypeface(typeFace);
						// Centres the text block in its slot; for add-word entries textWidth
						// includes the icon and gap, so icon and text are centred together.
						int textPositionOffset = (wordWidth - textWidth)/2;

						if (property.hasProperty(CandidateProperty.CANDIDATE_FORMAT_ADD_WORD))
						{
                  int addIconWidth = mAddWord.getIntrinsicWidth();
                  int addIconHeight = mAddWord.getIntrinsicHeight();
                  int addIconOffset = (getHeight() - addIconHeight)/2;

                  mAddWord.setBounds(0, addIconOffset, addIconWidth, addIconHeight + addIconOffset);
                  canvas.translate(textPositionOffset,0);
                  mAddWord.draw(canvas);
                  canvas.translate(-textPositionOffset,0);

                  // Moves the text start past the icon and its gap.
                  textPositionOffset += addIconWidth + WORD_PADDING_X;
						}
						else if (property.hasProperty(CandidateProperty.CANDIDATE_FORMAT_HWCL_TIP))
						{
						   if (i == 0)
						   {
						      // Center the first position if it is possible to do something
						      if (totalWidth < getWidth())
						      {
						         // This shift stays in wordLeftX, so it moves every later word by
						         // the same amount and the whole tip row is centred.
						         wordLeftX += (getWidth() - totalWidth)/2;
						      }

						      if (hwclTipIconPosition == HWCL_ICON_POSITION_LEADING)
						      {
						         drawIcon(canvas, wordLeftX);
						         // Advancing wordLeftX past the icon makes room for it before the
						         // text and for the rest of the row.
						         wordLeftX += mSwypeKeyIcon.getIntrinsicWidth();
						      }
						   }
						   else if (i == 1 && hwclTipIconPosition == HWCL_ICON_POSITION_BETWEEN)
						   {
						      drawIcon(canvas, wordLeftX);
						      wordLeftX += mSwypeKeyIcon.getIntrinsicWidth();
						   }
						}

						canvas.drawText(wordStrBuffer, 0, wordStrBuffer.length(), textPositionOffset + wordLeftX, textY, mPaint);

                  if (candidateType != CandidateProperty.CANDIDATE_TYPE_EXACT_TAPPED_WORD // For Exact taps no dividers should be drawn
                        && !property.hasProperty(CandidateProperty.CANDIDATE_FORMAT_HWCL_TIP) // For HWCL Tips no dividers are drawn
                        )
                  {
                     // The divider sits at the slot's right edge.
                     canvas.translate(wordWidth + wordLeftX,0);
                     mDivider.draw(canvas);
                     canvas.translate(-(wordWidth + wordLeftX),0);
                  }
					} else {
						// The lock icon is right-aligned within its slot.
						final int lockIconWidth = mLock.getIntrinsicWidth() + WORD_PADDING_X * 2;
						canvas.translate(wordLeftX + (wordWidth - lockIconWidth), 0);
						mLock.setBounds(0, mBgPadding.top, lockIconWidth, getHeight() - mBgPadding.bottom);
						mLock.draw(canvas);
						canvas.translate(-(wordLeftX + (wordWidth - lockIconWidth)), 0);
                  canvas.translate(wordLeftX + wordWidth,0);
						mDivider.draw(canvas);
                  canvas.translate(-(wordLeftX + wordWidth),0);
					}
			  }
			  // Advances by the slot width whether or not the word was visible, so positions stay
			  // in step with mWordOffsetX apart from the tip shifts above.
			  wordLeftX += wordWidth;
		  }

                // If there is a imbedded icon at the end we need to draw it
                if (hwclTipIconPosition == HWCL_ICON_POSITION_TRAILING)
                {
                  // After the loop wordLeftX is at the end of the last slot, so the icon goes
                  // right after the tip text.
                  drawIcon(canvas, wordLeftX);
                }

		  // scrollToTarget calls invalidate, so the next frame takes another step until the target
		  // is reached.
		  if(mTargetScrollX != getScrollX()) {
			  scrollToTarget();
		  }
      }
  }

   /**
    * Draws the tip icon vertically centred, with its left edge at tipLeftX in content coordinates.
    */
   private void drawIcon(Canvas canvas, int tipLeftX)
   {
      int iconWidth = mSwypeKeyIcon.getIntrinsicWidth();
      int iconHeight = mSwypeKeyIcon.getIntrinsicHeight();
      int iconOffset = (getHeight() - iconHeight) / 2;

      mSwypeKeyIcon.setBounds(0, iconOffset, iconWidth, iconHeight + iconOffset);
      canvas.translate(tipLeftX, 0);
      mSwypeKeyIcon.draw(canvas);
      canvas.translate(-tipLeftX, 0);
   }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
    	
        // Records the latest position on every event, because getSelectionType compares it against
        // the down position.
        final int action = me.getAction();

		lastX = me.getX();
		lastY = me.getY();

       if (action == MotionEvent.ACTION_DOWN)
       {
           mIsScrolling = false;
           downX = me.getX();
           downY = me.getY();

           synchronized(choiceWords){
               // Freezes the visible range for the fling callback, since onDraw keeps rewriting
               // the live values while scrolling.
               mFirstDrawnOnTouch = mFirstDrawnIndex;
               mLastDrawnOnTouch = mLastDrawnIndex;
               mSelectedIndex = -1;

               if (downX >= 0)
               {
                   int pressedX = (int)downX + getScrollX();
                   final int size = choiceWords.size();
                   // Offsets ascend, so the first interactive word whose right edge lies past the
                   // touch is the one under the finger, or the next interactive word if that one
                   // is non-interactive. A touch past the last slot selects nothing.
                   for(int i = 0; i < size ; i++) {
                      if (pressedX < mWordOffsetX[i] + mWordWidth[i] && !properties.get(i).hasProperty(CandidateProperty.CANDIDATE_FORMAT_NON_INTERACTIVE))
                      {
                         mSelectedIndex = i;
                         break;
                      }
                   }
               }
           }
           invalidate();
       }
       else if (action == MotionEvent.ACTION_UP){

       	final int selectionType = getSelectionType();
           boolean doClick = true;
           CharSequence selectedWord = null;
           // Do final action and reset scroll
          synchronized(choiceWords){
            // Releasing below the view commits the default word; the listener then receives index
            // -1 together with that word. With no default word nothing is sent.
            if (selectionType == SELECTING_DEFAULT) {
				mSelectedIndex = -1;
				if(mDefaultIndex != -1) {
					selectedWord = choiceWords.get(mDefaultIndex);
				} else {
					doClick = false;
					selectedWord = "";
				}
              } 
				else if (selectionType == SELECTING_INDEX && mSelectedIndex != -1) {
                    selectedWord = choiceWords.get(mSelectedIndex);
             
					// A tap on a partly hidden edge word scrolls it into view instead of clicking.
					// Left case: a 100 px word at 200 has a 20 px threshold, so scroll 230 is past
					// 220 and jumps back to 200.
					if(mSelectedIndex == mFirstDrawnIndex && mFirstDrawnIndex != mLastDrawnIndex) {
					  int leftThreshold = (int) ( mWordWidth[mFirstDrawnIndex] * (1 - PERCENT_WORD_SHOW));
					  if(getScrollX() > (mWordOffsetX[mFirstDrawnIndex] + leftThreshold)) {
							  mTargetScrollX = mWordOffsetX[mFirstDrawnIndex];
							  scrollTo(mTargetScrollX, getScrollY());
							  doClick = false;
						  }
					  } else if (mSelectedIndex == mLastDrawnIndex && mFirstDrawnIndex != mLastDrawnIndex) { 
						  // Right case: view 300, word at 500 with width 100, scroll 250 gives
						  // 500+80-250=330, which exceeds 300, so the scroll moves to
						  // 500+100-300=300.
						  if(mWordOffsetX[mLastDrawnIndex] + (int)(mWordWidth[mLastDrawnIndex] * PERCENT_WORD_SHOW) - getScrollX() > getWidth()) {
							  mTargetScrollX = mWordOffsetX[mLastDrawnIndex] + mWordWidth[mLastDrawnIndex] - getWidth();
							  scrollTo(mTargetScrollX, getScrollY());
							  doClick = false;
						  }
					  }
              }
              else {
                  doClick = false;
              }
           }



			if(doClick && listener != null) {
              listener.onHorizontalViewClicked(parentContainer, mSelectedIndex, selectedWord);
			}
			// Every release clears the selection and the down position, so the next touch starts
			// from SELECTING_NONE.
			mSelectedIndex = -1;
			downY = downX = -1;
            requestLayout();
			invalidate();
        }
        
        // The detector sees each event after this method's own handling, including the ACTION_UP
        // that already cleared the selection; returning true keeps the rest of the gesture coming
        // here.
        gestureDetector.onTouchEvent(me);
        return true;
    }

    private int getSelectionType()
    {
		// Down (50,20) and last (80,25) give dx 30 and dy 5, a horizontal drag, so the result is
		// SELECTING_NONE. A released position below the bottom edge selects the default word
		// instead.
		final double lastDeltaX = Math.abs(lastX - downX);
		final double lastDeltaY = Math.abs(lastY - downY);
		if ((mIsScrolling) ||
			(lastDeltaX >= MIN_X_MOVEMENT_SCROLLING && lastDeltaY < lastDeltaX) ||
			     downX == -1 || downY == -1) {
			return SELECTING_NONE;
		} else if(lastY > getHeight()) {
			return SELECTING_DEFAULT;
		} else {
			return SELECTING_INDEX;
		}
    }

	/**
	 * Empties both parallel lists and resets selection, default index, touch snapshot, total
	 * width, icon position and the offset and slot arrays.
	 */
	private void clear() {
      synchronized(choiceWords){
		  choiceWords.clear();
		  properties.clear();
		  mSelectedIndex = -1;
		  mDefaultIndex = -1;
		  mLastDrawnOnTouch = -1;
		  mFirstDrawnOnTouch = -1;
		  totalWidth = 0;
		  hwclTipIconPosition = HWCL_ICON_POSITION_NONE;
		  invalidate();
		  Arrays.fill(mWordWidth, 0);
		  Arrays.fill(mWordOffsetX, 0);
      }
	}
	
	public List<CharSequence> getWords() {
      synchronized(choiceWords){
		  // Returns a read-only view over the live list, so later changes show through it; the
		  // lock is held only while the wrapper is created.
		  return Collections.unmodifiableList(choiceWords);
      }
	}
	
	
	@Override
	public int computeHorizontalScrollRange() {
	    return totalWidth;
	}
	
	/**
	 * Moves at most 30 px toward mTargetScrollX and lands exactly on it: from 0 toward 75 it goes
	 * to 30, 60, then 75, asking for layout on the last step.
	 */
	private void scrollToTarget()
	{
		boolean needLayout = false;
		if(mTargetScrollX > getScrollX()) {
			int scrollX = getScrollX() + SCROLL_FRAME_PIXEL_STEP;
			if(scrollX >= mTargetScrollX) {
				scrollX = mTargetScrollX;
				needLayout = true;
			}
			scrollTo(scrollX, getScrollY());
			if(needLayout) { requestLayout(); }
		} else { 
			int scrollX = getScrollX() - SCROLL_FRAME_PIXEL_STEP;
			if(scrollX <= mTargetScrollX) {
				scrollX = mTargetScrollX;
				needLayout = true;
			}
			scrollTo(scrollX, getScrollY());
			if(needLayout) { requestLayout(); }
		}
		invalidate();
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
	    super.onLayout(changed, l, t, r, b);
        // Only a change in size or position triggers work here.
        if(!changed || choiceWords == null) {return;}
        
        synchronized(choiceWords){
		  mDefaultIndex = -1;
		  mSelectedIndex = -1;
          if(choiceWords.size() > 0) {
              // Widths are measured again, since tip shrinking and the fill word depend on the new
              // view width.
              calculateWordBoundaries();
        		
              // Finds the first default-type word again; mIsLocked is left as setListOfWords set
              // it.
              for(int i = 0; i < choiceWords.size() ; i++) {
				  if (properties.get(i).getCandidateType() == CandidateProperty.CANDIDATE_TYPE_DEFAULT_WORD)
				  {
					  mDefaultIndex = i;
					  break;
				  }
			  }
          }          

	      // Any layout change also resets the scroll to the start and cancels a pending animation.
	      scrollTo(0, getScrollY());
	      mTargetScrollX = 0;        
        }
	}

	public boolean isLocked()
	{
		return mIsLocked;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       	super.onMeasure(widthMeasureSpec,heightMeasureSpec);
       	// Width always comes from setChoiceWidth, whatever the parent offers; the height takes the
       	// spec's size regardless of its mode.
       	int measuredWidth = choiceWidth;
		setMeasuredDimension(measuredWidth, MeasureSpec.getSize(heightMeasureSpec));
	}
}
