/*
 * SwypeCore.c: a plain stand-in for the keyboard engine library (libSwypeCore.so).
 *
 * The real engine is not available. This file is NOT that engine: it is a small C99 JNI library
 * that defines every native method declared by com.solnelio.android.jni.SwypeCore, so that the
 * input method can start, show a keyboard and run its settings screens. It calls the Java side
 * only through SwypeCore's private ncb... methods.
 *
 * What it does:
 *  - Draws a fixed keyboard through the ncb drawing callbacks: a QWERTY page and a numeric page
 *    (nativeSwitchKeyboardLayout 0 / 1), four rows laid out on a grid of 20 units across the
 *    keyboard width. Every frame is ncbKBBeginDraw, ncbKBDrawKeyboardBitmap("qwerty"), one
 *    ncbKBDrawText per key, ncbOnWindowDrawFlush(0). In portrait the keyboard is as wide as the
 *    screen; in landscape it keeps the width of its art, so the Java side can move it between
 *    three slots (left, centre, right; setting 87) by its wings. The slot is kept and answered
 *    back (nativeSet/GetKeyboardHorzPos); touches come relative to the keyboard where it stands.
 *  - Follows touches in the keyboard window (nativeSendMouseData), one pointer at a time. The
 *    pressed key is drawn inverted (ncbKBDrawHighlight level 2) with ncbPlayKeyTapSound and
 *    ncbPerformHapticFeedback. A touch that stays on its key is a tap; one that goes onto other
 *    keys is a trace, drawn with ncbKBDrawTrace as it moves.
 *  - Screen keys work always: shift changes the drawn labels, the settings key opens the settings
 *    (ncbShowPropertiesDialog; held 500 ms: ncbOnShowCompleteHelp), the language key the language
 *    list (ncbShowLanguageChoiceList; held: ncbShowInputMethodSettingsLanguages), the microphone
 *    key sends virtual key 0xC6; it is left out, its room going to the space bar, on fields that
 *    forbid it (ncbGetEditorPropertyType 8, asked at each layout). The first show of an engine
 *    brings the startup tip (ncbOnShowContextHelp; its links: OK, Help, Settings, Do not show
 *    again) while setting 30 and the saved tips setting are on.
 *  - Counts the taps and traces it handles; when the keyboard hides, it reports them to Connect
 *    (ncbSendStats) while statistics collection (setting 19 and the saved setting) is on.
 *  - Text keys (characters, space, backspace, return), traces and word choices need the licence:
 *    without one they commit nothing, and the engine says so once through ncbAppShowMessage.
 *    With one, a tap sends ncbAppSendChar or ncbAppSendVKC; a trace sends the characters of the
 *    keys it went over (ncbAppSendText) and offers them as word choices
 *    (ncbOnUpdateConversionCandidates), with the user-dictionary words that begin and end on its
 *    first and last keys and whose letters it goes over in order; a picked choice replaces the
 *    word (ncbAppReplaceText). A space after a tapped word that the user dictionary lacks asks
 *    whether to add it (ncbAppShowUserQuery, unless setting 8 is on); yes adds it.
 *  - Draws the return key as nativeSetReturnKeyType/Label set it (arrow, action label, or a key
 *    that hides the keyboard), the key outlines with ncbKBDrawLine while
 *    nativeSetDebugShowKeyBoundaries has them on, and redraws on the editor's taps
 *    (nativeAppSingleTap/DoubleTap). Both displays (nativeSetActiveDisplay) use the same keyboard.
 *  - Has the navigation bar (setting 22): shows or hides it (ncbShowNavigationBar /
 *    ncbHideNavigationBar) as saved setting 22 says when the keyboard shows and when the settings
 *    are saved or loaded; its arrow keys (nativePropagateVkc) go back through ncbAppSendVKC.
 *  - Answers the setting ids the Java side reads from a fixed table, and keeps the 23 saved user
 *    settings, the keyboard position, the language list, the message language and the user
 *    dictionary in memory. That data lives in static storage: it survives nativeRelease and a new
 *    nativeCreate in the same process, but nothing is written to disk. A tip's "do not show
 *    again" (nativeDontShowHelpAgain) turns the saved tips setting off.
 *  - Languages: English at start. It also knows a few languages it does not have (German,
 *    French, Spanish, Italian, Korean) by name, display name and code, and marks Korean as one
 *    whose word suggestion options are the other set (nativeIsLanguageMGD); a language pack that
 *    langpack.Installer installs adds its language (nativeAddLanguageToConfigFile) and removing it
 *    takes it out again.
 *  - Checks the licence when it is created and on nativeCheckLicense, through
 *    ncbOpenLicenseFile / ncbGetLicenseValue / ncbCloseLicenseFile, and keeps the result in
 *    the engine's `licensed` flag.
 *
 * What it does not do: word recognition beyond the plain word choices above, auto-spacing and
 * auto-capitals, timers, the word-choice popup window, conversion input and help pages. The
 * natives for those accept their calls and do nothing, or return neutral values.
 *
 * Objects, threads and exceptions: nativeCreate returns a counter as the handle and keeps a
 * global reference to the SwypeCore that called it; keyboard callbacks go to that object, and
 * keyboard calls from any other SwypeCore object (an older one in the same process) are ignored.
 * The keyboard natives run on the UI thread; the user dictionary and the language natives may
 * also run on service threads, so all static data is guarded by one mutex, which is never held
 * while Java code runs. Callbacks always use the JNIEnv of the current native call. When a
 * callback throws, the native returns at once and the exception propagates to its Java caller;
 * only the licence check clears exceptions, and then counts as unlicensed.
 */

#include <jni.h>

#include <ctype.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define NATIVE(name) Java_com_solnelio_android_jni_SwypeCore_##name
#define UNUSED(x) ((void)(x))
#define COUNT_OF(a) ((int)(sizeof(a) / sizeof((a)[0])))

#define CORE_CLASS "com/solnelio/android/jni/SwypeCore"

/* Core values, as SwypeCore and ScreenDefinition use them. */
#define ORIENTATION_LANDSCAPE 0
#define ORIENTATION_PORTRAIT 1
#define WINDOW_KEYBOARD 0
#define TOUCH_DOWN 0
#define TOUCH_MOVE 1
#define TOUCH_UP 2

/* ------------------------------------------------------------------------------------------ */
/* Callbacks into SwypeCore                                                                    */
/* ------------------------------------------------------------------------------------------ */

enum callback {
    CB_KB_BEGIN_DRAW,
    CB_KB_DRAW_KEYBOARD_BITMAP,
    CB_KB_DRAW_TEXT,
    CB_ON_WINDOW_DRAW_FLUSH,
    CB_RESIZE_CANVAS,
    CB_ON_LANGUAGE_CHANGED,
    CB_GET_SCREEN_DIMENSION,
    CB_OPEN_LICENSE_FILE,
    CB_GET_LICENSE_VALUE,
    CB_CLOSE_LICENSE_FILE,
    CB_ON_FOUND_USER_WORDS,
    CB_ON_USER_WORDS_ADDED,
    CB_ON_USER_WORD_DELETED,
    /* Keys, traces, word choices, feedback and the screens the keys open. */
    CB_KB_DRAW_LINE,
    CB_KB_DRAW_TRACE,
    CB_KB_DRAW_HIGHLIGHT,
    CB_APP_SEND_CHAR,
    CB_APP_SEND_VKC,
    CB_SHOW_NAVIGATION_BAR,
    CB_HIDE_NAVIGATION_BAR,
    CB_APP_SEND_TEXT,
    CB_APP_REPLACE_TEXT,
    CB_ON_UPDATE_CONVERSION_CANDIDATES,
    CB_APP_SHOW_USER_QUERY,
    CB_APP_SHOW_MESSAGE,
    CB_PLAY_KEY_TAP_SOUND,
    CB_PERFORM_HAPTIC_FEEDBACK,
    CB_SHOW_PROPERTIES_DIALOG,
    CB_ON_SHOW_CONTEXT_HELP,
    CB_ON_SHOW_COMPLETE_HELP,
    CB_SHOW_LANGUAGE_CHOICE_LIST,
    CB_SHOW_INPUT_METHOD_SETTINGS_LANGUAGES,
    /* The editor's "no microphone" property and the usage reports for Connect. */
    CB_GET_EDITOR_PROPERTY_TYPE,
    CB_SEND_STATS,
    CB_COUNT
};

/* Names and JNI signatures exactly as in SwypeCore.java; resolved once in JNI_OnLoad. */
static const struct {
    const char *name;
    const char *signature;
} CALLBACKS[CB_COUNT] = {
    [CB_KB_BEGIN_DRAW] = { "ncbKBBeginDraw", "()V" },
    [CB_KB_DRAW_KEYBOARD_BITMAP] = { "ncbKBDrawKeyboardBitmap", "(Ljava/lang/String;IIIZ)V" },
    [CB_KB_DRAW_TEXT] = { "ncbKBDrawText",
                          "(Ljava/lang/String;IIIIIIIILjava/lang/String;Ljava/lang/String;)V" },
    [CB_ON_WINDOW_DRAW_FLUSH] = { "ncbOnWindowDrawFlush", "(I)V" },
    [CB_RESIZE_CANVAS] = { "ncbResizeCanvas", "()V" },
    [CB_ON_LANGUAGE_CHANGED] = { "ncbOnLanguageChanged", "()V" },
    [CB_GET_SCREEN_DIMENSION] = { "ncbGetScreenDimension", "()[I" },
    [CB_OPEN_LICENSE_FILE] = { "ncbOpenLicenseFile", "()Z" },
    [CB_GET_LICENSE_VALUE] = { "ncbGetLicenseValue", "(Ljava/lang/String;)Ljava/lang/String;" },
    [CB_CLOSE_LICENSE_FILE] = { "ncbCloseLicenseFile", "()V" },
    [CB_ON_FOUND_USER_WORDS] = { "ncbOnFoundUserWords", "([Ljava/lang/String;)V" },
    [CB_ON_USER_WORDS_ADDED] = { "ncbOnUserWordsAdded", "([Ljava/lang/String;)V" },
    [CB_ON_USER_WORD_DELETED] = { "ncbOnUserWordDeleted", "(Ljava/lang/String;)V" },
    [CB_KB_DRAW_LINE] = { "ncbKBDrawLine", "(IIIIII)V" },
    [CB_KB_DRAW_TRACE] = { "ncbKBDrawTrace", "(II[S)V" },
    [CB_KB_DRAW_HIGHLIGHT] = { "ncbKBDrawHighlight", "(IIIII)V" },
    [CB_APP_SEND_CHAR] = { "ncbAppSendChar", "(CZI)Z" },
    [CB_APP_SEND_VKC] = { "ncbAppSendVKC", "(IZZZZI)V" },
    [CB_SHOW_NAVIGATION_BAR] = { "ncbShowNavigationBar", "()V" },
    [CB_HIDE_NAVIGATION_BAR] = { "ncbHideNavigationBar", "()V" },
    [CB_APP_SEND_TEXT] = { "ncbAppSendText", "(Ljava/lang/String;)Z" },
    [CB_APP_REPLACE_TEXT] = { "ncbAppReplaceText", "(ILjava/lang/String;)Z" },
    [CB_ON_UPDATE_CONVERSION_CANDIDATES] = { "ncbOnUpdateConversionCandidates", "([Ljava/lang/String;[I)V" },
    [CB_APP_SHOW_USER_QUERY] = { "ncbAppShowUserQuery", "(Ljava/lang/String;Ljava/lang/String;I)V" },
    [CB_APP_SHOW_MESSAGE] = { "ncbAppShowMessage", "(Ljava/lang/String;Ljava/lang/String;)V" },
    [CB_PLAY_KEY_TAP_SOUND] = { "ncbPlayKeyTapSound", "(I)V" },
    [CB_PERFORM_HAPTIC_FEEDBACK] = { "ncbPerformHapticFeedback", "()V" },
    [CB_SHOW_PROPERTIES_DIALOG] = { "ncbShowPropertiesDialog", "()V" },
    [CB_ON_SHOW_CONTEXT_HELP] = { "ncbOnShowContextHelp", "(Ljava/lang/String;)V" },
    [CB_ON_SHOW_COMPLETE_HELP] = { "ncbOnShowCompleteHelp", "(Ljava/lang/String;)V" },
    [CB_SHOW_LANGUAGE_CHOICE_LIST] = { "ncbShowLanguageChoiceList", "()V" },
    [CB_SHOW_INPUT_METHOD_SETTINGS_LANGUAGES] = { "ncbShowInputMethodSettingsLanguages", "()V" },
    [CB_GET_EDITOR_PROPERTY_TYPE] = { "ncbGetEditorPropertyType", "(I)Z" },
    [CB_SEND_STATS] = { "ncbSendStats", "(Ljava/lang/String;Z)V" },
};

static jmethodID callback_ids[CB_COUNT];
static jclass g_string_class; /* global ref to java.lang.String, for String[] results */

/* Calls a void callback. Returns 1, or 0 when it threw (the exception stays pending). */
static int call_void(JNIEnv *env, jobject core, int cb, ...)
{
    va_list args;
    va_start(args, cb);
    (*env)->CallVoidMethodV(env, core, callback_ids[cb], args);
    va_end(args);
    return !(*env)->ExceptionCheck(env);
}

/* The two calls below leave any exception pending; callers check ExceptionCheck. */
static jboolean call_boolean(JNIEnv *env, jobject core, int cb, ...)
{
    jboolean result;
    va_list args;
    va_start(args, cb);
    result = (*env)->CallBooleanMethodV(env, core, callback_ids[cb], args);
    va_end(args);
    return result;
}

static jobject call_object(JNIEnv *env, jobject core, int cb, ...)
{
    jobject result;
    va_list args;
    va_start(args, cb);
    result = (*env)->CallObjectMethodV(env, core, callback_ids[cb], args);
    va_end(args);
    return result;
}

/* Reports and clears a pending exception. Returns 1 if there was one. */
static int clear_exception(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env)) {
        return 0;
    }
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass core_class;
    jclass string_class;
    int i;
    UNUSED(reserved);

    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    /* A missing class or callback fails the load (the Java error stays pending). */
    core_class = (*env)->FindClass(env, CORE_CLASS);
    if (!core_class) {
        return JNI_ERR;
    }
    for (i = 0; i < CB_COUNT; i++) {
        callback_ids[i] = (*env)->GetMethodID(env, core_class, CALLBACKS[i].name, CALLBACKS[i].signature);
        if (!callback_ids[i]) {
            return JNI_ERR;
        }
    }
    (*env)->DeleteLocalRef(env, core_class);

    string_class = (*env)->FindClass(env, "java/lang/String");
    if (!string_class) {
        return JNI_ERR;
    }
    g_string_class = (*env)->NewGlobalRef(env, string_class);
    (*env)->DeleteLocalRef(env, string_class);
    return g_string_class ? JNI_VERSION_1_6 : JNI_ERR;
}

/* ------------------------------------------------------------------------------------------ */
/* Small helpers                                                                               */
/* ------------------------------------------------------------------------------------------ */

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static void lock(void)
{
    pthread_mutex_lock(&g_lock);
}

static void unlock(void)
{
    pthread_mutex_unlock(&g_lock);
}

/* Returns a malloc'd copy of str in modified UTF-8, or NULL for a null string or no memory. */
static char *dup_jstring(JNIEnv *env, jstring str)
{
    jsize bytes;
    char *copy;

    if (!str) {
        return NULL;
    }
    bytes = (*env)->GetStringUTFLength(env, str);
    copy = malloc((size_t)bytes + 1);
    if (copy) {
        (*env)->GetStringUTFRegion(env, str, 0, (*env)->GetStringLength(env, str), copy);
        copy[bytes] = '\0';
    }
    return copy;
}

/* Copies src into a buffer of `size` bytes. Returns 0 (and copies nothing) if it does not fit. */
static int copy_text(char *dst, size_t size, const char *src)
{
    size_t length = strlen(src);
    if (length >= size) {
        return 0;
    }
    memcpy(dst, src, length + 1);
    return 1;
}

/* A String[] holding `word`, or no element when word is NULL. NULL if allocation failed. */
static jobjectArray string_array(JNIEnv *env, jstring word)
{
    return (*env)->NewObjectArray(env, word ? 1 : 0, g_string_class, word);
}

/* ------------------------------------------------------------------------------------------ */
/* Settings                                                                                    */
/* ------------------------------------------------------------------------------------------ */

/*
 * Setting ids are those of inputmethod/Config.java. An id missing from both tables is unknown:
 * nativeGetSettingAsIntOrBool throws NoSuchFieldException and nativeGetSettingAsStr returns NULL
 * (53, TRACE_PATH_COLOR, is read as optional and is deliberately absent).
 */
static const struct {
    int id;
    int value;
} INT_SETTINGS[] = {
    { 3, 1 },    /* CheckLicense: the licence is checked */
    { 6, 0 },    /* CONTEXT_PREDICTION_SUPPORT */
    { 7, 0 },    /* DEFAULT_NAV_BAR_VISIBILITY */
    { 8, 0 },    /* DISABLE_AUTO_PROMPT_FOR_ADD_USER_WORD: a new tapped word is offered for adding */
    { 13, 1 },   /* ENABLE_AUDIO_FEEDBACK_INIT */
    { 14, 1 },   /* ENABLE_AUTO_CORRECTION_INIT */
    { 15, 1 },   /* ENABLE_HAPTIC_FEEDBACK_INIT */
    { 17, 0 },   /* ENABLE_NWP */
    { 18, 1 },   /* ENABLE_SHOW_SUGGESTED_WORD_INIT */
    { 19, 1 },   /* ENABLE_STATISTICS_COLLECTION */
    { 20, 1 },   /* ENABLE_TIP_INIT: tips are on until a tip says "do not show again" */
    { 21, 1 },   /* ENABLE_WORD_SUGGESTION_INIT */
    { 22, 1 },   /* HAS_NAVIGATION_BAR: the arrow bar above the keyboard, as saved setting 22 says */
    { 30, 1 },   /* SHOW_STARTUP_TIP: a tip on the engine's first show */
    { 34, 0 },   /* SUPPORT_MULTIPLE_SCREEN_SIZES */
    { 35, 1 },   /* SUPPORT_RESIZABLE: the settings offer the displays of setting 110 */
    { 37, 0 },   /* SWYPE_ENABLE_INFINITE_DELETE_WORD_BACK_TIMER */
    { 39, 0 },   /* Trial */
    { 42, 1 },   /* USE_HWCL: the candidate list is on */
    { 44, 0 },   /* USE_PT_FOR_MGD */
    { 48, 0 },   /* DEFAULT_CURRENT_ACTIVE_DISPLAY */
    { 49, 1 },   /* DEFAULT_SHOWWCW_LEVEL */
    { 51, 0 },   /* DEFAULT_Z1_OPERATION_LEVEL */
    { 65, 0 },   /* ALWAYS_SHOW_RETURN_KEY_ICON */
    { 69, 0 },   /* CYCLE_LANG_WITH_GLOBE_KEY */
    { 70, 0 },   /* DISABLE_DOUBLE_TAP_ANDROID_BROWSER */
    { 71, 0 },   /* DISABLE_FONT_FAKE_BOLD */
    { 72, 1 },   /* ENABLE_CONNECT */
    { 73, 1 },   /* ENABLE_CONNECT_LANGUAGE_DL: Connect offers language downloads */
    { 74, 0 },   /* ENABLE_DOUBLE_TAP_WITHOUT_ANDROID_CHANGE */
    { 75, 0 },   /* FullScreenModeSupported */
    { 76, 0 },   /* HARDWARE_KEYBOARD_IS_GAMEPAD */
    { 77, 0 },   /* HAVE_WINGS */
    { 78, 0 },   /* HIDE_UDB_MANAGER */
    { 79, 0 },   /* HideKeyboardInPortraitWhenPhysicalKeyboardIsOpen */
    { 80, 0 },   /* HTC_MESSAGING_TYPE_TEXT_EMAIL_ADDRESS */
    { 81, 0 },   /* HWCL_AUTO_HIDE */
    { 82, 1 },   /* INCLUDE_SELECT_IME_PREFERENCE */
    { 83, 1 },   /* INCLUDE_SELECT_LANG_PREFERENCE */
    { 86, 1 },   /* KEY_VIBRATION_SUPPORTED */
    { 87, 1 },   /* KEYBOARD_IS_MOVABLE */
    { 88, 1 },   /* MULTI_TOUCH_ENABLED */
    { 91, 0 },   /* RETURN_KEY_AS_EMOTICON_IN_MESSAGING */
    { 92, 0 },   /* SHOW_RETURN_KEY_LABEL_EVEN_WITH_MIC */
    { 93, 0 },   /* ShowKeyboardWhenPhysicalKeyboardIsOpen */
    { 94, 0 },   /* TMOBILE_SHOW_DEFAULT_KEYBOARD_CHANGED */
    { 95, 0 },   /* USE_GIANT_FONTS */
    { 96, 0 },   /* VZW_SHOW_TIP_ON_HW_KB_OPEN_FOR_NOT_CH_EN_SP */
    { 97, 50 },  /* DEFAULT_KEYPRESS_VOLUME_ADJUSTMENT */
    { 98, 300 }, /* DOUBLE_TAP_THRESHOLD (ms) */
    { 99, 40 },  /* HAPTIC_FEEDBACK_DURATION (ms) */
    { 100, 0 },  /* HWCL_COLOR_SET */
};

static const struct {
    int id;
    const char *value;
} STRING_SETTINGS[] = {
    { 60, "google" },   /* VoiceDictationProvider: the platform recogniser */
    { 102, "0" },       /* AdditionalPortraitAdjustment */
    { 104, "generic" }, /* CarrierID */
    { 105, "" },        /* HIDE_KEYBOARD_PACKAGES */
    { 109, "generic" }, /* OEMBuildUI: no OEM actions */
    { 110, "Standard,Alternate" }, /* SKIN_NAMES: displays 0 and 1 (the same keyboard here) */
    { 111, "Theme" },   /* SWYPE_THEME: style and "<name>SeekbarTextColor" of the settings */
    { 112, "" },        /* TRANSPARENT_WING_BLACKLIST */
};

/* Looks up an int setting. Returns 1 and sets *value if the id is known. */
static int int_setting(int id, int *value)
{
    int i;
    for (i = 0; i < COUNT_OF(INT_SETTINGS); i++) {
        if (INT_SETTINGS[i].id == id) {
            *value = INT_SETTINGS[i].value;
            return 1;
        }
    }
    return 0;
}

static const char *string_setting(int id)
{
    int i;
    for (i = 0; i < COUNT_OF(STRING_SETTINGS); i++) {
        if (STRING_SETTINGS[i].id == id) {
            return STRING_SETTINGS[i].value;
        }
    }
    return NULL;
}

/* The value of a setting that is known to be in INT_SETTINGS. */
static int config_value(int id)
{
    int value = 0;
    int_setting(id, &value);
    return value;
}

/* The user settings exchanged by nativeLoadSettings / nativeSaveSettings, in the order of
 * settings/SettingsManager.Key. */
enum saved_setting {
    SAVED_AUDIO_FEEDBACK_OFF,     /* 1 = audio feedback off */
    SAVED_WORD_COMPLETION,
    SAVED_RUBBING,
    SAVED_TIP_INDICATOR,
    SAVED_SHOW_BLUE_CHARS,
    SAVED_TRACK_STATS,
    SAVED_TAP_LAYOUT,
    SAVED_DISPLAY_TRACE,
    SAVED_AUTO_SPACE,
    SAVED_SHOW_WCW,
    SAVED_Z1_OPERATION,
    SAVED_WORD_TIMEOUT,
    SAVED_AUTO_CAPS,
    SAVED_HAPTIC_FEEDBACK,
    SAVED_ACTIVE_DISPLAY,         /* also nativeGetActiveDispaly / nativeSetActiveDisplay */
    SAVED_WORD_SUGGESTION,
    SAVED_AUTO_CORRECTION,
    SAVED_SUGGESTED_WORD_NON_MGD,
    SAVED_SUGGESTED_WORD_MGD,
    SAVED_Z1_OPERATION_DEFAULT,
    SAVED_TOAST_TIPS,
    SAVED_NEXT_WORD_PREDICTION,
    SAVED_NAVIGATION_BAR,
    SAVED_COUNT
};

static int g_saved[SAVED_COUNT];
static int g_saved_ready;
static int g_keyboard_position = 1; /* horizontal slot 0..2, 1 = centre */

/* Sets the defaults on first use. Where the settings table names a default (the *_INIT ids and
 * 7, 17, 19, 48, 49, 51), the saved value starts from it, so the two always agree. */
static void init_saved_locked(void)
{
    if (g_saved_ready) {
        return;
    }
    g_saved[SAVED_AUDIO_FEEDBACK_OFF] = !config_value(13);
    g_saved[SAVED_WORD_COMPLETION] = 0;
    g_saved[SAVED_RUBBING] = 0;
    g_saved[SAVED_TIP_INDICATOR] = config_value(20);
    g_saved[SAVED_SHOW_BLUE_CHARS] = 0;
    g_saved[SAVED_TRACK_STATS] = config_value(19);
    g_saved[SAVED_TAP_LAYOUT] = 0;
    g_saved[SAVED_DISPLAY_TRACE] = 1;
    g_saved[SAVED_AUTO_SPACE] = 1;
    g_saved[SAVED_SHOW_WCW] = config_value(49);
    g_saved[SAVED_Z1_OPERATION] = config_value(51);
    g_saved[SAVED_WORD_TIMEOUT] = 0;
    g_saved[SAVED_AUTO_CAPS] = 1;
    g_saved[SAVED_HAPTIC_FEEDBACK] = config_value(15);
    g_saved[SAVED_ACTIVE_DISPLAY] = config_value(48);
    g_saved[SAVED_WORD_SUGGESTION] = config_value(21);
    g_saved[SAVED_AUTO_CORRECTION] = config_value(14);
    g_saved[SAVED_SUGGESTED_WORD_NON_MGD] = config_value(18);
    g_saved[SAVED_SUGGESTED_WORD_MGD] = config_value(18);
    g_saved[SAVED_Z1_OPERATION_DEFAULT] = config_value(51);
    g_saved[SAVED_TOAST_TIPS] = config_value(20);
    g_saved[SAVED_NEXT_WORD_PREDICTION] = config_value(17);
    g_saved[SAVED_NAVIGATION_BAR] = config_value(7);
    g_saved_ready = 1;
}

static int saved_setting(enum saved_setting index)
{
    int value;
    lock();
    init_saved_locked();
    value = g_saved[index];
    unlock();
    return value;
}

static void set_saved_setting(enum saved_setting index, int value)
{
    lock();
    init_saved_locked();
    g_saved[index] = value;
    unlock();
}

/* ------------------------------------------------------------------------------------------ */
/* Languages                                                                                   */
/* ------------------------------------------------------------------------------------------ */

#define MAX_LANGUAGES 64
#define NAME_SIZE 64
#define CODE_SIZE 8

struct language {
    char name[NAME_SIZE];    /* the name the Java side uses, e.g. "English" */
    char display[NAME_SIZE]; /* the name shown to users */
    char code[CODE_SIZE];    /* e.g. "en" */
    int active;
    int mgd;                 /* its word suggestion options are those of xml/wordsuggestionpreference_mgd */
};

static struct language g_languages[MAX_LANGUAGES] = {
    { "English", "English", "en", 1 },
};
static int g_language_count = 1;
static char g_message_language[NAME_SIZE] = "English";

/* Languages the engine knows without having them: a language pack (langpack.Installer) adds one
 * by its name. Their display names answer nativeGetDisplayNameFromLanguage before that too. */
static const struct language g_known_languages[] = {
    { "German", "Deutsch", "de", 1 },
    { "French", "Fran\xc3\xa7" "ais", "fr", 1 },
    { "Spanish", "Espa\xc3\xb1" "ol", "es", 1 },
    { "Italian", "Italiano", "it", 1 },
    { "Korean", "\xed\x95\x9c\xea\xb5\xad\xec\x96\xb4", "ko", 1, 1 },
};

static struct language *find_language_locked(const char *name)
{
    int i;
    for (i = 0; i < g_language_count; i++) {
        if (strcmp(g_languages[i].name, name) == 0) {
            return &g_languages[i];
        }
    }
    return NULL;
}

static const struct language *find_known_language(const char *name)
{
    int i;
    for (i = 0; i < COUNT_OF(g_known_languages); i++) {
        if (strcmp(g_known_languages[i].name, name) == 0) {
            return &g_known_languages[i];
        }
    }
    return NULL;
}

/* The code of a new language: its first two ASCII letters, lower-cased ("xx" if it has none). */
static void make_language_code(const char *name, char code[CODE_SIZE])
{
    int n = 0;
    for (; *name && n < 2; name++) {
        unsigned char c = (unsigned char)*name;
        if (c < 0x80 && isalpha(c)) {
            code[n++] = (char)tolower(c);
        }
    }
    if (n < 2) {
        n = 2;
        code[0] = code[1] = 'x';
    }
    code[n] = '\0';
}

/* Label of the language key: the message language's code, upper-cased ("EN"). */
static void language_key_label(char *label, size_t size)
{
    const struct language *language;
    size_t i = 0;

    lock();
    language = find_language_locked(g_message_language);
    if (language) {
        for (; language->code[i] && i + 1 < size; i++) {
            label[i] = (char)toupper((unsigned char)language->code[i]);
        }
    }
    unlock();
    label[i] = '\0';
}

enum language_field { FIELD_CODE, FIELD_DISPLAY };

/* Copies the language called `name` (one the engine has, else one it knows of) into *out.
 * Returns 0 if there is no such language. */
static int copy_language(JNIEnv *env, jstring name, struct language *out)
{
    char *wanted = dup_jstring(env, name);
    const struct language *language;

    if (!wanted) {
        return 0;
    }
    lock();
    language = find_language_locked(wanted);
    if (!language) {
        language = find_known_language(wanted);
    }
    if (language) {
        *out = *language;
    }
    unlock();
    free(wanted);
    return language != NULL;
}

/* The chosen field of the language called `name`, or NULL if there is no such language. */
static jstring language_field(JNIEnv *env, jstring name, enum language_field field)
{
    struct language language;

    if (!copy_language(env, name, &language)) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, field == FIELD_CODE ? language.code : language.display);
}

/* ------------------------------------------------------------------------------------------ */
/* User dictionary                                                                             */
/* ------------------------------------------------------------------------------------------ */

static char **g_words;
static int g_word_count;
static int g_word_capacity;

static int find_word_locked(const char *word)
{
    int i;
    for (i = 0; i < g_word_count; i++) {
        if (strcmp(g_words[i], word) == 0) {
            return i;
        }
    }
    return -1;
}

/* Appends `word`, taking ownership. Returns 0 if there was no memory (ownership stays). */
static int append_word_locked(char *word)
{
    if (g_word_count == g_word_capacity) {
        int capacity = g_word_capacity ? 2 * g_word_capacity : 32;
        char **words = realloc(g_words, (size_t)capacity * sizeof *words);
        if (!words) {
            return 0;
        }
        g_words = words;
        g_word_capacity = capacity;
    }
    g_words[g_word_count++] = word;
    return 1;
}

static void remove_word_locked(int index)
{
    free(g_words[index]);
    memmove(&g_words[index], &g_words[index + 1], (size_t)(g_word_count - index - 1) * sizeof *g_words);
    g_word_count--;
}

/* ncbOnUserWordsAdded with `word`, or with an empty array (word NULL) when it already existed. */
static void report_words_added(JNIEnv *env, jobject core, jstring word)
{
    jobjectArray words = string_array(env, word);
    if (words) {
        call_void(env, core, CB_ON_USER_WORDS_ADDED, words);
        (*env)->DeleteLocalRef(env, words);
    }
}

/* ------------------------------------------------------------------------------------------ */
/* Keyboard layout                                                                             */
/* ------------------------------------------------------------------------------------------ */

#define KEYBOARD_BITMAP "qwerty" /* assets/keyboards/qwerty.png, stretched to the keyboard */
#define LANDSCAPE_WIDTH 320      /* qwerty.png's width: the right wing is drawn beside the art */
#define ROWS 4
#define UNITS 20                 /* grid units across the keyboard; a letter key is 2 */
#define MAX_KEYS 40
#define LABEL_SIZE 16             /* also the longest return key label, with its 0 */
#define TEXT_COLOR 0xFFFFFF      /* the Java side makes it opaque */
#define H_ALIGN_CENTER 1
#define V_ALIGN_CENTER 1
#define MIN_ROW_HEIGHT 32
#define DEFAULT_SCREEN_WIDTH 320
#define DEFAULT_SCREEN_HEIGHT 480

enum page { PAGE_ALPHA, PAGE_NUMERIC, PAGE_COUNT };

enum key_kind {
    KEY_END,       /* ends a row of key_specs */
    KEY_GAP,       /* empty space, no key */
    KEY_CHAR,      /* one key per character of key_spec.chars */
    KEY_SHIFT,
    KEY_BACKSPACE,
    KEY_SETTINGS,
    KEY_LANGUAGE,
    KEY_MIC,
    KEY_SPACE,
    KEY_ENTER
};

struct key_spec {
    enum key_kind kind;
    const char *chars; /* KEY_CHAR only: ASCII characters, one key each */
    int width;         /* in grid units, per key */
};

/* Labels (at most 2 UTF-16 units, so InputWindow's text fitting stays quick) and codes (the
 * virtual key code of VirtualKeyCode.java, 0 for none) of the keys that are not characters. */
static const struct {
    const char *label;
    int code;
} FUNCTION_KEYS[] = {
    [KEY_SHIFT] = { "\xE2\x87\xA7", 0x10 },     /* U+21E7 upwards white arrow */
    [KEY_BACKSPACE] = { "\xE2\x8C\xAB", 0x08 }, /* U+232B erase to the left */
    [KEY_SETTINGS] = { "\xE2\x9A\x99", 0 },     /* U+2699 gear */
    [KEY_LANGUAGE] = { "", 0xCD },              /* label: the language code, see build_layout */
    /* U+1F3A4 microphone, written as a surrogate pair: JNI strings are modified UTF-8. */
    [KEY_MIC] = { "\xED\xA0\xBC\xED\xBE\xA4", 0xC6 },
    [KEY_SPACE] = { "", 0x20 },
    [KEY_ENTER] = { "\xE2\x86\xB5", 0x0D },     /* U+21B5 downwards arrow with corner leftwards */
};

/* The return key as nativeSetReturnKeyType sets it: a plain return, the editor's action label
 * (nativeSetReturnKeyLabel), or a key that hides the keyboard (virtual key 0xCC). */
enum return_type { RETURN_PLAIN = 1, RETURN_LABELLED = 2, RETURN_HIDE = 3 };
#define HIDE_KEY_LABEL "\xE2\x8C\x84" /* U+2304 down arrowhead */
#define VKC_HIDE_KEYBOARD 0xCC

static const struct key_spec ALPHA_ROW_1[] = {
    { KEY_CHAR, "qwertyuiop", 2 }, { KEY_END, NULL, 0 },
};
static const struct key_spec ALPHA_ROW_2[] = {
    { KEY_GAP, NULL, 1 }, { KEY_CHAR, "asdfghjkl", 2 }, { KEY_END, NULL, 0 },
};
static const struct key_spec ALPHA_ROW_3[] = {
    { KEY_SHIFT, NULL, 3 }, { KEY_CHAR, "zxcvbnm", 2 }, { KEY_BACKSPACE, NULL, 3 }, { KEY_END, NULL, 0 },
};
static const struct key_spec NUMERIC_ROW_1[] = {
    { KEY_CHAR, "1234567890", 2 }, { KEY_END, NULL, 0 },
};
static const struct key_spec NUMERIC_ROW_2[] = {
    { KEY_CHAR, "-/:;()$&@\"", 2 }, { KEY_END, NULL, 0 },
};
static const struct key_spec NUMERIC_ROW_3[] = {
    { KEY_GAP, NULL, 1 }, { KEY_CHAR, "#.,?!'+=", 2 }, { KEY_BACKSPACE, NULL, 3 }, { KEY_END, NULL, 0 },
};
static const struct key_spec BOTTOM_ROW[] = {
    { KEY_SETTINGS, NULL, 2 }, { KEY_LANGUAGE, NULL, 2 }, { KEY_MIC, NULL, 2 },
    { KEY_SPACE, NULL, 10 }, { KEY_ENTER, NULL, 4 }, { KEY_END, NULL, 0 },
};

static const struct key_spec *const PAGES[PAGE_COUNT][ROWS] = {
    [PAGE_ALPHA] = { ALPHA_ROW_1, ALPHA_ROW_2, ALPHA_ROW_3, BOTTOM_ROW },
    [PAGE_NUMERIC] = { NUMERIC_ROW_1, NUMERIC_ROW_2, NUMERIC_ROW_3, BOTTOM_ROW },
};

/* A key as laid out: rectangle in keyboard coordinates (right and bottom exclusive). */
struct key {
    enum key_kind kind;
    int code;              /* the character for KEY_CHAR, else the virtual key code or 0 */
    char label[LABEL_SIZE];
    int left, top, right, bottom;
};

/* ------------------------------------------------------------------------------------------ */
/* The engine                                                                                  */
/* ------------------------------------------------------------------------------------------ */

#define WORD_SIZE 64         /* bytes of a word, with its 0 */
#define MAX_CANDIDATES 8
#define MAX_TRACE_POINTS 256

/* Per-instance state, from nativeCreate to nativeRelease. Data that must outlive an instance is
 * in the static storage above. */
struct engine {
    jlong handle;      /* the value nativeCreate returned */
    jobject core;      /* global ref to the SwypeCore that created it; callbacks go here */
    int orientation;   /* ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT */
    enum page page;
    int shifted;
    int licensed;      /* a valid licence was open at the last check */
    int key_count;     /* the layout of the last frame, for hit-testing */
    struct key keys[MAX_KEYS];
    int return_type;   /* enum return_type */
    char return_label[LABEL_SIZE];
    int show_key_bounds;
    int no_microphone; /* the editor's property 8 at the last layout: no microphone key */
    int taps, traces;  /* handled since the last usage report */
    int tip_shown;     /* the keyboard has been shown once */
    int refusal_shown; /* the licence message has been shown */
    /* The touch followed from DOWN to UP; other pointers are ignored meanwhile. Keys are indices
     * into `keys`, -1 for none. */
    int touching;
    int touch_path;
    jlong touch_time;  /* of the DOWN */
    int down_key;
    int last_key;      /* the last key the touch was on */
    int pressed_key;   /* drawn highlighted */
    int tracing;       /* the touch went onto another key than the one it went down on */
    int trace_count;   /* points in trace, x and y each */
    jshort trace[2 * MAX_TRACE_POINTS];
    int crossed_count; /* characters of the keys the touch went over, in order */
    char crossed[WORD_SIZE];
    /* Text state, used only while licensed: the word being tapped, the word choices offered for
     * the last traced word, and the word the user was asked to add. */
    int word_count;
    char word[WORD_SIZE];
    int candidate_count;
    char candidates[MAX_CANDIDATES][WORD_SIZE];
    jint replace_length; /* UTF-16 length of the text a word choice replaces */
    jint query_token;
    char query_word[WORD_SIZE];
};

static struct engine *g_engine;
static jlong g_last_handle;
static int g_screen_width = DEFAULT_SCREEN_WIDTH; /* last screen size the Java side gave */
static int g_screen_height = DEFAULT_SCREEN_HEIGHT;

/* The engine, if `core` is the SwypeCore that owns it (calls from an older SwypeCore object in
 * the same process are not routed to a newer engine). */
static struct engine *engine_of(JNIEnv *env, jobject core)
{
    return (g_engine && (*env)->IsSameObject(env, g_engine->core, core)) ? g_engine : NULL;
}

static void free_engine(JNIEnv *env)
{
    (*env)->DeleteGlobalRef(env, g_engine->core);
    free(g_engine);
    g_engine = NULL;
}

static int core_orientation(jint orientation)
{
    return orientation == ORIENTATION_LANDSCAPE ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
}

/* Keyboard size for an orientation: the full screen width in portrait, LANDSCAPE_WIDTH (at most
 * the screen width) in landscape, ROWS rows. The screen size comes from
 * ncbGetScreenDimension; when that gives nothing (no input window registered), the last size it
 * gave is used, or 320 x 480. Returns 0 if the callback threw. */
static int keyboard_size(JNIEnv *env, jobject core, int orientation, int *width, int *height)
{
    jintArray dimension = call_object(env, core, CB_GET_SCREEN_DIMENSION);
    int shorter, longer, row;

    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    if (dimension) {
        jint size[2];
        if ((*env)->GetArrayLength(env, dimension) >= 2) {
            (*env)->GetIntArrayRegion(env, dimension, 0, 2, size);
            if (size[0] > 0 && size[1] > 0) {
                lock();
                g_screen_width = size[0];
                g_screen_height = size[1];
                unlock();
            }
        }
        (*env)->DeleteLocalRef(env, dimension);
    }
    lock();
    shorter = g_screen_width < g_screen_height ? g_screen_width : g_screen_height;
    longer = g_screen_width < g_screen_height ? g_screen_height : g_screen_width;
    unlock();

    if (orientation == ORIENTATION_LANDSCAPE) {
        *width = longer < LANDSCAPE_WIDTH ? longer : LANDSCAPE_WIDTH;
        row = shorter / 8;
    } else {
        *width = shorter;
        row = longer / 9;
    }
    *height = ROWS * (row < MIN_ROW_HEIGHT ? MIN_ROW_HEIGHT : row);
    return 1;
}

static jintArray keyboard_size_array(JNIEnv *env, jobject core, int orientation)
{
    jint size[2];
    jintArray array;

    if (!keyboard_size(env, core, orientation, &size[0], &size[1])) {
        return NULL;
    }
    array = (*env)->NewIntArray(env, 2);
    if (array) {
        (*env)->SetIntArrayRegion(env, array, 0, 2, size);
    }
    return array;
}

static void add_key(struct engine *e, enum key_kind kind, int code, const char *label,
                    int unit, int units, int top, int bottom, int width)
{
    struct key *key;

    if (e->key_count == MAX_KEYS) {
        return;
    }
    key = &e->keys[e->key_count++];
    key->kind = kind;
    key->code = code;
    copy_text(key->label, sizeof key->label, label);
    key->left = unit * width / UNITS;
    key->right = (unit + units) * width / UNITS;
    key->top = top;
    key->bottom = bottom;
}

static const char *return_key_label(const struct engine *e)
{
    if (e->return_type == RETURN_HIDE) {
        return HIDE_KEY_LABEL;
    }
    return e->return_type == RETURN_LABELLED && e->return_label[0] ? e->return_label
                                                                    : FUNCTION_KEYS[KEY_ENTER].label;
}

/* Lays out the current page for a keyboard of width x height into e->keys. Without a microphone
 * (e->no_microphone) the space bar takes the microphone key's room. */
static void build_layout(struct engine *e, int width, int height)
{
    char language_label[LABEL_SIZE];
    int row;
    int spare = 0;

    language_key_label(language_label, sizeof language_label);
    e->key_count = 0;
    for (row = 0; row < ROWS; row++) {
        int top = row * height / ROWS;
        int bottom = (row + 1) * height / ROWS;
        int unit = 0;
        const struct key_spec *spec;

        for (spec = PAGES[e->page][row]; spec->kind != KEY_END; spec++) {
            if (spec->kind == KEY_CHAR) {
                const char *c;
                for (c = spec->chars; *c; c++) {
                    char label[2] = { *c, '\0' };
                    if (e->shifted) {
                        label[0] = (char)toupper((unsigned char)*c);
                    }
                    add_key(e, KEY_CHAR, *c, label, unit, spec->width, top, bottom, width);
                    unit += spec->width;
                }
            } else if (spec->kind == KEY_GAP) {
                unit += spec->width;
            } else if (spec->kind == KEY_MIC && e->no_microphone) {
                spare = spec->width;
            } else {
                const char *label = spec->kind == KEY_LANGUAGE ? language_label
                                    : spec->kind == KEY_ENTER  ? return_key_label(e)
                                                               : FUNCTION_KEYS[spec->kind].label;
                int units = spec->width + (spec->kind == KEY_SPACE ? spare : 0);
                add_key(e, spec->kind, FUNCTION_KEYS[spec->kind].code, label, unit, units, top, bottom, width);
                unit += units;
            }
        }
    }
}

/* The key at (x, y) in keyboard coordinates in the last frame's layout, or NULL. */
static const struct key *find_key(const struct engine *e, int x, int y)
{
    int i;
    for (i = 0; i < e->key_count; i++) {
        const struct key *key = &e->keys[i];
        if (x >= key->left && x < key->right && y >= key->top && y < key->bottom) {
            return key;
        }
    }
    return NULL;
}

/* Draws every key label; returns 0 if a callback threw. */
static int draw_key_labels(JNIEnv *env, const struct engine *e, jstring empty, int text_size)
{
    int i;
    for (i = 0; i < e->key_count; i++) {
        const struct key *key = &e->keys[i];
        jstring label;
        int ok;

        if (!key->label[0]) {
            continue;
        }
        label = (*env)->NewStringUTF(env, key->label);
        if (!label) {
            return 0;
        }
        /* altIcon must not be null on the Java side; fontName "" means the default font. */
        ok = call_void(env, e->core, CB_KB_DRAW_TEXT, label, key->left, key->top, key->right, key->bottom,
                       TEXT_COLOR, text_size, H_ALIGN_CENTER, V_ALIGN_CENTER, empty, empty);
        (*env)->DeleteLocalRef(env, label);
        if (!ok) {
            return 0;
        }
    }
    return 1;
}

#define HIGHLIGHT_INVERT 2                /* ncbKBDrawHighlight level: the key drawn inverted */
#define TRACE_COLOR ((jint)0xFF3080FF)    /* ARGB */
#define TRACE_WIDTH 6
#define KEY_BOUNDS_COLOR ((jint)0xFFFF0000)

/* The key outlines, while nativeSetDebugShowKeyBoundaries has them on. InputWindow joins all lines
 * of a frame into one path, each continuing from where the last one ended, so each key is walked
 * round from its top left corner and each row ends going down the left edge of its last key: the
 * joins then run along edges already drawn. Returns 0 if a callback threw. */
static int draw_key_bounds(JNIEnv *env, const struct engine *e)
{
    int i, side;
    for (i = 0; i < e->key_count; i++) {
        const struct key *key = &e->keys[i];
        const int x[5] = { key->left, key->right - 1, key->right - 1, key->left, key->left };
        const int y[5] = { key->top, key->top, key->bottom - 1, key->bottom - 1, key->top };
        for (side = 0; side < 4; side++) {
            if (!call_void(env, e->core, CB_KB_DRAW_LINE, x[side], y[side], x[side + 1], y[side + 1],
                           KEY_BOUNDS_COLOR, 1)) {
                return 0;
            }
        }
        if ((i + 1 == e->key_count || e->keys[i + 1].top != key->top)
            && !call_void(env, e->core, CB_KB_DRAW_LINE, key->left, key->top, key->left, key->bottom - 1,
                          KEY_BOUNDS_COLOR, 1)) {
            return 0;
        }
    }
    return 1;
}

/* What is drawn over the keys: their outlines, the pressed key and the trace. */
static int draw_overlays(JNIEnv *env, const struct engine *e)
{
    jshortArray points;
    int ok;

    if (e->show_key_bounds && !draw_key_bounds(env, e)) {
        return 0;
    }
    if (e->pressed_key >= 0 && e->pressed_key < e->key_count) {
        const struct key *key = &e->keys[e->pressed_key];
        if (!call_void(env, e->core, CB_KB_DRAW_HIGHLIGHT, key->left, key->top, key->right, key->bottom,
                       HIGHLIGHT_INVERT)) {
            return 0;
        }
    }
    if (!e->tracing || e->trace_count < 2) {
        return 1;
    }
    points = (*env)->NewShortArray(env, 2 * e->trace_count);
    if (!points) {
        return 0;
    }
    (*env)->SetShortArrayRegion(env, points, 0, 2 * e->trace_count, e->trace);
    ok = call_void(env, e->core, CB_KB_DRAW_TRACE, TRACE_COLOR, TRACE_WIDTH, points);
    (*env)->DeleteLocalRef(env, points);
    return ok;
}

/* One full frame of the keyboard, and a fresh layout for hit-testing. */
static void draw_keyboard(JNIEnv *env, struct engine *e)
{
    int width, height;
    jstring empty, bitmap;

    if (!keyboard_size(env, e->core, e->orientation, &width, &height)) {
        return;
    }
    /* Editor property 8: the field forbids the microphone (password, URL and number fields). */
    e->no_microphone = call_boolean(env, e->core, CB_GET_EDITOR_PROPERTY_TYPE, 8);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    build_layout(e, width, height);

    empty = (*env)->NewStringUTF(env, "");
    bitmap = (*env)->NewStringUTF(env, KEYBOARD_BITMAP);
    if (empty && bitmap
        && call_void(env, e->core, CB_KB_BEGIN_DRAW)
        && call_void(env, e->core, CB_KB_DRAW_KEYBOARD_BITMAP, bitmap, (jint)e->page, (jint)e->shifted, 0,
                     JNI_FALSE)
        && draw_key_labels(env, e, empty, height / ROWS / 2)
        && draw_overlays(env, e)) {
        call_void(env, e->core, CB_ON_WINDOW_DRAW_FLUSH, WINDOW_KEYBOARD);
    }
    if (empty) {
        (*env)->DeleteLocalRef(env, empty);
    }
    if (bitmap) {
        (*env)->DeleteLocalRef(env, bitmap);
    }
}

/* Redraws if `core` owns an engine. */
static void redraw(JNIEnv *env, jobject core)
{
    struct engine *e = engine_of(env, core);
    if (e) {
        draw_keyboard(env, e);
    }
}

/* ------------------------------------------------------------------------------------------ */
/* Licence                                                                                     */
/* ------------------------------------------------------------------------------------------ */

/* Expiry values above this are milliseconds since the epoch, others seconds. */
#define EXPIRY_MILLISECONDS_FROM 100000000000LL

/* Copies the licence value for `key` into value. Returns 0 if absent, too long or the callback
 * threw (the exception stays pending). */
static int licence_value(JNIEnv *env, jobject core, const char *key, char *value, size_t size)
{
    jstring name = (*env)->NewStringUTF(env, key);
    jstring result;
    jboolean threw;
    char *text;
    int ok = 0;

    if (!name) {
        return 0;
    }
    result = call_object(env, core, CB_GET_LICENSE_VALUE, name);
    threw = (*env)->ExceptionCheck(env);
    (*env)->DeleteLocalRef(env, name);
    if (threw || !result) {
        return 0;
    }
    text = dup_jstring(env, result);
    (*env)->DeleteLocalRef(env, result);
    if (text) {
        ok = copy_text(value, size, text);
        free(text);
    }
    return ok;
}

/* Whether the open licence is usable: it has an expiry in the future and is not disabled. */
static int open_licence_is_valid(JNIEnv *env, jobject core)
{
    char value[32];
    char *end;
    long long expiry;

    if (licence_value(env, core, "DEVICE_STATUS", value, sizeof value)
        && (strcmp(value, "DISABLED") == 0 || strcmp(value, "LOCKED") == 0)) {
        return 0;
    }
    if ((*env)->ExceptionCheck(env) || !licence_value(env, core, "LICENSE_EXPIRATION", value, sizeof value)) {
        return 0;
    }
    expiry = strtoll(value, &end, 10);
    while (isspace((unsigned char)*end)) {
        end++;
    }
    if (end == value || *end != '\0') {
        return 0;
    }
    if (expiry > EXPIRY_MILLISECONDS_FROM) {
        expiry /= 1000;
    }
    return expiry > (long long)time(NULL);
}

/* Sets e->licensed. Any trouble, including an exception in the Java side, means unlicensed. */
static void check_licence(JNIEnv *env, struct engine *e)
{
    jboolean opened;

    e->licensed = 0;
    opened = call_boolean(env, e->core, CB_OPEN_LICENSE_FILE);
    if (clear_exception(env) || !opened) {
        return;
    }
    e->licensed = open_licence_is_valid(env, e->core);
    if (clear_exception(env)) {
        e->licensed = 0;
    }
    call_void(env, e->core, CB_CLOSE_LICENSE_FILE);
    clear_exception(env);
}

/* ------------------------------------------------------------------------------------------ */
/* Keyboard: touches, text, word choices                                                       */
/* ------------------------------------------------------------------------------------------ */

#define LONG_PRESS_MS 500          /* a touch held this long on the settings or language key */
#define UP_AND_DOWN 3              /* ncbAppSendVKC: send the key down and up */
#define VKC_ARROW_LEFT 0x25        /* inputmethod.VirtualKeyCode: left, up, right, down arrows */
#define VKC_ARROW_DOWN 0x28
#define CANDIDATE_DEFAULT_WORD 1   /* HorizontalChoiceView.CandidateProperty.CANDIDATE_TYPE_DEFAULT_WORD */
#define USER_WORD 5                /* nativeAddUserWord type of a word the user adds */
#define STARTUP_TIP                                                                               \
    "<p>Slide your finger from letter to letter to write a word, and lift it on the last "        \
    "letter. Tap the keys to type a letter at a time.</p>"                                        \
    "<button onclick=\"SwypeHost.cancel()\">OK</button> "                                         \
    "<button onclick=\"SwypeHost.showHelp()\">Help</button> "                                     \
    "<button onclick=\"SwypeHost.showSettings()\">Settings</button> "                             \
    "<button onclick=\"SwypeHost.doNotShow('startup')\">Do not show again</button>"

JNIEXPORT void JNICALL NATIVE(nativeAddUserWord)(JNIEnv *env, jobject thiz,
                                                 jstring word, jint type, jboolean import_word);

static char lower_ascii(char c)
{
    return c >= 'A' && c <= 'Z' ? (char)(c - 'A' + 'a') : c;
}

static int call_with_string(JNIEnv *env, jobject core, int cb, const char *text)
{
    jstring string = (*env)->NewStringUTF(env, text);
    int ok;
    if (!string) {
        return 0;
    }
    ok = call_void(env, core, cb, string);
    (*env)->DeleteLocalRef(env, string);
    return ok;
}

/* Keys that put text into the editor act only with a licence. Without one they commit nothing,
 * and the first refused key of an engine says why through ncbAppShowMessage. */
static int licensed_or_refuse(JNIEnv *env, struct engine *e)
{
    jstring title, message;

    if (e->licensed) {
        return 1;
    }
    if (!e->refusal_shown) {
        e->refusal_shown = 1;
        title = (*env)->NewStringUTF(env, "No licence");
        message = (*env)->NewStringUTF(env, "The keyboard has no valid licence, so it does not enter text.");
        if (title && message) {
            call_void(env, e->core, CB_APP_SHOW_MESSAGE, title, message);
        }
        if (title) {
            (*env)->DeleteLocalRef(env, title);
        }
        if (message) {
            (*env)->DeleteLocalRef(env, message);
        }
    }
    return 0;
}

static int send_vkc(JNIEnv *env, struct engine *e, int code)
{
    return call_void(env, e->core, CB_APP_SEND_VKC, code, JNI_FALSE, JNI_FALSE, JNI_FALSE, JNI_FALSE,
                     UP_AND_DOWN);
}

/* Shows or hides the navigation bar as the saved setting says (no engine: nothing to show). */
static void show_navigation_bar(JNIEnv *env, struct engine *e)
{
    if (e && !(*env)->ExceptionCheck(env)) {
        call_void(env, e->core, saved_setting(SAVED_NAVIGATION_BAR) ? CB_SHOW_NAVIGATION_BAR
                                                                    : CB_HIDE_NAVIGATION_BAR);
    }
}

/* Takes the word choices off the bar, if there are any. Returns 0 if the callback threw. */
static int clear_candidates(JNIEnv *env, struct engine *e)
{
    if (e->candidate_count == 0) {
        return 1;
    }
    e->candidate_count = 0;
    return call_void(env, e->core, CB_ON_UPDATE_CONVERSION_CANDIDATES, (jobject)NULL, (jobject)NULL);
}

/* Ends the word being written: the tapped letters and the word choices are dropped. */
static void forget_word(JNIEnv *env, struct engine *e)
{
    e->word_count = 0;
    clear_candidates(env, e);
}

/* Whether `word` could be what a trace over `path` (n key characters) meant: it begins on the
 * first key and ends on the last, and the path goes over its letters in order (a doubled letter
 * may use the same key). */
static int fits_path(const char *word, const char *path, int n)
{
    size_t length = strlen(word);
    int i, j = 0;

    if (length < 2 || length >= WORD_SIZE || lower_ascii(word[0]) != path[0]
        || lower_ascii(word[length - 1]) != path[n - 1]) {
        return 0;
    }
    for (i = 0; word[i]; i++) {
        char c = lower_ascii(word[i]);
        if (i > 0 && c == lower_ascii(word[i - 1])) {
            continue;
        }
        while (j < n && path[j] != c) {
            j++;
        }
        if (j == n) {
            return 0;
        }
    }
    return 1;
}

/* Offers the traced text and the user-dictionary words that fit its path as word choices; the
 * traced text is the default one. */
static void offer_candidates(JNIEnv *env, struct engine *e, const char *text)
{
    jobjectArray words;
    jintArray properties;
    jint property = CANDIDATE_DEFAULT_WORD;
    int i, count = 1;

    copy_text(e->candidates[0], WORD_SIZE, text);
    lock();
    for (i = 0; i < g_word_count && count < MAX_CANDIDATES; i++) {
        if (strcmp(g_words[i], text) != 0 && fits_path(g_words[i], e->crossed, e->crossed_count)) {
            copy_text(e->candidates[count++], WORD_SIZE, g_words[i]);
        }
    }
    unlock();
    e->candidate_count = count;

    words = (*env)->NewObjectArray(env, count, g_string_class, NULL);
    properties = (*env)->NewIntArray(env, count);
    for (i = 0; words && properties && i < count; i++) {
        jstring word = (*env)->NewStringUTF(env, e->candidates[i]);
        if (!word) {
            break;
        }
        (*env)->SetObjectArrayElement(env, words, i, word);
        (*env)->DeleteLocalRef(env, word);
    }
    if (words && properties && i == count) {
        (*env)->SetIntArrayRegion(env, properties, 0, 1, &property);
        call_void(env, e->core, CB_ON_UPDATE_CONVERSION_CANDIDATES, words, properties);
    }
    if (words) {
        (*env)->DeleteLocalRef(env, words);
    }
    if (properties) {
        (*env)->DeleteLocalRef(env, properties);
    }
}

/* On a space after a tapped word that the user dictionary lacks, asks whether to add it (unless
 * setting 8 turns the question off). nativeOnUserQueryResult gets the answer. */
static void ask_to_add_word(JNIEnv *env, struct engine *e)
{
    char question[WORD_SIZE + 40];
    jstring title, text;
    int known;

    if (e->word_count == 0 || config_value(8)) {
        return;
    }
    e->word[e->word_count] = '\0';
    lock();
    known = find_word_locked(e->word) >= 0;
    unlock();
    if (known) {
        return;
    }
    memcpy(e->query_word, e->word, (size_t)e->word_count + 1);
    e->query_token++;
    snprintf(question, sizeof question, "Add \"%s\" to your dictionary?", e->word);
    title = (*env)->NewStringUTF(env, "New word");
    text = (*env)->NewStringUTF(env, question);
    if (title && text) {
        call_void(env, e->core, CB_APP_SHOW_USER_QUERY, title, text, e->query_token);
    }
    if (title) {
        (*env)->DeleteLocalRef(env, title);
    }
    if (text) {
        (*env)->DeleteLocalRef(env, text);
    }
}

/* A text key, licensed: a character, backspace, space or return. */
static void type_key(JNIEnv *env, struct engine *e, const struct key *key)
{
    if (!clear_candidates(env, e)) {
        return;
    }
    if (key->kind == KEY_CHAR) {
        jchar c = (jchar)(e->shifted ? toupper(key->code) : key->code);
        call_boolean(env, e->core, CB_APP_SEND_CHAR, c, JNI_FALSE, 0);
        if (isalpha(key->code) && e->word_count + 1 < WORD_SIZE) {
            e->word[e->word_count++] = (char)c;
        } else {
            e->word_count = 0;
        }
        e->shifted = 0;
    } else if (send_vkc(env, e, key->code)) {
        if (key->kind == KEY_BACKSPACE) {
            e->word_count -= e->word_count > 0;
            return;
        }
        if (key->kind == KEY_SPACE) {
            ask_to_add_word(env, e);
        }
        e->word_count = 0;
    }
}

/* A tap (a touch that stayed on its key), or a long press on the settings or language key. */
static void tap_key(JNIEnv *env, struct engine *e, const struct key *key, int long_press)
{
    switch (key->kind) {
    case KEY_SHIFT:
        e->shifted = !e->shifted;
        break;
    case KEY_SETTINGS:
        if (long_press) {
            call_with_string(env, e->core, CB_ON_SHOW_COMPLETE_HELP, "");
        } else {
            call_void(env, e->core, CB_SHOW_PROPERTIES_DIALOG);
        }
        break;
    case KEY_LANGUAGE:
        call_void(env, e->core,
                  long_press ? CB_SHOW_INPUT_METHOD_SETTINGS_LANGUAGES : CB_SHOW_LANGUAGE_CHOICE_LIST);
        break;
    case KEY_MIC:
        send_vkc(env, e, key->code);
        break;
    case KEY_ENTER:
        if (e->return_type == RETURN_HIDE) {
            send_vkc(env, e, VKC_HIDE_KEYBOARD);
            break;
        }
        /* Otherwise a text key. */
        /* fall through */
    default:
        if (licensed_or_refuse(env, e)) {
            type_key(env, e, key);
        }
        break;
    }
}

/* The end of a trace: the characters of the keys it went over become the text, with the word
 * choices for it. A trace over fewer than two such keys does nothing. */
static void end_trace(JNIEnv *env, struct engine *e)
{
    char text[WORD_SIZE];
    jstring string;

    if (e->crossed_count < 2 || !licensed_or_refuse(env, e)) {
        return;
    }
    memcpy(text, e->crossed, (size_t)e->crossed_count);
    text[e->crossed_count] = '\0';
    if (e->shifted) {
        text[0] = (char)toupper((unsigned char)text[0]);
        e->shifted = 0;
    }
    e->word_count = 0;
    string = (*env)->NewStringUTF(env, text);
    if (!string) {
        return;
    }
    call_boolean(env, e->core, CB_APP_SEND_TEXT, string);
    (*env)->DeleteLocalRef(env, string);
    if (!(*env)->ExceptionCheck(env)) {
        e->replace_length = e->crossed_count;
        offer_candidates(env, e, text);
    }
}

static int key_index(const struct engine *e, int x, int y)
{
    const struct key *key = find_key(e, x, y);
    return key ? (int)(key - e->keys) : -1;
}

/* Adds a point to the trace, and the key under it to the keys crossed. */
static void follow_touch(struct engine *e, int x, int y, int index)
{
    if (e->trace_count < MAX_TRACE_POINTS) {
        e->trace[2 * e->trace_count] = (jshort)x;
        e->trace[2 * e->trace_count + 1] = (jshort)y;
        e->trace_count++;
    }
    if (index < 0 || index == e->last_key) {
        return;
    }
    e->last_key = index;
    if (e->keys[index].kind == KEY_CHAR && e->crossed_count + 1 < WORD_SIZE) {
        e->crossed[e->crossed_count++] = (char)e->keys[index].code;
    }
}

/* DOWN: the key is shown pressed, with its sound (0 key, 1 backspace, 2 space) and a vibration. */
static void touch_down(JNIEnv *env, struct engine *e, int x, int y, int path, jlong time)
{
    const struct key *key;

    e->touching = 1;
    e->touch_path = path;
    e->touch_time = time;
    e->tracing = 0;
    e->trace_count = 0;
    e->crossed_count = 0;
    e->last_key = -1;
    e->down_key = e->pressed_key = key_index(e, x, y);
    follow_touch(e, x, y, e->down_key);
    if (e->down_key < 0) {
        return;
    }
    key = &e->keys[e->down_key];
    if (call_void(env, e->core, CB_PLAY_KEY_TAP_SOUND,
                  key->kind == KEY_BACKSPACE ? 1 : key->kind == KEY_SPACE ? 2 : 0)
        && call_void(env, e->core, CB_PERFORM_HAPTIC_FEEDBACK)) {
        draw_keyboard(env, e);
    }
}

/* MOVE: once the touch is on another key than the one it went down on, it is a trace, drawn as it
 * goes. */
static void touch_move(JNIEnv *env, struct engine *e, int x, int y)
{
    int index = key_index(e, x, y);

    follow_touch(e, x, y, index);
    if (index >= 0 && index != e->down_key) {
        e->tracing = 1;
        e->pressed_key = -1;
    }
    if (e->tracing) {
        draw_keyboard(env, e);
    }
}

/* UP: a tap or long press on the key it went down on, or the end of a trace. */
static void touch_up(JNIEnv *env, struct engine *e, jlong time)
{
    e->touching = 0;
    e->pressed_key = -1;
    if (e->tracing) {
        e->traces++;
        end_trace(env, e);
    } else if (e->down_key >= 0) {
        struct key key = e->keys[e->down_key];
        e->taps++;
        tap_key(env, e, &key, time - e->touch_time >= LONG_PRESS_MS);
    }
    e->tracing = 0;
    if (!(*env)->ExceptionCheck(env)) {
        draw_keyboard(env, e);
    }
}

/* ------------------------------------------------------------------------------------------ */
/* Natives: life cycle and properties                                                          */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jstring JNICALL NATIVE(nativeGetJNIProperty)(JNIEnv *env, jobject thiz, jstring name)
{
    static const struct {
        const char *name;
        const char *value;
    } PROPERTIES[] = {
        { "version", "1.0.0" },
        { "timer_count", "4" },
        { "is_trial", "false" },
        { "wcw_height", "0" }, /* 0: the word choice window takes half the screen */
    };
    char *wanted = dup_jstring(env, name);
    const char *value = NULL;
    int i;
    UNUSED(thiz);

    if (!wanted) {
        return NULL;
    }
    for (i = 0; i < COUNT_OF(PROPERTIES); i++) {
        if (strcmp(PROPERTIES[i].name, wanted) == 0) {
            value = PROPERTIES[i].value;
        }
    }
    free(wanted);
    return value ? (*env)->NewStringUTF(env, value) : NULL;
}

JNIEXPORT jlong JNICALL NATIVE(nativeCreate)(JNIEnv *env, jobject thiz, jint orientation, jstring screen_type)
{
    struct engine *e;
    UNUSED(screen_type);

    /* An engine left by an earlier SwypeCore (never released) is replaced. */
    if (g_engine) {
        free_engine(env);
    }
    e = calloc(1, sizeof *e);
    if (!e) {
        return 0;
    }
    e->core = (*env)->NewGlobalRef(env, thiz);
    if (!e->core) {
        free(e);
        return 0;
    }
    e->handle = ++g_last_handle;
    e->orientation = core_orientation(orientation);
    e->page = PAGE_ALPHA;
    e->return_type = RETURN_PLAIN;
    e->pressed_key = -1;
    g_engine = e;
    check_licence(env, e);
    return e->handle;
}

JNIEXPORT void JNICALL NATIVE(nativeRelease)(JNIEnv *env, jobject thiz, jlong handle)
{
    UNUSED(thiz);
    if (g_engine && g_engine->handle == handle) {
        free_engine(env);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeCheckLicense)(JNIEnv *env, jobject thiz)
{
    struct engine *e = engine_of(env, thiz);
    if (e) {
        check_licence(env, e);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeTimerFunction)(JNIEnv *env, jobject thiz, jint timer_id)
{
    /* No timers are started at this stage. */
    UNUSED(env);
    UNUSED(thiz);
    UNUSED(timer_id);
}

JNIEXPORT jstring JNICALL NATIVE(nativeGetSwib)(JNIEnv *env, jobject thiz)
{
    UNUSED(thiz);
    return (*env)->NewStringUTF(env, "standin-1.0.0");
}

JNIEXPORT jstring JNICALL NATIVE(nativeGetAttributionText)(JNIEnv *env, jobject thiz)
{
    UNUSED(thiz);
    return (*env)->NewStringUTF(env, "Keyboard engine: a plain stand-in without word recognition.");
}

/* ------------------------------------------------------------------------------------------ */
/* Natives: settings                                                                           */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jint JNICALL NATIVE(nativeGetSettingAsIntOrBool)(JNIEnv *env, jobject thiz, jint id)
{
    jclass exception;
    int value;
    UNUSED(thiz);

    if (int_setting(id, &value)) {
        return value;
    }
    exception = (*env)->FindClass(env, "java/lang/NoSuchFieldException");
    if (exception) {
        (*env)->ThrowNew(env, exception, "unknown setting id");
        (*env)->DeleteLocalRef(env, exception);
    }
    return 0;
}

JNIEXPORT jstring JNICALL NATIVE(nativeGetSettingAsStr)(JNIEnv *env, jobject thiz, jint id)
{
    const char *value = string_setting(id);
    UNUSED(thiz);
    return value ? (*env)->NewStringUTF(env, value) : NULL;
}

JNIEXPORT jintArray JNICALL NATIVE(nativeLoadSettings)(JNIEnv *env, jobject thiz, jint count)
{
    jint values[SAVED_COUNT];
    jintArray array;
    int i;
    UNUSED(thiz);

    if (count < 0) {
        return NULL;
    }
    array = (*env)->NewIntArray(env, count);
    if (!array) {
        return NULL;
    }
    lock();
    init_saved_locked();
    for (i = 0; i < SAVED_COUNT; i++) {
        values[i] = g_saved[i];
    }
    unlock();
    /* Values past the 23 known ones stay 0. */
    (*env)->SetIntArrayRegion(env, array, 0, count < SAVED_COUNT ? count : SAVED_COUNT, values);
    show_navigation_bar(env, engine_of(env, thiz));
    return array;
}

JNIEXPORT void JNICALL NATIVE(nativeSaveSettings)(JNIEnv *env, jobject thiz, jintArray settings)
{
    jint values[SAVED_COUNT];
    jsize count;
    int i;
    UNUSED(thiz);

    if (!settings) {
        return;
    }
    count = (*env)->GetArrayLength(env, settings);
    if (count > SAVED_COUNT) {
        count = SAVED_COUNT;
    }
    (*env)->GetIntArrayRegion(env, settings, 0, count, values);
    lock();
    init_saved_locked();
    for (i = 0; i < count; i++) {
        g_saved[i] = values[i];
    }
    unlock();
    show_navigation_bar(env, engine_of(env, thiz));
}

/* ------------------------------------------------------------------------------------------ */
/* Natives: keyboard size, layout and drawing                                                  */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jintArray JNICALL NATIVE(nativeGetKeyboardSizeByOrientation)(JNIEnv *env, jobject thiz,
                                                                       jint orientation)
{
    return keyboard_size_array(env, thiz, core_orientation(orientation));
}

JNIEXPORT jintArray JNICALL NATIVE(nativeGetKeyboardSize)(JNIEnv *env, jobject thiz)
{
    struct engine *e = engine_of(env, thiz);
    return keyboard_size_array(env, thiz, e ? e->orientation : ORIENTATION_PORTRAIT);
}

JNIEXPORT void JNICALL NATIVE(nativeSetOrientation)(JNIEnv *env, jobject thiz,
                                                    jint orientation, jint screen_width)
{
    /* screen_width (the display width, or -1) is not needed: keyboard_size reads the screen.
     * The Java side redraws once its new input view exists. */
    struct engine *e = engine_of(env, thiz);
    UNUSED(screen_width);
    if (e) {
        e->orientation = core_orientation(orientation);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeSwitchKeyboardLayout)(JNIEnv *env, jobject thiz, jint layout)
{
    struct engine *e = engine_of(env, thiz);
    if (e) {
        e->page = layout == 1 ? PAGE_NUMERIC : PAGE_ALPHA;
        e->shifted = 0;
        draw_keyboard(env, e);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeOnShowingKeyboard)(JNIEnv *env, jobject thiz)
{
    /* The first show of an engine brings the startup tip while setting 30 (SHOW_STARTUP_TIP) is
     * on, unless the user asked not to see it again. */
    struct engine *e = engine_of(env, thiz);
    int tip;

    if (!e) {
        return;
    }
    lock();
    init_saved_locked();
    tip = !e->tip_shown && g_saved[SAVED_TIP_INDICATOR] && config_value(30);
    unlock();
    e->tip_shown = 1;
    draw_keyboard(env, e);
    show_navigation_bar(env, e);
    if (tip && !(*env)->ExceptionCheck(env)) {
        call_with_string(env, e->core, CB_ON_SHOW_CONTEXT_HELP, STARTUP_TIP);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeOnHidingKeyboard)(JNIEnv *env, jobject thiz)
{
    /* The taps and traces since the last hide go to Connect as a usage report (ncbSendStats, in
     * the form "metric%name:value*name:value"), while statistics collection is on: setting 19
     * (ENABLE_STATISTICS_COLLECTION) and the saved setting. */
    struct engine *e = engine_of(env, thiz);
    char report[64];
    jstring string;

    if (!e || (e->taps == 0 && e->traces == 0)) {
        return;
    }
    snprintf(report, sizeof report, "KeyboardUsage%%Taps:%d*Traces:%d", e->taps, e->traces);
    e->taps = e->traces = 0;
    if (!config_value(19) || !saved_setting(SAVED_TRACK_STATS)) {
        return;
    }
    string = (*env)->NewStringUTF(env, report);
    if (string) {
        call_void(env, e->core, CB_SEND_STATS, string, JNI_FALSE);
        (*env)->DeleteLocalRef(env, string);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeRefreshKeyboard)(JNIEnv *env, jobject thiz)
{
    redraw(env, thiz);
}

JNIEXPORT void JNICALL NATIVE(nativeDrawKeyboard)(JNIEnv *env, jobject thiz,
                                                  jint left, jint top, jint right, jint bottom)
{
    /* Always a full frame; the dirty rectangle is not needed. */
    UNUSED(left);
    UNUSED(top);
    UNUSED(right);
    UNUSED(bottom);
    redraw(env, thiz);
}

JNIEXPORT void JNICALL NATIVE(nativeSetActiveDisplay)(JNIEnv *env, jobject thiz,
                                                      jint display, jint screen_width)
{
    /* Both displays use the same keyboard; the number is kept (it is saved setting 14). The Java
     * side halts drawing until ncbResizeCanvas. */
    struct engine *e = engine_of(env, thiz);
    UNUSED(screen_width);

    set_saved_setting(SAVED_ACTIVE_DISPLAY, display);
    if (e && call_void(env, e->core, CB_RESIZE_CANVAS)) {
        draw_keyboard(env, e);
    }
}

JNIEXPORT jint JNICALL NATIVE(nativeGetActiveDispaly)(JNIEnv *env, jobject thiz)
{
    UNUSED(env);
    UNUSED(thiz);
    return saved_setting(SAVED_ACTIVE_DISPLAY);
}

JNIEXPORT jstring JNICALL NATIVE(nativeGetActiveDisplayFile)(JNIEnv *env, jobject thiz, jstring pattern)
{
    /* The asset names are used as they are, on every display. */
    UNUSED(thiz);
    return pattern ? pattern : (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL NATIVE(nativeSetKeyboardHorzPos)(JNIEnv *env, jobject thiz, jint position)
{
    UNUSED(env);
    UNUSED(thiz);
    if (position >= 0 && position <= 2) {
        lock();
        g_keyboard_position = position;
        unlock();
    }
}

JNIEXPORT jint JNICALL NATIVE(nativeGetKeyboardHorzPos)(JNIEnv *env, jobject thiz)
{
    int position;
    UNUSED(env);
    UNUSED(thiz);
    lock();
    position = g_keyboard_position;
    unlock();
    return position;
}

JNIEXPORT void JNICALL NATIVE(nativeSetDebugShowKeyBoundaries)(JNIEnv *env, jobject thiz, jboolean enable)
{
    /* The key outlines are drawn with ncbKBDrawLine while on (draw_key_bounds). */
    struct engine *e = engine_of(env, thiz);
    if (e) {
        e->show_key_bounds = enable != JNI_FALSE;
        draw_keyboard(env, e);
    }
}

/* ------------------------------------------------------------------------------------------ */
/* Natives: touches and keys                                                                   */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT void JNICALL NATIVE(nativeSendMouseData)(JNIEnv *env, jobject thiz, jint window, jint event,
                                                   jint x, jint y, jint path_id, jlong time)
{
    /* Touches in the keyboard window (x relative to the keyboard), one pointer at a time. The
     * word-choice popup (window 1) is not used. */
    struct engine *e = engine_of(env, thiz);

    if (!e || window != WINDOW_KEYBOARD) {
        return;
    }
    if (event == TOUCH_DOWN) {
        if (!e->touching || path_id == e->touch_path) {
            touch_down(env, e, x, y, path_id, time);
        }
    } else if (e->touching && path_id == e->touch_path) {
        if (event == TOUCH_MOVE) {
            touch_move(env, e, x, y);
        } else if (event == TOUCH_UP) {
            touch_up(env, e, time);
        }
    }
}

JNIEXPORT jboolean JNICALL NATIVE(nativeIsDiacritic)(JNIEnv *env, jobject thiz, jint code)
{
    UNUSED(env);
    UNUSED(thiz);
    UNUSED(code);
    return JNI_FALSE;
}

/* An opened or closed hardware keyboard, a tap or double tap in the editor (private commands),
 * a new input session and a finished conversion end the word being written; the taps also
 * redraw the keyboard. */

JNIEXPORT void JNICALL NATIVE(nativeSetHardwareKeyboard)(JNIEnv *env, jobject thiz, jboolean keyboard_out)
{
    struct engine *e = engine_of(env, thiz);
    UNUSED(keyboard_out);
    if (e) {
        forget_word(env, e);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeAppSingleTap)(JNIEnv *env, jobject thiz)
{
    struct engine *e = engine_of(env, thiz);
    if (e) {
        forget_word(env, e);
        draw_keyboard(env, e);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeAppDoubleTap)(JNIEnv *env, jobject thiz)
{
    NATIVE(nativeAppSingleTap)(env, thiz);
}

JNIEXPORT void JNICALL NATIVE(nativeNotifyNewInputSession)(JNIEnv *env, jobject thiz)
{
    struct engine *e = engine_of(env, thiz);
    if (e) {
        forget_word(env, e);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeFinishPendingConversion)(JNIEnv *env, jobject thiz, jboolean moved_cursor)
{
    UNUSED(moved_cursor);
    NATIVE(nativeNotifyNewInputSession)(env, thiz);
}

/* A picked word choice replaces the traced word (a text action, so it needs the licence). */
JNIEXPORT void JNICALL NATIVE(nativeOnConversionCandidateSelect)(JNIEnv *env, jobject thiz, jint index)
{
    struct engine *e = engine_of(env, thiz);
    jstring word;

    if (!e || !licensed_or_refuse(env, e) || index < 0 || index >= e->candidate_count) {
        return;
    }
    word = (*env)->NewStringUTF(env, e->candidates[index]);
    if (word) {
        call_boolean(env, e->core, CB_APP_REPLACE_TEXT, -e->replace_length, word);
        e->replace_length = (*env)->GetStringLength(env, word);
        (*env)->DeleteLocalRef(env, word);
    }
}

/* The answer to ask_to_add_word: yes adds the word to the user dictionary. */
JNIEXPORT void JNICALL NATIVE(nativeOnUserQueryResult)(JNIEnv *env, jobject thiz, jboolean yes, jint token)
{
    struct engine *e = engine_of(env, thiz);
    jstring word;

    if (!e || token != e->query_token || !e->query_word[0]) {
        return;
    }
    word = yes ? (*env)->NewStringUTF(env, e->query_word) : NULL;
    e->query_word[0] = '\0';
    if (word) {
        NATIVE(nativeAddUserWord)(env, thiz, word, USER_WORD, JNI_FALSE);
        (*env)->DeleteLocalRef(env, word);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeSetReturnKeyType)(JNIEnv *env, jobject thiz, jint type)
{
    struct engine *e = engine_of(env, thiz);
    if (e) {
        e->return_type = type == RETURN_LABELLED || type == RETURN_HIDE ? type : RETURN_PLAIN;
        draw_keyboard(env, e);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeSetReturnKeyLabel)(JNIEnv *env, jobject thiz, jstring label)
{
    /* Drawn while the type is RETURN_LABELLED; a label too long for the key is not kept. */
    struct engine *e = engine_of(env, thiz);
    char *text = dup_jstring(env, label);
    if (e && (!text || !copy_text(e->return_label, sizeof e->return_label, text))) {
        e->return_label[0] = '\0';
    }
    free(text);
}

JNIEXPORT void JNICALL NATIVE(nativeDontShowHelpAgain)(JNIEnv *env, jobject thiz)
{
    /* "Do not show again" on a tip turns the tips setting off; the preferences turn it back on. */
    UNUSED(env);
    UNUSED(thiz);
    set_saved_setting(SAVED_TIP_INDICATOR, 0);
}

/* The navigation bar's arrows (virtual keys 0x25-0x28) go back to the editor and move the
 * cursor; they enter no text, so they need no licence. Other keys are ignored. */
JNIEXPORT void JNICALL NATIVE(nativePropagateVkc)(JNIEnv *env, jobject thiz,
                                                  jint vkc, jboolean is_button_press)
{
    struct engine *e = engine_of(env, thiz);
    UNUSED(is_button_press);
    if (e && vkc >= VKC_ARROW_LEFT && vkc <= VKC_ARROW_DOWN) {
        send_vkc(env, e, vkc);
    }
}

/*
 * Calls the stand-in accepts and ignores: it has no conversion input or help pages.
 */

JNIEXPORT void JNICALL NATIVE(nativeNotifyCandidatesGone)(JNIEnv *env, jobject thiz)
{
    UNUSED(env);
    UNUSED(thiz);
}

JNIEXPORT void JNICALL NATIVE(nativeNotifyCursorMovedFromCandidates)(JNIEnv *env, jobject thiz)
{
    UNUSED(env);
    UNUSED(thiz);
}

JNIEXPORT void JNICALL NATIVE(nativeNotifyInsertionPointUpdate)(JNIEnv *env, jobject thiz)
{
    UNUSED(env);
    UNUSED(thiz);
}

JNIEXPORT void JNICALL NATIVE(nativeUpdateAutoCap)(JNIEnv *env, jobject thiz)
{
    UNUSED(env);
    UNUSED(thiz);
}

JNIEXPORT void JNICALL NATIVE(nativeUpdateAutoSpace)(JNIEnv *env, jobject thiz,
                                                     jboolean can_track_insertion_point)
{
    UNUSED(env);
    UNUSED(thiz);
    UNUSED(can_track_insertion_point);
}

JNIEXPORT void JNICALL NATIVE(nativeOnConversionCandidateLongPressed)(JNIEnv *env, jobject thiz, jint index)
{
    UNUSED(env);
    UNUSED(thiz);
    UNUSED(index);
}

JNIEXPORT void JNICALL NATIVE(nativeOnConversionSpellingEditTap)(JNIEnv *env, jobject thiz, jint index)
{
    UNUSED(env);
    UNUSED(thiz);
    UNUSED(index);
}

JNIEXPORT void JNICALL NATIVE(nativeCancelCurrentInputGesture)(JNIEnv *env, jobject thiz)
{
    UNUSED(env);
    UNUSED(thiz);
}

/*
 * Tutorial: a fixed walk through pages that ship as assets/tutorial/<name>.htm. Starting or
 * stopping goes back to the first page. A press of prev (0) or next (1), the ordinals of
 * TutorialDialog.ButtonType, moves one page and stays put at either end; it answers
 * "name,first,last" with the flags as 1 or 0.
 */
static const char *const TUTORIAL_PAGES[] = { "EnglishUS-Tap", "EnglishUS-Trace", "EnglishUS-Choose" };
static int g_tutorial_page;

JNIEXPORT jboolean JNICALL NATIVE(nativeStartTutorial)(JNIEnv *env, jobject thiz)
{
    UNUSED(env);
    UNUSED(thiz);
    lock();
    g_tutorial_page = 0;
    unlock();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL NATIVE(nativeStopTutorial)(JNIEnv *env, jobject thiz)
{
    UNUSED(env);
    UNUSED(thiz);
    lock();
    g_tutorial_page = 0;
    unlock();
}

JNIEXPORT jstring JNICALL NATIVE(nativeGetTutorialFirstPage)(JNIEnv *env, jobject thiz)
{
    UNUSED(thiz);
    return (*env)->NewStringUTF(env, TUTORIAL_PAGES[0]);
}

JNIEXPORT jstring JNICALL NATIVE(nativeTutorialOnButtonPress)(JNIEnv *env, jobject thiz, jint choice)
{
    char answer[NAME_SIZE];
    int page;
    int last = COUNT_OF(TUTORIAL_PAGES) - 1;

    UNUSED(thiz);
    lock();
    if (choice == 0 && g_tutorial_page > 0) {
        g_tutorial_page--;
    } else if (choice == 1 && g_tutorial_page < last) {
        g_tutorial_page++;
    }
    page = g_tutorial_page;
    unlock();
    copy_text(answer, sizeof answer - 4, TUTORIAL_PAGES[page]);
    strcat(answer, page == 0 ? ",1" : ",0");
    strcat(answer, page == last ? ",1" : ",0");
    return (*env)->NewStringUTF(env, answer);
}

/* ------------------------------------------------------------------------------------------ */
/* Natives: asset file descriptors                                                             */
/* ------------------------------------------------------------------------------------------ */

/* A private duplicate of the descriptor inside a java.io.FileDescriptor (field "fd" on the host
 * JVM, "descriptor" on Android), closed by nativeCloseDescriptor; 0 if there is none. */
JNIEXPORT jint JNICALL NATIVE(nativeGetDescriptorFromFD)(JNIEnv *env, jobject thiz, jobject file_descriptor)
{
    jclass file_descriptor_class;
    jfieldID field;
    int fd;
    UNUSED(thiz);

    if (!file_descriptor) {
        return 0;
    }
    file_descriptor_class = (*env)->GetObjectClass(env, file_descriptor);
    field = (*env)->GetFieldID(env, file_descriptor_class, "fd", "I");
    if (!field) {
        (*env)->ExceptionClear(env);
        field = (*env)->GetFieldID(env, file_descriptor_class, "descriptor", "I");
    }
    (*env)->DeleteLocalRef(env, file_descriptor_class);
    if (!field) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    fd = (*env)->GetIntField(env, file_descriptor, field);
    fd = fd >= 0 ? dup(fd) : -1;
    return fd > 0 ? fd : 0;
}

JNIEXPORT void JNICALL NATIVE(nativeCloseDescriptor)(JNIEnv *env, jobject thiz, jint fd)
{
    UNUSED(env);
    UNUSED(thiz);
    if (fd > 0) {
        close(fd);
    }
}

/* ------------------------------------------------------------------------------------------ */
/* Natives: languages                                                                          */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jstring JNICALL NATIVE(nativeGetSupportedLanguages)(JNIEnv *env, jobject thiz)
{
    /* "n1,...,nN,d1,...,dN,f1,...,fN": names, display names, then "1" (active) or "0". */
    char *list;
    char *out;
    int i;
    jstring result;
    UNUSED(thiz);

    lock();
    list = malloc((size_t)g_language_count * (2 * NAME_SIZE + 3) + 1);
    if (!list) {
        unlock();
        return (*env)->NewStringUTF(env, "English,English,1");
    }
    out = list;
    *out = '\0';
    for (i = 0; i < g_language_count; i++) {
        out += strlen(strcpy(out, g_languages[i].name));
        *out++ = ',';
    }
    for (i = 0; i < g_language_count; i++) {
        out += strlen(strcpy(out, g_languages[i].display));
        *out++ = ',';
    }
    for (i = 0; i < g_language_count; i++) {
        *out++ = g_languages[i].active ? '1' : '0';
        *out++ = ',';
    }
    out[-1] = '\0';
    unlock();

    result = (*env)->NewStringUTF(env, list);
    free(list);
    return result;
}

JNIEXPORT void JNICALL NATIVE(nativeSetListOfInactiveLanguages)(JNIEnv *env, jobject thiz, jstring names)
{
    /* The list names every inactive language; all others become active. */
    char *list = dup_jstring(env, names);
    int i;
    UNUSED(thiz);

    lock();
    for (i = 0; i < g_language_count; i++) {
        g_languages[i].active = 1;
    }
    if (list) {
        char *name;
        char *rest = list;
        while ((name = rest) != NULL) {
            struct language *language;
            rest = strchr(rest, ',');
            if (rest) {
                *rest++ = '\0';
            }
            language = find_language_locked(name);
            if (language) {
                language->active = 0;
            }
        }
    }
    unlock();
    free(list);
}

JNIEXPORT jstring JNICALL NATIVE(nativeGetMessageLanguage)(JNIEnv *env, jobject thiz)
{
    char name[NAME_SIZE];
    UNUSED(thiz);

    lock();
    memcpy(name, g_message_language, sizeof name);
    unlock();
    return (*env)->NewStringUTF(env, name);
}

/* Makes `name` the message language if it is known; then ncbOnLanguageChanged and a redraw. */
static void set_message_language(JNIEnv *env, jobject core, jstring name)
{
    char *wanted = dup_jstring(env, name);
    struct engine *e;
    int known;

    if (!wanted) {
        return;
    }
    lock();
    known = find_language_locked(wanted) != NULL;
    if (known) {
        copy_text(g_message_language, sizeof g_message_language, wanted);
    }
    unlock();
    free(wanted);

    e = engine_of(env, core);
    if (known && e && call_void(env, e->core, CB_ON_LANGUAGE_CHANGED)) {
        draw_keyboard(env, e);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeSetMessageLanguage)(JNIEnv *env, jobject thiz, jstring name)
{
    set_message_language(env, thiz, name);
}

JNIEXPORT void JNICALL NATIVE(nativeSetMessageLanguageSync)(JNIEnv *env, jobject thiz, jstring name)
{
    set_message_language(env, thiz, name);
}

JNIEXPORT jstring JNICALL NATIVE(nativeGetLanguageForLocale)(JNIEnv *env, jobject thiz,
                                                             jstring locale, jstring country)
{
    /* locale is a language code such as "en" (or "en_US"); a language with that code wins,
     * otherwise English. */
    char *code = dup_jstring(env, locale);
    char name[NAME_SIZE] = "English";
    int i;
    UNUSED(thiz);
    UNUSED(country);

    if (code) {
        code[strcspn(code, "_-")] = '\0';
        lock();
        for (i = 0; i < g_language_count; i++) {
            const char *a = g_languages[i].code;
            const char *b = code;
            while (*a && tolower((unsigned char)*a) == tolower((unsigned char)*b)) {
                a++;
                b++;
            }
            if (!*a && !*b) {
                copy_text(name, sizeof name, g_languages[i].name);
                break;
            }
        }
        unlock();
        free(code);
    }
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT void JNICALL NATIVE(nativeSetLocale)(JNIEnv *env, jobject thiz, jstring language, jstring country)
{
    /* The interface language is fixed; nothing depends on the locale. */
    UNUSED(env);
    UNUSED(thiz);
    UNUSED(language);
    UNUSED(country);
}

JNIEXPORT jstring JNICALL NATIVE(nativeGetLanguageCodeFromName)(JNIEnv *env, jobject thiz, jstring name)
{
    UNUSED(thiz);
    return language_field(env, name, FIELD_CODE);
}

JNIEXPORT jstring JNICALL NATIVE(nativeGetDisplayNameFromLanguage)(JNIEnv *env, jobject thiz, jstring name)
{
    UNUSED(thiz);
    return language_field(env, name, FIELD_DISPLAY);
}

JNIEXPORT jboolean JNICALL NATIVE(nativeIsLanguageMGD)(JNIEnv *env, jobject thiz, jstring name)
{
    /* As the language table marks it (Korean); false for a language the engine does not know. */
    struct language language;
    UNUSED(thiz);
    return copy_language(env, name, &language) && language.mgd ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL NATIVE(nativeGetInterfaceLanguage)(JNIEnv *env, jobject thiz)
{
    /* Help pages are files/<interface language>-full.htm. */
    UNUSED(thiz);
    return (*env)->NewStringUTF(env, "en");
}

JNIEXPORT jboolean JNICALL NATIVE(nativeAddLanguageToConfigFile)(JNIEnv *env, jobject thiz, jstring name)
{
    /* Adds an active language: a known one with its display name and code, any other with its name
     * as display name. True if it is now in the list. */
    char *added = dup_jstring(env, name);
    int ok = 0;
    UNUSED(thiz);

    if (!added) {
        return JNI_FALSE;
    }
    lock();
    if (find_language_locked(added)) {
        ok = 1;
    } else if (added[0] && !strchr(added, ',') && strlen(added) < NAME_SIZE
               && g_language_count < MAX_LANGUAGES) {
        struct language *language = &g_languages[g_language_count++];
        const struct language *known = find_known_language(added);
        if (known) {
            *language = *known;
        } else {
            copy_text(language->name, sizeof language->name, added);
            copy_text(language->display, sizeof language->display, added);
            make_language_code(added, language->code);
            language->active = 1;
            language->mgd = 0;
        }
        ok = 1;
    }
    unlock();
    free(added);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL NATIVE(nativeRemoveLanguageFromConfigFile)(JNIEnv *env, jobject thiz, jstring name)
{
    /* The last language is kept. If the message language goes, the first one left takes over. */
    char *removed = dup_jstring(env, name);
    struct language *language;
    int ok = 0;
    UNUSED(thiz);

    if (!removed) {
        return JNI_FALSE;
    }
    lock();
    language = find_language_locked(removed);
    if (language && g_language_count > 1) {
        int index = (int)(language - g_languages);
        memmove(language, language + 1, (size_t)(g_language_count - index - 1) * sizeof *language);
        g_language_count--;
        if (strcmp(g_message_language, removed) == 0) {
            copy_text(g_message_language, sizeof g_message_language, g_languages[0].name);
        }
        ok = 1;
    }
    unlock();
    free(removed);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ------------------------------------------------------------------------------------------ */
/* Natives: user dictionary                                                                    */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT void JNICALL NATIVE(nativeAddUserWord)(JNIEnv *env, jobject thiz,
                                                 jstring word, jint type, jboolean import_word)
{
    /* All word types (user, dictionary, given and family names) go into one list. */
    char *copy = dup_jstring(env, word);
    int added = 0;
    UNUSED(type);
    UNUSED(import_word);

    if (!copy) {
        return;
    }
    if (!copy[0]) {
        free(copy);
        return;
    }
    lock();
    if (find_word_locked(copy) < 0) {
        added = append_word_locked(copy);
    }
    unlock();
    if (!added) {
        free(copy);
    }
    report_words_added(env, thiz, added ? word : NULL);
}

JNIEXPORT void JNICALL NATIVE(nativeDeleteUserWord)(JNIEnv *env, jobject thiz, jstring word)
{
    char *copy = dup_jstring(env, word);
    int index;

    if (!copy) {
        return;
    }
    lock();
    index = find_word_locked(copy);
    if (index >= 0) {
        remove_word_locked(index);
    }
    unlock();
    free(copy);
    if (index >= 0) {
        call_void(env, thiz, CB_ON_USER_WORD_DELETED, word);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeDeleteAllUserWords)(JNIEnv *env, jobject thiz)
{
    UNUSED(env);
    UNUSED(thiz);
    lock();
    while (g_word_count > 0) {
        free(g_words[--g_word_count]);
    }
    unlock();
}

JNIEXPORT void JNICALL NATIVE(nativeFindUserWords)(JNIEnv *env, jobject thiz, jstring prefix)
{
    /* Reports every word that starts with prefix ("" for all), in the order they were added. */
    char *start = dup_jstring(env, prefix);
    jobjectArray found = NULL;
    size_t length;
    int count = 0;
    int i;

    if (!start) {
        return;
    }
    length = strlen(start);
    lock();
    for (i = 0; i < g_word_count; i++) {
        count += strncmp(g_words[i], start, length) == 0;
    }
    found = (*env)->NewObjectArray(env, count, g_string_class, NULL);
    for (i = 0, count = 0; found && i < g_word_count; i++) {
        if (strncmp(g_words[i], start, length) == 0) {
            jstring word = (*env)->NewStringUTF(env, g_words[i]);
            if (!word) {
                (*env)->DeleteLocalRef(env, found);
                found = NULL;
                break;
            }
            (*env)->SetObjectArrayElement(env, found, count++, word);
            (*env)->DeleteLocalRef(env, word);
        }
    }
    unlock();
    free(start);
    if (found) {
        call_void(env, thiz, CB_ON_FOUND_USER_WORDS, found);
        (*env)->DeleteLocalRef(env, found);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeReplaceUserWord)(JNIEnv *env, jobject thiz,
                                                     jstring old_word, jstring new_word)
{
    /* Like a delete of old_word and an add of new_word. If new_word already exists, nothing
     * changes and the addition is reported empty. Replacing a word by itself does nothing. */
    char *old_copy = dup_jstring(env, old_word);
    char *new_copy = dup_jstring(env, new_word);
    enum { UNCHANGED, EXISTS, REPLACED, ADDED } outcome = UNCHANGED;

    if (old_copy && new_copy && new_copy[0] && strcmp(old_copy, new_copy) != 0) {
        int index;
        lock();
        index = find_word_locked(old_copy);
        if (find_word_locked(new_copy) >= 0) {
            outcome = EXISTS;
        } else if (index >= 0) {
            free(g_words[index]);
            g_words[index] = new_copy;
            new_copy = NULL;
            outcome = REPLACED;
        } else if (append_word_locked(new_copy)) {
            new_copy = NULL;
            outcome = ADDED;
        }
        unlock();
    }
    free(old_copy);
    free(new_copy);

    if (outcome == REPLACED && !call_void(env, thiz, CB_ON_USER_WORD_DELETED, old_word)) {
        return;
    }
    if (outcome != UNCHANGED) {
        report_words_added(env, thiz, outcome == EXISTS ? NULL : new_word);
    }
}

JNIEXPORT void JNICALL NATIVE(nativeFlushUserDatabase)(JNIEnv *env, jobject thiz)
{
    /* The dictionary is only kept in memory. */
    UNUSED(env);
    UNUSED(thiz);
}
