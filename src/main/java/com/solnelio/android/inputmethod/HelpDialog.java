package com.solnelio.android.inputmethod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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

import com.solnelio.android.intro.TutorialVideo;
import com.solnelio.android.settings.SwypeInputMethodSettings;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Shows a "loading" progress dialog first, swaps in the web-view help dialog once the page has
 * loaded, and may swap to a "missing video" dialog. currentDialogId decides which one getDialog()
 * and dismiss() act on.
 */
public class HelpDialog extends SwypeDialog implements DialogInterface.OnDismissListener
{
    public static final int HELP_TYPE_CONTEXT = 0;
    public static final int HELP_TYPE_FULL_WITH_TEXT = 1;
    public static final int HELP_TYPE_NOT_LAUNCHED_BY_CORE = 2;
    public static final int HELP_LAUNCHED_FROM_TUTORIAL = 3;

    private static final int BUTTON_FUNCTION_TUTORIAL = 0;
    private static final int BUTTON_FUNCTION_MORE_HELP = 1;
    private static final int BUTTON_FUNCTION_OPTIONS = 2;
    private static final int BUTTON_FUNCTION_CANCEL = 3;
    static final String DEFAULT_MIME_TYPE = "text/html";
    static final String DEFAULT_ENCODING = "utf-8";
    static final String BASE_URL_STR = "file:///android_asset/files/";
    public static final String INTENTKEY_HELP_DIALOG_CONTENT = "content";
    public static final String INTENTKEY_HELP_DIALOG_HELP_TYPE = "help_type";
    public static final String INTENT_KEY_ALWAYS_SHOW_CANCEL = "INTENT_KEY_ALWAYS_SHOW_CANCEL";
    public static final String VIDEO_LINK = "!VIDEO:";
    public static final String VIDEO_URL_LINK = "!VIDEO_URL:";
    
    private static final int[] VIDEO_LINK_PREFIX_IDS = {
        R.string.tutorial_video_path_prefix1,
        R.string.tutorial_video_path_prefix2,
        R.string.tutorial_video_path_prefix3,
    };
    
    protected SwypeApplication app;
    protected Resources res;
    private ViewGroup contentView;
    private WebView webView;
    private boolean isRelaunchingHelpDialog = false;
    private boolean isDismissed = false;
    private int numberOfButtons;
    private int[] button_labels = {R.string.pref_tutorial_title, R.string.help_more_help, R.string.help_dlg_launch_options, android.R.string.cancel};
    /**
     * Indexed by button position (0 positive, 1 neutral, 2 negative, see mapButtonToIndex). Each
     * entry is a BUTTON_FUNCTION_* value that is also an index into button_labels, so it must stay
     * within 0..3.
     */
    private int[] button_functions = new int[3];

    private String htmlText;
    private boolean isFullHelp;
    
    private ProgressDialog loadingDialog;
    private AlertDialog helpDialog;
    private AlertDialog videoMissingDialog;
    
    /**
     * The current dialog that is being shown.
     * @see #DIALOG_ID_LOADING
     * @see #DIALOG_ID_HELP
     * @see #DIALOG_ID_MISSING_VIDEO
     */
    private int currentDialogId;
    private static final int DIALOG_ID_LOADING = 1;
    private static final int DIALOG_ID_HELP = 2;
    private static final int DIALOG_ID_MISSING_VIDEO = 3;
    
    /** The set of functions to be invoked when a dialog button is clicked. */
    private final DialogInterface.OnClickListener dialogClickListener = new DialogClickListener(this);
    
    private boolean isAlwaysShowCancel;
    private float defaultFontSize;
    protected Context launchContext;
    private int helpType;
    
    public HelpDialog(SwypeApplication appObject, int helptype, String text, boolean bAlwaysShowCancel)
    {
        app = appObject;
        res = app.getResources();
        htmlText = text;
        isAlwaysShowCancel = bAlwaysShowCancel;
        helpType = helptype;
        // Every type except context help starts as full help, including
        // HELP_LAUNCHED_FROM_TUTORIAL.
        isFullHelp = (helpType != HELP_TYPE_CONTEXT) ? true : false;
        defaultFontSize = res.getDimension(R.dimen.help_dialog_font_size);
        currentDialogId = DIALOG_ID_LOADING;
    }
    
    /** {@inheritDoc} */
    @Override
    protected AlertDialog doCreateDialog(Context context) {
        // Kept for dialogs created later, such as the tutorial and the missing-video dialog.
        launchContext = context;
        
        // Create the loading dialog up-front (in order to support "Loading, please wait...").
        loadingDialog = new ProgressDialog(launchContext);
        loadingDialog.setMessage(res.getString(R.string.help_dlg_loading));
        loadingDialog.setTitle(res.getString(R.string.help_dlg_please_wait));
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!isDismissed) {
                    onDismiss(dialog);
                }
            }
        });
        
        // Configure the help (web view) dialog
        contentView = (ViewGroup) LayoutInflater.from(app).inflate(R.layout.helpdialog, null);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        contentView.setMinimumHeight(wm.getDefaultDisplay().getHeight());
        contentView.setBackgroundColor(Color.BLACK);

        // create WebView
        webView = (WebView) contentView.findViewById(R.id.help_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new HelpDialogWebViewClient());
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        
        if (isFullHelp) {    // full help
            webView.setBackgroundColor(Color.WHITE);
        } else {             // context help
            webView.setBackgroundColor(Color.BLACK);
        }
        
        webView.setOnLongClickListener(new WebViewLongClickListener());

        // Context and full-with-text help render htmlText. The base URL makes relative links
        // resolve under the asset folder, so they reach onPageStarted with BASE_URL_STR in front.
        // Other types load the language's full help file.
        if (helpType == HELP_TYPE_CONTEXT || helpType == HELP_TYPE_FULL_WITH_TEXT)
        {
            webView.loadDataWithBaseURL(BASE_URL_STR, htmlText, DEFAULT_MIME_TYPE, DEFAULT_ENCODING, null);
        }
        else
        {
            webView.loadUrl(getHelpFileUrl());
        }

        // Create the help dialog.
        createHelpDialog(launchContext);
        
        // Reset the missing video dialog; it is created on demand.
        videoMissingDialog = null;
        
        // The loading dialog is what gets shown first; onPageFinished swaps in the help dialog.
        return loadingDialog;
    }

    static class WebViewLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            // Consumes the long press so the web view's own long-press handling never runs.
            return true;
        }
    }

    class HelpDialogWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The web view loads every URL itself; special links are caught in onPageStarted and
            // stopped there.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A page can finish after the dialog was dismissed and the web view destroyed, so the
            // swap is skipped then. After a "more help" reload this also reconfigures the dialog
            // as full help.
            if (!isDismissed) {
                //Finished loading - remove the loading dialog and display the help dialog.
                configHelpDialog();
                replaceLoadingWithHelpDialog();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            //Check for the specific URLs that get used for video launches or context to full help recalls.
            if (url.startsWith(BASE_URL_STR)) {
                url = url.substring(BASE_URL_STR.length());
            }
            
            if (url.endsWith("?")) {
                // For example "!VIDEO:clip.mp4?" becomes "!VIDEO:clip.mp4".
                url = url.substring(0, url.length()-1);
            }
            
            // "#" and "*" links switch from context help to full help in the same web view.
            if (url.startsWith("#") || url.startsWith("*")) {
                //Handle context to full help recall.
                view.stopLoading();
                view.setBackgroundResource(R.color.helpBgColor);
                String helpUrl = getHelpFileUrl();
                String fullUrl;
                // When setting 74 is false, the anchor is kept: "#typing" loads
                // ".../en-full.htm#typing" for language "en". Otherwise full help opens at its
                // top.
                if (!app.getSwypeCore().getSettingBool(74)) {
                  fullUrl = helpUrl + "#" + url.substring(1);
                } else {
                  fullUrl = helpUrl;
                }
                // Set before loading so configHelpDialog in onPageFinished uses the full-help
                // title and two buttons.
                isFullHelp = true;
                view.loadUrl(fullUrl);
            } else if (url.startsWith(VIDEO_LINK)) {
                //Handle video launch
                view.stopLoading();
                String filename = url.substring(VIDEO_LINK.length());
                // Drops any query part: "clip.mp4?x=1" becomes "clip.mp4".
                int indexOfQ = filename.indexOf('?');
                if (indexOfQ >= 0) {
                    filename = filename.substring(0,indexOfQ);
                }
                
                //Search the possible video paths.
                String video_full_path = null;
                // Prefixes are tried in array order; the first path that exists wins.
                for (int prefix_id : VIDEO_LINK_PREFIX_IDS) {
                    String full_path = res.getString(prefix_id) + filename;
                    File file = new File(full_path);
                    if (file.exists()) {
                        video_full_path = full_path;
                        break;
                    }
                }
                
                if (video_full_path != null) {
                    //Video found on device - launch it.
                    Intent intent = new Intent(app, TutorialVideo.class);
                    intent.putExtra("com.solnelio.android.inputmethod.TutorialVideo/VIDEO_PATH", video_full_path);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The dialog is dismissed and handler message 18 is sent before the video
                    // activity starts.
                    dismiss();
                    Handler h = app.getHandler();
                    if (h != null) {
                        h.sendEmptyMessage(18);
                    }
                    app.startActivity(intent);
                } else { 
                    //Video NOT found on device - attempt to play by URL.
                    launchVideoWithURL(res.getString(R.string.video_url));
                } 
            } else if (url.startsWith(VIDEO_URL_LINK)) {
                //View url is embedded as an argument in the link.
                view.stopLoading();
                String urlEmbedded = url.substring(VIDEO_URL_LINK.length());
                launchVideoWithURL(urlEmbedded);
            }
        }
    }

    protected void handleClick(DialogInterface dialog, int which) {
        

        // Button ids other than positive, neutral and negative map to -1 and are ignored.
        int button_array_index = mapButtonToIndex(which);
        if (button_array_index >= 0) {
        
            // BUTTON_FUNCTION_CANCEL has no case below. Its click only gets the AlertDialog's own
            // dismissal once the listener returns.
            int button_function = button_functions[button_array_index];
            
            switch(button_function)
            {
                case BUTTON_FUNCTION_TUTORIAL:
                    dismiss();
                    // Outside the core, the tutorial dialog is built and shown directly on
                    // launchContext. Otherwise handler message 13 is sent.
                    if (helpType == HELP_TYPE_NOT_LAUNCHED_BY_CORE)
                    {
                        TutorialDialog tutorialDialog = new TutorialDialog(false);
                        tutorialDialog.createDialog(launchContext);
                        tutorialDialog.getDialog().show();
                    }
                    else
                    {
                        Handler h;
                        h = app.getHandler();
                        if (h != null) {
                            h.sendEmptyMessage(13);
                        }
                    }
                    
                    break;
                case BUTTON_FUNCTION_MORE_HELP:
                    // The AlertDialog dismisses itself after this click. This flag makes onDismiss
                    // keep the web view and only reset the flag, so the reload below can finish
                    // and onPageFinished can reshow the dialog.
                    isRelaunchingHelpDialog = true;
                    
                    // if the user clicked "more help", then they want full help
                    isFullHelp = true;
                    
                    // reload the help file with the full help contents in the webview
                    if (!isWebViewDestroyed()) {
                            webView.setBackgroundResource(R.color.helpBgColor);
                            webView.loadUrl(getHelpFileUrl());
                        }
                    break;
                    
                case BUTTON_FUNCTION_OPTIONS:
                    app.hideKeyboard();
                    Intent intent = new Intent(app, SwypeInputMethodSettings.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(intent);
                    break;
            }
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public AlertDialog getDialog() {
        // Returns null if currentDialogId matches none of the three ids.
        return currentDialogId == DIALOG_ID_LOADING ? loadingDialog :
            (currentDialogId == DIALOG_ID_HELP ? helpDialog :
            (currentDialogId == DIALOG_ID_MISSING_VIDEO ? videoMissingDialog : null));
    }
    
    /** {@inheritDoc} */
    @Override
    public void dismiss() {
        // Only the dialog currently in front is dismissed.
        if (currentDialogId == DIALOG_ID_LOADING) {
            dismissDialog(loadingDialog);
            if (loadingDialog != null && !isDismissed) {
                onDismiss(loadingDialog);
            }
        } else if (currentDialogId == DIALOG_ID_HELP) {
            dismissDialog(helpDialog);
        } else if (currentDialogId == DIALOG_ID_MISSING_VIDEO){
            dismissDialog(videoMissingDialog);
        }
    }

    private Dialog createHelpDialog(Context context)
    {
        // Built once; later calls return the same dialog.
        if (helpDialog == null)
        {
            helpDialog = new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_info)
            .create(); 
            // Zero spacing lets the web view content fill the dialog.
            helpDialog.setView(contentView, 0, 0, 0, 0);
            configHelpDialog();
        }
                
        return helpDialog;
    }
    
    /**
     * Checks the labels of the functions now in button_functions, so it must run after they are
     * set for three buttons. Any label longer than the "remove" threshold fails; null labels are
     * skipped.
     */
    private boolean can3ButtonsFit()
    {
        final int maxLabelLenth = res.getInteger(R.integer.help_dialog_text_length_threshold_remove);        
        //Test will pass if all the button labels are less than the max allowed lengths.
        for (int i = 0; i < 3; i++) {
            String label = res.getString(button_labels[button_functions[i]]);
            if (label != null) {
                if (label.length() > maxLabelLenth) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Maps the button ID (example: CANCEL button is -2) to an index starting at 0 for each button. 
     * @param whichButton the button (examples: OK = -1, cancel = -2, etc)
     * @return the index of the button, or -1 if the button is not valid
     */
    private int mapButtonToIndex(int whichButton) {
        return whichButton == Dialog.BUTTON_POSITIVE ? 0 : whichButton == Dialog.BUTTON_NEUTRAL ? 1
                : whichButton == Dialog.BUTTON_NEGATIVE ? 2 : -1;
    }
    
    private int mapIndexToButtonId(int buttonIndex) {
        // Returns 0 for an index outside 0..2, which is not a valid button id.
        return buttonIndex == 0 ? DialogInterface.BUTTON_POSITIVE : buttonIndex == 1 ? DialogInterface.BUTTON_NEUTRAL
            : buttonIndex == 2 ? DialogInterface.BUTTON_NEGATIVE : 0;
    }
    
    private void setButtonFunction(int whichButton, int whichFunction) {
        int button_array_index = mapButtonToIndex(whichButton);
        if (button_array_index >= 0) {
            button_functions[button_array_index] = whichFunction;
        }
    }
    
    private void configureButtons() {
        // add the buttons to the dialog (the middle one only when three are shown)
        
        for (int i = 0; i < 3; i++)
        {
            // With two buttons, position 1 (neutral) is skipped; with more than two, all three are
            // set.
            if (numberOfButtons > 2 || (numberOfButtons == 2 && i != 1))
            {
                int function = button_functions[i];
                String label = res.getString(button_labels[function]);

                int button_id = mapIndexToButtonId(i);
                helpDialog.setButton(button_id, label, dialogClickListener);
            }
       }
    }
    
    /**
     * Needs the dialog already shown, because getButton returns null before that. Null buttons are
     * skipped.
     */
    private void configureButtonsText() {
        // update the labels (and font size) of the shown buttons
        boolean shrinkText = shouldShrinkButtonFont();
        for (int i = 0; i < 3; i++)
        {
            if (numberOfButtons > 2 || (numberOfButtons == 2 && i != 1))
            {
                int function = button_functions[i];
                String label = res.getString(button_labels[function]);

                int button_id = mapIndexToButtonId(i);
                Button button = helpDialog.getButton(button_id);
                if (button != null) {
                    if (shrinkText) {
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFontSize);
                    }
                    button.setText(label);
                }
            }
        }
    }
    
    /**
     * Shrinks when any label length lies strictly between the two thresholds; otherwise the
     * set_help_dialog_font resource decides. With thresholds 10 and 16, a 12-character label
     * shrinks.
     */
    private boolean shouldShrinkButtonFont() {
        final int maxLabelLengthRemove = res.getInteger(R.integer.help_dialog_text_length_threshold_remove);
        final int maxLabelLengthUnshrunk = res.getInteger(R.integer.help_dialog_text_length_threshold_shrink);
        //Shrink if any button label is longer than the shrink threshold but shorter than the remove threshold.
        for (int i = 0; i < 3; i++) {
            String label = res.getString(button_labels[button_functions[i]]);
            if (label != null) {
                if (label.length() > maxLabelLengthUnshrunk 
                        && label.length() < maxLabelLengthRemove) {
                    return true;
                }
            }
        }
        
        return res.getBoolean(R.bool.set_help_dialog_font);
    }
    
    protected void configHelpDialog() {
        int title_res_id;
        
        if (isFullHelp) 
        {
            title_res_id = R.string.pref_help_title;
        }
        else 
        {
            title_res_id = R.string.help_dlg_title_tip;
            // The tips background applies only to context help.
            webView.setBackgroundResource(R.color.tipsBgColor);
        }
        
        helpDialog.setTitle(title_res_id);

        // Full help uses two buttons and context help three, which can still drop to two below.
        numberOfButtons = isFullHelp ? 2 : 3;
        
        if (!isAlwaysShowCancel) {
            if (numberOfButtons == 2) {
                setButtonFunction(DialogInterface.BUTTON_POSITIVE, BUTTON_FUNCTION_TUTORIAL);
                setButtonFunction(DialogInterface.BUTTON_NEGATIVE, BUTTON_FUNCTION_OPTIONS);
            } else {
                setButtonFunction(DialogInterface.BUTTON_POSITIVE, BUTTON_FUNCTION_TUTORIAL);
                setButtonFunction(DialogInterface.BUTTON_NEUTRAL, BUTTON_FUNCTION_MORE_HELP);
                setButtonFunction(DialogInterface.BUTTON_NEGATIVE, BUTTON_FUNCTION_OPTIONS);
                if (!can3ButtonsFit() || !res.getBoolean(R.bool.show_three_buttons_in_help)) {
                    // Fallback layout: tutorial on positive and more help on negative, with
                    // options dropped. button_functions[1] keeps a stale value, but the neutral
                    // button is hidden.
                    numberOfButtons = 2;
                    setButtonFunction(DialogInterface.BUTTON_POSITIVE, BUTTON_FUNCTION_TUTORIAL);
                    setButtonFunction(DialogInterface.BUTTON_NEGATIVE, BUTTON_FUNCTION_MORE_HELP);
                }
            }
        } else {
            //set negative button as CANCEL one
            setButtonFunction(DialogInterface.BUTTON_NEGATIVE, BUTTON_FUNCTION_CANCEL);
            if (numberOfButtons == 2) {
                setButtonFunction(DialogInterface.BUTTON_POSITIVE, BUTTON_FUNCTION_TUTORIAL);
            } else {
                setButtonFunction(DialogInterface.BUTTON_POSITIVE, BUTTON_FUNCTION_TUTORIAL);
                setButtonFunction(DialogInterface.BUTTON_NEUTRAL, BUTTON_FUNCTION_OPTIONS);
                if (!can3ButtonsFit() || !res.getBoolean(R.bool.show_three_buttons_in_help)) {
                    numberOfButtons = 2;
                } 
            }
        }
        configureButtons();
        // The neutral button is null until the dialog has been created, so its visibility only
        // changes on calls made after the first show.
        Button middle = helpDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (middle != null) {
            int visibility = (numberOfButtons == 2) ? View.GONE : View.VISIBLE; 
            if (middle.getVisibility() != visibility) {
                middle.setVisibility(visibility);
            }
        }
        // Only the help dialog has this listener. Dismissing the loading or missing-video dialog
        // does not run the web view cleanup.
        helpDialog.setOnDismissListener(this);
    }

    protected String getHelpFileUrl() {
        String language = app.getSwypeCore().getInterfaceLanguage();
        
        return BASE_URL_STR + language + "-full.htm";
    }

    @Override
    public void onDismiss(DialogInterface arg0)
    {
        if (!isRelaunchingHelpDialog)
        {
            isDismissed = true; //Set this flag as early as possible so pending async events can be ignored.
            // clean up the webview
            contentView.removeView(webView);
            webView.destroy();

            Handler h;
            h = app.getHandler();
            if (h != null) {
                h.sendEmptyMessage(35);
            }
        }
        else {
            isRelaunchingHelpDialog = false;
        }
    }

    private boolean isWebViewDestroyed() {
        return webView.getParent() == null ? true : false;
    }

    /**
     * Launches the specified video URL with a view intent.
     * If the network is down or not available, the "missing video" dialog is displayed instead.
     * @param url The URL to launch the video with.
     * @see #replaceLoadingWithNoVideo()
     */
    protected void launchVideoWithURL(String url) {
    	// With no network, the missing-video dialog is shown instead of the help dialog, and no
    	// activity starts.
    	if (app.isNetworkUp())
    	{
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
            dismiss();
            Handler h = app.getHandler();
            if (h != null) {
                h.sendEmptyMessage(18);
            }
            app.startActivity(intent);
    	}
    	else {
    		replaceLoadingWithNoVideo();
    	}
    }
    
    /**
     * Swaps the currently displayed dialog from the loading dialog to the help dialog,
     * then attempts to show the help dialog. Also makes sure
     * the buttons text contents are correct based on the latest contents of the button
     * labels and functions.
     */
    protected void replaceLoadingWithHelpDialog() {
        dismissDialog(loadingDialog);
        // Switched before showing, so getDialog() and dismiss() refer to the help dialog from here
        // on.
        currentDialogId = DIALOG_ID_HELP;
        
        //Show through the saved token unless the dialog was not launched by the core.
        try {
            if (helpType != HELP_TYPE_NOT_LAUNCHED_BY_CORE) {
                show(lastToken);
            } else {
                helpDialog.show();
            }
        } catch (WindowManager.BadTokenException e) {
            Log.e("Swype", "Bad token loading help dialog");
        }
        // Runs after the show because the buttons exist only once the dialog is created.
        configureButtonsText();
    }

    /**
     * Swaps the currently displayed dialog from the loading dialog to the "missing video"
     * dialog, and attempts to show the "missing video" dialog.
     * Notice that the help dialog is dismissed instead of being preserved while the "missing video"
     * dialog is active.
     */
    private void replaceLoadingWithNoVideo() {
        dismissDialog(loadingDialog);
        // Dismissing the help dialog runs onDismiss, which destroys the web view unless a "more
        // help" reload is pending.
        dismissDialog(helpDialog);
        currentDialogId = DIALOG_ID_MISSING_VIDEO;
        
        //Create the missing video dialog if necessary.
        if (videoMissingDialog == null) {
            // Created at most once per doCreateDialog, on launchContext; its OK button only
            // dismisses it.
            videoMissingDialog = new AlertDialog.Builder(launchContext)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setMessage(R.string.error_msg_video_not_found)
                .create();
        }
        
        //Show through the saved token unless the dialog was not launched by the core.
        try {
            if (helpType != HELP_TYPE_NOT_LAUNCHED_BY_CORE) {
                show(lastToken);
            } else {
                videoMissingDialog.show();
            }
        } catch (WindowManager.BadTokenException e) {
            Log.e("Swype", "Bad token loading no video dialog");
        }
    }
    
    /**
     * Dismisses the specified dialog if necessary.
     * @param toDismiss the dialog that should be dismissed.
     */
    protected void dismissDialog(Dialog toDismiss) {
        // Only a dialog that is showing is dismissed; an IllegalArgumentException from dismiss is
        // ignored.
        if (toDismiss != null && toDismiss.isShowing()) {
            try  {
                toDismiss.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }
    }
    
    /**
     * Handles click dialog events by asking the help dialog
     * to handle them.
     */
    static class DialogClickListener implements DialogInterface.OnClickListener {
        /**
         * The help dialog instance for the help dialog
         * that uses this click listener.
         */
        private final WeakReference<HelpDialog> helpDialogRef;
        
        /**
         * Creates the click listener for the specified
         * help dialog instance.
         * @param helpDialog the help dialog that will have its
         *  click logic handled by this click listener.
         */
        public DialogClickListener(HelpDialog helpDialog) {
            // A weak reference, so the AlertDialog holding this listener does not keep the
            // HelpDialog alive. Clicks after it has been collected do nothing.
            helpDialogRef = new WeakReference<HelpDialog>(helpDialog);
        }
        
        /** {@inheritDoc} */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            HelpDialog helpDialog = helpDialogRef.get();
            if (helpDialog != null) {
                helpDialog.handleClick(dialog, which);
            }
        }
    }
}
