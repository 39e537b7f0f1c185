/*
 * Shows tutorial text and back, next and end buttons in a non-focusable popup placed above a point
 * in the input view's window. The constructor builds the popup once. After that, setText followed
 * by show makes text appear, and each show sizes the window from the current text through
 * chooseSize. Button clicks hide the popup and forward to the owning Tutorial, while enableButton
 * and onTracePath change buttons or background and redisplay at the position last stored by show.
 */
package com.solnelio.android.inputmethod;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnelio.android.jni.SwypeCore;

public class Bubble
{

    /**
     * Alpha values for Drawable.setAlpha on its 0 to 255 scale: 238 keeps the bubble nearly
     * opaque, while the trace value below makes it about half transparent.
     */
    private static final int BUBBLE_BG_DEFAULT_TRANSPARENCY = 238;
    private static final int BUBBLE_BG_TRACE_TRANSPARENCY = 136;

    Bubble (Context context, Tutorial tutorial, View inputView)
    {
        this.context = context;
        this.tutorial = tutorial;
        this.inputView = inputView;

        // Calculate sizes.
        // This uses the full display size rather than the input window size; in fullscreen the
        // input window will be smaller than the display.
        WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        // Use 90% of screen size for width
        int width = d.getWidth();
        // For example, a 1080 px display gives a 972 px bubble; this value is both the fixed popup
        // width and the wrap limit in chooseSize.
        this.width = (int)(width * 0.9);
        this.gravity = Gravity.LEFT | Gravity.TOP;

        // Create the window.
        this.window = new PopupWindow(context);

        // Removing the popup's own background leaves the bubble drawable set on bubbleView as the
        // only visible frame.
        window.setBackgroundDrawable(null);
        LayoutInflater inflate = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        bubbleBackground = context.getResources().getDrawable(R.drawable.bubble);
        bubbleBackground.setAlpha(BUBBLE_BG_DEFAULT_TRANSPARENCY);

        bubbleBackgroundLight = context.getResources().getDrawable(R.drawable.bubble_light);

        this.bubbleView = inflate.inflate(R.layout.bubbletext, null);
        bubbleView.setBackgroundDrawable(bubbleBackground);

        // Clear the view.
        textView = (TextView)bubbleView.findViewById(R.id.tutorial_text);
        this.text = "";
        textView.setText(text);

        window.setContentView(bubbleView);
        // Not focusable, so key input stays with the input view; touchable, so the three buttons
        // still receive clicks.
        window.setFocusable(false);
        window.setTouchable(true);
        window.setOutsideTouchable(false);

        buttonPanel = bubbleView.findViewById(R.id.tutorial_buttons);

        backButton = (ImageView)buttonPanel.findViewById(R.id.tutorial_button_back);
        backButton.setClickable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tutorialStepBack();
            }
        });

        nextButton = (ImageView)buttonPanel.findViewById(R.id.tutorial_button_next);
        nextButton.setClickable(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tutorialStepNext();
            }
        });

        endButton = (ImageView)buttonPanel.findViewById(R.id.tutorial_button_end);
        endButton.setClickable(true);
        endButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tutorialEnd();
            }
        });

        Drawable arrow = context.getResources().getDrawable(R.drawable.left_arrow);
        // The arrow drawable's intrinsic height stands in for the button panel height, which
        // chooseSize adds to every bubble height.
        buttonPanelHeight = arrow.getIntrinsicHeight();
    }

    /**
     * With replace false, txt is appended after the current text, and a null current text counts
     * as nothing; with replace true it becomes the whole text. The view updates at once, but the
     * window size only changes at the next show.
     */
    void setText(CharSequence txt, boolean replace)
    {
        // Put whole bubble together in a text view.
        SpannableStringBuilder newText = new SpannableStringBuilder();
        if (!replace && this.text != null) {
            newText.append(this.text);
        }
        newText.append(txt);

        this.text = newText;
        textView.setText(text);
    }

    /**
     * Wraps the text at width minus the horizontal paddings of the text view and container, sets
     * the window to full width and to vertical padding plus panel plus wrapped text height, and
     * returns that total. For example, width 972 with four 10 px paddings wraps at 932; three 40
     * px lines, 40 px padding and a 48 px panel give 208.
     */
    private int chooseSize (View parentView, CharSequence text, TextView tv)
    {
        int wid = tv.getPaddingLeft()
                       + tv.getPaddingRight()
                       + parentView.getPaddingLeft ()
                       + parentView.getPaddingRight ();

        int ht = tv.getPaddingTop()
                     + tv.getPaddingBottom()
                     + parentView.getPaddingTop ()
                     + parentView.getPaddingBottom ()
                     + buttonPanelHeight;

        // Determine the wrapped width and height of the text.
        int cap = width - wid;
        Layout l = new StaticLayout (text, tv.getPaint(), cap,
                             Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        float max = 0;
        for (int i = 0; i < l.getLineCount(); i++) {
            max = Math.max(max, l.getLineWidth(i));
        }

        // Fixed bubble.
        int textHeight = l.getHeight();
        window.setWidth(width);
        window.setHeight(ht + textHeight);
        return ht + textHeight;
    }

    void show(int posX, int posY)
    {
        positionX = posX;
        positionY = posY;
        int textHeight = chooseSize(bubbleView, text, textView);

        // The value from chooseSize is the whole window height, so the top edge sits that far
        // above posY plus both top paddings: posY 500, paddings 10 and 10, height 208 give 272.
        int i = posY - (textView.getPaddingTop() + bubbleView.getPaddingTop() + textHeight);

        // Something may have caused us to lose our input view. Try not to crash the input method
        // if this happens.
        if (inputView.getVisibility() == View.VISIBLE && inputView.getWindowVisibility() == View.VISIBLE)
        {
            // Any exception from update or showAtLocation is swallowed, leaving the bubble hidden
            // or where it was.
            try
            {
                // The constructor sets LEFT and TOP, so these shifts apply only if the field has
                // been changed: BOTTOM moves the bubble up by its height and RIGHT moves it left
                // by its width.
                if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
                {
                    i -= window.getHeight();
                }
                if ((gravity & Gravity.RIGHT) == Gravity.RIGHT)
                {
                    posX -= window.getWidth();
                }
                // A visible popup is moved and resized in place; otherwise it opens at absolute
                // coordinates in inputView's window.
                if (window.isShowing())
                {
                    window.update(posX, i, window.getWidth(), window.getHeight());
                }
                else
                {
                    window.showAtLocation(inputView, Gravity.NO_GRAVITY, posX, i);
                }
            }
            catch(Exception e)
            {}
        }
    }

    void hide()
    {
        if (window.isShowing())
        {
            window.dismiss();
        }
    }

    TextView getTextView()
    {
        return textView;
    }

    /**
     * Only the ordinals of BUTTON_NEXT and BUTTON_PREV map to a button; any other value changes
     * nothing.
     */
    synchronized void enableButton (int whichButton, boolean enable)
    {
        ImageView button = null;
        if (whichButton == SwypeCore.TutorialCallback.ButtonType.BUTTON_NEXT.ordinal())
        {
            button = nextButton;
        }
        else if (whichButton == SwypeCore.TutorialCallback.ButtonType.BUTTON_PREV.ordinal())
        {
            button = backButton;
        }

        if (button != null)
        {
            enableButton(button, enable);
        }
    }

    synchronized void enableButton(ImageView button, boolean enable)
    {
        // INVISIBLE rather than GONE keeps the button's slot, so the other buttons do not shift.
        button.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        button.setClickable(enable);
    }

    void refreshButtonDisplay()
    {
        buttonPanel.invalidate();
    }

    /***** START Tracepath control section *****/

    public synchronized void onTracePath(boolean isShowing, boolean isStarting)
    {
        // When the second argument is true, the background turns translucent, and if the first is
        // also true the button panel leaves the layout. When it is false, the panel returns and
        // the background is opaque again.
        boolean transparentBg = false;
        if (isStarting)
        {
            transparentBg = true;
            if (isShowing)
            {
                buttonPanel.setVisibility(View.GONE);
            }
        }
        else
        {
            transparentBg = false;
            buttonPanel.setVisibility(View.VISIBLE);
        }

        resetBackgroundTransparency(transparentBg);

        // Refresh the bubble window display entirely.
        if (window.isShowing())
        {
            // Dismissing first forces showAtLocation, rebuilding the popup with its new panel and
            // size at the last show position, which is -1, -1 if show never ran.
            window.dismiss();
        }
        show(positionX, positionY);
    }

    private void resetBackgroundTransparency(boolean transparent)
    {
        // With the light-background resource set, tracing swaps in the light drawable at the
        // default alpha; otherwise the single drawable switches its alpha between 238 and 136.
        if (context.getResources().getBoolean(R.bool.BUBBLE_LIGHT_BACKGROUND))
        {
            Drawable bg = null;
            if (transparent)
            {
                bg = bubbleBackgroundLight;
            }
            else
            {
                bg = bubbleBackground;
            }
            bg.setAlpha(BUBBLE_BG_DEFAULT_TRANSPARENCY);
            bubbleView.setBackgroundDrawable(bg);
        }
        else
        {
            bubbleBackground.setAlpha(transparent ? BUBBLE_BG_TRACE_TRANSPARENCY : BUBBLE_BG_DEFAULT_TRANSPARENCY);
            bubbleView.setBackgroundDrawable(bubbleBackground);
        }
    }

    /***** END Tracepath control section *****/

    private synchronized void tutorialStepBack()
    {
        // Each button handler hides the bubble before handing control to the Tutorial; a later
        // text or resume message shows it again.
        hide();
        tutorial.back();
    }

    private synchronized void tutorialStepNext()
    {
        hide();
        tutorial.next();
    }

    private synchronized void tutorialEnd()
    {
        hide();
        tutorial.stop();
    }

    // The popup window.
    PopupWindow window;
    Context     context;

    /** The text view of the tooltip */
    TextView       textView;

    /** The text inside the textView */
    CharSequence   text;

    /** The view holding the tooltip */
    private View   bubbleView;
    private Drawable bubbleBackground;
    private Drawable bubbleBackgroundLight;

    /** The view holding the popup for positioning purposes */
    View      inputView;

    /** Maximum width for tooltip */
    int width;

    /** Position of tooltip. */
    int positionX = -1;
    /**
     * Written by every show call and reused by onTracePath to redraw in place.
     */
    int positionY = -1;

    /** Gravity of border */
    int             gravity;

    Tutorial tutorial;
    private View buttonPanel;
    private ImageView backButton;
    private ImageView nextButton;
    private ImageView endButton;
    private int buttonPanelHeight;
}
