/*
 * Shows a paged tutorial inside a dialog whose pages are local HTML files in a web view, while the
 * native core decides which page follows each button press. Creation returns a progress dialog and
 * builds the tutorial AlertDialog behind it. Each finished page load rebuilds the button roles
 * from the first/last-page flags, swaps the progress dialog for the tutorial dialog and re-applies
 * button states. A Next or Prev press sets isRelaunchingDialog, so the dismissal that the button
 * click causes keeps the web view alive until the new page's load shows the dialog again. Cancel,
 * Help or any other dismissal detaches and destroys the web view.
 */
package com.solnelio.android.inputmethod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.solnelio.android.jni.SwypeCore;

public class TutorialDialog extends SwypeDialog implements DialogInterface.OnDismissListener
{
    /**
     * Built once by createTutorialDialog and reused for every page. After onDismiss destroys the
     * web view it cannot show pages again.
     */
    private AlertDialog tutorialDialog;

    /**
     * Returned by doCreateDialog, so it is what appears first. It is dismissed once the first page
     * has finished loading.
     */
    private ProgressDialog loadingDialog;

    private SwypeApplication app;

    private ViewGroup contentView;

    /**
     * Read by configureButtons and configureButtonsText. With 3, all three slots get a button.
     * With 2, the neutral slot (index 1) is skipped.
     */
    private int numberOfButtons;

    private WebView webView;

    /**
     * Cleared on every page load by configTutorialDialog and set by any click on a known button.
     * This lets onDismiss tell a button-driven close from a back press or outside touch.
     */
    private boolean isButtonPressed;

    private boolean onFirstPageTutorial;

    private boolean onLastPageTutorial;

    private Resources res;

    /**
     * When true, the negative button turns into Help on the last page. When false, it keeps Next
     * and enableDisableButtons disables it there.
     */
    private boolean showSwypeHelpOnLastPage;

    private boolean startedFromActivity;

    private DialogInterface.OnCancelListener cancelListener;

    static final String BASE_URL_STR = "file:///android_asset/tutorial/";

    static final String DEFAULT_MIME_TYPE = "text/html";
    static final String DEFAULT_ENCODING = "utf-8";
    static final boolean LAUNCHED_BY_CORE = true;
    static final boolean NOT_LAUNCHED_BY_CORE = false;

    /**
     * Holds the core's name for the current page, without path or extension. reloadHack reloads
     * this page.
     */
    private String activeTutorialPage;

    /* The loading dialog is shown until the first tutorial page has loaded */
    private static final int DIALOG_ID_LOADING = 1;
    private static final int DIALOG_ID_TUTORIAL = 2;
    /**
     * Chooses which dialog dismiss() and getDialog() act on. It changes from DIALOG_ID_LOADING to
     * DIALOG_ID_TUTORIAL only in replaceLoadingWithTutorialDialog.
     */
    private int currentDialogId;

    /**
     * Indexed by the BUTTON_FUNCTION_* constants. The two zero entries for Next and Prev are never
     * looked up, because getButtonText returns a single space for those functions.
     */
    private int[] button_labels = {0, 0, android.R.string.cancel, R.string.pref_help_swype_help_title};
    /**
     * Indexed by button slot (0 positive, 1 neutral, 2 negative, as in mapButtonToIndex). Each
     * entry holds a BUTTON_FUNCTION_* value.
     */
    private int[] button_functions = new int[3]; // 1 per button.
    private static final int BUTTON_FUNCTION_NEXT = 0;
    private static final int BUTTON_FUNCTION_PREV = 1;
    private static final int BUTTON_FUNCTION_CANCEL = 2;
    private static final int BUTTON_FUNCTION_HELP = 3;

    /**
     * Tells onDismiss whether the dismissal is part of a page change, in which case the web view
     * must survive for the next page. onDismiss clears it again.
     */
    private boolean isRelaunchingDialog = false;

    private boolean launchedByCore = false;

    private float defaultFontSize;

    private DialogInterface.OnShowListener dialogShowListener;
    private DialogInterface.OnClickListener dialogClickListener;

    public TutorialDialog(boolean launchedByCore)
    {
        this.launchedByCore = launchedByCore;
    }

    public enum ButtonType
    {
        BUTTON_PREV,
        BUTTON_NEXT;

        /**
         * Matches by declaration order, so 0 gives BUTTON_PREV and 1 gives BUTTON_NEXT. Any other
         * value gives null.
         */
        public static ButtonType parseFromInt(int val)
        {
            for (ButtonType t : ButtonType.values())
            {
                if (t.ordinal() == val)
                {
                    return t;
                }
            }
            return null;
        }
    }

    @Override
    protected AlertDialog doCreateDialog(Context caller_context)
    {
        // Resources and the button font size are captured here because later methods such as
        // getButtonText and shouldShrinkButtonFont use res without checking it.
        app = (SwypeApplication) caller_context.getApplicationContext();
        res = app.getResources();
        defaultFontSize = res.getDimension(R.dimen.help_dialog_font_size);

        //Change it to running state after tutorial is launched
        currentDialogId = DIALOG_ID_LOADING;

        onFirstPageTutorial = true;
        onLastPageTutorial = false;
        showSwypeHelpOnLastPage = true;

        loadingDialog = new ProgressDialog(caller_context);
        loadingDialog.setMessage(res.getString(R.string.help_dlg_loading));
        loadingDialog.setTitle(res.getString(R.string.help_dlg_please_wait));

        contentView = (ViewGroup)LayoutInflater.from(app).inflate(R.layout.tutorialdialog, null);
        // A huge minimum height makes the content ask for as much height as the dialog window will
        // give it.
        contentView.setMinimumHeight(Integer.MAX_VALUE);
        contentView.setBackgroundColor(Color.BLACK);

        webView = (WebView)contentView.findViewById(R.id.tutorial_webview);
        webView.setWebViewClient(new TutorialDialogWebViewClient());

        /* Set scroll bar styles */
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(true);
        webView.setScrollbarFadingEnabled(false);

        webView.setBackgroundColor(Color.BLACK);
        // The listener consumes every long press, so the web view does no long-press handling of
        // its own.
        webView.setOnLongClickListener(new WebViewLongClickListener());

        SwypeCore core = app.getSwypeCore();
        // The core is told the tutorial has started before it is asked for the first page. Later
        // page names come from tutorialOnButtonPress.
        core.startTutorial();
        activeTutorialPage = core.getTutorialFirstPage();
        // If the core names no first page, a fixed default page is used so the web view always has
        // something to load.
        if (null == activeTutorialPage)
        {
            activeTutorialPage = "EnglishUS-WhatIsSwype";
        }
        // The load runs asynchronously. Its onPageFinished callback is what replaces the loading
        // dialog with the tutorial dialog.
        webView.loadUrl(getTutorialFileUrl(activeTutorialPage));

        dialogShowListener = new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface dialog)
            {
                // On the first page the buttons are configured here, once the dialog is shown and
                // its Button views exist to receive arrow drawables.
                if (onFirstPageTutorial)
                {
                    configureButtons();
                }
            }
        };

        dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            @SuppressWarnings("boxing")
            public void onClick(DialogInterface dialog, int which)
            {
                // Clicks on unknown button ids map to -1 and are ignored.
                int button_array_index = mapButtonToIndex(which);
                if (button_array_index >= 0)
                {
                    isButtonPressed = true;
                    int button_function = button_functions[button_array_index];
                    switch (button_function)
                    {
                        case BUTTON_FUNCTION_NEXT:
                        {
                            // Set before the load, because the button click also dismisses the
                            // AlertDialog and onDismiss must not destroy the web view in that
                            // case.
                            isRelaunchingDialog = true;

                            // After a Cancel or Help dismissal the web view has been detached and
                            // destroyed, so it is not asked to load again.
                            if (false == isWebViewDestroyed())
                            {
                                String nextPage = onButtonPress(ButtonType.BUTTON_NEXT);
                                webView.loadUrl(getTutorialFileUrl(nextPage));
                            }
                            break;
                        }
                        case BUTTON_FUNCTION_PREV:
                        {
                            isRelaunchingDialog = true;
                            if (false == isWebViewDestroyed())
                            {
                                String previousPage = onButtonPress(ButtonType.BUTTON_PREV);
                                webView.loadUrl(getTutorialFileUrl(previousPage));
                            }
                            break;
                        }
                        case BUTTON_FUNCTION_CANCEL:
                        {
                            isRelaunchingDialog = false;
                            if (null != cancelListener)
                            {
                                cancelListener.onCancel(dialog);
                            }
                            break;
                        }
                        case BUTTON_FUNCTION_HELP:
                        {
                            isRelaunchingDialog = false;
                            // The flag was cleared first, so this dismissal destroys the web view
                            // before help is shown.
                            dismissDialog(tutorialDialog);
                            if (launchedByCore)
                            {
                                // When the core launched the tutorial, help is requested through
                                // the application handler instead of building a HelpDialog here.
                                Handler h = app.getHandler();
                                if (null != h)
                                {
                                    h.sendEmptyMessage(36);
                                }
                            }
                            else
                            {
                               // We were not launched by core, so launch the help dialog
                               HelpDialog helpDialog = new HelpDialog(app, 2, "", true);

                               // This dialog was not launched by the core, so don't use the core to create the dialog
                               helpDialog.createDialog(caller_context);

                               Dialog dialog2 = helpDialog.getDialog();

                               dialog2.show();
                            }
                            break;
                        }
                    }
                }
            }
        };

        // The tutorial dialog is built now but not shown. The caller shows the loading dialog
        // until the first page finishes.
        tutorialDialog = (AlertDialog) createTutorialDialog(caller_context);

        return loadingDialog;
    }

    @SuppressWarnings("deprecation")
    public void reloadHack()
    {
        // Reloading the current page fires onPageFinished again, which redoes the button setup and
        // re-shows the tutorial dialog.
        webView.loadUrl(getTutorialFileUrl(activeTutorialPage));
    }

    @Override
    public void dismiss()
    {
        // Only the dialog that currentDialogId marks as current is dismissed.
        if (currentDialogId == DIALOG_ID_LOADING)
        {
            dismissDialog(loadingDialog);
        }
        else if (currentDialogId == DIALOG_ID_TUTORIAL)
        {
            dismissDialog(tutorialDialog);
        }
    }

    public void setShowSwypeHelpOnLastPage(boolean yesNo)
    {
        showSwypeHelpOnLastPage = yesNo;
    }

    @SuppressWarnings("deprecation")
    private Dialog createTutorialDialog(Context caller_context)
    {
        // The dialog is built only once. Later calls return the same instance.
        if (tutorialDialog == null)
        {
            tutorialDialog = new AlertDialog.Builder(caller_context).setIcon(android.R.drawable.ic_dialog_info).create();
            // Zero spacing makes the web view content reach the dialog's edges.
            tutorialDialog.setView(contentView, 0, 0, 0, 0);

            configTutorialDialog();

            // Generic dialog setup code
            tutorialDialog.setOnShowListener(dialogShowListener);
        }

        return tutorialDialog;
    }

    private void setButtonFunction(int whichButton, int whichFunction)
    {
        // Ids that are not one of the three dialog buttons are ignored.
        int button_array_index = mapButtonToIndex(whichButton);
        if (button_array_index >= 0)
        {
            button_functions[button_array_index] = whichFunction;
        }
    }

    /* It is required to call this so that the Button Text can show */
    private void configureButtons()
    {
        // Each slot's label comes from its current function. Next and Prev get the single-space
        // label, so only the arrow is visible.
        for (int i = 0; i < 3; i++)
        {
            if ((numberOfButtons > 2) || ((numberOfButtons == 2) && (i != 1)))
            {
                int function = button_functions[i];
                String label = getButtonText(function);
                int button_id = mapIndexToButtonId(i);
                tutorialDialog.setButton(button_id, label, dialogClickListener);
                
                // getButton can return null, for example before the dialog is shown. Such slots
                // keep their label but get no drawable.
                Button button = tutorialDialog.getButton(button_id);                
                if (null == button)
                {
                    continue;
                }
                
                if (BUTTON_FUNCTION_NEXT == function)
                {
                    if (" ".equals(label))
                    {
                        Drawable d = res.getDrawable(R.drawable.next_arrow);
                        // This centres the arrow inside the button, because compound drawables are
                        // placed after the left padding. For width 200, arrow 40 and padding 10,
                        // the bounds run from 70 to 110, so the arrow spans 80 to 120 of the
                        // button.
                        d.setBounds(new Rect((button.getWidth() - d.getIntrinsicWidth()) / 2 - button.getPaddingLeft(), 0,
                                            (button.getWidth() - d.getIntrinsicWidth()) / 2 - button.getPaddingLeft() + d.getIntrinsicWidth(),
                                            d.getIntrinsicHeight()));
                        button.setCompoundDrawables(d, null, null, null);
                    }
                    else
                    {
                        // A real text label puts the arrow to the right of the text.
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next_arrow, 0);
                    }
                }
                else if (BUTTON_FUNCTION_PREV == function)
                {
                    if (" ".equals(label))
                    {
                        Drawable d = res.getDrawable(R.drawable.prev_arrow);
                        d.setBounds(new Rect((button.getWidth()-d.getIntrinsicWidth()) / 2 - button.getPaddingLeft(), 0, (button.getWidth()-d.getIntrinsicWidth())/2 - button.getPaddingLeft()+d.getIntrinsicWidth(), d.getIntrinsicHeight()));
                        button.setCompoundDrawables(d, null, null, null);
                    }
                    else
                    {
                        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.prev_arrow, 0, 0, 0);
                    }
                }
                else
                {
                    // Cancel and Help buttons have any arrow left over from a previous role
                    // removed.
                    button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        }
    }

    /* This enables / disables the buttons when required */
    private void enableDisableButtons()
    {
        // The positive slot holds Prev and the negative slot holds Next or Help, so on the first
        // page Prev is disabled and forward is allowed.
        Button positive = tutorialDialog.getButton(DialogInterface.BUTTON_POSITIVE);//positive button
        Button negative = tutorialDialog.getButton(DialogInterface.BUTTON_NEGATIVE);//negative button

        if (onFirstPageTutorial)
        {
            if (null != positive)
            {
                positive.setEnabled(false);
            }
            if (null != negative)
            {
                negative.setEnabled(true);
            }
        }
        else
        {
            // For all other pages, enable the positive button
            if (null != positive) 
                positive.setEnabled(true);
            // On the last page, the negative button is disabled only when it still means Next,
            // meaning Help is not offered.
            if (onLastPageTutorial)
            {
                if ((showSwypeHelpOnLastPage == false) && (null != negative))
                {
                    negative.setEnabled(false);
                }
            }
            else
            {
                if (null != negative)
                {
                    negative.setEnabled(true);
                }
            }
        }
        // Labels and drawables are re-applied after the enabled states change.
        configureButtons();
    }

    private void configTutorialDialog()
    {
        int title_res_id = R.string.tutorial_title;

        tutorialDialog.setTitle(title_res_id);

        // Always three here, so configureButtons and configureButtonsText handle all three slots.
        numberOfButtons = 3;
        isButtonPressed = false;

        // The roles are the same on every page, except that on the last page the negative slot
        // becomes Help when showSwypeHelpOnLastPage is set.
        if (onFirstPageTutorial)
        {
            setButtonFunction(DialogInterface.BUTTON_POSITIVE, BUTTON_FUNCTION_PREV);
            setButtonFunction(DialogInterface.BUTTON_NEUTRAL, BUTTON_FUNCTION_CANCEL);
            setButtonFunction(DialogInterface.BUTTON_NEGATIVE, BUTTON_FUNCTION_NEXT);
        }
        else if (onLastPageTutorial)
        {
            setButtonFunction(DialogInterface.BUTTON_POSITIVE, BUTTON_FUNCTION_PREV);
            setButtonFunction(DialogInterface.BUTTON_NEUTRAL, BUTTON_FUNCTION_CANCEL);
            if (showSwypeHelpOnLastPage)
            {
                setButtonFunction(DialogInterface.BUTTON_NEGATIVE, BUTTON_FUNCTION_HELP);
            }
            else
            {
                setButtonFunction(DialogInterface.BUTTON_NEGATIVE, BUTTON_FUNCTION_NEXT);
            }
        }
        else
        {
            setButtonFunction(DialogInterface.BUTTON_POSITIVE, BUTTON_FUNCTION_PREV);
            setButtonFunction(DialogInterface.BUTTON_NEUTRAL, BUTTON_FUNCTION_CANCEL);
            setButtonFunction(DialogInterface.BUTTON_NEGATIVE, BUTTON_FUNCTION_NEXT);
        }
        
        configureButtons();

        // Registered on every page load. onDismiss decides between a cancel and a relaunch.
        tutorialDialog.setOnDismissListener(this);
    }

    public String onButtonPress(TutorialDialog.ButtonType BUTTON)
    {
        SwypeCore core = app.getSwypeCore();

        // Updates the page name and the first/last flags from the core's answer before the new
        // page loads. onPageFinished then reads these flags to choose button roles.
        SwypeCore.TutorialPage nextTutorialPage = core.tutorialOnButtonPress(BUTTON);
        activeTutorialPage = nextTutorialPage.tutorialpage;
        onFirstPageTutorial = nextTutorialPage.onFirstPage;
        onLastPageTutorial = nextTutorialPage.onLastPage;

        return activeTutorialPage;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancel_listener)
    {
        cancelListener = cancel_listener;
    }

    class TutorialDialogWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Remove any trailing question mark
            if (url.endsWith("?"))
            {
                url = url.substring(0, url.length() - 1);
            }

            // The (possibly trimmed) URL, such as "next.htm?" loaded as "next.htm", is loaded in
            // this same view, and returning true stops any other handler from opening it.
            view.loadUrl(url);
            return true; // handled
        }

        @Override
        @SuppressWarnings("synthetic-access") // Inner class of TutorialDialog
        public void onPageFinished(WebView view, @SuppressWarnings("unused") String url)
        {
            // Skips the page-load setup when the tutorial dialog has not been built yet.
            if(tutorialDialog != null)
            {
                // The order matters. Roles are rebuilt first, then the dialog is shown so that
                // getButton returns views, and then enabled states are applied to those buttons.
                configTutorialDialog();
                view.getSettings().setSupportZoom(false);
                replaceLoadingWithTutorialDialog();
                enableDisableButtons();
            }
        }
    }

    /* Set by calling object, indicates if we started from an Activity or else this is
     * launched from the core
     */
    public void setStartedFromActivity(boolean startedFromActivity_)
    {
        startedFromActivity = startedFromActivity_;
    }

    private int mapButtonToIndex(int which)
    {
        return
            (DialogInterface.BUTTON_POSITIVE == which)? 0 :
                (DialogInterface.BUTTON_NEUTRAL == which)? 1 :
                    (DialogInterface.BUTTON_NEGATIVE == which)? 2 : -1;
    }

    private int mapIndexToButtonId(int index)
    {
        return
            (0 == index)? DialogInterface.BUTTON_POSITIVE :
                (1 == index)? DialogInterface.BUTTON_NEUTRAL :
                    (2 == index)? DialogInterface.BUTTON_NEGATIVE : 0;
    }

    /* A dismissal that did not come from a button press counts as a cancel
     * when the tutorial was started from an Activity.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // An explicit Cancel press has already called the cancel listener, so only dismissals
        // without a button press count as a cancel here.
        if (!isButtonPressed)
        {
            if (startedFromActivity)
            {
                if (null != cancelListener)
                {
                    cancelListener.onCancel(dialog);
                }
            }
        }

        /*
         * Don't destroy the webView if the dialog is only being relaunched.
         */
        if (!isRelaunchingDialog)
        {
            // After removal the web view has no parent, which is how isWebViewDestroyed detects
            // this state later.
            contentView.removeView(webView);
            webView.destroy();
        }
        else
            isRelaunchingDialog = false;
    }

    /*
     * Check whether webView has been destroyed or not
     * return true if webView has been destroyed
     */
    private boolean isWebViewDestroyed()
    {
        // Having no parent stands for "destroyed", because onDismiss removes the view before
        // destroying it.
        if (webView.getParent() == null)
            return true;
        else
            return false;
    }

    // Convert the file name to a file URL
    private String getTutorialFileUrl(String tutorialPageName)
    {
        // The name is neither escaped nor checked, so it must be a valid asset file base name.
        return BASE_URL_STR + tutorialPageName + ".htm";
    }

    private void replaceLoadingWithTutorialDialog()
    {
        dismissDialog(loadingDialog);
        // Set before showing, so dismiss() and getDialog() now target the tutorial dialog.
        currentDialogId = DIALOG_ID_TUTORIAL;

        // Turns out passing null into the token will throw an exception.
        try
        {
            if (lastToken != null)
            {
                show(lastToken);
            }
            else
            {
                tutorialDialog.show();
            }
        }
        catch (WindowManager.BadTokenException e)
        {
            Log.e("Swype", "Bad token loading tutorial dialog");
        }

        // Text is set after show because the Button views only exist once the dialog is shown.
        configureButtonsText();
    }

    private void configureButtonsText()
    {
        // The decision covers all three labels at once, so every button gets the same font size.
        boolean shrinkText = shouldShrinkButtonFont();

        for (int i = 0; i < 3; i++)
        {
            // The same slot filter as configureButtons, so only slots that received a button are
            // touched.
            if ((numberOfButtons > 2) || ((numberOfButtons == 2) && (i != 1)))
            {
                int function = button_functions[i];
                String label = getButtonText(function);
                int button_id = mapIndexToButtonId(i);
                Button button = tutorialDialog.getButton(button_id);
                if (null != button)
                {
                    if (shrinkText)
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFontSize);
                    button.setText(label);
                }
            }
        }
    }

    private boolean shouldShrinkButtonFont()
    {
        int maxLabelLengthRemove = res.getInteger(R.integer.help_dialog_text_length_threshold_remove);
        int maxLabelLengthUnshrunk = res.getInteger(R.integer.help_dialog_text_length_threshold_shrink);

        // Shrink the font if any label length is between the shrink and remove thresholds.
        for (int i = 0; i < 3; i++)
        {
            String label = getButtonText(button_functions[i]);
            // The bounds are strict. With shrink threshold 8 and remove threshold 20, a
            // 12-character label shrinks but 8 or 20 characters do not. Arrow labels are one
            // character long.
            if (null != label && label.length() > maxLabelLengthUnshrunk && label.length() < maxLabelLengthRemove)
                return true;
        }

        // When no label falls in that range, a resource flag decides.
        return res.getBoolean(R.bool.set_help_dialog_font);
    }

    private void dismissDialog(Dialog toDismiss)
    {
        // Only showing dialogs are dismissed. An IllegalArgumentException from a window manager
        // that is already gone is swallowed.
        if (toDismiss != null && toDismiss.isShowing())
        {
            try
            {
                toDismiss.dismiss();
            }
            catch (java.lang.IllegalArgumentException e)
            {
                // this means the view was attached to a destroyed windows manager.  Just ignore it.
            }
        }
    }

    @Override
    public AlertDialog getDialog()
    {
        // Gives the dialog currentDialogId marks, or null for any other id.
        return currentDialogId == DIALOG_ID_LOADING ? loadingDialog : (currentDialogId == DIALOG_ID_TUTORIAL ? tutorialDialog : null);
    }

    private String getButtonText(int function)
    {
        // Next and Prev show arrows instead of text, so their label is a single space. The other
        // functions index button_labels.
        return ((BUTTON_FUNCTION_NEXT == function) || (BUTTON_FUNCTION_PREV == function))? " " // Arrows instead of text.
                   : res.getString(button_labels[function]);
    }
    static class WebViewLongClickListener implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View v_)
        {
            return true;
        }
    }
}
