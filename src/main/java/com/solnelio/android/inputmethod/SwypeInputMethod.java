/*
 * Runs a platform input method service that passes keyboard, drawing and editing work between the
 * editor and a native text-entry core held in core. The core calls back into this class to commit
 * text, draw the keyboard and choice popup, update candidates and spelling, and open dialogs. Most
 * callbacks post a code to MessageHandler, and handleMessage runs them later on the main thread in
 * posting order. onStartInput builds the editor's properties into propertyBitSet through
 * customizeOnInputModeChange; getEditorProperty, the return-key setup and many workarounds read
 * them back. onUpdateSelection and onShowInputRequested turn editor reports into cursorPosition,
 * candidate bounds and tap or double-tap events for the core. onCreate registers the callbacks and
 * schedules secondaryInit, onCreateInputView builds the keyboard view, and onDestroy stops the
 * handler and unregisters the listeners.
 */
package com.solnelio.android.inputmethod;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.solnelio.android.compat.TouchableRegionSetter;
import com.solnelio.android.jni.SwypeCore;
import com.solnelio.android.oem.OemAction;
import com.solnelio.android.oem.OemActionFactory;
import com.solnelio.android.settings.HelpActivity;
import com.solnelio.android.settings.LanguageChoiceList;
import com.solnelio.android.settings.SwypeInputMethodSettingsLanguages;
import com.solnelio.android.settings.SwypeSettings;
import com.solnelio.android.settings.TipDialog;
import com.solnelio.android.voice.VoiceManager;
import com.solnelio.android.widget.ChoiceWindow;
import com.solnelio.android.widget.HorizontalChoiceView;
import com.solnelio.android.widget.HorizontalChoiceViewContainer;
import com.solnelio.android.widget.HorizontalViewClickListener;
import com.solnelio.android.widget.InputWindow;
import com.solnelio.android.widget.KeyboardBitmapManager;
import com.solnelio.android.widget.NavigationBar;
import com.solnelio.android.widget.ViewSize;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The main input method service.
 */
public class SwypeInputMethod extends InputMethodService implements SwypeCore.AppInterfaceCallback, SwypeCore.ChoiceWindowCallback, SwypeCore.HelpDialogCallback, 
                       SwypeCore.IMEConversionCallback, SwypeCore.InputWindowCallback, SwypeCore.PropertiesDialogCallback, HorizontalViewClickListener {
    final boolean DEBUG = false;

    /**
     * Returned by getEditorText when no extracted text is available, and by getSelectedText when
     * the selection start is negative.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Records whether hideCandidateViewIfMoveable found the candidate list visible when it hid it.
     * The MESSAGE_KEYBOARD_MOVED case reads it to decide whether to show the list again after a
     * move. It starts as true.
     */
    private boolean isHwclVisibleBeforeMove = true;

    /**
     * Set in onCreate and cleared by the first onShowInputRequested that reaches its soft-keyboard
     * branch. While set, that call ignores a recent language change, and the contacts/orientation
     * clause of resetSoftKeyboard in onStartInput is true.
     */
    private static boolean isImeCreatedFirstTime = false;
    
    // Set when backspace is pressed on a single upper-case character; the next key press then also sends shift.
    private static boolean hwShiftflag = false;

    /**
     * Static so the static isSelected() can report it without an instance. True from onCreate
     * until onDestroy. While false, showDialog shows nothing, secondaryInit skips all its
     * registrations and customizeReturnKeyBasedOnAction returns at once.
     */
    private static boolean isSelected;

    /**
     * Set when the toggle-keyboard-display key is handled in sendInputVKC. The next
     * MESSAGE_UPDATE_ACTIVE_DISPLAY on SDK 14 or later then passes -1 instead of the display width
     * to the core, and clears the flag.
     */
    private static boolean isToggled = false;

    /**
     * Message codes for MessageHandler, each a what value dispatched by handleMessage.
     * MessageHandler.stop removes every code from 0 through MESSAGE_LAST, so a new code must not
     * be higher than MESSAGE_LAST unless MESSAGE_LAST is moved to it.
     */
    private static final int MESSAGE_SEND_INPUT_CHAR = 0;

    private static final int MESSAGE_SEND_INPUT_STR = 1;

    private static final int MESSAGE_SEND_INPUT_VKC = 2;

    private static final int MESSAGE_SHOW_CHOICE = 3;

    private static final int MESSAGE_HIDE_CHOICE = 4;

    private static final int MESSAGE_SHOW_PROP_DIALOG = 5;

    public static final int MESSAGE_SHOW_HELP_DIALOG_FULL_WITH_TEXT = 6;

    private static final int MESSAGE_SHOW_HELP_DIALOG_CONTEXT = 7;

    private static final int MESSAGE_ON_SELECT_TEXT_REGION = 8;

    private static final int MESSAGE_SEND_CONTROL_CHAR = 9;

    private static final int MESSAGE_SHOW_USER_QUERY = 10;

    private static final int MESSAGE_SHOW_MESSAGE = 11;

    private static final int MESSAGE_PLAY_BEEP = 12;

    private static final int MESSAGE_SHOW_LANGUAGE_LIST = 13;

    private static final int MESSAGE_PLAY_KEY_TAP_SOUND = 14;
    
    public static final int MESSAGE_REQUEST_SHOW_SELF = 15;
    
    public static final int MESSAGE_REQUEST_HIDE_SELF = 16;
    
    public static final int MESSAGE_CHECK_LICENSE_AGAIN = 17;
    
    private static final int MESSAGE_UPDATE_CANDIDATES = 18;
    
    private static final int MESSAGE_SECONDARY_INIT = 19;
    
    public static final int MESSAGE_ON_VOICE_DICTATION_RESULTS = 20;
    
    public static final int MESSAGE_BROADCAST_CURRENT_LANGUAGE = 21;
    
    public static final int MESSAGE_SHOW_TIP = 22;
    
    public static final int MESSAGE_UPDATE_ACTIVE_DISPLAY = 23;
    
    public static final int MESSAGE_REQUEST_VOICE_DICTATION = 24;
    
    private static final int MESSAGE_SHOW_CANDIDATES = 25;
    
    private static final int MESSAGE_PERFORM_TAP = 26;
    
    private static final int MESSAGE_PERFORM_DOUBLE_TAP = 27;
    
    public static final int MESSAGE_SHOW_LANG_SETTINGS_PROP_DIALOG = 28;

    private static final int MESSAGE_SPELLING_TEXT_EDIT_TAP = 29;
	
	public static final int MESSAGE_RESUME_DRAWING = 30;
	
	public static final int MESSAGE_KEYBOARD_MOVED = 31;
    
    private static final int MESSAGE_HIDE_HWCL = 32;
    
    public static final int MESSAGE_REGISTER_AIRPLANE_LISTENER = 33;
    
    private static final int MESSAGE_KEY_EVENT = 34;
    
    public static final int MESSAGE_HELP_IS_CLOSING = 35;
    
    private static final int MESSAGE_SET_NAV_BAR_VISIBILITY = 36;
    
    private static final int MESSAGE_PERFORM_HAPTIC_FEEDBACK = 37;
    
    /**
     * Upper bound for the removal loop in MessageHandler.stop and for the assert in
     * MessageHandler.handleMessage. It must name the highest code in the list above.
     */
    protected static final int MESSAGE_LAST = MESSAGE_PERFORM_HAPTIC_FEEDBACK;
    

    /**
     * Private command that showSelf sends to the editor through performPrivateCommand when
     * MESSAGE_REQUEST_SHOW_SELF is handled.
     */
    public  static final String IMM_PRIV_COMMAND_RELAUNCH_SWYPE = "com.solnelio.android.inputmethod/relaunch";

    
    /**
     * Private commands received in onAppPrivateCommand. The double-tap command runs a single tap
     * followed by a double tap, and the tap command only a single tap. Both need started input and
     * a known cursor position.
     */
    public static final String IMM_PRIV_COMMAND_DOUBLETAP = "com.solnelio.android.inputmethod/cmd_doubletap";
    public static final String IMM_PRIV_COMMAND_TAP = "com.solnelio.android.inputmethod/cmd_tap";
   
    /**
     * Debug private command. onAppPrivateCommand reads a boolean stored under this same key in the
     * Bundle and passes it to the core to turn key-boundary drawing on or off.
     */
    public static final String IMM_PRIV_COMMAND_SHOW_KEY_BOUNDARIES = "com.solnelio.android.inputmethod.debug/show_key_bounds";

    // Opt-out of microphone.
    private static final String IME_OPTION_NO_MICROPHONE = "nm";

    /**
     * Asset file names that loadSoundEffects loads into sound pool slots 1 to 3. Slot 0 holds the
     * beep resource instead.
     */
    private static final String KEYTAP_NORMAL_NAME = "KeyPressSound.ogg";
    private static final String KEYTAP_BACKSP_NAME = "BackspSound.ogg";
    private static final String KEYTAP_SPACE_NAME = "SpaceSound.ogg";
    /**
     * Slot indices into mKeyPressSoundFileName and mSoundPoolIds. doPlayKeyTapSound adds one to
     * the core's 0-based value, so 0 selects the normal sound, 1 backspace and 2 space.
     */
    private static final int KEYTAP_NORMAL = 1;
    private static final int KEYTAP_BACKSP = 2;
    private static final int KEYTAP_SPACE = 3;

    /**
     * Bounds of the choice popup as last reported by the core through onSetChoiceWindowPosition.
     * While it is null, showChoiceWindow returns at once and createChoiceWindow falls back to a 20
     * by 20 size.
     */
    private Rect choiceViewRect;
    /**
     * True between onShowChoice and onHideChoice. While it is set, onWindowDrawFlush re-posts
     * MESSAGE_SHOW_CHOICE after each keyboard flush, so the popup is placed again after every
     * redraw.
     */
    private boolean showingChoice = false;
    
    /**
     * Set when MESSAGE_UPDATE_ACTIVE_DISPLAY switches to another display, and cleared by
     * resizeInputView once drawing resumes. While set, updateLanguageIMEConversionArea fills the
     * candidate list with conversion candidates but returns before changing its visibility.
     */
    private boolean keyboardResizing = false;
    
    //CandidatesView
    private HorizontalChoiceViewContainer candidatesView;
    // used for conversion IME
    private List<CharSequence> conversionCandidates = new Vector<CharSequence>();
    /**
     * Kept parallel to conversionCandidates. onUpdateCandidates pads it with zeros when the core
     * supplies fewer properties than candidates, so index i in one list matches index i in the
     * other.
     */
    private List<Integer> candidateProperties = new Vector<Integer>();
    
    public static final byte SPELLIGN_TEXT_STATE_HAS_ALTERNATIVES = 1;
    public static final byte SPELLING_TEXT_STATE_CONVERTED = 2;
    public static final byte SPELLING_TEXT_STATE_NO_CHOICE = 0;
    public static final byte SPELLING_EDIT_DELETE = 0;
    public static final byte SPELLING_EDIT_APPEND_CHAR = 1;
    
    /**
     * Active conversion engine, as set by onActivateConversionIME. Any value other than
     * IME_ENGINE_NONE makes editorShowsCompletions false, enables the composing-region checks in
     * onUpdateSelection and sends candidate long presses to the core.
     */
    private byte mImeEngineType = IME_ENGINE_NONE;
    /**
     * Cleared whenever a conversion engine is activated. updateLanguageIMESpellingContents replays
     * spelling text only while it is false.
     */
    private boolean isInEnglishInputMode;
    
    /**
     * A single Runnable reused for every engine switch. onActivateConversionIME arms it and posts
     * it. It clears the conversion candidates only when the engine type actually differs from the
     * previous one.
     */
    private LanguageIMEActivation mLanguageIMEActivator = new LanguageIMEActivation();
    
    /**
     * Last spelling segments and their states from onUpdateSpellingText. They are kept so
     * updateLanguageIMESpellingContents can replay them when the window is shown again.
     * onWindowHidden drops them.
     */
    private String[] spellingStrings;
    private byte[] spellingStringStates;
    /**
     * Holds the composing-region and tapped-segment state for conversion spelling text.
     * sendSingleChar, sendInputStr and replaceText clear its composing region before committing
     * anything.
     */
    private SpellingTextManager mSpellingTextManager = new SpellingTextManager();

    
    // whether the candidate list currently holds entries
    private boolean hasCandidates = false;

    /**
     * Lock for the candidate and spelling state that core callbacks (onUpdateCandidates,
     * onUpdateSpellingText) write and that the handler-side refresh in
     * updateLanguageIMEConversionArea reads.
     */
    private final Object hwclSync = new Object();

    /**
     * Milliseconds before MESSAGE_HIDE_HWCL hides an empty candidate list when auto-hide is
     * enabled and the list is not switched off.
     */
    private static final int HWCL_AUTO_HIDE_DELAY = 1000;

    private NavigationBar navBar;
    /**
     * Kept so a navigation bar built later by initNavBar starts in the last requested state. It
     * starts as GONE until showNavigationBar is called.
     */
    private int navBarVisibility = View.GONE;

    private LinearLayout keyboardLayout;
    private InputWindow inputView;
    private ScreenDefinition currentScreenDef;
    private PopupWindow choicePopupWindow;
    private ChoiceWindow choiceView;
    /**
     * Vertical offsets used by showChoiceWindow. The portrait and non-fullscreen landscape values
     * are percentages of the screen height above the keyboard. landscape_popup_adjustment is a
     * pixel shift used in every other case.
     */
    private int landscape_popup_adjustment;
    private int portrait_popup_adjustment;
    private int landscape_popup_adjustment_no_fullscreen;

    /**
     * Wall-clock time of the previous restarting onStartInput outside rotation. A restart less
     * than 50 ms after it skips the finishing of the pending conversion.
     */
    private long timeStampStartInput;
    private SwypeCore core;
    private SwypeApplication swypeApp;
    private OemAction oemAction;
    private MessageHandler mHandler;
    public VoiceManager speechRecognizer;
    private SwypeDialog activeDialog;
    private Toast m_toast;

    private boolean isHWCLOff;
    private boolean isHWCLAutoHideEnabled;
    private boolean isFullScreenModeEnabled = true;
    /**
     * Composing bounds from the previous onUpdateSelection, with -1 meaning none. Comparing them
     * with the new bounds shows that a composition has just disappeared.
     */
    private int oldCandidateStart = -1;
    private int oldCandidateEnd = -1;

    /**
     * Collapsed cursor offset from the last onUpdateSelection. It is -1 while a selection exists,
     * after a spelling-segment tap, and from the start or finish of input until the next report.
     * onAppPrivateCommand performs taps only when it is 0 or more.
     */
    private int cursorPosition;
    /**
     * Count of characters removed by the last replaceText, taken as the absolute value of its
     * index. onStartInput and onUpdateSelection read it for the map-app and empty-editor checks,
     * and onUpdateSelection sets it back to 0 after each update not caused by a double tap.
     */
    private int pendingDeleteLength;
    /**
     * Package name of the current editor, set in onStartInput. isWorkingWithApp compares target
     * prefixes against it, and sendStats can append it.
     */
    private String whichApp;
    BlackListManager blackListManager;
    /**
     * Editor properties indexed by the EDITOR_PROP_ constants. customizeOnInputModeChange builds a
     * complete new set and installs it with a single assignment. The field is volatile, so readers
     * on other threads see the whole new set.
     */
    private volatile BitSet propertyBitSet = new BitSet(EDITOR_PROP_COUNT);
    /**
     * Incremented on each non-restarting onStartInput and exposed to the core through
     * getApplicationId, so the value changes whenever a new input session begins.
     */
    private int applicationId;
    /**
     * Field id of the current editor. customizeOnInputModeChange compares it with the previous id
     * to decide whether the keyboard layout must be switched.
     */
    private int fieldID;
    /**
     * Set by onWindowShown. onWindowHidden clears it only when a voice manager exists and its view
     * is not showing. sendSingleChar, sendInputStr and replaceText commit nothing while it is
     * false.
     */
    private boolean isShown;
    /**
     * Set by showTipDialog and cleared by MESSAGE_HELP_IS_CLOSING. showChoiceWindow does nothing
     * while it is set.
     */
    private boolean isHelpShowing = false;

    /**
     * Copy of the last known configuration. onConfigurationChanged compares against it to detect a
     * hardware keyboard being opened and then updates it. onKeyDown refreshes it on every hardware
     * key.
     */
    private Configuration mCurrConfig;

    /**
     * Uptime of the previous counted tap in onShowInputRequested, or 0 when the next request
     * starts a new tap sequence. It is reset when the window is shown or hidden, and after each
     * double tap or suppressed tap.
     */
    private long mTimeStampLastCallOnTap;
    /**
     * Uptime of the last double tap passed to the core. onUpdateSelection ignores a selection that
     * collapses within DOUBLE_TAP_DELAY_MSEC of it.
     */
    private long tsLastDoubleTap = 0;
    /**
     * Largest gap in milliseconds between two taps that still counts as a double tap. onCreate
     * replaces it with setting 98, but never with a value below APP_DOUBLE_TAP_MIN_TIME.
     */
    private int mDoubleTapThreshold = 667;
    /**
     * Uptime of the last single click on extracted text. It is set to 0 after a double tap, so a
     * third click starts a new pair.
     */
    private long tsLastTapOnExtractedText;
    
    /**
     * Set by updateOrientation and cleared at the end of onStartInput, except on a restarting
     * start in the quick-search package. While set, onStartInput keeps the current session,
     * onWindowHidden finishes composing text instead of closing dialogs, and
     * onConfigurationChanged keeps dialogs open.
     */
    private boolean isChangingOrientation = false;
    /**
     * Index 0 stays null because slot 0 of the sound pool is loaded from a resource, not an asset.
     */
    private String[] mKeyPressSoundFileName = new String[4]; // must be indexed by KEYTAP_NORMAL, KEYTAP_BACKSP and KEYTAP_SPACE.
    /**
     * Tracks window shown and hidden for the public isShown(). Unlike the isShown field, it is
     * cleared on every onWindowHidden.
     */
    private boolean isImeShowing;
    /**
     * Cached results of the input view's wing queries. When either is true, updateOrientation
     * passes -1 as the width to the core.
     */
    private boolean hasWings;
    private boolean hasWingsDyn;
    /**
     * True when the platform would choose fullscreen but the editor set IME_FLAG_NO_EXTRACT_UI.
     * Completions are then handled as if fullscreen. It is recomputed on every
     * onEvaluateFullscreenMode.
     */
    private boolean m_isSimulateFullscreen = false;
    private Vibrator mVibrator;
    /**
     * Vibration length in milliseconds used by doPerformHapticFeedback. secondaryInit replaces it
     * with setting 99.
     */
    private int hapticDuration = 40;
    /**
     * Percentage read from setting 97 in loadSoundEffects. calcKeyPressVolume scales it by the
     * stream's current-to-maximum volume ratio.
     */
    private int keypressVolumeAdjustment;
    /**
     * Stream whose current and maximum volume calcKeyPressVolume reads.
     */
    private int audioManagerStream = AudioManager.STREAM_MUSIC;
    private AudioManager audioManager;
    private SoundPool mSoundPool;
    /**
     * SoundPool ids for slot 0 (beep) and the three key-tap slots. A value of -1 marks an asset
     * that failed to open; doPlayKeyTapSound skips those slots and onDestroy does not unload them.
     */
    private int[] mSoundPoolIds;
    private ContentObserver touchtoneSettingListener;
    private ContentObserver hapticSettingListener;
    private BroadcastReceiver screenStateListener;
    private BroadcastReceiver airplaneModeListener;
    /**
     * Latest telephony call state. Haptic feedback and key-tap sounds run only while it is idle.
     */
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Setting 87, read once in onCreate. It enables the wing, touchable-inset and candidate-hiding
     * paths used for a keyboard that can be moved.
     */
    private boolean configKeyboardIsMovable;
    /**
     * Uptime before which onShowInputRequested ignores tap requests. Every holdoff is merged with
     * Math.max, so a new short holdoff never shortens a longer one already set.
     */
    private long mNextAllowed;
    /**
     * Uptime of the last browser onStartInput on Honeycomb that was fully processed. Another start
     * within 200 ms of it is debounced.
     */
    private long mlastSwitchInputField = 0;
    /**
     * Set when a browser start was debounced. onStartInputView then skips all its work until the
     * next full start clears it.
     */
    private boolean mDebounceOnStart = false;
    /**
     * Packages listed in setting 105, comma separated and with empty entries dropped. In these
     * packages the return key is set to hide the keyboard.
     */
    private List<String> hideKeyboardPackages = new ArrayList<String>();
    private PhoneStateChangeListener phoneState;
    
    /**
     * Engine types received by onActivateConversionIME. getCandidateViewHeight returns a height
     * only for the three values other than IME_ENGINE_NONE.
     */
    public static final byte IME_ENGINE_NONE = 0;
    public static final byte IME_ENGINE_CHINESECN = 1;
    public static final byte IME_ENGINE_CHINESETW = 2;
    public static final byte IME_ENGINE_JAPANESE = 3;
    
    public static final String SWYPE_PREF_KEY_LAST_LOCALE = "LastLocale";

    /**
     * Window in which onUpdateSelection treats a collapsing selection as the effect of the last
     * double tap.
     */
    private static final int DOUBLE_TAP_DELAY_MSEC = 250; // ms
    /**
     * Holdoff after a double tap, during which further tap requests are ignored.
     */
    private static final int WAIT_TIME_AFTER_DOUBLE_TAP = 150; // ms
    /**
     * Holdoff applied after an orientation change, after a start that does not reset the keyboard,
     * and after a select-all below SDK 14.
     */
    private static final int WAIT_TIME_AFTER_ROTATION_STARTINPUT_OR_SELECTALL = 1000; // ms
    /**
     * Short holdoff after every accepted show request, so duplicate requests arriving right behind
     * it are ignored.
     */
    private static final int WAIT_TIME_AFTER_ON_SHOW_INPUT_REQUESTED = 30; // ms
    /**
     * Tap gaps at or below this many milliseconds are not counted as a double tap, and
     * mDoubleTapThreshold is never set lower than this.
     */
    private static final int APP_DOUBLE_TAP_MIN_TIME = 2; // ms

    /**
     * Bit indices into propertyBitSet, with EDITOR_PROP_COUNT sizing the initial set. The core
     * numbers its properties differently; getEditorProperty maps the core's numbers onto these.
     */
    public static final int EDITOR_PROP_IS_PASSWORD = 0;
    public static final int EDITOR_PROP_IS_NUMERIC = 1;
    public static final int EDITOR_PROP_IS_URL = 2;
    public static final int EDITOR_PROP_IS_EMAIL = 3;
    public static final int EDITOR_PROP_IS_MESSAGING = 4;
    public static final int EDITOR_PROP_IS_MSG_BODY = 5;
    public static final int EDITOR_PROP_IS_PERSONNAME = 6;
    public static final int EDITOR_PROP_IS_MULTILINE = 7;
    public static final int EDITOR_PROP_NO_MICROPHONE = 8;
    public static final int EDITOR_PROP_HAS_AUTOCOMPLETE = 9;
    public static final int EDITOR_PROP_IS_TYPE_NULL = 10;
    public static final int EDITOR_PROP_IS_FILTERED = 11;
    public static final int EDITOR_PROP_NO_SUGGESTIONS = 12;
    public static final int EDITOR_PROP_IS_PHONE = 13;
    public static final int EDITOR_PROP_COUNT = 14;

    /**
     * Completions from the editor after fixCompletionInfo removed the empty ones, or null while
     * none are shown. setCompletion picks entries from it by candidate position.
     */
    private CompletionInfo[] completionInfo;
    
    // Application Package Names
    private static final String SPECIAL_APP_SAMSUNG_CHATON = "com.sec.chaton";
    /**
     * Package prefixes that isWorkingWithApp matches with startsWith, and that some checks compare
     * exactly. Each one turns on a workaround in the methods that use it.
     */
    private static final String SPECIAL_APP_SAMSUNG_CLOCK = "com.sec.android.app.clockpackage";
    private static final String SPECIAL_APP_HANDLING_ANDROID_LAUNCHER = "com.android.launcher";

    private static final String SPECIAL_APP_HANDLING_BANDER_NOTEPAD = "bander.notepad";
    private static final String SPECIAL_APP_HANDLING_URMUSIC = "com.pv.android.rogers.urmusic";
    private static final String SPECIAL_APP_HANDLING_HTC_NOTES = "com.htc.notes";
    private static final String SPECIAL_APP_HANDLING_NAVIGATION = "com.google.android.apps.maps";
    private static final String SPECIAL_APP_HANDLING_GPLUS = "com.google.android.apps.plus";
    private static final String SPECIAL_APP_HANDLING_FIREFOX = "org.mozilla.firefox";
    private static final String SPECIAL_APP_HANDLING_OMS_MMS = "oms.mms";
    private static final String SPECIAL_APP_HANDLING_MUSIC = "com.sec.android.app.music";
    /**
     * Because matching is by prefix, these two "android" entries also match any package name that
     * begins with that word.
     */
    private static final String SPECIAL_APP_HANDLING_ANDROID_UNLOCK = "android";
    private static final String SPECIAL_APP_HANDLING_ANDROID_LOCK_SCREEN = "android";
    private static final String SPECIAL_APP_HANDLING_ANDROID_QUICKSEARCH = "com.google.android.googlequicksearchbox";
    private static final String SPECIAL_APP_HANDLING_MY_ATT = "com.att.myWireless";
    private static final String SPECIAL_APP_HANDLING_HTC_EMAIL = "com.htc.android.mail";
    private static final String SPECIAL_APP_HANDLING_LG_HOTSPOT = "com.lge.mobilehotspot.ui";
    private static final String SPECIAL_APP_HANDLING_MOTO_BLUR_HOME = "com.motorola.blur.home";
    private static final String SPECIAL_APP_HANDLING_MOTO_BLUR_HOME_MESSAGING = "com.motorola.blur.home.message";
    private static final String SPECIAL_APP_HANDLING_MOTO_BLUR_CONVERSATIONS = "com.motorola.blur.conversations";
    private static final String SPECIAL_APP_HANDLING_MOTO_BLUR_CONTACTS = "com.motorola.blur.contacts";
    private static final String SPECIAL_APP_HANDLING_MOTO_MESSAGING = "com.motorola.messaging";
    private static final String SPECIAL_APP_HANDLING_INFRAWARE_POLARIS_OFFICE = "com.infraware.polarisoffice";
    private static final String SPECIAL_APP_HANDLING_INFRAWARE_POLARIS_OFFICE_TABLET = "com.infraware.PolarisOfficeForTablet";
    private static final String SPECIAL_APP_HANDLING_QUICKOFFICE = "com.qo.android";
    private static final String SPECIAL_APP_HANDLING_QO_OEME = "com.qo.android.oeme";
    private static final String SPECIAL_APP_HANDLING_SAMSUNG_DIODICT = "com.diotek.diodict3.phone.samsung.jpn";
    private static final String SPECIAL_APP_HANDLING_VCAST_VIDEO = "com.pv.android.verizon.avod";
    private static final String SPECIAL_APP_HANDLING_SAMSUNG_NOTEBOOK = "com.sec.android.app.snotebook";
    private static final String SPECIAL_APP_HANDLING_WHATSAPP = "com.whatsapp";
    private static final String SPECIAL_APP_HANDLING_GMAIL = "com.google.android.gm";
    private static final String SPECIAL_APP_HANDLING_GTALK = "com.google.android.talk";
    private static final String SPECIAL_APP_HANDLING_ANDROID_MMS = "com.android.mms";
    private static final String SPECIAL_APP_HANDLING_ANDROID_BROWSER = "com.android.browser";
    private static final String SPECIAL_APP_HANDLING_ANDROID_CONTACTS = "com.android.contacts";
    private static final String SPECIAL_APP_HANDLING_SAMSUNG_MEMO = "com.sec.android.app.memo";
    private static final String SPECIAL_APP_HANDLING_ANDROID_SETTINGS = "com.android.settings";
    private static final String SPECIAL_APP_HANDLING_SAMSUNG_VIDEOEDITOR = "com.sec.android.app.ve";
    private static final String SPECIAL_APP_HANDLING_INFRAWARE_DOCMASTER = "com.infraware.docmaster";
    /**
     * Text committed, followed by a space, when the return key acts as an emoticon key. It is also
     * set as the return-key label in that mode.
     */
    private static final String SMILEY_ICON = ":-)";
    private static final boolean PERFORM_INPUT_SYNCHRONOUSLY = true;
    
    /**
     * Activity class names that getComponentName searches for among text/plain ACTION_SEND
     * handlers for the share keys.
     */
    private static final String TWITTER_ACTIVITY = "com.twitter.android.PostActivity";
    private static final String FACEBOOK_ACTIVITY = "com.facebook.katana.ShareLinkActivity";

    // Decides whether the IME runs fullscreen; simulated fullscreen is requested through IME_FLAG_NO_EXTRACT_UI.
    @Override
    public boolean onEvaluateFullscreenMode() {
        // Reset first, so every early return below leaves simulated fullscreen off.
        m_isSimulateFullscreen = false;
        
        // isFullScreenModeEnabled is false only when settings 77 and 87 are both on, as computed
        // in onCreate.
        if (!isFullScreenModeEnabled)
        {
            return false;
        }
        
        // Honeycomb devices and one hard-coded package are never shown fullscreen.
        if (swypeApp != null && swypeApp.isHoneycomb()) {
            return false;
        } else if (whichApp != null && whichApp.equals("com.diotek.diodict3.phone.samsung.jpn")) {
            return false;
        } else if (mCurrConfig != null && mCurrConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO && speechRecognizer != null
                && speechRecognizer.isViewShowing()) {
            // keep fullscreen mode as is in this case
            return isFullscreenMode();

        }

        boolean isFullScreen = super.onEvaluateFullscreenMode();
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        if (editorInfo != null) {
            // Example: the platform picks fullscreen and the editor sets IME_FLAG_NO_EXTRACT_UI.
            // The method then returns false, sets m_isSimulateFullscreen, and tells the editor
            // through reportFullscreenMode that it is in fullscreen mode.
            boolean simulateFSRequested = (editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0;
            m_isSimulateFullscreen = isFullScreen && simulateFSRequested;
            if (m_isSimulateFullscreen) {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null)
                    ic.reportFullscreenMode(true);
            }
            return isFullScreen && !simulateFSRequested;
        }
        return isFullScreen;
    }

    /**
     * Runs the platform update only when setting 75 is on; otherwise this override skips it
     * completely. When the mode changes from non-fullscreen to fullscreen,
     * checkEditorShowsCompletions refreshes the candidates so editor completions can appear.
     */
    @Override
    public void updateFullscreenMode() {
        if (core.getSettingBool(75)) {
            final boolean oldFs = isFullscreenMode();
            super.updateFullscreenMode();
            if (!oldFs && oldFs != isFullscreenMode())
                checkEditorShowsCompletions();
        }
    }

    /**
     * Shows at most one dialog at a time. If the current dialog is still showing, the new one is
     * dropped; a hidden leftover is dismissed and replaced. The dialog attaches to the input
     * view's window token, so nothing is shown before onCreateInputView or after onDestroy.
     */
    public void showDialog(SwypeDialog dialog) {
        if (activeDialog != null) {
            if (activeDialog.getDialog().isShowing()) {
                return;
            }
            activeDialog.dismiss();
            activeDialog = null;
        }
        if (!isSelected)
            return;
        if (inputView != null) {
            activeDialog = dialog;
            activeDialog.show(inputView.getWindowToken());
        }
    }


    /**
     * Reached through PhoneStateChangeListener. It records the state that gates haptics and
     * sounds, and closes any dialog when a call rings or is in progress.
     */
    protected void onCallStateChanged(int state, String incomingNumber) {
        callState = state;
        if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
            dismissActiveDialog();
        }
    }


    /**
     * Runs on the handler's thread for every code posted to mHandler. The context-help,
     * message-box and tip cases re-post a copy every 250 ms until the input view has a window
     * token or is shown. A copy is needed because the original message is recycled once dispatch
     * returns.
     */
    protected void handleMessage(Handler handler, Message msg) {
        int temResult[];
        switch (msg.what) {
            case MESSAGE_SEND_INPUT_CHAR:
                // obj is a one-element int array holding the character code, as built by
                // sendInputStr for delayed per-character sending.
                temResult = (int[]) msg.obj;
                sendSingleChar((char) temResult[0]);
                break;
            case MESSAGE_SEND_INPUT_STR: {
                sendInputStr((String) msg.obj);
            }
                break;
            case MESSAGE_SEND_INPUT_VKC: {
                // The six ints mirror onInputVKC's arguments in order, with each boolean encoded
                // as 1 for true.
                int[] pkg = (int[]) msg.obj;
                sendInputVKC(pkg[0], pkg[1] == 1, pkg[2] == 1, pkg[3] == 1, pkg[4] == 1, pkg[5]);
            }
                break;
            case MESSAGE_SHOW_CHOICE:
                // The choice popup is skipped while the voice view covers the keyboard.
                if (isKeyboardViewActive()) {
                    showChoiceWindow(msg.arg1);
                }
                break;
            case MESSAGE_HIDE_CHOICE:
                hideChoiceWindow();
                break;
            case MESSAGE_SHOW_PROP_DIALOG: {
                // Conversion candidates are dropped and the keyboard hidden before the settings
                // activity opens. The flags reuse an existing settings task rather than stacking a
                // new one.
                conversionCandidates.clear();
                requestHideSelf(0);
                Intent i = new Intent(this, SwypeSettings.class);
                i.putExtra("launched_by_ime", true);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
                break;
            case MESSAGE_SHOW_HELP_DIALOG_FULL_WITH_TEXT:
                launchFullHelp();
                break;
            case MESSAGE_SHOW_HELP_DIALOG_CONTEXT:
                // Context help needs the input view's window token; until it exists, the message
                // keeps coming back every 250 ms.
                if (inputView != null && inputView.getWindowToken() != null) {
                    setCandidatesViewShown(false);
                    conversionCandidates.clear();
                    showTipDialog((String) msg.obj);
                } else {
                    handler.sendMessageDelayed(Message.obtain(msg), 250);
                }
                break;
            case MESSAGE_ON_SELECT_TEXT_REGION: {
                int pkg[] = (int[]) msg.obj;
                int offset = pkg[0];
                int length = pkg[1];
                InputConnection ic = getCurrentInputConnection();
                // Negative offsets or a negative end are ignored. Example: offset 5 with length -7
                // gives end -2, so nothing changes.
                if (ic != null && offset >= 0 && offset + length >= 0) {
                    InputConnectionAdaptor.setSelection(ic, offset, offset + length);
                }
            }
                break;
            case MESSAGE_SEND_CONTROL_CHAR: {
                handleControlChar((Integer) msg.obj);
            }
                break;
            case MESSAGE_SHOW_USER_QUERY: {
                showUserQuery((String[]) msg.obj);
            }
                break;
            case MESSAGE_SHOW_MESSAGE: {
                String[] arguments = (String[]) msg.obj;
                // arguments holds the title and the message; the box waits, as context help does,
                // until the input view has a window token.
                if (inputView != null && inputView.getWindowToken() != null) {
                    doShowMessage(arguments[0], arguments[1]);
                } else {
                    handler.sendMessageDelayed(Message.obtain(msg), 250);
                }
                break;
            }
            case MESSAGE_PLAY_BEEP: {
                doPlayBeep();
                break;
            }
            case MESSAGE_SHOW_LANGUAGE_LIST: {
                
                // A new language list dialog is built each time and goes through showDialog, which
                // drops it if another dialog is still showing.
                SwypeDialog dialogFrag = new LanguageChoiceList();
                dialogFrag.createDialog(swypeApp);
                showDialog(dialogFrag);

                break;
            }
            case MESSAGE_PLAY_KEY_TAP_SOUND: {
                if (isKeyboardViewActive()) {
                    doPlayKeyTapSound((Integer) msg.obj);
                }
                break;
            }
            case MESSAGE_REQUEST_SHOW_SELF: {
                showSelf();
                break;
            }
            case MESSAGE_REQUEST_HIDE_SELF: {
                requestHideSelf(0);
                break;
            }
            case MESSAGE_CHECK_LICENSE_AGAIN: {
                if (core != null)
                {
                    core.checkLicense();
                }
                break;
            }
            case MESSAGE_UPDATE_CANDIDATES:{
                // Sizes the candidate view to the keyboard and then decides what the list shows,
                // but only while the keyboard rather than the voice view is active.
                if (isKeyboardViewActive()) {
                    resizeCandidateView();
                    updateLanguageIMEConversionArea();
                }
                break;
            }
            case MESSAGE_SECONDARY_INIT:{
                secondaryInit();
                break;
            }
            case MESSAGE_ON_VOICE_DICTATION_RESULTS:{
                updateInputViewShown();
                InputConnection ic = getCurrentInputConnection();
                if (ic != null)
                {
                    // A space goes first when the character before the cursor exists and is not
                    // whitespace. Example: after "hello", the result "world" is committed as " "
                    // and then "world".
                    CharSequence preceding = ic.getTextBeforeCursor(1, 0);
                    if (preceding != null && preceding.length() > 0 && !Character.isWhitespace(preceding.charAt(0))) {
                        sendInputStr(" ");
                    }
                    sendInputStr((String)msg.obj);
                }
                break;
            }
            case MESSAGE_BROADCAST_CURRENT_LANGUAGE:{
                if (oemAction != null)
                {
                    oemAction.onChangeInputLanguage((String)msg.obj);
                }
                break;
            }
            case MESSAGE_SHOW_TIP:{
                if (isInputViewShown())
                {
                    // arguments[1] carries the duration as text, as built by showTipNotify.
                    String[] arguments = (String[]) msg.obj;
                    int duration = Integer.parseInt(arguments[1]);
                    doShowTipNotify(arguments[0], duration);
                } else {
                    // retry until the input view is shown
                    handler.sendMessageDelayed(Message.obtain(msg), 250);
                }
                break;
            }
            case MESSAGE_UPDATE_ACTIVE_DISPLAY:{
                int displayNum = (Integer) msg.obj;
                // Ignored when the display is already current. Otherwise drawing halts and the
                // candidate list hides until the core's resize leads to onResizeCanvas, which
                // posts MESSAGE_RESUME_DRAWING.
                if (displayNum != currentScreenDef.getDisplayNumber()) {
                    keyboardResizing = true;
                    currentScreenDef.setDisplayNumber(displayNum);
                    haltDrawing(true);
                    candidatesView.setVisibility(getCvInvisibleVal());
                    int newScreenWidth = -1;
                    
                    // From SDK 14 the default display width goes to the core, unless the toggle
                    // key caused this change, in which case -1 is sent. Below SDK 14 the width is
                    // always -1.
                    if (Build.VERSION.SDK_INT >= 14) {
                        newScreenWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

                        if (inputView != null) {
                            hasWings = inputView.hasMovableWings();
                            hasWingsDyn = inputView.hasMovableWingsDyn();
                        }

                        if (isToggled && newScreenWidth != -1) {
                            newScreenWidth = -1;
                        }
                        
                        isToggled = false;
                    }
                    
                    core.setActiveDisplay(displayNum, newScreenWidth);
                }
                break;
            }
            case MESSAGE_REQUEST_VOICE_DICTATION:{
                launchVoiceDictation();
                break;
            }
            case MESSAGE_SHOW_CANDIDATES:{
                // An unlocked choice view gets one fresh MESSAGE_UPDATE_CANDIDATES, with any
                // queued one removed first so only one refresh runs. A locked view is hidden
                // instead.
                if (candidatesView != null) {
                    if (!(candidatesView.getChoiceView().isLocked())) {
                        handler.removeMessages(MESSAGE_UPDATE_CANDIDATES);
                        handler.sendEmptyMessage(MESSAGE_UPDATE_CANDIDATES);
                    } else {
                        setCandidatesViewShown(false);
                        candidatesView.setVisibility(getCvInvisibleVal());
                    }
                }
                break;
            }
            case MESSAGE_PERFORM_TAP:{
                performSingleTap();
                break;
            }
            case MESSAGE_PERFORM_DOUBLE_TAP:{
                performDoubleTap();
                break;
            }
            case MESSAGE_SHOW_LANG_SETTINGS_PROP_DIALOG: {
                // The keyboard is hidden before the language settings activity opens in a new
                // task.
                requestHideSelf(0);
                Intent i = new Intent(this, SwypeInputMethodSettingsLanguages.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } break;
            case MESSAGE_SPELLING_TEXT_EDIT_TAP: {
                // Consumes the tapped segment index held by mSpellingTextManager. cursorPosition
                // is reset, so tap private commands are ignored until the next selection update.
                int index = mSpellingTextManager.getTappedSegmentIndex();
                if (index >= 0) {
                    cursorPosition = -1;
                    mSpellingTextManager.clearTappedSegmentIndex();
                    core.onConversionSpellingEditTap(index);
                }
            } break;
            case MESSAGE_RESUME_DRAWING: {
                // Posted 50 ms after onResizeCanvas. A movable keyboard refreshes wing
                // transparency for the current app and gets a new canvas before resizeInputView
                // resumes drawing.
                if (configKeyboardIsMovable) {
                    inputView.setDisplayWingTransparent(blackListManager.allowTransparentWings(currentApp()));
                    inputView.createNewCanvas();
                }
                resizeInputView();
            } break;
            case MESSAGE_KEYBOARD_MOVED:
                // Hidden and resized first, then shown again only if it holds candidates and was
                // visible when the move began.
                candidatesView.setVisibility(getCvInvisibleVal());
                resizeCandidateView();
                if (hasCandidates) {
                    if (isHwclVisibleBeforeMove) {
                        candidatesView.setVisibility(View.VISIBLE);
                    } else {
                        candidatesView.setVisibility(getCvInvisibleVal());
                    }
                }
                break;
            case MESSAGE_HIDE_HWCL:
                // While editor completions are active, the list stays as long as completions
                // exist; in every other case it is hidden.
                if (editorShowsCompletions()) {
                    if (completionInfo == null)
                        setCandidatesViewShown(false);
                } else {
                    setCandidatesViewShown(false);
                }
                break;
            case MESSAGE_REGISTER_AIRPLANE_LISTENER:
                // Any earlier receiver is unregistered first, so at most one is registered. It
                // rechecks the license and removes itself once airplane mode is off.
                unRegisterAirplaneMode();
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                airplaneModeListener = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (!swypeApp.isInAirplaneMode()) {
                            unRegisterAirplaneMode();
                            core.checkLicense();
                        }
                    }
                };
                registerReceiver(airplaneModeListener, intentFilter);
                break;
            case MESSAGE_KEY_EVENT:
                if (inputView != null && isKeyboardViewActive()) {
                    // The six ints are the arguments of onKeyFromCore in the same order.
                    int[] pkg = (int[]) msg.obj;
                    inputView.onKeyFromCore(pkg[0], pkg[1], pkg[2], pkg[3], pkg[4], pkg[5]);
                }
                break;
            case MESSAGE_HELP_IS_CLOSING:
                isHelpShowing = false;
                break;
            case MESSAGE_SET_NAV_BAR_VISIBILITY:
               // The value is stored even without a bar, so initNavBar can apply it later.
               navBarVisibility = msg.arg1; 
               if (navBar != null)
               {
                   navBar.setVisibility(navBarVisibility);
               }
               break;
            case MESSAGE_PERFORM_HAPTIC_FEEDBACK:
                if (isKeyboardViewActive())
                {
                    doPerformHapticFeedback();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Forwards to the input view; true stops drawing and false resumes it, and it does nothing
     * while no view exists.
     */
    public void haltDrawing(boolean status) {
        if (inputView != null)
        {
            inputView.haltDrawing(status);
        }
    }


    /**
     * Holds the service through a weak reference, so queued messages do not keep a destroyed
     * service reachable. stop also clears the reference, so later dispatches are ignored.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<SwypeInputMethod> imeRef;


        public MessageHandler(SwypeInputMethod ime) {
            // The no-argument Handler constructor binds to the current thread's Looper, so the
            // service must create it on a thread that has one, as onCreate does.
            super();
            
            imeRef = new WeakReference<SwypeInputMethod>(ime);
        }

        public void stop() {
            imeRef.clear();
            
            // Removes every code from 0 through MESSAGE_LAST; codes above MESSAGE_LAST would
            // survive stop.
            for (int i = 0; i <= MESSAGE_LAST; i++) {
                removeMessages(i);
            }
        }

        @Override
        public void handleMessage(Message msg) {
        	
            assert msg.what <= MESSAGE_LAST;
            
            final SwypeInputMethod ime = imeRef.get();
            
            // Messages arriving after stop, or after the service has been collected, are dropped.
            if (ime != null) {
                ime.handleMessage(this, msg);
            }
        }
    }


    public SwypeInputMethod() {
    }


    @Override
    public void onCreate() {
        super.onCreate();
        
        // Display 0 is used until the core's active display is applied a few steps below.
        currentScreenDef = ScreenDefinition.getCurrentScreenDefinition(this, 0);        
        isImeCreatedFirstTime = true;
        
        // The handler must exist before the application and the core receive it, because their
        // callbacks post to it.
        mHandler = new MessageHandler(this);
        swypeApp = (SwypeApplication) getApplication();
        swypeApp.setHandler(mHandler);
        core = swypeApp.getSwypeCore();
        core.registerAppInterface(this);
        core.registerPropertiesDialog(this);
        core.registerHelpDialog(this);
        core.registerInputWindow(this);
        
        core.registerIMEConversionCallback(this);
        // The core is created with the current orientation and screen type before any setting
        // below is read from it.
        core.onCreate(currentScreenDef.getOrientation(), currentScreenDef.getType().getName());
        configureFontFakeBoldOption();

        swypeApp.onInputMethodCreate(this);

        configKeyboardIsMovable = core.getSettingBool(87);

        // Example: a setting of 1 ms is raised to 2 ms, and 667 stays 667.
        mDoubleTapThreshold = Math.max(core.getSettingInt(98), APP_DOUBLE_TAP_MIN_TIME);
        currentScreenDef.setDisplayNumber(core.getActiveDisplayNum());

        createChoiceWindow();

        isSelected = true;
        isHelpShowing = false;

        oemAction = OemActionFactory.create(core.getSetting(109), this);

        ConfigSetting.MULTI_TOUCH_SUPPORT = core.getSettingBool(88);

        // The candidate list counts as turned off when setting 42 is false; it is on by default.
        isHWCLOff = !core.getSettingBool(42, true);
        isHWCLAutoHideEnabled = core.getSettingBool(81, false);

        // Example: with settings 77 and 87 both on, fullscreen mode is disabled; if either is off,
        // it stays enabled.
        isFullScreenModeEnabled = !core.getSettingBool(77, false) || !core.getSettingBool(87, false);

        String voiceDictationProviderSetting = core.getSetting(60);
        // Provider codes: 1 and 2 for the two recognised names, 0 for any other value, which also
        // turns off the no-microphone marking in customizeOnInputModeChange.
        if (voiceDictationProviderSetting.equals("belviren")) {
            ConfigSetting.VOICE_DICTATION_PROVIDER = 1;
        } else if (voiceDictationProviderSetting.equals("google"))
        {
            ConfigSetting.VOICE_DICTATION_PROVIDER = 2;
        }else {
            ConfigSetting.VOICE_DICTATION_PROVIDER = 0;
        }
        
        speechRecognizer = VoiceManager.createVoiceManager(this);
        
        // Receivers, observers and the phone listener are registered 1.5 s later by secondaryInit,
        // not here.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_SECONDARY_INIT), 1500);
        landscape_popup_adjustment = getResources().getDimensionPixelSize(R.dimen.landscape_popup_adjustment);
        int portrait_offset;
        // Setting 102 is a signed offset added to the portrait resource value, and text that does
        // not parse counts as 0. Example: "5" with a resource value of 10 gives 15.
        String portrait_popup_offset_string = core.getSetting(102, "0");
        try
        {
        	portrait_offset = Integer.parseInt(portrait_popup_offset_string);
        }
        catch (NumberFormatException nfe)
        {
        	portrait_offset = 0;
        }
        
        portrait_popup_adjustment = portrait_offset + getResources().getInteger(R.integer.portrait_popup_adjustment);
        landscape_popup_adjustment_no_fullscreen = getResources().getInteger(
                R.integer.landscape_popup_adjustment_no_fullscreen);

        mCurrConfig = new Configuration(getResources().getConfiguration());
        
        blackListManager = new BlackListManager(swypeApp);
        
        // With setting 76 on, the core is always told there is no hardware keyboard; otherwise it
        // follows whether a hardware keyboard is exposed.
        core.setHardwareKeyboard(core.getSettingBool(76) ? false
                : mCurrConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
        
        Log.i("Swype", "Swype initialized.");
        
        final String hki = core.getSetting(105, "");
        // Example: "pkg.a,,pkg.b" yields two entries, and an empty setting yields none.
        String ar[] = hki.split(",");
        for (String string : ar) {
            if (string.length()> 0)
            {
                hideKeyboardPackages.add(string);
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // hardware keyboard has just been opened
        if (mCurrConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES
                && newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            // With setting 96 on and a message language not starting with Chinese, English or
            // Spanish, a notice appears in Spanish for a Spanish locale and in English otherwise.
            // The candidates and the keyboard are then hidden.
            boolean stickySetting = core.getSettingBool(96);
            String curInputLanguage = core.getMessageLanguage();

            if (stickySetting && !curInputLanguage.startsWith("Chinese") && !curInputLanguage.startsWith("English")
                    && !curInputLanguage.startsWith("Spanish")) {
                if (Locale.getDefault().getLanguage().startsWith("es")) {
                    doShowTipNotify("El idioma de introduccion se cambiara a ingles cuando abra el teclado QWERTY.",
                            3);
                } else {
                    doShowTipNotify("Input language will change to English when hardware QWERTY keyboard is opened.",
                            3);
                }

            }
            setCandidatesViewShown(false);
            requestHideSelf(0);

        }


        // Only a real change is handled. mCurrConfig is brought up to date before the platform
        // processes the change.
        if (!mCurrConfig.equals(newConfig)) {
            // With setting 76 off, the core tracks the hardware keyboard state. With it on, only
            // the composing text is finished.
            if (!core.getSettingBool(76)) {
                core.setHardwareKeyboard(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
            } else {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) {
                    ic.finishComposingText();
                }
            }

            mCurrConfig.updateFrom(newConfig);
            super.onConfigurationChanged(newConfig);

            // Dialogs survive a rotation but are closed on any other configuration change.
            if (!isChangingOrientation)
                dismissActiveDialog();
        }
    }


    /**
     * Changes insets only in non-fullscreen mode. A movable keyboard narrower than the input view
     * gets a touchable region covering just the keyboard and its wings, and a visible candidate
     * list or navigation bar above it. This applies only in apps that allow insets and while no
     * voice view is showing, so touches beside a narrow keyboard reach the app.
     */
    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        if (!isFullscreenMode()) {
        	if (configKeyboardIsMovable)
            {
            	ViewSize viewSize = getKeyboardBitmapSize();
            	if (inputView != null && viewSize != null ) {
            		if (viewSize.getWidth() != inputView.getWidth() && blackListManager.doUseInsets(currentApp()) && 
            		        (speechRecognizer == null || speechRecognizer.isViewShowing() == false)) {
            			
            			int [] keyboardLoc = new int[2];
            			
            			inputView.getLocationInWindow(keyboardLoc);
            			
            			// Example: offset 100, wing 20, bitmap 480 by 300 and keyboard at window y
            			// 500 give left 80, top 500, right 600 and bottom 800.
            			Rect rect = new Rect(inputView.getKeyboardOffsetX() - inputView.getWingWidth(),
            			                     keyboardLoc[1],
            			                     viewSize.getWidth() + inputView.getKeyboardOffsetX() + inputView.getWingWidth(),
            			                     viewSize.getHeight() + keyboardLoc[1]);

            			// The region grows upward to include a visible candidate list and navigation bar.
            			if (candidatesView != null && candidatesView.getVisibility() == View.VISIBLE) {
            			    int[] candidatesLoc = new int[2];
                            candidatesView.getLocationInWindow(candidatesLoc);
                            rect.top = candidatesLoc[1];
                        }
            			if (navBar != null && navBar.getVisibility() == View.VISIBLE) {
            			    int[] navBarLoc = new int[2];
            			    navBar.getLocationInWindow(navBarLoc);
            			    rect.top = Math.min(rect.top, navBarLoc[1]);
            			}
            			TouchableRegionSetter.setTouchableRegion(outInsets, rect);
            			outInsets.visibleTopInsets = outInsets.contentTopInsets = rect.bottom;
                    } else if (candidatesView != null) {
                        // Full-width keyboard or an app without insets: the visible inset is the
                        // candidate view's height, the content area is touchable, and a visible
                        // candidate list moves the content inset to 0.
                        outInsets.visibleTopInsets = candidatesView.getHeight();
                        outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_CONTENT;
                        
                        if (candidatesView.getVisibility() == View.VISIBLE)
                        {
                            outInsets.contentTopInsets = 0;
                        }
                    } else {
                        outInsets.visibleTopInsets = outInsets.contentTopInsets;
                        
                    }
                }
            }
            else
            {
            	// A fixed keyboard keeps content and visible insets equal.
            	outInsets.contentTopInsets = outInsets.visibleTopInsets;
            }
        }
    }

    /**
     * Builds the same rectangle as onComputeInsets, without the navigation-bar adjustment. It
     * returns an empty Rect when there is no input view or bitmap size.
     */
    private Rect computeTouchableRect() {
    	ViewSize viewSize = getKeyboardBitmapSize();
    	int [] keyboardLoc = new int[2];
    	Rect rect = new Rect();
    	
    	if (inputView != null && viewSize != null ) {
    			inputView.getLocationInWindow(keyboardLoc);
    			
    			rect = new Rect(inputView.getKeyboardOffsetX() - inputView.getWingWidth(),
    			                     keyboardLoc[1],
    			                     viewSize.getWidth() + inputView.getKeyboardOffsetX() + inputView.getWingWidth(),
    			                     viewSize.getHeight() + keyboardLoc[1]);
    			
    			
    			if (candidatesView != null && candidatesView.getVisibility() == View.VISIBLE) {
    			    int[] candidatesLoc = new int[2];
                    candidatesView.getLocationInWindow(candidatesLoc);
                    rect.top = candidatesLoc[1];
                }
    			
           }
    	
    	return rect;
    }

    /**
     * Runs from MESSAGE_SECONDARY_INIT 1.5 s after onCreate, and does nothing if onDestroy already
     * cleared isSelected. Settings observers are registered only when not already present.
     */
    private void secondaryInit() {
        if (isSelected)
        {
            swypeApp.updateSilentMode();
            if (touchtoneSettingListener == null) {
                touchtoneSettingListener = swypeApp.registerTouchToneSettingsObserver(mHandler);
            }
            hapticDuration = core.getSettingInt(99);
            swypeApp.updateHapticSetting();
            if (hapticSettingListener == null) {
                hapticSettingListener = swypeApp.registerHapticSettingsObserver(mHandler);
            }

            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            filter.addAction(Intent.ACTION_SHUTDOWN);
            //
            // Create a broadcast receiver to receive the screen on and off messages
            //
            screenStateListener = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    //
                    // If the screen goes off, finish composing and clear pending prediction and conversion
                    //
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        // Screen off: composing text is finished and pending conversion dropped
                        // before the core is told it is hiding.
                        InputConnection ic = getCurrentInputConnection();
                        if (ic != null) {
                            ic.finishComposingText();
                        }
                        cancelPredictionAndConversion();
                        core.onHiding();
                    }
                    else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        // Screen on: only dialogs that ask to be dismissed on sleep are closed
                        // before the core is told it is showing.
                        if (activeDialog != null && activeDialog.getDialog() != null
                                && activeDialog.getDialog().isShowing() && activeDialog.getDismissOnSleep()) {
                            dismissActiveDialog();
                        }
                        core.onShowing();
                    } else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                        closeStaleDialogs();
                    } else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                        // Shutdown also hides the choice popup and the keyboard.
                        closeStaleDialogs();
                        hideChoiceWindow();
                        requestHideSelf(0);
                    }
                }
            };
            registerReceiver(screenStateListener, filter);

            // The current state is read before listening starts, so haptics and sounds respect a
            // call already in progress.
            TelephonyManager mgr = getTelephonyManager();
            callState = mgr.getCallState();
            phoneState = new PhoneStateChangeListener(this);
            mgr.listen(phoneState, PhoneStateListener.LISTEN_CALL_STATE);
            
            // The application's task runner takes the task here; onFinishInput asks it to check
            // its tasks.
            PhonebookProcessor task = new PhonebookProcessor();
            swypeApp.getTaskRunner().registerTask(this, task);
        }
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) this.getApplicationContext().getSystemService(TELEPHONY_SERVICE);
    }

    /**
     * Passes true to finishPendingConversion, the value onStartInput uses when it does not
     * discard, unlike cancelPredictionAndConversion, which passes false.
     */
    private void closeStaleDialogs() {
        dismissActiveDialog();
        core.finishPendingConversion(true);
    }

    private void unRegisterAirplaneMode() {
        // Nulls the field, so a second call does nothing.
        if (airplaneModeListener != null) {
            unregisterReceiver(airplaneModeListener);
            airplaneModeListener = null;
        }
    }

    /**
     * Clears isSelected and stops the handler first, so no queued message or deferred init acts on
     * a dying service. It then releases the sounds and removes the receivers, observers and phone
     * listener before telling the application.
     */
    @Override
    public void onDestroy() {
        Log.i("Swype", "onDestroy()");
        isSelected = false;
        
        mHandler.stop();
        dismissActiveDialog();

        speechRecognizer = null;
        core.onDestroy();

        if (mSoundPool != null && mSoundPoolIds != null) {
            // Slots that failed to load hold -1 and are skipped.
            for (int index = 0; index < mSoundPoolIds.length; index++)
                if (mSoundPoolIds[index] != -1)
                    mSoundPool.unload(mSoundPoolIds[index]);
            mSoundPool.release();
            mSoundPool = null;
            mSoundPoolIds = null;
        }
        
        if (oemAction != null)
        {
            oemAction.onCleanup();
        }
        
        if (screenStateListener != null) {
            unregisterReceiver(screenStateListener);
            screenStateListener = null;
        }
        unRegisterAirplaneMode();

        if (touchtoneSettingListener != null) {
            swypeApp.unregisterSettingsObserver(touchtoneSettingListener);
            touchtoneSettingListener = null;
        }
        if (hapticSettingListener != null) {
            swypeApp.unregisterSettingsObserver(hapticSettingListener);
            hapticSettingListener = null;
        }

        if (phoneState != null) {
            getTelephonyManager().listen(phoneState, PhoneStateListener.LISTEN_NONE);
            phoneState = null;
        }
        swypeApp.onInputMethodDestroy();

        super.onDestroy();
    }

    public static boolean isSelected() {
        return isSelected;
    }

    @Override
    public void onInitializeInterface() {
        // An unknown screen size keeps the previous definition. A changed orientation clears
        // cached keyboard bitmaps and ignores tap requests for the next 1000 ms.
        ScreenDefinition newScreenDef = ScreenDefinition.getCurrentScreenDefinition(this, currentScreenDef
                .getDisplayNumber());
        if (newScreenDef.getType() == ScreenType.UNKNOWN) {
            Log.w("Swype", "onInitializeInterface(): unrecognized screen size: " + newScreenDef + "; assuming: "
                    + currentScreenDef);
            return;
        }
        if (currentScreenDef.getOrientation() != newScreenDef.getOrientation()) {
            long next = SystemClock.uptimeMillis() + WAIT_TIME_AFTER_ROTATION_STARTINPUT_OR_SELECTALL;
            mNextAllowed = Math.max(mNextAllowed, next);

            KeyboardBitmapManager.clearCache();
        }
        updateOrientation(newScreenDef);
    }

    private void updateOrientation(ScreenDefinition newScreenDef) {
        // Applies a new screen definition: an open dialog is told, the choice popup is rebuilt,
        // candidates are hidden and the width hint is computed. inputView is dropped before the
        // core's setOrientation, and onCreateInputView supplies the next view.
        if (activeDialog != null) {
            activeDialog.onOrientationChange();
        }
        isChangingOrientation = true;
        currentScreenDef = newScreenDef;
        configureFontFakeBoldOption();
        showingChoice = false;
        mHandler.removeMessages(MESSAGE_SHOW_CHOICE);
        createChoiceWindow();
        setCandidatesViewShown(false);
        hideCandidateViewIfMoveable(false);
        int eScreenWidth = -1;
        if (Build.VERSION.SDK_INT >= 11) {
            // Keyboards whose width is within 110% of the screen width or height are laid out
            // with the full display width; otherwise the core picks the width (-1).
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            int screenWidth = currentScreenDef.getScreenWidth();
            int screenHeight = currentScreenDef.getScreenHeight();
            int lKwidth;
            
            int lCurrentLayout = currentScreenDef.getOrientation();
            lKwidth = core.getKeyboardSize(lCurrentLayout).getWidth();
            // Example: screen 480 by 800 with a keyboard 520 wide lies within 480 to 528, so the
            // display width is passed; a keyboard 600 wide gives -1.
            eScreenWidth = ((lKwidth >= screenWidth) && (lKwidth <= ((screenWidth * 110) / 100)) || (lKwidth >= screenHeight) && (lKwidth <= ((screenHeight * 110) / 100))) ? wm
                    .getDefaultDisplay().getWidth()
                    : -1;

            if (inputView != null) {
                hasWings = inputView.hasMovableWings();
                hasWingsDyn = inputView.hasMovableWingsDyn();
            }

            if (hasWings || hasWingsDyn) {
                eScreenWidth = -1;
            }
        }

        // Until onCreateInputView runs again, the forwarding callbacks find no view and do
        // nothing.
        inputView = null;

        core.setOrientation(currentScreenDef.getOrientation(), eScreenWidth);

    }


    @Override
    public View onCreateInputView() {
        // The core's input-window registration is cleared during inflation and restored once the
        // new view is initialized. The choice window is registered only here.
        core.registerInputWindow(null);

        keyboardLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.inputview, null);

        if (keyboardLayout != null) {
            inputView = (InputWindow) keyboardLayout.findViewById(R.id.keyboard);
            inputView.inputMethodInit(this, core);
            inputView.setHapticFeedbackEnabled(true);
            core.registerInputWindow(this);
            core.registerChoiceWindow(this);
          
            createCandidateView();
            updateLanguageIMESpellingContents();
            core.refreshKeyboard();
            // The sound pool is loaded once and kept across new input views.
            if (mSoundPool == null) {
                loadSoundEffects();
            }
            if (speechRecognizer != null) {
                speechRecognizer.onCreateView();
            }
            // The navigation bar exists only when setting 22 is on.
            if (core.getSettingBool(22, false))
            {
                initNavBar(keyboardLayout);
            }
        }
        return keyboardLayout;
    }

    /**
     * Adds four arrow commands at the top of the layout (index 0), each mapped to the virtual key
     * code of one D-pad key. Its visibility follows the last requested state.
     */
    private void initNavBar(LinearLayout keyboardLayout2) {
        navBar = new NavigationBar(this,getBaseContext());
        navBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        keyboardLayout2.addView(navBar, 0);
        
        navBar.addCommandWithImage("nav_arrow_up", VirtualKeyCode.getVkcFromKeyEventCode(KeyEvent.KEYCODE_DPAD_UP));
        navBar.addCommandWithImage("nav_arrow_down", VirtualKeyCode.getVkcFromKeyEventCode(KeyEvent.KEYCODE_DPAD_DOWN));
        navBar.addCommandWithImage("nav_arrow_left", VirtualKeyCode.getVkcFromKeyEventCode(KeyEvent.KEYCODE_DPAD_LEFT));
        navBar.addCommandWithImage("nav_arrow_right", VirtualKeyCode.getVkcFromKeyEventCode(KeyEvent.KEYCODE_DPAD_RIGHT));
        navBar.setVisibility(navBarVisibility);
        
        navBar.requestLayout();
    }


    public View getInputView() {
        return inputView;
    }

    public View getLayoutView() {
        return keyboardLayout;
    }

    /**
     * Last step of a resize: rebuilds the canvas, clears the buffer, reloads the wings,
     * recalculates the offset, resumes drawing and redraws. keyboardResizing is cleared, so
     * candidate visibility updates resume.
     */
    private void resizeInputView() {
        inputView.resizeCanvas();
        inputView.clearBuffer();
        inputView.reLoadWingGraphics();
        inputView.recalculateKeyboardOffsetX();
        haltDrawing(false);
        inputView.forceRedraw();
        keyboardResizing = false;
    }



    @Override
    public View onCreateCandidatesView() {
        // Dropped first so a new view is built. createCandidateView builds one only once an input
        // view exists, so this can return null before onCreateInputView.
        candidatesView = null;
        createCandidateView();
        if (!isHWCLOff) {
            Message msg = mHandler.obtainMessage(MESSAGE_SHOW_CANDIDATES);
            mHandler.sendMessage(msg);
        }
        return candidatesView;
    }


    @Override
    public void setCandidatesViewShown(boolean shown) {
        // A show request is ignored unless the input view is on screen; a hide always goes
        // through. While the keyboard is being moved, a show request becomes a hide.
        if (!shown || (inputView != null && inputView.isShown())) {
            if (inputView != null && inputView.getKeyboardIsInMoveState()) {
                shown = false;
            }
            if (candidatesView != null) {
                final int state = shown ? View.VISIBLE : getCvInvisibleVal();
                final int visibility = candidatesView.getVisibility();
                if (visibility != state) {
                    candidatesView.setVisibility(state);
                }
            }
            super.setCandidatesViewShown(shown);
        }
    }

    /**
     * The one place that picks INVISIBLE rather than GONE for a hidden candidate list, so the view
     * keeps its layout space.
     */
    private int getCvInvisibleVal() {
        return View.INVISIBLE;
    }


    /**
     * Passes false to finishPendingConversion, the value onStartInput uses when it discards, then
     * tells the core the insertion point changed.
     */
    private void cancelPredictionAndConversion() {
        core.finishPendingConversion(false);
        core.notifyInsertionPointUpdate();
    }


    @Override
    public void onWindowHidden() {
        // During rotation composing text is finished and dialogs kept; otherwise the dialog closes
        // and the candidate list is emptied through onUpdateCandidates(null, null). Tap timing is
        // reset so the next show starts a new tap sequence.
        isImeShowing = false;
        if (speechRecognizer != null && !speechRecognizer.isViewShowing())
        {
            isShown = false;
        }
        cancelPredictionAndConversion();
        super.onWindowHidden();
        if (oemAction != null) {
            oemAction.onHiding();
        }
        if (candidatesView != null) {
            candidatesView.setListOfWords(null, null);
        }
        if (spellingStrings != null && spellingStrings.length > 0) {
            spellingStrings = null;
        }
        
        setCandidatesViewShown(false);
        core.onHiding();
        if (isChangingOrientation) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.finishComposingText();
            }
        } else {
            dismissActiveDialog();
            onUpdateCandidates(null, null);
        }
        mTimeStampLastCallOnTap = 0;

    }


    @Override
    public void onWindowShown() {
        // Shows the candidate list through a posted message unless it is turned off, replays
        // stored spelling text for a conversion engine, and re-attaches a candidate view that has
        // lost its parent.
        isShown = true;
        isImeShowing = true;
        super.onWindowShown();
        if (oemAction != null) {
            oemAction.onShowing();
        }
        if (!isHWCLOff) {
            Message msg = mHandler.obtainMessage(MESSAGE_SHOW_CANDIDATES);
            mHandler.sendMessage(msg);
        }
        updateLanguageIMESpellingContents();
        core.onShowing();
        mTimeStampLastCallOnTap = 0;
        if (candidatesView != null && candidatesView.getParent() == null) {
            setCandidatesView(candidatesView);
        }
    }


    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        // Input view finish closes the choice popup and discards any pending prediction or
        // conversion.
        if (choicePopupWindow != null && choicePopupWindow.isShowing()) {
            choicePopupWindow.dismiss();
        }
        cancelPredictionAndConversion();
    }


    @Override
    public void onFinishCandidatesView(boolean finishingInput) {
        super.onFinishCandidatesView(finishingInput);
    }


    @Override
    public void onAppPrivateCommand(String action, Bundle data) {
        // Tap commands are ignored when setting 74 is on or the language changed recently. The
        // key-boundary command is always handled and reads its flag from data, so it needs a
        // non-null Bundle.
        if (!(core.getSettingBool(74) || swypeApp.recentLanguageChange())) {
            if (action.equals(IMM_PRIV_COMMAND_DOUBLETAP)) {
                if (getCurrentInputStarted()) {
                    if (cursorPosition >= 0) {
                        performSingleTap();
                        performDoubleTap();
                    }
                }
            } else if (action.equals(IMM_PRIV_COMMAND_TAP)) {
                if (getCurrentInputStarted()) {
                    if (cursorPosition >= 0) {
                        performSingleTap();
                    }
                }
            }
        }
        if (action.equals(IMM_PRIV_COMMAND_SHOW_KEY_BOUNDARIES)) {
            core.setDebugShowKeyBoundaries(data.getBoolean(IMM_PRIV_COMMAND_SHOW_KEY_BOUNDARIES, false));
        }
    }


    @Override
    public void onStartInput(EditorInfo ei, boolean restarting) {
        // Resets per-field state for a new or restarted editor: it rebuilds editor properties,
        // keeps or finishes the pending conversion, and decides whether to start a new core
        // session.
        super.onStartInput(ei, restarting);
        getCurrentInputConnection();
        currentScreenDef = ScreenDefinition.getCurrentScreenDefinition(this, currentScreenDef.getDisplayNumber());
        String prevApp = whichApp;
        whichApp = ei.packageName;
        
        // On Honeycomb in the browser, a second start within 200 ms of the last processed one only
        // refreshes properties and sets mDebounceOnStart, which makes onStartInputView skip.
        // Otherwise the previous input view and input are finished first.
        if (swypeApp.isHoneycomb() && isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_BROWSER)) {
            if (SystemClock.uptimeMillis() - mlastSwitchInputField < 200) {
                customizeOnInputModeChange(ei, restarting, prevApp);
                mDebounceOnStart = true;
                return; 
            }
            
            onFinishInputView(false);
            onFinishInput();
            
            mDebounceOnStart = false;
            mlastSwitchInputField = SystemClock.uptimeMillis();
        } 
            
        mTimeStampLastCallOnTap = 0;
        // Open dialogs close when the editor belongs to the package named exactly "android" or to
        // the quick-search prefix.
        if (whichApp != null
                && (!whichApp.equals(ei.packageName) || whichApp.equals(SPECIAL_APP_HANDLING_ANDROID_LOCK_SCREEN)) || isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_QUICKSEARCH)) {
            dismissActiveDialog();
        }
        
        
        // Properties are rebuilt except on a rotation within the same app.
        if (!isChangingOrientation || prevApp == null || !prevApp.equals(whichApp)) {
            customizeOnInputModeChange(ei, restarting, prevApp);
        }
        
        final boolean isMapApp = restarting && isWorkingWithApp(SPECIAL_APP_HANDLING_NAVIGATION);
        
        // A fresh start bumps applicationId. A restart outside rotation handles the pending
        // conversion only when more than 50 ms passed since the previous restart and it is not the
        // map-app case of one character deleted at offset 1. It then discards for a settings
        // password field or the listed messaging, social and office prefixes, and commits in all
        // other cases.
        if (!restarting) {
            applicationId++;
        } else if (!isChangingOrientation) {
            long mts = timeStampStartInput;
            timeStampStartInput = System.currentTimeMillis();
            boolean discard = (isMapApp && cursorPosition == 1 && pendingDeleteLength == 1);
            if ((timeStampStartInput - mts) > 50 && !discard) {
                discard = (isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_SETTINGS) && isPasswordBitSet(ei));
                if (!discard) {
                    discard = isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_MMS, SPECIAL_APP_HANDLING_GPLUS, SPECIAL_APP_HANDLING_INFRAWARE_POLARIS_OFFICE, SPECIAL_APP_SAMSUNG_CHATON);
                }
                core.finishPendingConversion(!discard);
                core.notifyInsertionPointUpdate();
            }

        }
        // Unknown until the next selection update reports a collapsed cursor.
        cursorPosition = -1;

        // False for map-app restarts, for the music prefix on Honeycomb, and on SDK 14 or later
        // for the contacts prefix during a rotation after first creation. In those cases no
        // session starts and taps are held off for 1000 ms.
        boolean resetSoftKeyboard = !isMapApp && !(swypeApp.isHoneycomb() && isWorkingWithApp(SPECIAL_APP_HANDLING_MUSIC))
                && (Build.VERSION.SDK_INT < 14 || !isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_CONTACTS) || !isChangingOrientation
                        || isImeCreatedFirstTime);
        
        if (resetSoftKeyboard) {
            // In the browser a new session starts on every start outside rotation, restarts
            // included. Elsewhere it starts only on fresh starts outside rotation, and those also
            // empty and hide a turned-off candidate list.
            if (isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_BROWSER))
            {
                if (!isChangingOrientation)
                {
                    core.notifyNewInputSession();
                }
            }
            else if (!isChangingOrientation && !restarting) {
                core.notifyNewInputSession();
                if (isHWCLOff && candidatesView != null) {
                    candidatesView.setListOfWords(null, null);
                    setCandidatesViewShown(false);
                }
            }
        } else {
            long next = SystemClock.uptimeMillis() + WAIT_TIME_AFTER_ROTATION_STARTINPUT_OR_SELECTALL;
            mNextAllowed = Math.max(mNextAllowed, next);
        }
        swypeApp.checkLocaleChange();
        checkEditorShowsCompletions();
        updateLanguageIMEConversionArea();
        // Composing text stays enabled unless the editor asked for no suggestions; one messaging
        // prefix may still compose in that case.
        final boolean compose = propertyBitSet.get(EDITOR_PROP_NO_SUGGESTIONS) ? !isWorkingWithApp(SPECIAL_APP_HANDLING_MOTO_MESSAGING) : true;
        mSpellingTextManager.enableComposingText(compose);
        // With setting 94 on, a one-time message is scheduled 5 s later. The preference flag is
        // committed first, so it is shown only once.
        if (core.getSettingBool(94)) {
            final SharedPreferences swypePrefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (!swypePrefs.getBoolean(INTENT_KEY_FIRST_TIME_USE, false)) {
                final SharedPreferences.Editor editor = swypePrefs.edit();
                editor.putBoolean(INTENT_KEY_FIRST_TIME_USE, true);
                editor.commit();
                showMessage(getResources().getString(R.string.app_name), getResources().getString(
                        R.string.help_text_swype_is_default), 5000);
            }
        }
        // On a restarting start in the quick-search prefix the rotation flag is kept for the next
        // start.
        if (!isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_QUICKSEARCH) || !restarting) {
            isChangingOrientation = false;
        }
    }
    
    /**
     * Preference key recording that the one-time notice in onStartInput has already been shown.
     */
    public static final String INTENT_KEY_FIRST_TIME_USE = "INTENT_KEY_FIRST_TIME_USE";

    private void logEditorInfo(EditorInfo ei) {
    }


    @Override
    public void onStartInputView(EditorInfo ei, boolean restarting) {
        // Skipped entirely while a browser start is being debounced.
        if (!(swypeApp.isHoneycomb() && isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_BROWSER) && mDebounceOnStart)) {
            
            if (configKeyboardIsMovable && inputView != null) {
                inputView.setDisplayWingTransparent(blackListManager.allowTransparentWings(currentApp()));
                core.refreshKeyboard();
            }
            
            // A fresh start sleeps 100 ms on the calling thread before the platform handles it.
            if (!restarting) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            super.onStartInputView(ei, restarting);
            // The editor's privateImeOptions string is handled like a private command that turns
            // its option on.
            if (ei.privateImeOptions != null) {
                Bundle data = new Bundle();
                data.putBoolean(ei.privateImeOptions, true);
                onAppPrivateCommand(ei.privateImeOptions, data); // priv cmds
            }
            updateLanguageIMEConversionArea();
        }
    }


    @Override
    public void onFinishInput() {
        super.onFinishInput();
        // cursorPosition goes back to unknown, so tap commands wait for the next input and
        // selection report.
        cursorPosition = -1;
        swypeApp.getTaskRunner().check(swypeApp);
    }

    private boolean isStrEmpty(CharSequence str){
        return str == null || str.length() == 0; 
    }
    
    /**
     * Interprets each selection report from the editor. It tells the core when composition
     * disappears or the cursor leaves composing text, records a collapsed cursor, forwards taps
     * inside composing text to the spelling manager, and updates auto-space when a selection
     * appears or collapses.
     */
    @Override
     public void onUpdateSelection(int oldSelStart, int oldSelEnd,
             int newSelStart, int newSelEnd,
             int candidateStart, int candidateEnd) {
         super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                                 candidateStart, candidateEnd);
         InputConnection ic = getCurrentInputConnection();
         if (ic != null && core != null) {
             if (newSelStart == 0 && newSelEnd >0 && Build.VERSION.SDK_INT < 14)  //select all is pressed
             {
                 core.notifyInsertionPointUpdate();
                 ic.finishComposingText();
             }
             // A selection collapsing onto its own start also updates the insertion point.
             // Example: 3..7 becoming 3..3.
             if (newSelStart == newSelEnd && newSelStart == oldSelStart && oldSelStart != oldSelEnd) {
                 core.notifyInsertionPointUpdate();
             }
        
             
             // For three messaging prefixes, an editor that becomes empty from a non-zero start
             // cancels conversion and skips all the bookkeeping below.
             if (oldSelStart != 0 && getEditorText().isEmpty() && isWorkingWithApp(SPECIAL_APP_HANDLING_WHATSAPP,
                          SPECIAL_APP_HANDLING_MOTO_MESSAGING, SPECIAL_APP_SAMSUNG_CHATON)) {
                 cancelPredictionAndConversion();
                    
             } else {
                 
                 // Example: old candidates 4..9 and new -1..-1 mean the composition just ended.
                 // The core is then told the candidates are gone if a selection exists or the old
                 // end lies past the new cursor.
                 boolean hadCandidates = (oldCandidateStart != -1 && oldCandidateEnd != -1);
                 boolean candidatesGone = (candidateStart == candidateEnd
                         || candidateStart == -1 || candidateEnd == -1);
         
                 boolean compositionStarted = hadCandidates && candidatesGone;
                 if (compositionStarted) {
                     if (newSelStart != newSelEnd || oldCandidateEnd > newSelStart) {
                         core.notifyCandidatesGone();
                     }
                     // If the selection end moved past an old composing end that matched it (old
                     // end 9, new end 12, no candidates now), conversion is also cancelled.
                     if (oldCandidateEnd == oldSelEnd
                             && newSelEnd > oldSelEnd && candidateEnd == -1) {
                         core.notifyCandidatesGone();
                         cancelPredictionAndConversion();
                     }
                 }
                 // For the office prefix, a jump back to position 0 with no composition before or
                 // after cancels conversion.
                 if (isWorkingWithApp(SPECIAL_APP_HANDLING_INFRAWARE_POLARIS_OFFICE)){
                     
                     if (oldCandidateStart == -1 && oldCandidateEnd == -1
                             && candidateStart == -1 && candidateEnd == -1
                             && newSelStart < oldSelStart && newSelEnd < oldSelEnd
                             &&  newSelStart == 0 && newSelEnd == 0) {
                         
                         cancelPredictionAndConversion();
                         
                     } 
                 }
         
                 // Without a conversion engine, the core learns the cursor left the composing text
                 // when a selection exists or the cursor is at neither end of it. Example:
                 // composing 4..9 with the cursor at 6 or at 12 notifies; at 4 or 9 it does not.
                 if (mImeEngineType == IME_ENGINE_NONE && candidateStart != -1 && (newSelStart != newSelEnd || (newSelStart != candidateStart && newSelStart != candidateEnd))) {
                     core.notifyCursorMovedFromCandidates();
                 }
                 oldCandidateStart = candidateStart;
                 oldCandidateEnd = candidateEnd;
                 boolean candidateStatus = (candidateStart == -1 && candidateEnd == -1);
         
                 // A selection collapsing within 250 ms of a double tap, with no composition, is
                 // treated as the double tap's own effect, and the block below is skipped.
                 boolean afterDoubleTap = SystemClock.uptimeMillis() - tsLastDoubleTap < DOUBLE_TAP_DELAY_MSEC
                 && oldSelStart != oldSelEnd && newSelStart == newSelEnd
                 && candidateStatus;
         
                 if (!afterDoubleTap) {
                     if (newSelStart == newSelEnd) {
                         cursorPosition = newSelStart;
                         
                         // At offset 0 in one chat prefix, or after a replaceText deletion whose
                         // length differs from the old selection end, an editor with no text on
                         // either side of the cursor cancels conversion.
                         if( cursorPosition == 0 && 
                                 (isWorkingWithApp(SPECIAL_APP_HANDLING_GTALK)
                                 || ((pendingDeleteLength != 0) && (pendingDeleteLength != oldSelEnd))
                                    ) 
                                 && candidateEnd <= 0){
                            CharSequence preceding = ic.getTextBeforeCursor(1, 0);
                            CharSequence after = ic.getTextAfterCursor(1, 0);
                             if (isStrEmpty(preceding) && isStrEmpty(after))
                             {    
                                 cancelPredictionAndConversion();
                                 
                             }
                         }

                        // cursor moved outside the composing region of a conversion IME
                        if (mImeEngineType != IME_ENGINE_NONE && !candidateStatus &&
                                ((newSelEnd < candidateStart) || ((candidateEnd) < newSelStart)) ) {
                            cancelPredictionAndConversion();
                            ic.finishComposingText();
                        }
         
                        // A cursor move with no composition hides the choice popup unless its type
                        // is 3 or 4.
                        if (choicePopupWindow.isShowing() && candidateStatus
                            && choiceView.getWindowType() != 3
                            && choiceView.getWindowType() != 4) {
                                hideChoiceWindow();
                        }
         
                    } else {
                        cursorPosition = -1;
         
                        // Selection at top of text
                        
                        if (newSelStart == 0 && isStrEmpty(ic.getTextAfterCursor(1, 0))  && Build.VERSION.SDK_INT < 14)
                        {
                            mHandler.removeMessages(MESSAGE_PERFORM_TAP);
                            mNextAllowed = Math.max(mNextAllowed, SystemClock.uptimeMillis() + WAIT_TIME_AFTER_ROTATION_STARTINPUT_OR_SELECTALL);
                        }
                        
                    }
                     // A cursor inside composing text passes its offset within that text. Example:
                     // composing 4..9 with the cursor at 6 gives 2.
                     if (newSelStart >= candidateStart && newSelStart < candidateEnd) {
                         mSpellingTextManager.onUserTap(newSelStart - candidateStart);
                     } else if (newSelStart != newSelEnd && oldSelStart == oldSelEnd) {
                         core.updateAutoSpace(true);
                     } else if (newSelStart == newSelEnd && oldSelStart != oldSelEnd) {
                         core.updateAutoSpace(false);
                         // For two note-taking prefixes, a selection collapsing without a
                         // composition ending also queues a delayed single tap.
                         if (!compositionStarted && isWorkingWithApp(SPECIAL_APP_HANDLING_SAMSUNG_MEMO, SPECIAL_APP_HANDLING_BANDER_NOTEPAD)) {
                             performSingleTapDelayed();
                         }
                     }
         
                     // With a conversion engine, selecting exactly the composing text, or
                     // selecting any range, commits the pending conversion.
                     if (mImeEngineType != IME_ENGINE_NONE && ((!candidateStatus && newSelStart == candidateStart && newSelEnd == candidateEnd) || (newSelEnd > newSelStart))) {
                         core.finishPendingConversion(true);
                     }
                     // Reset here so a deletion length is seen by only one selection update.
                     pendingDeleteLength = 0;
                 }
             }
         }
     }


    @Override
    public boolean onInputChar(char character, boolean shiftKeyIsDown, int vkc) {
        return sendSingleChar(character);
    }


    @Override
    public boolean onInputString(String inputString) {
        return sendInputStr(inputString);
    }



    @Override
    public void onInputVKC(int virtualKeyCode, boolean shiftKeyIsDown, boolean ctrlKeyIsDown, boolean shiftModeIsOn, boolean ctrlModeIsOn, int sendUpDown) {
        sendInputVKC(virtualKeyCode, shiftKeyIsDown, ctrlKeyIsDown, shiftModeIsOn, ctrlModeIsOn, sendUpDown);
    }


    @Override
    public void onControlChar(char ch) {
        Message msg = mHandler.obtainMessage(MESSAGE_SEND_CONTROL_CHAR, (Integer) (int) ch);
        mHandler.sendMessage(msg);
    }


    @Override
    public String getEditorText() {
        // Reads the editor's extracted text with a default request and returns "" when there is no
        // connection or no extracted text.
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ExtractedTextRequest etReq = new ExtractedTextRequest();
            ExtractedText et = ic.getExtractedText(etReq, 0);
            if (et != null) {
                return et.text.toString();
            }
        }
        return EMPTY_STRING;
    }


    @Override
    public void selectTextRegion(int offset, int length, boolean deferred) {
        // On Honeycomb in the browser, a zero-length request is dropped. deferred true sets the
        // selection at once; false posts it as MESSAGE_ON_SELECT_TEXT_REGION. Negative offsets or
        // ends are ignored on both paths.
        final boolean isRegionAndOffsetMatched = swypeApp.isHoneycomb() && isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_BROWSER) && length == 0; 
        
        if (!isRegionAndOffsetMatched) {
            if (deferred) {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null && offset >= 0 && offset + length >= 0) {
                    InputConnectionAdaptor.setSelection(ic, offset, offset + length);
                }
            } else {
                int pkg[] = { offset, length };
                Message msg = mHandler.obtainMessage(MESSAGE_ON_SELECT_TEXT_REGION, pkg);
                mHandler.sendMessage(msg);
            }
        }
    }
    /**
     * Returns current selection region
     * 
     * @return int array {min, max} int values for current selection, where each value specifies a position within the
     *         text, with 0 based counting.
     */
    @Override
    public int[] getSelectedTextRegion() {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ExtractedTextRequest etReq = new ExtractedTextRequest();
            ExtractedText et = ic.getExtractedText(etReq, 0);
            if (et != null) {
                // startOffset turns positions within the extracted text into editor positions, and
                // min and max order a reversed selection. Example: start 9 and end 4 give {4, 9}.
                int result1 = et.selectionStart + et.startOffset;
                int result2 = et.selectionEnd + et.startOffset;
                return new int[] { Math.min(result1, result2), Math.max(result2, result1) };
            }
        }
        return null;
    }

    // Deletes the given number of characters around the cursor and commits the replacement,
    // carrying over the last span of the replaced text when there is one.
    private boolean replaceTextSpan(InputConnection pHandle, CharSequence pCurRow,String pReplStr, int pActionIndex){
        boolean result;
        // When the replaced text is a SpannableString with spans, its last span is copied over the
        // whole replacement. Below SDK 14 its flags are fixed to exclusive-inclusive instead of
        // copied.
        if(pCurRow != null && pCurRow instanceof SpannableString){
            SpannableString newData = new SpannableString(pReplStr);
            SpannableString srcData = (SpannableString)pCurRow;
            Object spans[] = srcData.getSpans(0, srcData.length(), Object.class);
            if(spans.length > 0){
                int spanFlags;
                Object lastStyle = spans[spans.length-1];
                if (android.os.Build.VERSION.SDK_INT >= 14) {
                    spanFlags = srcData.getSpanFlags(lastStyle);
                } else {
                    spanFlags = Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
                }
                
                newData.setSpan(lastStyle, 0, newData.length(), spanFlags);
            }
            // A negative action index deletes before the cursor and a positive one after it.
            // Example: -3 deletes the three characters before the cursor.
            if(pActionIndex < 0)
                pHandle.deleteSurroundingText(-pActionIndex, 0);
            else
                pHandle.deleteSurroundingText(0, pActionIndex);
            pHandle.commitText(newData, 1);
            result = wasCommitSuccessful(pReplStr);
        }
        else{
            if(pActionIndex < 0)
                pHandle.deleteSurroundingText(-pActionIndex, 0);
            else
                pHandle.deleteSurroundingText(0, pActionIndex);
            pHandle.commitText(pReplStr,1);
            result = wasCommitSuccessful(pReplStr);
        }
        return result;
    }


    @Override
    public boolean replaceText(int pIndex, String pSrc) {
        mSpellingTextManager.clearComposingRegion();
        boolean result = false;
        if (!isShown || getCurrentInputBinding() == null) {
            return result;
        }
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            adjustCursorDiacritic();
            // numeric fields in Contacts don't get replacement output
            boolean canOutputString = !((propertyBitSet.get(EDITOR_PROP_IS_NUMERIC) && (pIndex != 0)) && isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_CONTACTS));
            if (!canOutputString) {
                return false;
            }
            pendingDeleteLength = Math.abs(pIndex);
            ic.beginBatchEdit();
            if (pIndex < 0) {
                CharSequence precedingText = ic.getTextBeforeCursor(-pIndex, InputConnection.GET_TEXT_WITH_STYLES);
                result = replaceTextSpan(ic, precedingText, pSrc, pIndex);
            } else if (pIndex > 0) {
                CharSequence following = ic.getTextAfterCursor(pIndex, InputConnection.GET_TEXT_WITH_STYLES);
                result = replaceTextSpan(ic, following, pSrc, pIndex);
            }
            else {
                ic.commitText(pSrc, 1);
                result = wasCommitSuccessful(pSrc);
            }
            ic.endBatchEdit();
        }
        return result;
    }


    @Override
    public void onBeginBatchEdit() {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.beginBatchEdit();
        }
    }


    @Override
    public void onEndBatchEdit() {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.endBatchEdit();
        }
    }


    @Override
    public void onDetectZ1Path() {
        mHandler.removeMessages(MESSAGE_HIDE_HWCL);
    }

    /////////////////////////////////////////////////////////////////////////////////

    // Maps the core's editor property ids onto the editor property bits.
    @Override
    public boolean getEditorProperty(int type) {
        // Core id 6 always reads false, id 10 comes from editorNoPredictiveTap, and any id not
        // listed, such as 7, reads false.
        boolean result = false;
        switch (type) {
            case 0:
                result = propertyBitSet.get(EDITOR_PROP_IS_PASSWORD);
                break;
            case 1:
                result = propertyBitSet.get(EDITOR_PROP_IS_NUMERIC);
                break;
            case 2:
                result = propertyBitSet.get(EDITOR_PROP_IS_URL);
                break;
            case 3:
                result = propertyBitSet.get(EDITOR_PROP_IS_EMAIL);
                break;
            case 4:
                result = propertyBitSet.get(EDITOR_PROP_IS_PERSONNAME);
                break;
            case 5:
                result = propertyBitSet.get(EDITOR_PROP_IS_MESSAGING);
                break;
            case 6:
                result = false;
                break;
            case 8:
                result = propertyBitSet.get(EDITOR_PROP_NO_MICROPHONE);
                break;
            case 9:
                result = propertyBitSet.get(EDITOR_PROP_HAS_AUTOCOMPLETE);
                break;
            case 10:
                result = editorNoPredictiveTap();
                break;
            case 11:
                result = propertyBitSet.get(EDITOR_PROP_IS_FILTERED);
                break;
            case 12:
                result = propertyBitSet.get(EDITOR_PROP_IS_MULTILINE);
                break;
            case 13:
                result = propertyBitSet.get(EDITOR_PROP_IS_PHONE);
                break;
            case 14:
                result = propertyBitSet.get(EDITOR_PROP_IS_TYPE_NULL);
                break;
            default:
                break;
        }
        return result;
    }



    @Override
    public int getAdditionalEditorProperty(int type) {
        int result = 0;
        switch (type) {
            case 0:
            {
                EditorInfo ei = getCurrentInputEditorInfo();
                if (ei != null) {
                    int inputType = ei.inputType;
                    if ((inputType & EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0)
                        return 1;
                    if ((inputType & EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS) != 0)
                        return 4;
                    if ((inputType & EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0)
                        return 2;
                }
            }
            break;
        }
        return result;
    }


    @Override
    public int getApplicationId() {
        return applicationId;
    }

    /**
     * Reports isImeShowing, not the isShown field used to gate commits.
     */
    public boolean isShown() {
        return isImeShowing;
    }


    @Override
    public void sendStats(String code, boolean sendCurrentApp) {
        StringBuilder sb = new StringBuilder(code);
        sb.append("*Time:");
        sb.append(System.currentTimeMillis());
        if (sendCurrentApp) {
            sb.append("*App:");
            sb.append(whichApp);
        }
        swypeApp.sendConnectMessage(102, sb.toString());
    }


    @Override
    public void showUserQuery(String message, String choices, int type) {
        Message msg = mHandler.obtainMessage(MESSAGE_SHOW_USER_QUERY, new String[] { message, choices,
                                                                                    Integer.toString(type) });
        mHandler.sendMessage(msg);
    }


    private void showUserQuery(String[] args) {
        String message = args[0];
        String choices = args[1];
        int type = Integer.parseInt(args[2]);
        UserQueryDialog userQueryDialog = new UserQueryDialog(message, choices, type);
        userQueryDialog.createDialog(swypeApp);
        showDialog(userQueryDialog);
    }

    @Override
    public void showMessage(String title, String message, int timeInMS) {
        Message msg = mHandler.obtainMessage(MESSAGE_SHOW_MESSAGE, new String[] { title, message });
        mHandler.sendMessageDelayed(msg, timeInMS);
    }


    private void doShowMessage(String title, String message) {
        MessageBox messagebox = new MessageBox(message);
        messagebox.createDialog(swypeApp);
        showDialog(messagebox);
    }

    @Override
    public void showTipNotify(String message, int isToast) {
        Message msg = mHandler
                .obtainMessage(MESSAGE_SHOW_TIP, new String[] { message, Integer.toString(isToast) });
        mHandler.sendMessage(msg);

    }


    /**
     * Duration equal to Toast.LENGTH_SHORT (0) gives a short toast and any other value a long one.
     * A single toast is kept and updated, so a new tip replaces the text of the previous one.
     */
    private void doShowTipNotify(String message, int duration) {
        if (inputView == null || !isInputViewShown())
            return;
        int length = 1;
        if (duration == Toast.LENGTH_SHORT) {
            length = 0;
        }

        if (m_toast == null) {
            m_toast = Toast.makeText(getApplicationContext(), message, length);
            m_toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            m_toast.setText(message);
            m_toast.setDuration(length);
        }
        m_toast.show();

    }


    @Override
    public void playBeep() {
        Message msg = mHandler.obtainMessage(MESSAGE_PLAY_BEEP);
        mHandler.sendMessage(msg);
    }


    @Override
    public boolean isReturnKeyUsedAsEmoticon() {
        // True only with setting 91 on, no Japanese engine, and a field marked as a message body.
        return (core.getSettingBool(91) && mImeEngineType != IME_ENGINE_JAPANESE) ? propertyBitSet
                .get(EDITOR_PROP_IS_MSG_BODY) : false;
    }
    
    public boolean isReturnKeyUsedAsHideKeyboard() {
        
        // True when the current package appears exactly in the setting 105 list.
        return whichApp != null && hideKeyboardPackages.contains(whichApp);
    }


    protected void doPerformHapticFeedback() {
        
        // Runs only with haptics on and no call. The vibrator is used directly when oemAction asks
        // for it, when the view has haptic feedback disabled, or when the view's own feedback call
        // returns false.
        if (swypeApp != null && swypeApp.isHapticOn() && callState == TelephonyManager.CALL_STATE_IDLE) {
            boolean performVibration = false;
            if (oemAction != null && oemAction.IsUsingVibratorInterfaceForHaptic()) {
                performVibration = true;
            } else if (inputView != null && inputView.isHapticFeedbackEnabled()) {
                if (!inputView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)) {
                    performVibration = true;
                }
            } else {
                performVibration = true;
            }
            if (performVibration) {
                // The vibrator is fetched once and kept; a failing vibrate call is logged and
                // ignored.
                if (mVibrator == null)
                    mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (mVibrator != null) {
                    try {
                        mVibrator.vibrate(hapticDuration);
                    } catch (Exception e) {
                        Log.d("Swype", "doPerformHapticFeedback Vibrator.vibrate crashed");
                    }
                }
            }
        }
    }
    
    @Override
    public void performHapticFeedback() {
        // Posted, and skipped on the handler thread while the voice view is showing.
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PERFORM_HAPTIC_FEEDBACK));
    }


    @Override
    public void playKeyTapSound(int which) {
        // Dropped at call time during a call. Otherwise the sound plays later only if the keyboard
        // view is active then.
        if (callState == TelephonyManager.CALL_STATE_IDLE) {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PLAY_KEY_TAP_SOUND, (Integer) which));
        }
    }


    @Override
    public void onKBDrawBegin() {
        if (inputView != null) {
            inputView.onKBDrawBegin();
        }
    }


    @Override
    public void onKBBeginDrawBuf(int imageLayer) {
        if (inputView != null) {
            inputView.onKBBeginDrawBuf(imageLayer);
        }
    }


    @Override
    public void onKBSetClipping(int left, int top, int right, int bottom) {
        if (inputView != null) {
            inputView.onKBSetClipping(left, top, right, bottom);
        }
    }


    @Override
    public void onKBDrawKeyboardBitmap(String keyboard, int activeKeyboard, int shiftState, int keyboardType, boolean isDynamic) {
        if (inputView != null) {
            inputView.onKBDrawKeyboardBitmap(keyboard, activeKeyboard, shiftState, keyboardType, isDynamic);
        }
    }

    @Override
    public void onKBDrawBitmap(String bitmapName, Rect position, int horizontalAlign, int verticalAlign, int scaleType) {
        if (inputView != null) {
            inputView.onKBDrawBitmap(bitmapName, position, horizontalAlign, verticalAlign, scaleType);
        }
    }


    @Override
    public void onKBDrawLine(int start_x, int start_y, int end_x, int end_y, int color, int lineWidth) {
        if (inputView != null) {
            inputView.onKBDrawLine(start_x, start_y, end_x, end_y, color, lineWidth);
        }
    }


    @Override
    public void onKBDrawTrace(int color, int lineWidth, short[] points) {
        if (inputView != null) {
            inputView.onKBDrawTrace(color, lineWidth, points);
        }
    }


    @Override
    public void onKBDrawText(String text, int left, int top, int right, int bottom, int color, int fontSize,
            int horizontalAlign, int verticalAlign, String alternativeIcon, String fontName) {

        if (inputView != null) {
            inputView.onKBDrawText(text, left, top, right, bottom, color, fontSize, horizontalAlign, verticalAlign,
                    alternativeIcon, fontName);
        }
    }


    @Override
    public void onKBDrawHighlight(int left, int top, int right, int bottom, int hiliteLevel) {
        if (inputView != null) {
            inputView.onKBDrawHighlight(left, top, right, bottom, hiliteLevel);
        }
    }


    @Override
    public void onKBInvalidate() {
        if (inputView != null) {
            inputView.onKBInvalidate();
        }
    }


    @Override
    public void onKBInvalidateRect(Rect r) {
        if (inputView != null) {
            inputView.onKBInvalidateRect(r);
        }
    }


    @Override
    public void onResizeCanvas() {
        if (inputView != null) {
            Message msg = mHandler.obtainMessage(MESSAGE_RESUME_DRAWING);
            //Give some time to resize the canvas
            mHandler.sendMessageDelayed(msg, 50);
        }
    }


    @Override
    public void onKBDrawBackground(int color) {
        if (inputView != null) {
            inputView.onKBDrawBackground(color);
        }
    }


    @Override
    public void onKBFlushDrawingBuf(int left, int top, int right, int bottom) {
        if (inputView != null) {
            inputView.onKBFlushDrawingBuf(left, top, right, bottom);
        }
    }


    // layer 1 is the choice window, layer 0 the keyboard
    @Override
    public void onWindowDrawFlush(int layer) {

        if (layer == 1 && choiceView != null) {
            choiceView.onDrawFlush();
        } else if (layer == 0 && inputView != null) {
            inputView.onDrawFlush();
            // After a keyboard flush, a choice popup still marked as showing is posted again with
            // its current type so showChoiceWindow places it again.
            if (choicePopupWindow != null && showingChoice) {
                Message msg = mHandler.obtainMessage(MESSAGE_SHOW_CHOICE, choiceView.getWindowType(), 0);
                mHandler.sendMessage(msg);
            }
        }
    }


    @Override
    public void onChoiceWindowDrawText(boolean isHilited, String text, int left, int top, int right,
            int bottom, int color, int textStyle, int alignment) {
        if (choiceView != null) {
            choiceView.onChoiceWindowDrawText(isHilited, text, left, top, right, bottom, color,
                    textStyle, alignment);
        }
    }


    @Override
    public void onChoiceWindowDrawBitmap(String name, int x, int y) {
        if (choiceView != null) {
            choiceView.onChoiceWindowDrawBitmap(name, x, y);
        }
    }


    @Override
    public void onChoiceWindowDrawBitmapTiledX(String name, int x, int y, int repeat) {
        if (choiceView != null) {
            choiceView.onChoiceWindowDrawBitmapTiledX(name, x, y, repeat);
        }
    }


    @Override
    public void onChoiceWindowDrawPolygon(int color, short[] points) {
        if (choiceView != null) {
            choiceView.onChoiceWindowDrawPolygon(color, points);
        }
    }


    @Override
    public void onSetChoiceWindowPosition(Rect rect) {
        // Only stored; the next showChoiceWindow or createChoiceWindow uses it.
        choiceViewRect = rect;
    }

    /**
     * Get text bounds for a given text.
     * 
     * @param text
     *            - text to measure
     * @param style
     *            - text style
     * @param horizontalAlign
     *            - horizontal alignment
     * @return the calculated bounds as a Rect
     */
    @Override
    public Rect getChoiceWindowTextBounds(String text, int style, int horizontalAlign) {

        // An empty Rect comes back while no choice view exists.
        if (choiceView != null) {
            return choiceView.getTextBounds(text, style, horizontalAlign);
        }
        return new Rect();
    }


    @Override
    public void onSetChoiceWindowBackground(int color) {
        if (choiceView != null) {
            choiceView.setChoiceWindowBg(color);
        }
    }


    @Override
    public void onShowLanguageList() {

        mHandler.obtainMessage(MESSAGE_SHOW_LANGUAGE_LIST).sendToTarget();
    }

    @Override
    public void onShowInputMethodSettingsLanguagesDialog() {
        mHandler.obtainMessage(MESSAGE_SHOW_LANG_SETTINGS_PROP_DIALOG).sendToTarget();
    }

    @Override
    public int onTranslateYToScreen(int y) {
        int screenHeight = currentScreenDef.getScreenHeight();
        int keyboardHeight = core.getKeyboardSize().getHeight();
        int translatedY = screenHeight - keyboardHeight + y;
        return translatedY;
    }


    @Override
    public int[] getScreenDimension() {
        int[] screen = new int[] { currentScreenDef.getScreenWidth(), currentScreenDef.getScreenHeight() };
        return screen;
    }


    @Override
    public boolean isShowingChoiceWindow() {
        return true;
    }


    @Override
    public boolean isShowingHWCL() {
        return candidatesView != null && candidatesView.getVisibility() == View.VISIBLE;
    }


    @Override
    public void onHideChoice() {
        // The flag is cleared at once, so onWindowDrawFlush stops re-posting; the popup itself is
        // dismissed later on the handler thread.
        showingChoice = false;
        Message msg = mHandler.obtainMessage(MESSAGE_HIDE_CHOICE);
        mHandler.sendMessage(msg);
    }


    @Override
    public void onShowChoice(int state) {
        // The flag is set at once; the popup is placed later on the handler thread, and only if
        // the keyboard view is active.
        showingChoice = true;
        Message msg = mHandler.obtainMessage(MESSAGE_SHOW_CHOICE, state, 0);
        mHandler.sendMessage(msg);
    }


    public int getScreenOrientation() {
        return currentScreenDef.getOrientation();
    }


    @Override
    public void onShowPropertiesDialog() {
        mHandler.obtainMessage(MESSAGE_SHOW_PROP_DIALOG).sendToTarget();
    }


    @Override
    public boolean isHelpDialogShown() {
        return isHelpShowing;
    }


    @Override
    public void showContextHelp(String htmlHelpText) {
        mHandler.obtainMessage(MESSAGE_SHOW_HELP_DIALOG_CONTEXT, htmlHelpText).sendToTarget();
    }


    @Override
    public void showCompleteHelp(String htmlHelpText) {
        mHandler.obtainMessage(MESSAGE_SHOW_HELP_DIALOG_FULL_WITH_TEXT, htmlHelpText).sendToTarget();
    }


    @Override
    public void launchVideo() {

    }

    public boolean isVoiceDictationAvailable() {
        return speechRecognizer != null ? speechRecognizer.isAvailable() : false;
    }

    public void launchVoiceDictation() {
        // Cancels a pending long press and any gesture in progress, and hides a movable keyboard's
        // candidate list, before listening starts.
        if (inputView != null) {
            inputView.cancelLongPress();
        }
        hideCandidateViewIfMoveable(false);
        if (core != null) {
            core.cancelCurrentInputGesture();
        }
        if (speechRecognizer != null) {
            speechRecognizer.startListening();
        }
    }


    public ViewSize getKeyboardBitmapSize() {
        return core.getKeyboardSize(getScreenOrientation());
    }


    public ScreenDefinition getScreenDefinition() {
        return currentScreenDef;
    }


    public String currentApp() {
        return whichApp;
    }


    public void keyboardMoved() {
        // The 50 ms delay lets the view settle before the candidate list is resized and restored.
        Message msg = mHandler.obtainMessage(MESSAGE_KEYBOARD_MOVED);
        mHandler.sendMessageDelayed(msg, 50);
    }


    public void hideCandidateViewIfMoveable(boolean fadeOut) {
        // Applies only to a movable keyboard. It records whether the list was visible, so
        // MESSAGE_KEYBOARD_MOVED can restore it, and can fade it out before hiding it.
        if (configKeyboardIsMovable && candidatesView != null) {
            final int vis = candidatesView.getVisibility();
            if (vis != getCvInvisibleVal()) {
                isHwclVisibleBeforeMove = true;

                if (fadeOut)
                {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_admination);
                    candidatesView.startAnimation(animation);
                }
                candidatesView.setVisibility(getCvInvisibleVal());
            } else {
                isHwclVisibleBeforeMove = false;
            }
        }
    }


    private boolean deleteSelectedText(InputConnection ic) {
        // Sends one DEL key event when the editor has a selection, which removes it, and reports
        // whether it did so. It returns false when no extracted text is available.
        boolean selectedText = false;
        ExtractedTextRequest etReq = new ExtractedTextRequest();
        final ExtractedText et = ic.getExtractedText(etReq, 0);
        if (et != null) {
            int selectionStart = et.selectionStart + et.startOffset;
            int selectionEnd = et.selectionEnd + et.startOffset;
            if (selectionStart != selectionEnd) {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
                selectedText = true;
            }
        }
        return selectedText;
    }


    @Override
    public void sendKeyChar(char charCode) {
        Log.d("Swype", "sendKeyChar(): 0x" + Integer.toHexString(charCode));
        super.sendKeyChar(charCode);
    }


    public void sendReturn(InputConnection ic) {
        // Ignored without an editor, or for a platform messaging editor whose inputType and
        // imeOptions are both 0. Otherwise it commits the smiley plus a space, or sends a newline.
        Log.d("Swype", "sendReturn()");

        final EditorInfo ei = getCurrentInputEditorInfo();
        if ((ei == null) || ((ei.inputType == 0) && (ei.imeOptions == 0) && ("com.android.mms".equals(ei.packageName)))) {
            Log.d("Swype", "sendReturn(): ignore (NULL)");
            return;
        }
        
        if (isReturnKeyUsedAsEmoticon()) {
            onInputString(SMILEY_ICON);
            onInputString(" ");
        } else {
            sendKeyChar('\n');
        }
    }


    public void sendTab(InputConnection ic) {
        // From Honeycomb, editors flagged navigate-next outside the two office prefixes get the
        // next action, with queued choice display cleared and the insertion point updated.
        // Otherwise one device brand gets a TAB key event and all others a tab character.
        if (swypeApp.isHoneycombOrGreater() && 
            !isWorkingWithApp(SPECIAL_APP_HANDLING_INFRAWARE_POLARIS_OFFICE) && 
            !isWorkingWithApp(SPECIAL_APP_HANDLING_INFRAWARE_POLARIS_OFFICE_TABLET) && 
            ((getCurrentInputEditorInfo().imeOptions & EditorInfo.IME_FLAG_NAVIGATE_NEXT) == EditorInfo.IME_FLAG_NAVIGATE_NEXT)) {

            ic.performEditorAction(EditorInfo.IME_ACTION_NEXT);
            
            mHandler.removeMessages(MESSAGE_SHOW_CHOICE);
            core.notifyInsertionPointUpdate();
        } else {
            boolean bSpecial = (Build.BRAND != null && Build.BRAND.equals("samsung"));
            if (bSpecial) {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_TAB);
            } else {
                sendKeyChar('\t');
            }
        }
    }




    private void sendInputVKC(int virtualKeyCode, boolean shiftKeyIsDown, boolean ctrlKeyIsDown, boolean shiftModeIsOn,
            boolean ctrlModeIsOn, int sendUpDown) {
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            int vk = VirtualKeyCode.getKeyEventCodeFromVKC(virtualKeyCode);

            // home and end keys are only sent as key events from Honeycomb on
            if (!swypeApp.isHoneycombOrGreater()
                    && (virtualKeyCode == 35 || virtualKeyCode == 36)) {
                vk = -1;
            }

            if (vk != -1) {
                long now = SystemClock.uptimeMillis();
                // 1 = down, 2 = up, 3 = down and up
                if (sendUpDown == 1 || sendUpDown == 2) {
                    int action = sendUpDown == 1 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
                    ic.sendKeyEvent(new KeyEvent(now, now, action, vk, 0, 0, 0, 0,
                            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
                } else if (sendUpDown == 3) {
                    boolean hasSelection = false;
                    // Arrow and home or end presses without shift mode first commit the selected
                    // text over itself, which leaves the cursor after it. With shift mode,
                    // hasSelection makes the press extend the selection.
                    switch (vk) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_MOVE_HOME:
                        case KeyEvent.KEYCODE_MOVE_END:
                            if (!isWorkingWithApp(SPECIAL_APP_HANDLING_INFRAWARE_POLARIS_OFFICE)) {
                                CharSequence seltext = ic.getSelectedText(0);
                                if (!shiftModeIsOn && seltext != null) {
                                    ic.commitText(seltext, 1);
                                }
                            }
                            hasSelection = shiftModeIsOn;
                            break;
                        default:
                            break;
                    }
                    // Ctrl+Up in a typed field selects from 0 to the current selection end (0
                    // without shift mode) and clears the alt meta state. If setting the selection
                    // fails, a normal key press follows.
                    if (vk == KeyEvent.KEYCODE_DPAD_UP && !propertyBitSet.get(EDITOR_PROP_IS_TYPE_NULL)
                            && ctrlModeIsOn) {
                        int selEnd = 0;
                        if (hasSelection) {
                            final int[] res = getSelectedTextRegion();
                            if (res != null) {
                                selEnd = res[1];
                            }
                        }
                        if (selEnd >= 0 && InputConnectionAdaptor.setSelection(ic, 0, selEnd)) {
                            ic.clearMetaKeyStates(KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON
                                    | KeyEvent.META_ALT_RIGHT_ON);
                            return;
                        }
                    }
                    sendCharWithCtrlAndShift(ic, vk, ctrlModeIsOn, hasSelection);
                }
            } else {
                // Prune any selected text on backspace
                if (VirtualKeyCode.isBackKey(virtualKeyCode)) {
                    // Backspace removes a selection if there is one, and otherwise sends a DEL
                    // key.
                    if (!deleteSelectedText(ic)) {
                        sendDeleteKey(ic);
                    }
                } else if (VirtualKeyCode.isDeleteBackKey(virtualKeyCode)) {
                    // Two prefixes always get a DEL key; elsewhere a selection is removed or one
                    // character before the cursor is deleted.
                    if(isWorkingWithApp(SPECIAL_APP_HANDLING_QO_OEME, SPECIAL_APP_HANDLING_GMAIL)){
                        sendDeleteKey(ic);
                    }
                    else if (!deleteSelectedText(ic)) {
                        ic.deleteSurroundingText(1, 0);
                    }
                }


                if (VirtualKeyCode.isSpace(virtualKeyCode)) {
                    sendKeyChar(' ');
                } else if (VirtualKeyCode.isTab(virtualKeyCode)) {
                    sendTab(ic);
                } else if (VirtualKeyCode.isReturn(virtualKeyCode)) {
                    sendReturn(ic); // send smiley or '\n' depending on context
                } else if (VirtualKeyCode.isDeleteKey(virtualKeyCode)) {
                    if (!deleteSelectedText(ic)) {
                        ic.deleteSurroundingText(0, 1);
                    }
                } else if (VirtualKeyCode.isCtrlBackspace(virtualKeyCode)) {
                    // Deletes the previous word from up to 128 characters before the cursor. Two
                    // prefixes first get a DEL key and then continue. Example: "foo bar  " stops
                    // at the space at index 3, deleting 9 - 3 - 1 = 5 characters ("bar  "); text
                    // without whitespace is deleted whole.
                    if (isWorkingWithApp(SPECIAL_APP_HANDLING_OMS_MMS) || isWorkingWithApp(SPECIAL_APP_HANDLING_QO_OEME)) {
                        sendDeleteKey(ic);
                        
                    }
                    if (!deleteSelectedText(ic)) {
                        CharSequence precedingText = ic.getTextBeforeCursor(128, 0);
                        if (precedingText != null) {
                            int n = precedingText.length() - 1;
                            while (n >= 0 && Character.isWhitespace(precedingText.charAt(n))) {
                                --n;
                            }
                            while (n >= 0 && !Character.isWhitespace(precedingText.charAt(n))) {
                                --n;
                            }
                            ic.deleteSurroundingText((n >= 0) ? precedingText.length() - n - 1 : precedingText.length(),
                                    0);
                        }
                    }
                } else if (VirtualKeyCode.isCtrlDelete(virtualKeyCode)) {
                    // Deletes forward from up to 128 characters after the cursor. Leading
                    // whitespace is deleted with one more character; otherwise the word plus the
                    // following character, or all fetched text if no whitespace follows. Example:
                    // "  ab" deletes 3, "ab cd" deletes 3 and "ab" deletes 2.
                    if (!deleteSelectedText(ic)) {
                        CharSequence followingText = ic.getTextAfterCursor(128, 0);
                        if (followingText != null) {
                            int n = 0;
                            while (n < followingText.length() && Character.isWhitespace(followingText.charAt(n))) {
                                ++n;
                            }
                            int deleteCount;
                            if (n > 0) {
                                deleteCount = n + 1;
                            } else {
                                while (n < followingText.length() && !Character.isWhitespace(followingText.charAt(n))) {
                                    ++n;
                                }
                                deleteCount = (n < followingText.length()) ? n + 1 : followingText.length();
                            }
                            ic.deleteSurroundingText(0, deleteCount);
                        }
                    }
                } else if (VirtualKeyCode.isPageUp(virtualKeyCode)) {
                    // Page up and page down are five arrow presses with the same modifiers.
                    for (int i = 0; i < 5; i++)
                        sendInputVKC(VirtualKeyCode.getVkcFromKeyEventCode(KeyEvent.KEYCODE_DPAD_UP), shiftKeyIsDown,
                                ctrlKeyIsDown, shiftModeIsOn, ctrlModeIsOn, sendUpDown);
                } else if (VirtualKeyCode.isPageDown(virtualKeyCode)) {
                    for (int i = 0; i < 5; i++)
                        sendInputVKC(VirtualKeyCode.getVkcFromKeyEventCode(KeyEvent.KEYCODE_DPAD_DOWN), shiftKeyIsDown,
                                ctrlKeyIsDown, shiftModeIsOn, ctrlModeIsOn, sendUpDown);
                } else if (VirtualKeyCode.isHome(virtualKeyCode)) {
                    // Home and end become ctrl plus left or right, extending the selection when
                    // shift mode is on.
                    sendCharWithCtrlAndShift(ic, KeyEvent.KEYCODE_DPAD_LEFT, true, shiftModeIsOn);
                } else if (VirtualKeyCode.isEnd(virtualKeyCode)) {
                    sendCharWithCtrlAndShift(ic, KeyEvent.KEYCODE_DPAD_RIGHT, true, shiftModeIsOn);
                } else if (VirtualKeyCode.isMicrophone(virtualKeyCode)) {
                    if (speechRecognizer.isAvailable())
                    {
                        // Only requested when dictation is available; listening starts on the
                        // handler thread.
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REQUEST_VOICE_DICTATION));
                    }
                } else if (VirtualKeyCode.isPrimarySecondaryLangSwitch(virtualKeyCode)) {
                    // nothing to do for the language switch key
                } else if (VirtualKeyCode.isToggleKeyboardDisplay(virtualKeyCode)) {
                    isToggled = true;
                    // (n + 1) % 2 alternates between displays 0 and 1. isToggled makes the update
                    // send -1 as the width.
                    int display = (currentScreenDef.getDisplayNumber() + 1) % 2;
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_UPDATE_ACTIVE_DISPLAY, display));
                    if (inputView != null) {
                        inputView.setToggletosmallerkeyboard(!inputView.hasMovableWings()
                                && !inputView.hasMovableWingsDyn());
                    }
                } else if (VirtualKeyCode.isHideKeyboard(virtualKeyCode)) {
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REQUEST_HIDE_SELF));
                } else if (VirtualKeyCode.isChangeInputMethod(virtualKeyCode)) {
                    InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imeManager != null) {
                        imeManager.showInputMethodPicker();
                    }
                } else if (VirtualKeyCode.isLaunchMaps(virtualKeyCode)) {
                    // Selected text becomes the URI-encoded geo query; with no selection an empty
                    // query is sent.
                    final String seltext = getSelectedText();
                    final Uri geoUri = Uri.parse((seltext != null && seltext.length() > 0) ? ("geo:0,0?q=" + Uri
                            .encode(seltext)) : ("geo:0,0?q="));
                    launchPkgActivityView(SPECIAL_APP_HANDLING_NAVIGATION, geoUri);
                } else if (VirtualKeyCode.isLaunchFacebook(virtualKeyCode)) {
                    // Selected text is sent to the named share activity, if that activity is
                    // installed.
                    launchActivitySend(FACEBOOK_ACTIVITY, getSelectedText());
                } else if (VirtualKeyCode.isLaunchTwitter(virtualKeyCode)) {
                    launchActivitySend(TWITTER_ACTIVITY, getSelectedText());
                }
            }
        }
    }


    // Sends the key wrapped in left-alt (ctrl) and left-shift presses as requested.
    private void sendCharWithCtrlAndShift(final InputConnection ic, final int vk, boolean ctrl, boolean shift) {
        // Ctrl (sent as left alt) and shift go down before the key and up after it, all with one
        // timestamp.
        long now = SystemClock.uptimeMillis();
        final int flags = KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE;
        if (ctrl) {
            ic.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT, 0, 0, 0, 0, flags));
        }
        if (shift) {
            ic.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0, 0, 0, flags));
        }

        sendDownUpKeyEvents(vk);
        if (ctrl) {
            ic.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT, 0, 0, 0, 0, flags));
        }
        if (shift) {
            ic.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0, 0, 0, flags));
        }
    }


    private void adjustCursorDiacritic() {
        // If the core says the character after the cursor is a diacritic, the cursor or selection
        // end moves past it so the next commit lands after it. Example: cursor 5 becomes 6..6, and
        // selection 3..5 becomes 3..6.
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            CharSequence str = ic.getTextAfterCursor(1, 0);
            if (str != null && str.length() > 0 && core.isDiacritic(str.charAt(0))) {
                final int[] seltxt = getSelectedTextRegion();
                if (seltxt != null) {
                    final int left = seltxt[0];
                    final int right = seltxt[1];
                    if (left == right && left >= 0) {
                        InputConnectionAdaptor.setSelection(ic, left + 1, left + 1);
                    } else if (left >= 0 && right >= 0) {
                        InputConnectionAdaptor.setSelection(ic, left, right + 1);
                    }
                }
            }
        }
    }


    private boolean sendSingleChar(char character) {
        // Counts as success when the character now sits just before the cursor; for type-null
        // editors the commit result alone decides. It needs a connection, a binding and a shown
        // window.
        mSpellingTextManager.clearComposingRegion();
        InputConnection ic = getCurrentInputConnection();
        boolean result = false;
        if (ic != null && getCurrentInputBinding() != null && isShown) {
            adjustCursorDiacritic();
            if (ic.commitText(String.valueOf(character), 1))
            {
                if (propertyBitSet.get(EDITOR_PROP_IS_TYPE_NULL)) {
                    result = true;
                }else{
                    CharSequence precedingText = ic.getTextBeforeCursor(1, 0);
                    result = (precedingText == null) ? false : (precedingText.length() == 1 && precedingText.charAt(0) == character);
                }
            }
        }
        return result;
    }

    private boolean sendInputStr(String inputString) {
        mSpellingTextManager.clearComposingRegion();
        // Example for the launcher prefix: "abc" posts 'a' at 200 ms and both 'b' and 'c' at 300
        // ms, each delay measured from this call. The result is true without checking delivery.
        long beforeSingleCharPause = 200;
        long afterSingleCharPause;
        boolean result = false;
        // some apps need the text sent one character at a time
        if ((isWorkingWithApp(SPECIAL_APP_HANDLING_MOTO_BLUR_HOME) && !isWorkingWithApp(SPECIAL_APP_HANDLING_MOTO_BLUR_HOME_MESSAGING))
                || isWorkingWithApp(SPECIAL_APP_HANDLING_MOTO_BLUR_CONTACTS, SPECIAL_APP_SAMSUNG_CLOCK)) {
            afterSingleCharPause = 600;
        } else if (isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_LAUNCHER)) {
            afterSingleCharPause = 300;
        } else {
            afterSingleCharPause = 0;
            beforeSingleCharPause = 0;
        }
                
        if (beforeSingleCharPause > 0) {
            long delay = beforeSingleCharPause;
            for (int i = 0; i < inputString.length(); i++) {
                Message msg = mHandler.obtainMessage(MESSAGE_SEND_INPUT_CHAR, new int[] { inputString.charAt(i) });
                mHandler.sendMessageDelayed(msg, delay);
                if (i == 0) {
                    delay = afterSingleCharPause;
                }
            }
            result = true;
        } else {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null && getCurrentInputBinding() != null && isShown) {
                adjustCursorDiacritic();
                ic.commitText(inputString, 1);
                result = wasCommitSuccessful(inputString);
            }
        }
        return result;
    }


    private void sendDeleteKey(InputConnection ic) {

        adjustCursorDiacritic();
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }


    /**
     * Replaces any previous popup, dismissing it if showing. Its size comes from the last reported
     * rect, or 20 by 20 before any. The popup has no background drawable, so only the choice view
     * draws.
     */
    private void createChoiceWindow() {
        if (choicePopupWindow != null && choicePopupWindow.isShowing()) {
            choicePopupWindow.dismiss();
        }

        int choiceX = 20;
        int choiceY = 20;
        if (choiceViewRect != null) {
            choiceX = choiceViewRect.width();
            choiceY = choiceViewRect.height();
        }
        choiceView = (ChoiceWindow) getLayoutInflater().inflate(R.layout.choiceview, null);
        choiceView.init(choiceX, choiceY, core);
        choiceView.setClickable(true);
        choicePopupWindow = new PopupWindow(this);
        choicePopupWindow.setBackgroundDrawable(null);
        choicePopupWindow.setContentView(choiceView);
        choicePopupWindow.setTouchable(true);

    }


    private void showChoiceWindow(int type) {
        // Needs a reported rect, a shown keyboard and input view, and no help dialog. y starts at
        // the rect top and is shifted up; types 1 and 2 also move above the candidate view's
        // height.
        if (choiceViewRect == null || choicePopupWindow == null || inputView == null || !isKeyboardShown()
                || !isInputViewShown())
            return;

        if (isHelpDialogShown()) {
            return;
        }
        showingChoice = true;
        choiceView.setWindowType(type);

        int choiceX = choiceViewRect.width();
        int choiceY = choiceViewRect.height();

        choiceView.resize(choiceX, choiceY);

        int inputOffsetY = choiceViewRect.top;

        // orientation 1 is portrait, 0 is landscape
        if (!isFullscreenMode() && currentScreenDef.getOrientation() == 1) {
            // Example: screen height 800, keyboard 300, portrait adjustment 10 and rect top 100
            // give 100 - 500 * 10 / 100 = 50.
            int keyboardHeight = inputView.getHeight();
            int screenHeight = currentScreenDef.getScreenHeight();
            int windowOffset = screenHeight - keyboardHeight;
            inputOffsetY -= windowOffset * portrait_popup_adjustment / 100;
        } else if (!isFullscreenMode() && currentScreenDef.getOrientation() == 0) {
            int keyboardHeight = inputView.getHeight();
            int screenHeight = currentScreenDef.getScreenHeight();
            int windowOffset = screenHeight - keyboardHeight;
            inputOffsetY -= windowOffset * landscape_popup_adjustment_no_fullscreen / 100;
        } else {
            inputOffsetY -= landscape_popup_adjustment;
        }

        int inputOffsetX = inputView.getKeyboardOffsetX();

        int hwclVerticalOffset = 0;
        if (type == 1 || type == 2) {
            hwclVerticalOffset = getCandidateViewHeight();
        }

        // A popup already showing is moved and resized in place. Otherwise it is shown, with
        // window-token and other runtime failures caught so the popup simply stays hidden.
        if (choicePopupWindow.isShowing()) {
            choicePopupWindow.update(choiceViewRect.left + inputOffsetX, inputOffsetY - hwclVerticalOffset, choiceX,
                    choiceY);
        } else {
            choicePopupWindow.setWidth(choiceX);
            choicePopupWindow.setHeight(choiceY);
            try {
                choicePopupWindow.showAtLocation(inputView, Gravity.NO_GRAVITY, choiceViewRect.left + inputOffsetX,
                        inputOffsetY - hwclVerticalOffset);
            } catch (android.view.WindowManager.BadTokenException btex) {
                // the window token may already be gone
            } catch (RuntimeException btex) {
                // ignored; the popup is simply not shown
            }
        }

    }


    private void hideChoiceWindow() {
        // The flag clears even without a popup; the window type resets to 0 before dismissal.
        showingChoice = false;
        if (choicePopupWindow != null) {
            choiceView.setWindowType(0);
            choicePopupWindow.dismiss();
        }
    }


    private void handleControlChar(int controlKey) {
        // Runs on the handler thread from onControlChar and does nothing without a connection.
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        // 'C' copy, 'X' cut, 'V' paste, 'A' select all
        if (controlKey == 'C' || controlKey == 'X' || controlKey == 'V') {
            final ExtractedTextRequest etReq = new ExtractedTextRequest();
            final ExtractedText et = ic.getExtractedText(etReq, 0);
            if (et != null) {
                int selectionStart = et.selectionStart + et.startOffset;
                int selectionEnd = et.selectionEnd + et.startOffset;
                if (controlKey == 'C') {
                    if (selectionStart != selectionEnd) {
                        if (selectionStart >= 0 && selectionEnd >= 0) {
                            ic.performContextMenuAction(android.R.id.copy);

                            // restore the selection after copying
                            InputConnectionAdaptor.setSelection(ic, selectionStart, selectionEnd);
                        }
                    }
                } else if (controlKey == 'X') {
                    if (selectionStart != selectionEnd) {
                        ic.performContextMenuAction(android.R.id.cut);
                    }
                } else if (controlKey == 'V') {
                    // Paste first deletes a selection with a DEL key, and does nothing when the
                    // clipboard holds no text.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard.hasText()) {
                        if (selectionStart != selectionEnd) {
                            sendDeleteKey(ic);
                        }
                        ic.performContextMenuAction(android.R.id.paste);
                    }
                }  
            } 
        } else if (controlKey == 'A') {
            // Select-all needs no extracted text, unlike the other three.
            ic.performContextMenuAction(android.R.id.selectAll);
        }
    }


    private static boolean isPasswordBitSet(final EditorInfo ei) {
        // Compares only the variation bits against the three password variations; the class bits
        // are not examined.
        final int typeVariation = ei.inputType & EditorInfo.TYPE_MASK_VARIATION;
        return (typeVariation == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
                || typeVariation == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || typeVariation == EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD);
    }


    private void customizeOnInputModeChange(EditorInfo ei, boolean restarting, String prevApp) {
        // Builds a fresh property set from the input type, package rules, private options and
        // oemAction's keyboard choice. It switches the core's layout when numeric state, field or
        // app changed, then installs the set and updates the return key.
        BitSet newPropertyBitSet = new BitSet();

        final int prevFieldId = fieldID;
        fieldID = ei.fieldId;
        int inputType = ei.inputType;

        // Text flags with a missing or invalid class are treated as a text field.
        if ((inputType & EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE) > 0 || (inputType & EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT) > 0
                || (inputType & EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS) > 0 || (inputType & EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES) > 0
                || (inputType & EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS) > 0 || (inputType & EditorInfo.TYPE_TEXT_FLAG_IME_MULTI_LINE) > 0
                || (inputType & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) > 0 || (inputType & EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS) > 0) {
            // A class of all ones becomes the text class alone, and a zero class with text flags
            // gets the text class added. Example: TYPE_TEXT_FLAG_CAP_WORDS with class 0 is treated
            // as text.
            if ((inputType & EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_MASK_CLASS) {
                inputType = inputType & EditorInfo.TYPE_CLASS_TEXT;
            }
            if ((inputType & EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_NULL) {
                inputType = inputType | EditorInfo.TYPE_CLASS_TEXT;
            }
        }
        

        switch ((inputType & EditorInfo.TYPE_MASK_CLASS)) {
            case EditorInfo.TYPE_NULL: {
                newPropertyBitSet.set(EDITOR_PROP_IS_TYPE_NULL);
            }
                break;
            case EditorInfo.TYPE_CLASS_TEXT: {
                final int variation = inputType & EditorInfo.TYPE_MASK_VARIATION;

                // A password field also hides the microphone, but only when a dictation provider
                // is configured.
                if (isPasswordBitSet(ei)) {
                    newPropertyBitSet.set(EDITOR_PROP_IS_PASSWORD);
                    if (ConfigSetting.VOICE_DICTATION_PROVIDER != 0)
                    {
                        newPropertyBitSet.set(EDITOR_PROP_NO_MICROPHONE);
                    }
                } else if (variation == EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        || variation == EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
                    newPropertyBitSet.set(EDITOR_PROP_IS_EMAIL);
                    // Email fields hide the microphone only under the "android" prefix with a
                    // provider configured.
                    if (ConfigSetting.VOICE_DICTATION_PROVIDER != 0 && isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_UNLOCK)) {
                        newPropertyBitSet.set(EDITOR_PROP_NO_MICROPHONE);
                    }
                } else if (variation == EditorInfo.TYPE_TEXT_VARIATION_URI) {
                    newPropertyBitSet.set(EDITOR_PROP_IS_URL);
                    newPropertyBitSet.set(EDITOR_PROP_NO_MICROPHONE);
                } else if (core.getSettingBool(80)
                        && (variation & 0x10) == 0x10
                        && (variation & 0x100) == 0x100) {
                    newPropertyBitSet.set(EDITOR_PROP_IS_EMAIL);
                } else if (variation == EditorInfo.TYPE_TEXT_VARIATION_SHORT_MESSAGE) {
                    newPropertyBitSet.set(EDITOR_PROP_IS_MESSAGING);
                    newPropertyBitSet.set(EDITOR_PROP_IS_MSG_BODY);
                } else if (variation == EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME) {
                    newPropertyBitSet.set(EDITOR_PROP_IS_PERSONNAME);
                } else if ((inputType & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) == EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE
                        || (inputType & EditorInfo.TYPE_TEXT_FLAG_IME_MULTI_LINE) == EditorInfo.TYPE_TEXT_FLAG_IME_MULTI_LINE) {
                    newPropertyBitSet.set(EDITOR_PROP_IS_MULTILINE);
                }
                // Package rules add to the variation result: messaging packages are marked
                // messaging, and some add email or no-suggestion bits depending on variation or
                // autocomplete.
                if (isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_MMS)) {
                    if ((variation & 0x10) == 0x10) {
                        newPropertyBitSet.set(EDITOR_PROP_IS_EMAIL);
                    }
                    newPropertyBitSet.set(EDITOR_PROP_IS_MESSAGING);
                } else if (isWorkingWithApp(SPECIAL_APP_HANDLING_MOTO_BLUR_CONVERSATIONS, SPECIAL_APP_HANDLING_MOTO_MESSAGING)) {
                    if ((inputType & EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE) == EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE) {
                        newPropertyBitSet.set(EDITOR_PROP_IS_EMAIL);
                    }
                    newPropertyBitSet.set(EDITOR_PROP_IS_MESSAGING);
                } else if (isWorkingWithApp(SPECIAL_APP_HANDLING_LG_HOTSPOT)) {
                    if ((inputType & EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE) == EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE) {
                        newPropertyBitSet.set(EDITOR_PROP_NO_SUGGESTIONS);
                    }
                } else if (isWorkingWithApp(SPECIAL_APP_HANDLING_HTC_EMAIL)
                        && (inputType & EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE) == EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE) {
                    newPropertyBitSet.set(EDITOR_PROP_IS_EMAIL);
                }
                if(isWorkingWithApp(SPECIAL_APP_HANDLING_FIREFOX) && variation != EditorInfo.TYPE_TEXT_VARIATION_URI){ 
                    newPropertyBitSet.set(EDITOR_PROP_NO_SUGGESTIONS);
                }
                if ((inputType & EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE) == EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE) {
                    newPropertyBitSet.set(EDITOR_PROP_HAS_AUTOCOMPLETE);
                }
                if ((inputType & EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS) {
                    newPropertyBitSet.set(EDITOR_PROP_NO_SUGGESTIONS);
                }
                if (variation == EditorInfo.TYPE_TEXT_VARIATION_FILTER) { // look for filtered editfield
                    newPropertyBitSet.set(EDITOR_PROP_IS_FILTERED);
                }
                break;
            }
            // Phone falls through to the number and date-time handling, so a phone field is also
            // numeric and filtered.
            case EditorInfo.TYPE_CLASS_PHONE:
                newPropertyBitSet.set(EDITOR_PROP_IS_PHONE);
            case EditorInfo.TYPE_CLASS_NUMBER:
            case EditorInfo.TYPE_CLASS_DATETIME:
                newPropertyBitSet.set(EDITOR_PROP_IS_NUMERIC);
                newPropertyBitSet.set(EDITOR_PROP_IS_FILTERED);

                if (ConfigSetting.VOICE_DICTATION_PROVIDER != 0)
                {
                    newPropertyBitSet.set(EDITOR_PROP_NO_MICROPHONE);
                }

                if (isPasswordBitSet(ei)) {
                    newPropertyBitSet.set(EDITOR_PROP_IS_PASSWORD);
                }
                break;
            case EditorInfo.TYPE_MASK_CLASS:
                newPropertyBitSet.set(EDITOR_PROP_IS_TYPE_NULL);
                break;
            default:
                break;
        }
        // This private option string forces type-null handling.
        if ((ei.privateImeOptions != null) && ei.privateImeOptions.equals("inputType=month_edittext")) {
            newPropertyBitSet.set(EDITOR_PROP_IS_TYPE_NULL);
        }

        // These packages never get suggestions; some are matched by prefix and some exactly.
        if (ei.packageName.startsWith(SPECIAL_APP_HANDLING_QUICKOFFICE)) {
            newPropertyBitSet.set(EDITOR_PROP_NO_SUGGESTIONS);
        }
        if (ei.packageName.startsWith(SPECIAL_APP_HANDLING_INFRAWARE_POLARIS_OFFICE)
                || ei.packageName.startsWith(SPECIAL_APP_HANDLING_INFRAWARE_POLARIS_OFFICE_TABLET)) {
            newPropertyBitSet.set(EDITOR_PROP_NO_SUGGESTIONS);
        }
        if (ei.packageName.equals(SPECIAL_APP_HANDLING_INFRAWARE_DOCMASTER)) {
            newPropertyBitSet.set(EDITOR_PROP_NO_SUGGESTIONS);
        }
        if (isWorkingWithApp(SPECIAL_APP_HANDLING_VCAST_VIDEO)) {
            newPropertyBitSet.set(EDITOR_PROP_NO_SUGGESTIONS);
        }
        if (isWorkingWithApp(SPECIAL_APP_HANDLING_HTC_NOTES)) {
            newPropertyBitSet.set(EDITOR_PROP_NO_SUGGESTIONS);
        }
        if (isWorkingWithApp(SPECIAL_APP_HANDLING_URMUSIC)) {
            newPropertyBitSet.set(EDITOR_PROP_NO_SUGGESTIONS);
        }
        if (ei.packageName.equals(SPECIAL_APP_HANDLING_MY_ATT)) {
            newPropertyBitSet.set(EDITOR_PROP_NO_SUGGESTIONS);
        }

        // The editor can opt out of the microphone with the private option "nm" when a provider is
        // configured.
        if (ConfigSetting.VOICE_DICTATION_PROVIDER != 0 && ((ei.privateImeOptions != null) && ei.privateImeOptions.equals(IME_OPTION_NO_MICROPHONE))) {
            newPropertyBitSet.set(EDITOR_PROP_NO_MICROPHONE);
        }
        
        // -1 unknown, 0 numeric, 1 alpha
        int customKeyboard = -1;
        // oemAction can force the numeric bit on or off regardless of the input type.
        if (oemAction != null) {
            customKeyboard = oemAction.getCustomKeyboard(ei);
        }

        if (customKeyboard == 1) {
            newPropertyBitSet.clear(EDITOR_PROP_IS_NUMERIC);
        } else if (customKeyboard == 0) {
            newPropertyBitSet.set(EDITOR_PROP_IS_NUMERIC);
        }

        // check if keyboard layout has changed
        boolean layoutChanged;
        // With a known field (id above 0), the layout switches only if the app, the field id or
        // the numeric bit changed. Without one, it switches only on a fresh start outside
        // rotation. Numeric fields get layout 1, all others 0.
        if (whichApp != null && fieldID > 0) {
            if (whichApp.equals(prevApp) && prevFieldId == fieldID
                    && (newPropertyBitSet.get(EDITOR_PROP_IS_NUMERIC) == propertyBitSet.get(EDITOR_PROP_IS_NUMERIC))) {
                layoutChanged = false;
            } else {
                layoutChanged = true;
            }
        } else if (!isChangingOrientation && !restarting) {
            layoutChanged = true;
        } else {
            layoutChanged = false;
        }
        if (layoutChanged) {
            int kbLayout = 0;
            if (newPropertyBitSet.get(EDITOR_PROP_IS_NUMERIC)) {
                kbLayout = 1;
            }
            core.switchKeyboardLayout(kbLayout);
        }


        // Installed whole after all bits are decided, so readers never see a partly built set.
        propertyBitSet = newPropertyBitSet;
        customizeReturnKeyBasedOnAction();
    }


    /**
     * Picks the return key. Hide-keyboard packages win, then the emoticon label, then the editor's
     * action label or action text. The action label needs settings 65, 92 and 69 to allow it and
     * the editor not to forbid an enter action; with no label the key is a plain return.
     */
    private void customizeReturnKeyBasedOnAction() {

        
        if (core == null || !isSelected) {
            return;
        }

        final EditorInfo ei = getCurrentInputEditorInfo();
        if (ei != null) {
            CharSequence moreTextLabel = null;
            if (isReturnKeyUsedAsEmoticon()) {
                moreTextLabel = SMILEY_ICON;
            } else if (!core.getSettingBool(65, false)
                    && (ConfigSetting.VOICE_DICTATION_PROVIDER == 0 || core.getSettingBool(92))
                    && (mImeEngineType == IME_ENGINE_NONE || core.getSettingBool(69))
                    && (ei.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != EditorInfo.IME_FLAG_NO_ENTER_ACTION) {
                if (ei.actionLabel != null && ei.actionLabel.length() > 0) {
                    moreTextLabel = ei.actionLabel;
                } else {
                    moreTextLabel = getTextForImeAction(ei.imeOptions);
                }
            }

            // return key types: 1 plain return, 2 labelled action, 3 hide keyboard
            if (isReturnKeyUsedAsHideKeyboard()) {
                core.setReturnKeyType(3);
            } else if (moreTextLabel != null) {
                core.setReturnKeyLabel(moreTextLabel.toString());
                core.setReturnKeyType(2);
            } else {
            	core.setReturnKeyType(1);
            }
        }
    }


    /**
     * Reapplies the return-key choice, since it depends on language-related settings.
     */
    @Override
    public void onLanguageChanged() {
        customizeReturnKeyBasedOnAction();

    }


    @Override
    public void onExtractedTextClicked() {
        // Unless oemAction handles it or the language just changed, a second click within the
        // double-tap threshold performs a double tap; otherwise a single tap is queued 100 ms
        // later. Example with threshold 667: clicks at 1000 and 1400 give a tap, then a double
        // tap.
        if (oemAction == null || !oemAction.handleExtractedTextClicked()) {
            if (!swypeApp.recentLanguageChange()) {

                long ts = SystemClock.uptimeMillis();
                if ((ts - tsLastTapOnExtractedText) < mDoubleTapThreshold) {
                    performDoubleTap();
                    tsLastTapOnExtractedText = 0;
                } else {
                    performSingleTapDelayed();
                    tsLastTapOnExtractedText = ts;
                }
            }
        }
    }


    @Override
    public boolean onExtractTextContextMenuItem(int id) {
        return super.onExtractTextContextMenuItem(id);
    }

    @Override
    public void onExtractedSelectionChanged(int start, int end) {
        super.onExtractedSelectionChanged(start, end);
        // The selection change also goes to oemAction after the platform handles it.
        if (oemAction != null) {
            oemAction.onExtractedSelectionChanged(start, end);
        }
    }

    private boolean isWorkingWithApp(String ... targetApp) {
        // Prefix match against the current package: true if any non-null target starts it.
        // Example: package "a.b.c" matches target "a.b". A null package or array gives false.
        if (whichApp == null || targetApp == null) {
            return false;
        }
        for (String app: targetApp) {
            if (app != null && whichApp.startsWith(app)) return true;
        }
        return false;
    }

    private void doPlayBeep() {
        // Plays slot 0, the beep resource, unless in silent mode; KEYTAP_NORMAL - 1 is 0.
        if (swypeApp.isSilentMode()) {
            return;
        }
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        playSoundEffect(KEYTAP_NORMAL - 1);
    }


    private void doPlayKeyTapSound(int which) {
        // Picks the backspace or space sample when requested and loaded, otherwise the normal
        // sample. If none is loaded or the pool was never created, the system key click plays at
        // the computed volume.
        if (swypeApp.isSilentMode()) {
            return;
        }
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if (mSoundPoolIds != null) {
            int selectIndex = which + 1; // KEYTAP_NORMAL = 1, KEYTAP_BACKSP = 2, KEYTAP_SPACE= 3;
            int soundToPlay;
            if (selectIndex == KEYTAP_BACKSP && mSoundPoolIds[KEYTAP_BACKSP] != -1) {
                soundToPlay = KEYTAP_BACKSP;
            } else if (selectIndex == KEYTAP_SPACE && mSoundPoolIds[KEYTAP_SPACE] != -1) {
                soundToPlay = KEYTAP_SPACE;
            } else if (mSoundPoolIds[KEYTAP_NORMAL] != -1) {
                // NORMAL and default
                soundToPlay = KEYTAP_NORMAL;
            } else {
                soundToPlay = -1; // nothing to play
            }
            if (soundToPlay != -1) {
                playSoundEffect(soundToPlay);
                return;
            }
        }
        // fall back to the system key press sound
        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, calcKeyPressVolume());
    }


    private float calcKeyPressVolume() {
        // Example: adjustment 50 with stream volume 6 of 15 gives 0.5 * 6 / 15 = 0.2; silent mode
        // gives 0.
        if (swypeApp.isSilentMode()) {
            return 0.0f;
        }

        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        int currentVolume = audioManager.getStreamVolume(audioManagerStream);
        int maxVolume = audioManager.getStreamMaxVolume(audioManagerStream);
        return keypressVolumeAdjustment / 100.0f * currentVolume / maxVolume;
    }


    private void loadSoundEffects() {
        // Slot 0 loads the beep resource and slots 1 to 3 the assets named in
        // mKeyPressSoundFileName, with -1 for any asset that cannot be opened. The pool plays up
        // to four streams at once.
        keypressVolumeAdjustment = core.getSettingInt(97);
        mKeyPressSoundFileName[KEYTAP_NORMAL] = KEYTAP_NORMAL_NAME;
        mKeyPressSoundFileName[KEYTAP_SPACE] = KEYTAP_SPACE_NAME;
        mKeyPressSoundFileName[KEYTAP_BACKSP] = KEYTAP_BACKSP_NAME;
        mSoundPool = new SoundPool(4, AudioManager.STREAM_SYSTEM, 0);
        mSoundPoolIds = new int[4];
        mSoundPoolIds[0] = mSoundPool.load(this, R.raw.beep, 1); // priority is unused
        for (int i = 1; i < mSoundPoolIds.length; i++) {
            if (mKeyPressSoundFileName[i] != null) {
                final AssetManager amgr = getAssets();
                try {
                    final AssetFileDescriptor afd = amgr.openFd(mKeyPressSoundFileName[i]);
                    mSoundPoolIds[i] = mSoundPool.load(afd, 1); // priority is
                                                                // unused
                    afd.close();
                } catch (final IOException e) {
                    mSoundPoolIds[i] = -1;
                }
            }
        }
    }


    private void playSoundEffect(int which) {
        if (mSoundPool != null) {
            // calcKeyPressVolume() handles call to swypeApp.isSilentMode()
            float volume = calcKeyPressVolume();
            // which indexes mSoundPoolIds directly, so slot 0 is the beep and 1 to 3 the key taps.
            mSoundPool.play(mSoundPoolIds[which], volume, volume, 0, 0, 1.0f);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mCurrConfig = new Configuration(getResources().getConfiguration());
        if(mCurrConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO && mCurrConfig.keyboard == Configuration.KEYBOARD_QWERTY){
        cancelPredictionAndConversion();
        }
        // a backspace on a single upper-case character makes the next key also send shift
        if(hwShiftflag){
            InputConnection inputConnection = getCurrentInputConnection();
            if (inputConnection != null) {
                inputConnection.sendKeyEvent(new KeyEvent(event.getDownTime(), 
                        event.getEventTime(), event.getAction(),
                        KeyEvent.KEYCODE_SHIFT_LEFT, event.getRepeatCount(),
                        event.getDeviceId(), event.getScanCode(),
                        event.getMetaState()));
                inputConnection.sendKeyEvent(new KeyEvent(event.getDownTime(), 
                        event.getEventTime(), KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_SHIFT_LEFT, event.getRepeatCount(),
                        event.getDeviceId(), event.getScanCode(),
                        event.getMetaState()));
            }
        }

        // Example: the editor holds only "A" and DEL is pressed, so the flag is set and the next
        // key is preceded by shift.
        hwShiftflag = (getEditorText().length() == 1) && Character.isUpperCase(getEditorText().charAt(0)) && (event.getKeyCode()==KeyEvent.KEYCODE_DEL);
      
        // Back with a hardware keyboard exposed still runs the platform handler but returns false
        // unless oemAction takes it, so the key is reported as not consumed.
        if(event.getKeyCode() ==KeyEvent.KEYCODE_BACK && mCurrConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
            if (oemAction == null || !oemAction.handleKeyDown(keyCode, event, this)) {
                super.onKeyDown(keyCode, event);
                return false;
            }
            return super.onKeyDown(keyCode, event);
        }
        return (oemAction != null && oemAction.handleKeyDown(keyCode, event, this)) ? true : super.onKeyDown(keyCode,
                event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // oemAction gets first refusal; otherwise the platform handles the key.
        return (oemAction != null && oemAction.handleKeyUp(keyCode, event, this)) ? true : super.onKeyUp(keyCode,
                event);
    }


    private void clearCompletions() {
        // Acts only when completions were shown. In the quick-search prefix it posts a candidate
        // refresh instead of emptying and hiding the list directly.
        if (completionInfo != null) {
            completionInfo = null;
            if (isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_QUICKSEARCH))
            {
                mHandler.sendEmptyMessage(MESSAGE_UPDATE_CANDIDATES);
            } else
            {
                candidatesView.setListOfWords(null, null);
                setCandidatesViewShown(false);
            }
            
        }
    }


    private CharSequence getCompletionText(final CompletionInfo ci) {
        // Returns null for a missing entry or missing or empty text, so callers can filter on null
        // alone.
        if(ci != null){
            CharSequence completionText = ci.getText();
            if (completionText != null && completionText.length() > 0) {
                return completionText;
            }
        }
        
        return null;
    }


    private CompletionInfo[] fixCompletionInfo(final CompletionInfo[] completions) {
        // Two passes: count entries with text, then copy them in order. The same array comes back
        // when all are valid, and null when none are. Example: [a, empty, b] gives [a, b].
        int validCount = 0;
        if (completions == null || completions.length == 0) {
            return null;
        }
        CompletionInfo[] fixedCompletions = null;
        for (int i = 0; i < completions.length; i++) {
            final CompletionInfo ci = completions[i];
            final CharSequence cs = getCompletionText(ci);
            if (cs != null) {
                validCount++;
            }
        }
        if (validCount != completions.length) {
            if (validCount > 0) {
                fixedCompletions = new CompletionInfo[validCount];
                int n = 0;
                for (int i = 0; i < completions.length; i++) {
                    CompletionInfo ci = completions[i];
                    final CharSequence cs = getCompletionText(ci);
                    if (cs != null) {
                        fixedCompletions[n++] = ci;
                    }
                }
            }
        } else {
            fixedCompletions = completions;
        }

        return fixedCompletions;
    }


    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
        if (candidatesView == null)
            return;

        if (!editorShowsCompletions()) {
            clearCompletions();
            return;
        }

        final CompletionInfo[] fixedCompletions = fixCompletionInfo(completions);
        if (fixedCompletions == null) {
            clearCompletions();
            return;
        }
        if (isFullscreenMode() || m_isSimulateFullscreen) {
            completionInfo = fixedCompletions;

            List<CharSequence> availableCandidates = new ArrayList<CharSequence>();
            for (int i = 0; i < completionInfo.length; i++) {
                availableCandidates.add(getCompletionText(completionInfo[i]));
            }
            candidatesView.setListOfWords(availableCandidates, null);
            setCandidatesViewShown(true);
        } else
            clearCompletions();
    }


    public void setCompletion(int index, CharSequence candidate) {
        // Commits the CompletionInfo at the tapped index; indexes outside the current array do
        // nothing.
        if (completionInfo == null || index < 0 || index >= completionInfo.length) {
            return;
        }
        final CompletionInfo ci = completionInfo[index];
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null)
            ic.commitCompletion(ci);
    }


    @Override
    public boolean onEvaluateInputViewShown() {

        // if speech is active, override to show ime so it can attach to speech window
        if (speechRecognizer != null && speechRecognizer.isViewShowing())
        {
            return true;
        }
        
        // orientation 1 is portrait
        if (getScreenOrientation() == 1) {
            // Setting 79 hides the keyboard in portrait, and setting 93 forces it shown in every
            // other case.
            if (core.getSettingBool(79)) {
                return false;
            }
        }
        if (core.getSettingBool(93)) {
            return true;
        }
        if (speechRecognizer != null && speechRecognizer.isViewShowing()) {
            return true;
        }
        return super.onEvaluateInputViewShown();
    }


    @Override
    public boolean onShowInputRequested(int flags, boolean configChange) {
        boolean result;
        
        if (mCurrConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            result = false;
        } else {
            
            result = super.onShowInputRequested(flags, configChange);
            
            boolean requestHandledByOEMAction = (oemAction != null && oemAction.handleShowInputRequested(flags, configChange)) ? true 
                        : false;
            boolean requestShown = (flags & InputMethodManager.SHOW_IMPLICIT) != 0;
            boolean presentRecentLanguageChange = swypeApp.recentLanguageChange();
            
            // The first request after creation ignores a recent language change.
            if (isImeCreatedFirstTime){
                isImeCreatedFirstTime = false;
                presentRecentLanguageChange = false;
            }
            
            if (!requestHandledByOEMAction && !configChange && requestShown && core.getSettingBool(74)
                    && !presentRecentLanguageChange) {
                final long ts = SystemClock.uptimeMillis();
                // Requests inside a holdoff window are shown but not counted as taps.
                if (ts > mNextAllowed) {
                    boolean singleTap = false;
                    boolean singleTapSuppressed = false;
                    if (mTimeStampLastCallOnTap == 0) {
                        mTimeStampLastCallOnTap = ts;

                        singleTap = !isWorkingWithApp(SPECIAL_APP_HANDLING_SAMSUNG_VIDEOEDITOR);
                    } else {
                        final long timeDiff = ts - mTimeStampLastCallOnTap;
                        // On Honeycomb or with setting 70, a second request in the browser or
                        // messaging prefix within 1000 ms suppresses the tap and restarts the
                        // sequence.
                        if ((swypeApp.isHoneycomb() || core.getSettingBool(70))
                                && (isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_BROWSER) || isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_MMS))
                                && timeDiff < 1000) {
                            singleTap = false;
                            singleTapSuppressed = true;
                            mTimeStampLastCallOnTap = 0;
                        } else if ((timeDiff < mDoubleTapThreshold) && (timeDiff > APP_DOUBLE_TAP_MIN_TIME)) {
                            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PERFORM_DOUBLE_TAP));
                            mTimeStampLastCallOnTap = 0;
                            long next = ts + WAIT_TIME_AFTER_DOUBLE_TAP;
                            mNextAllowed = Math.max(mNextAllowed, next);
                        } else {
                            mTimeStampLastCallOnTap = ts;
                            singleTap = true;
                        }
                    }
                    // A browser URL field whose whole text is selected (no offset, from 0 to its
                    // length) sends no tap.
                    if (isWorkingWithApp(SPECIAL_APP_HANDLING_ANDROID_BROWSER) && getEditorProperty(2)) {
                        InputConnection ic = getCurrentInputConnection();
                        if (ic != null) {
                            final ExtractedTextRequest etReq = new ExtractedTextRequest();
                            final ExtractedText et = ic.getExtractedText(etReq, 0);
                            if (et != null) {
                                int selectionStart = Math.min(et.selectionStart, et.selectionEnd);
                                int selectionEnd = Math.max(et.selectionStart, et.selectionEnd);
                                if (et.startOffset == 0 && selectionStart == 0 && selectionEnd == et.text.length()) {
                                    singleTap = false;
                                    mTimeStampLastCallOnTap = 0;
                                }
                            }

                        }
                    }
                    if (!singleTapSuppressed) {
                        if (singleTap && getCurrentInputStarted() && !isChangingOrientation) {
                            performSingleTapDelayed();
                        }
                    }
                    
                    // Every counted request sets a 30 ms holdoff.
                    long next = ts + WAIT_TIME_AFTER_ON_SHOW_INPUT_REQUESTED;
                    mNextAllowed = Math.max(mNextAllowed, next);
                }
            }
        }
        return result;
    }
 

    private void showSelf() {
            // Asks the editor through a private command and does nothing without a connection.
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.performPrivateCommand(IMM_PRIV_COMMAND_RELAUNCH_SWYPE, null);
            }
    }

    @Override
    public void onHorizontalViewClicked(HorizontalChoiceViewContainer hcvc, int pNdx, CharSequence pStr) {
    	
        // Taps go to setCompletion while editor completions are active, or with no engine and no
        // candidates; otherwise the index selects a conversion candidate in the core.
        if (editorShowsCompletions() || (mImeEngineType == IME_ENGINE_NONE && !hasCandidates))
        {
            if (hcvc == candidatesView) {
                setCompletion(pNdx, pStr);
            }
        } else {
            swypeApp.getSwypeCore().onConversionCandidateSelect(pNdx);
        }
    }

    @Override
    public boolean onHorizontalViewLongPressed(HorizontalChoiceViewContainer hcvc, int pNdx) {
        boolean result = false;
        
        // Long presses are consumed only with a conversion engine and no editor completions.
        if (editorShowsCompletions() || mImeEngineType == IME_ENGINE_NONE)
        {
            result = false;
        }
        else
        {
            swypeApp.getSwypeCore().onConversionCandidateLongPressed(pNdx);
            result = true;
        }
        
        return result;
    }
    
    private void dismissActiveDialog() {

        // Always drops the reference, even when the dialog was not showing.
        if (activeDialog != null && activeDialog.getDialog() != null && activeDialog.getDialog().isShowing()) {
            activeDialog.dismiss();
        }
        activeDialog = null;
    }

    private void performSingleTapDelayed() {
        // Replaces any pending tap, so several calls within 100 ms produce one tap.
        mHandler.removeMessages(MESSAGE_PERFORM_TAP);
        mHandler.sendEmptyMessageDelayed(MESSAGE_PERFORM_TAP, 100);
    }

    private void performSingleTap() {
        // A tap on conversion spelling text becomes the spelling-edit message instead of the
        // core's tap.
        if (!onConverstionSelected()) {
            core.appSingleTap();
        }
    }

    private void performDoubleTap() {
        // Needs the keyboard shown, and records the time that onUpdateSelection checks.
        if (!onConverstionSelected() && isKeyboardShown()) {
            core.appDoubleTap();
            tsLastDoubleTap = SystemClock.uptimeMillis();
        }
    }

    private boolean onConverstionSelected() {
        // Only with an engine active and a tapped segment pending: schedules
        // MESSAGE_SPELLING_TEXT_EDIT_TAP in 200 ms, replacing an earlier one, and reports the tap
        // consumed.
        if (mImeEngineType == IME_ENGINE_NONE)
        {
            return false;
        }
        if (mSpellingTextManager.getTappedSegmentIndex() >= 0) {
            mHandler.removeMessages(MESSAGE_SPELLING_TEXT_EDIT_TAP);
            mHandler.sendEmptyMessageDelayed(MESSAGE_SPELLING_TEXT_EDIT_TAP, 200);
            return true;
        }
        return false;
    }

    /**
     * Applies the screen type's font flags, clearing the lowest flag bit when the fake bold off setting is enabled.
     */
    private void configureFontFakeBoldOption() {
        boolean isFakeBoldOff = swypeApp.getSwypeCore().getSettingBool(71, false);
        int fontFlags = currentScreenDef.getType().getFontFlags();
        if (isFakeBoldOff) {
            // Example: flags 3 become 2 when the setting is on.
            fontFlags = fontFlags & ~1;
        }
        swypeApp.setFontFlags(fontFlags);
    }

    private void updateLanguageIMEConversionArea() {
        // Runs under hwclSync. With editor completions it only resizes. With conversion candidates
        // it fills the list and shows it unless locked, cancelling auto-hide, but leaves
        // visibility alone during a resize. Without them it empties the list; an enabled list may
        // schedule auto-hide and keeps its visibility, while a disabled one is hidden.
        synchronized (hwclSync) {
            boolean editorComp = editorShowsCompletions() && (completionInfo != null);
            resizeCandidateView();
            if (inputView != null && !editorComp) {
                boolean candidatesShouldBeShown;
                
                if (conversionCandidates != null && conversionCandidates.size() != 0) {
                    candidatesView.setListOfWords(conversionCandidates, candidateProperties);
                    final boolean isLockedNow = candidatesView.getChoiceView().isLocked();
                    
                    if (keyboardResizing)
                    {
                        return;
                    }
                    
                    mHandler.removeMessages(MESSAGE_HIDE_HWCL);
                    candidatesShouldBeShown = !isLockedNow;
                } else {
                    
                    if (candidatesView.getChoiceView().getWords().size() != 0) {
                        candidatesView.setListOfWords(null, null);
                    }
                    if (!isHWCLOff) {
                        if (isHWCLAutoHideEnabled && !mHandler.hasMessages(MESSAGE_HIDE_HWCL))
                            mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_HWCL, HWCL_AUTO_HIDE_DELAY);
                        return;
                    }
                    candidatesShouldBeShown = false;
                }
                
                setCandidatesViewShown(candidatesShouldBeShown);
                
            }
        }
    }


    /**
     * setLanguageType arms run only when the type differs from the last one; run disarms it after
     * clearing candidates and refreshing the area.
     */
    private class LanguageIMEActivation implements Runnable {
        private boolean isReset;
        private int currentIMEType;


        void setLanguageType(byte type) {
            if (type != currentIMEType) {
                isReset = true;
                currentIMEType = type;
            } else {
                isReset = false;
            }
        }


        @Override
        public void run() {
            if (isReset) {
                isReset = false;
                conversionCandidates.clear();
                updateLanguageIMEConversionArea();
            }
        }
    }


    @Override
    public void onActivateConversionIME(byte type) {
        mImeEngineType = type;
        if (mImeEngineType != IME_ENGINE_NONE) {
            isInEnglishInputMode = false;
        }
        createCandidateView();
        mLanguageIMEActivator.setLanguageType(type);
        mHandler.post(mLanguageIMEActivator);
    }


    private String hexify(String res) {
        return hexify(res, 3);
    }


    private StringBuilder m_hexBuilder = new StringBuilder();
    private final int MAX_HEXIFY = 3;


    /**
     * Formats up to maxHex characters as space-separated hex in a reused builder. Example: "AB"
     * gives "0x41 0x42".
     */
    private String hexify(String res, int maxHex) {
        m_hexBuilder.setLength(0);
        final int resLen = Math.min(maxHex, res.length());
        for (int i = 0; i < resLen; ++i) {
            if (m_hexBuilder.length() > 0)
                m_hexBuilder.append(" ");
            m_hexBuilder.append("0x");
            m_hexBuilder.append(Integer.toHexString(res.charAt(i)));
        }
        return m_hexBuilder.toString();
    }


    @Override
    public boolean onUpdateSpellingText(String[] segmentTexts, byte[] segmentProperty) {
        if (segmentTexts == null || segmentTexts.length == 0) {
            mSpellingTextManager.clearSpellingText(getCurrentInputConnection(), true);
        }

        synchronized (hwclSync) {
            spellingStrings = segmentTexts;
            spellingStringStates = segmentProperty;
            boolean result;
            if (inputView != null && spellingStrings != null && spellingStrings.length > 0) {
                result = mSpellingTextManager.updateSpelling(getCurrentInputConnection(), spellingStrings, spellingStringStates);
            } else {
                result = false;
            }
            return result;
        }
    }


    @Override
    public boolean onSetComposingRegion(int start, int end) {
        return mSpellingTextManager.setComposingRegion(getCurrentInputConnection(), start, end);
    }


    @Override
    public void onUpdateCandidates(String[] candidates, int[] candidateProperties) {
        synchronized (hwclSync) {
            if (candidatesView != null) {
                final boolean prevIsAddWordQuery = candidatesView.isAddWordQuery;
                final boolean prevIsTipType = candidatesView.isTipShownInHWCL;
                candidatesView.isAddWordQuery = HorizontalChoiceView.CandidateProperty.isAddWordList(candidateProperties);
                candidatesView.isTipShownInHWCL = HorizontalChoiceView.CandidateProperty.isTipShownInHWCLCheck(candidateProperties);
                if (editorShowsCompletions()
                        && (!(prevIsAddWordQuery || prevIsTipType) || (candidates != null && candidates.length != 0))) {
                    return;
                }
            } else if (editorShowsCompletions()) {
                return;
            }
            if (candidates != null && candidates.length > 0) {
                hasCandidates = true;
                conversionCandidates.clear();
                this.candidateProperties.clear();
                for (int i = 0; i < candidates.length; i++)
                    conversionCandidates.add(candidates[i]);
                for (int i = 0; i < candidateProperties.length; i++)
                    this.candidateProperties.add(Integer.valueOf(candidateProperties[i]));
                for (int i = 0; i < candidates.length - candidateProperties.length; i++)
                    this.candidateProperties.add(Integer.valueOf(0));
            } else {
                hasCandidates = false;
                conversionCandidates.clear();
                this.candidateProperties.clear();
            }
            mHandler.removeMessages(MESSAGE_UPDATE_CANDIDATES);
            mHandler.sendEmptyMessage(MESSAGE_UPDATE_CANDIDATES);
        }
    }


    @Override
    public boolean hasMaximumSpellingSegmentReached() {
        // Without an engine there is no spelling limit and no default candidate (-1).
        return mImeEngineType == IME_ENGINE_NONE ? false : isMaxSpellingReached();
    }


    @Override
    public int getDefaultCandidateIndex() {
        return mImeEngineType == IME_ENGINE_NONE ? -1 : getFirstCandidateIndex();
    }

    private boolean isMaxSpellingReached() {
        return false;
    }

    private int getFirstCandidateIndex() {
        return candidatesView.getChoiceView() == null ? -1 : candidatesView.getChoiceView().getDefaultIndex();
    }
    
    private void updateLanguageIMESpellingContents() {
        synchronized(hwclSync){
            // restore the conversion spelling and candidates of a conversion IME
            if (mImeEngineType > 0 && mImeEngineType != IME_ENGINE_NONE && !isInEnglishInputMode
                    && spellingStrings != null && spellingStrings.length > 0) {
                onUpdateSpellingText(spellingStrings, spellingStringStates);
                candidatesView.setListOfWords(conversionCandidates, null);
            }
        }
    }

    /**
     * Builds the view once, and only after the input view exists; onCreateCandidatesView nulls it
     * to force a rebuild. The list width follows the keyboard's bounding width, and the container
     * spans the screen unless the wing background is transparent.
     */
    private void createCandidateView() {
        if (candidatesView == null && inputView != null) {
            candidatesView = (HorizontalChoiceViewContainer) getLayoutInflater().inflate(R.layout.horizontalchoiceview,null);
            setCandidatesViewShown(false);
            hideCandidateViewIfMoveable(false);
            int totalWidth = getScreenDefinition().getScreenWidth();
            int clWidth = totalWidth;
            int clOffsetX = 0;
            if (inputView != null) {
                clWidth = inputView.getKbBoundingWidth();
                if ( inputView.getWingBackgroundTransparent() )
                {
                    totalWidth = clWidth;
                }
                clOffsetX = inputView.getKeyboardOffsetX();
            }
            candidatesView.initViews(this, clWidth, totalWidth,clOffsetX,core);
        }
    }

    public void resizeCandidateView() {
        // Example: screen 1080 and a keyboard 720 wide at offset 180 with wings 40 on a movable
        // keyboard give list width 720, container 720 and offset 140. On SDK 14 or later an offset
        // of 0 becomes -1.
        if (candidatesView == null || inputView == null)
            return;
        final int widthOfHWCL = inputView.getKbBoundingWidth(); // current KB width;
        final int candidateListOffsetX = inputView.getKeyboardOffsetX();
        final int widthOfContainer = getScreenDefinition().getScreenWidth();
        int inputViewOffsetX = candidateListOffsetX;
        final int containerWidth = (widthOfContainer > widthOfHWCL) ? widthOfHWCL : widthOfContainer;
        if (widthOfContainer > widthOfHWCL) {
            if ( configKeyboardIsMovable) 
                inputViewOffsetX = inputViewOffsetX - inputView.getWingWidth();
        }
        
        if (inputViewOffsetX == 0 && Build.VERSION.SDK_INT >= 14)
        {
            --inputViewOffsetX;            
        }
        
        candidatesView.setChoiceListWidth(widthOfHWCL);
        candidatesView.setChoiceListOffsetX(inputViewOffsetX);
        candidatesView.setContainerWidth(containerWidth);
        candidatesView.requestLayout();
    }

    private int getCandidateViewHeight() {
        // Only the three conversion engines count the candidate view's height, and only while it
        // is shown.
        int candidateHeight = 0;
        switch (mImeEngineType) {
            case IME_ENGINE_CHINESECN:
            case IME_ENGINE_CHINESETW:
            case IME_ENGINE_JAPANESE:
                if (candidatesView.isShown()) {
                    candidateHeight = candidatesView.getHeight();
                }
                break;

            default:
                break;
        }

        return candidateHeight;
    }

    private String getSelectedText() {
        // Uses the selection positions within the extracted text. A negative start returns "", and
        // no connection or no extracted text returns null.
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            final ExtractedTextRequest etReq = new ExtractedTextRequest();
            final ExtractedText et = ic.getExtractedText(etReq, 0);
            if (et != null) {
                final int is = et.selectionStart;
                final int ie = et.selectionEnd;
                final int ms = Math.min(is, ie);
                final int me = Math.max(ie, is);
                if (ms < 0) {
                    return EMPTY_STRING;
                }
                return et.text.subSequence(ms, me).toString();
            }
        }
        return null;
    }


    private void launchPkgActivityView(final String pkgName, final Uri data) {
        // Starts only an activity of the named package that handles the VIEW intent for data; if
        // none matches, nothing happens.
        if (pkgName != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, data);
            final PackageManager pm = getPackageManager();
            final List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (final ResolveInfo ri : list) {
                if (pkgName.equals(ri.activityInfo.packageName)) {
                    intent.setClassName(pkgName, ri.activityInfo.name);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (final Exception e) {
                        Log.e("Swype", pkgName, e);
                    }
                    break;
                }
            }
        }
    }

    private void launchActivitySend(final String targetName, final String text) {
        // Does nothing unless the named activity class appears among text/plain SEND handlers; a
        // start failure is logged.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        final ComponentName targetCN = getComponentName(list, targetName);
        if (targetCN != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setComponent(targetCN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (final ActivityNotFoundException e) {
                Log.e("Swype", targetCN.flattenToString(), e);
            }
        }
    }

    private static ComponentName getComponentName(final List<ResolveInfo> list, final String targetName) {
        // Matches by activity class name and builds the component from the owning package.
        for (final ResolveInfo info : list) {
            final ActivityInfo value = info.activityInfo;
            if (targetName.equals(value.name)) {
                return new ComponentName(value.applicationInfo.packageName, targetName);
            }
        }
        return null;
    }
    
    protected void launchFullHelp() {
        Intent i = new Intent(getBaseContext(), HelpActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    protected void showTipDialog(final String contextHelpString) {
        
            // Marks help as showing at once. The dialog is passed to showDialog only after its
            // view loads, whatever the success flag.
            isHelpShowing = true;
            final TipDialog d = new TipDialog(contextHelpString);
            d.createDialog(swypeApp, new TipDialog.LoadViewListener() {
                // show the dialog once its view is loaded
                @Override
                public void onLoadView(TipDialog tipDialog, boolean success) {
                    showDialog(tipDialog);
                }
            });

    }


    protected boolean isKeyboardShown() {
        // True only while the input view exists and is on screen.
        return getInputView() != null && getInputView().isShown();
    }


    private boolean editorNoPredictiveTap() {
        // Type-null, no-suggestion and filtered fields all report no predictive tap to the core.
        return propertyBitSet.get(EDITOR_PROP_IS_TYPE_NULL) || propertyBitSet.get(EDITOR_PROP_NO_SUGGESTIONS)
                || propertyBitSet.get(EDITOR_PROP_IS_FILTERED);
    }


    private boolean editorShowsCompletions() {
        // True only without a conversion engine, for autocomplete editors in real or simulated
        // fullscreen, and not while the list shows an add-word query or a tip.
        if(mImeEngineType != IME_ENGINE_NONE){
            return false;
        }

        boolean flag = false;
        boolean fullscreenFlag = isFullscreenMode() || m_isSimulateFullscreen;
        if (candidatesView != null) {
            flag = propertyBitSet.get(EDITOR_PROP_HAS_AUTOCOMPLETE) && fullscreenFlag && !candidatesView.isAddWordQuery
                    && !candidatesView.isTipShownInHWCL;
        } else {
            flag = propertyBitSet.get(EDITOR_PROP_HAS_AUTOCOMPLETE) && fullscreenFlag;
        }

        return flag;
    }


    @Override
    public boolean onKeyFromCore(int valueType, int keyv, int keyd, int icon, int mapvkc, int state) {
        // Always returns false; the key reaches the input view later on the handler thread, while
        // the keyboard view is active.
        int[] pkg = { valueType, keyv, keyd, icon, mapvkc, state };
        Message msg = mHandler.obtainMessage(MESSAGE_KEY_EVENT, pkg);
        mHandler.sendMessage(msg);
        return false;
    }


    @Override
    public boolean onHighlight(int level, int key, int left, int top, int right, int bottom) {
        // Returns false while no input view exists.
        return (inputView != null) ? inputView.onHighlight(level, key, left, top, right, bottom)
                : false;
    }


    public void propagateVkcToCore(int virtualKeyCode, boolean isPhysicalPress) {
        core.propagateVkc(virtualKeyCode, isPhysicalPress);
    }
    
    @Override
    public void showNavigationBar() {
        // Show and hide are both posted, so the bar changes on the handler thread.
        Log.d("Swype", "showNavigationBar()");
        
        updateNavigationBarVisiblity(View.VISIBLE);
    }


    @Override
    public void hideNavigationBar() {
        Log.d("Swype", "hideNavigationBar()");

        updateNavigationBarVisiblity(View.GONE);
    }
    private void updateNavigationBarVisiblity(int pVisibility)
    {
        Message msg = mHandler.obtainMessage(MESSAGE_SET_NAV_BAR_VISIBILITY);
        msg.arg1 = pVisibility;
        mHandler.sendMessage(msg);
    }

    private void checkEditorShowsCompletions() {
        // When completions apply, it marks candidates present, empties conversion data and posts
        // one refresh, so the list switches to editor completions.
        synchronized (hwclSync) {
            if (editorShowsCompletions()) {
                hasCandidates = true;
                conversionCandidates.clear();
                candidateProperties.clear();
                mHandler.removeMessages(MESSAGE_UPDATE_CANDIDATES);
                mHandler.sendEmptyMessage(MESSAGE_UPDATE_CANDIDATES);
            }
        }
    }

    public boolean isKeyboardViewActive()
    {
        // False only while the voice view is showing; true without a voice manager.
        return (speechRecognizer != null) ? !speechRecognizer.isViewShowing() : true;
    }
    
    private boolean wasCommitSuccessful(String pString) {
        // Compares the text just before the cursor with what was committed, and one browser prefix
        // always counts as success. For two prefixes that may return fewer characters, only the
        // matching tail is compared. Example: committing "hello" when 3 characters come back
        // compares "llo".
        boolean result;
        if (isWorkingWithApp(SPECIAL_APP_HANDLING_FIREFOX)) {
            result = true;
        } else {
            final InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                final CharSequence res = ic.getTextBeforeCursor(pString.length(), 0);
                if (res != null) {
                    int offs = 0;
                    String outText = pString;
                    if (isWorkingWithApp(SPECIAL_APP_HANDLING_INFRAWARE_POLARIS_OFFICE, SPECIAL_APP_HANDLING_SAMSUNG_NOTEBOOK)) {
                        final int resLen = res.length();
                        if (resLen > 0) {
                            offs = pString.length() - resLen;
                            if (offs > 0) {
                                outText = pString.substring(offs);
                            }
                        }
                    }
                    result = outText.equals(res.toString());
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }
    
    public static void logViewInfo(final View view) {
        Log.d("Swype", "logViewInfo(): view: " + view);
        Log.d("Swype", String.format("logViewInfo(): tl (%d,%d); dims (%d,%d); vis: %d", view.getLeft(), view.getTop(), view.getWidth(), view.getHeight(), view.getVisibility()));
    }
    
    /**
     * Logs the view and each ancestor that is a View, with one more dash of prefix per level.
     */
    public static void logViews(View view) {
        if (view != null) {
            logViewInfo(view);
            ViewParent parent = view.getParent();
            StringBuilder sb = new StringBuilder();
            while (parent != null && parent instanceof View) {
                Log.d("Swype", sb.toString() + "logViewInfo(): view parent:");
                logViewInfo((View) parent);
                parent = parent.getParent();
                sb.append('-');
            }

        } else {
            Log.d("Swype", "logViewInfo(): view null");
        }
    }
    
    /**
     * Holds the service weakly, so the telephony registration does not keep it reachable; calls
     * after collection are ignored.
     */
    private static class PhoneStateChangeListener extends PhoneStateListener {
        private final WeakReference<SwypeInputMethod> imeRef;

        public PhoneStateChangeListener(SwypeInputMethod ime) {
            imeRef = new WeakReference<SwypeInputMethod>(ime);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            SwypeInputMethod ime = imeRef.get();
            if (ime != null) {
                ime.onCallStateChanged(state, incomingNumber);
            }
        }
    }   
}
