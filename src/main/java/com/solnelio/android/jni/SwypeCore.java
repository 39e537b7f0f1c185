/*
 * Wraps one native keyboard engine, identified by the handle in peer, and carries calls both ways.
 * Public methods forward to native entry points, and the private ncb methods pass requests on to
 * whichever callback objects were registered, returning neutral defaults when none is. Creation is
 * reference-counted: onCreate makes a peer only when none exists and counts every call that ends
 * with a live peer, and the onDestroy that brings the count back to zero releases the peer, closes
 * the open asset objects and cancels the timers. Asset files are opened, measured, read and closed
 * by the same path string, kept in fileObjects. Timers are numbered slots whose count comes from a
 * native property read in the constructor, and each fired slot calls nativeTimerFunction under
 * this object's lock.
 */
package com.solnelio.android.jni;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.util.Log;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.ConfigSetting;
import com.solnelio.android.inputmethod.ScreenDefinition;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.inputmethod.SwypeInputMethod;
import com.solnelio.android.inputmethod.TutorialDialog;
import com.solnelio.android.widget.TouchEventType;
import com.solnelio.android.widget.ViewSize;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SwypeCore {
    /**
     * Property names passed to nativeGetJNIProperty. The constructor parses the timer count with
     * Integer.parseInt, so a non-numeric or null answer makes construction throw
     * NumberFormatException.
     */
    public static final String PARAM_NUMBER_OF_TIMERS = "timer_count";
    public static final String PARAM_VERSION_STRING = "version";
    public static final String PARAM_IS_TRIAL_BUILD = "is_trial";

    private final SwypeApplication swypeApp;
    /**
     * Native handle, 0 when no core exists. It is set in create and cleared in onDestroy, both
     * under this object's lock; SwypeTimerTask.run and several public methods test it before
     * calling native code.
     */
    private long peer;
    /**
     * One Timer for every slot, so all SwypeTimerTask runs share its single background thread and
     * run one after another.
     */
    private final Timer timer = new Timer();
    /**
     * One entry per timer id, null while that slot is idle. Every read and write happens while
     * synchronized on this array.
     */
    private final SwypeTimerTask timerTasks[];
    private final int timerCount;
    private final String version;
    /**
     * Set only when onCreate makes a new peer. When true, getSetting(int) and getSettingInt(int)
     * throw on a missing setting instead of returning "" or 0.
     */
    private boolean isDebugVersion;
    /**
     * Number of onCreate calls that ended with a live peer and have not yet been matched by
     * onDestroy; the peer is released only when this falls to 0.
     */
    private int peerRefCount;

    static {
        // The versioned file name is tried first, then the default one, each in the app's library
        // directory and then the system one (see loadNativeLibrary). Only if both fail is the name
        // "SwypeCore" looked up on the library search path. Every native method below depends on
        // one of these loads succeeding.
        boolean loaded = loadNativeLibrary(SwypeApplication.NATIVE_LIB_VERSION_FILE_NAME);
        if (!loaded) {
            loaded = loadNativeLibrary(SwypeApplication.DEFAULT_NATIVE_LIB_FILE_NAME);
        }
        if (!loaded) {
            try {
                System.loadLibrary("SwypeCore");
            } catch (Exception e) {
                Log.e("Swype", "Error Loading JNI lib:" + e.getMessage());
            }
        }
    }

    /**
     * Drawing and window operations the core asks the input view to perform, reached through the
     * ncbKB* and ncbChoiceWindow* forwarders and through the query methods that return a value.
     */
    public static interface InputWindowCallback {
        public boolean onKeyFromCore(int idx, int keyCode, int keyAction, int pathId, int x, int y);

        public void onKBDrawBitmap(String name, Rect bounds, int xAlign, int yAlign, int tintIdx);

        public void onKBDrawText(String text, int x1, int y1, int x2, int y2, int size, int weight, int xAlign, int yAlign,
                String altIcon, String typefaceName);

        public void onKBDrawLine(int x1, int y1, int x2, int y2, int width, int mode);

        public void onKBDrawTrace(int color, int width, short[] path);

        public void onKBDrawKeyboardBitmap(String layout, int page, int shiftState, int paddingHorz, boolean fastDraw);

        public void onKBDrawBegin();

        public void onKBSetClipping(int x1, int y1, int x2, int y2);

        public void onKBInvalidate();

        public void onKBFlushDrawingBuf(int x, int y, int width, int height);

        public void onKBInvalidateRect(Rect rect);

        public void onKBBeginDrawBuf(int host);

        public void onKBDrawHighlight(int x, int y, int width, int height, int color);

        public void onKBDrawBackground(int color);

        public int onTranslateYToScreen(int y);

        public void onResizeCanvas();

        public boolean onHighlight(int level, int type, int x, int y, int width, int height);

        public void onWindowDrawFlush(int whichWindow);

        public void onChoiceWindowDrawBitmap(String name, int x, int y);

        public void onChoiceWindowDrawBitmapTiledX(String name, int x, int y, int clipWidth);

        public void onSetChoiceWindowPosition(Rect rect);

        public void onSetChoiceWindowBackground(int color);

        public boolean isShowingChoiceWindow();

        public boolean isShowingHWCL();

        public void onChoiceWindowDrawPolygon(int color, short[] coords);

        public void onChoiceWindowDrawText(boolean boldWeight, String text, int x, int y, int width, int height, int color,
                int fontSize, int justification);

        public Rect getChoiceWindowTextBounds(String text, int fontSize, int weight);

        public void onShowLanguageList();

        public void onShowInputMethodSettingsLanguagesDialog();

        public int[] getScreenDimension();

        // Navigation Bar visibility
        public void showNavigationBar();

        public void hideNavigationBar();

        public void onLanguageChanged();
    }

    /**
     * Only showing and hiding of the choice window go through this interface; positioning,
     * background and drawing of that window go through InputWindowCallback.
     */
    public static interface ChoiceWindowCallback {
        public void onShowChoice(int which);

        public void onHideChoice();
    }

    /**
     * Receives the results of the user-word operations (findUserWords, addUserWord and the import
     * methods, deleteUserWord) through ncbOnFoundUserWords, ncbOnUserWordsAdded and
     * ncbOnUserWordDeleted.
     */
    public static interface UserDictionaryCallback {
        public void onFoundUserWords(String[] words);

        public void onUserWordsAdded(String[] words);

        public void onUserWordDeleted(String word);
    }

    /**
     * Three parallel arrays indexed by the same language position, filled by
     * getSupportedLanguages. All three stay null when the native list is null.
     */
    public static class LanguageList {
        public String[] langNames;
        public String[] langDisplayNames;
        public boolean[] isActive;
    }

    /**
     * A tutorial page name (an asset under tutorial/, without ".htm") and where it stands.
     */
    public static class TutorialPage {
        public String tutorialpage;
        public boolean onFirstPage;
        public boolean onLastPage;
    }

    /**
     * Updates for conversion input: spelling segments with one state byte each, the composing
     * region, and candidate strings with one state int each.
     */
    public static interface IMEConversionCallback {
        public boolean onUpdateSpellingText(String[] strSegments, byte[] strStates);

        public boolean onSetComposingRegion(int start, int end);

        public void onUpdateCandidates(String[] candidates, int[] states);

        public boolean hasMaximumSpellingSegmentReached();

        public int getDefaultCandidateIndex();
    }

    /**
     * Operations on the focused editor and the user, such as text insertion, selection, batch
     * edits, messages, sounds and haptics, reached through the ncbApp* and related forwarders.
     */
    public static interface AppInterfaceCallback {
        public boolean onInputChar(char ch, boolean bShiftKeyIsDown, int vkc);

        public void onInputVKC(int vkc, boolean bShiftKeyIsDown, boolean bControlKeyIsDown, boolean bShiftMode,
                boolean bControlMode, int upDown);

        public void onControlChar(char ch);

        public boolean onInputString(String text);

        public void onDetectZ1Path();

        public boolean replaceText(int lengthToReplace, String newText);

        public boolean getEditorProperty(int type);

        public int getAdditionalEditorProperty(int type);

        public String getEditorText();

        public int getApplicationId();

        public int[] getSelectedTextRegion();

        public void selectTextRegion(int start, int end, boolean isActive);

        public void onBeginBatchEdit();

        public void onEndBatchEdit();

        public void onActivateConversionIME(byte type);

        // callback for statistics count
        public void sendStats(String stat, boolean addApp);

        public void showUserQuery(String title, String question, int customToken);

        public void showMessage(String title, String message, int token);

        public void showTipNotify(String tipText, int duration);

        public void playKeyTapSound(int keyEvent);

        public void playBeep();

        public void performHapticFeedback();

        public boolean isReturnKeyUsedAsEmoticon();
    }

    /**
     * Reached only through ncbShowPropertiesDialog, which does nothing when none is registered.
     */
    public static interface PropertiesDialogCallback {
        public void onShowPropertiesDialog();
    }

    /**
     * When none is registered, ncbIsShowingHelpDialog reports false and the show and video
     * requests are dropped.
     */
    public interface HelpDialogCallback {
        public boolean isHelpDialogShown();

        public void showContextHelp(String htmlText);

        public void showCompleteHelp(String htmlText);

        public void launchVideo();
    }

    /**
     * With no callback registered, ncbOpenLicenseFile returns false and ncbGetLicenseValue returns
     * null for every key.
     */
    public interface LicenseManagerCallback {
        public boolean openLicense();

        public void closeLicense();

        public String getLicenseValue(String key);
    }

    /**
     * Runs on the Timer's single thread, not on the thread that started it. Calls to
     * nativeTimerFunction are therefore serialized with each other and, through the core's lock,
     * with onCreate and onDestroy, so none runs on a released peer; other native calls made on
     * other threads are not serialized with them.
     */
    class SwypeTimerTask extends TimerTask {
        /**
         * Slot index, handed back to nativeTimerFunction so the core can tell which of its timers
         * fired.
         */
        int timerId;

        SwypeTimerTask(int timerId) {
            this.timerId = timerId;
        }

        @Override
        public void run() {
            synchronized (SwypeCore.this) {
                // A task that fires after the last onDestroy, or that was waiting on the lock
                // while onDestroy ran, sees peer 0 and returns without calling native code.
                if (peer != 0) {
                    nativeTimerFunction(timerId);
                }
            }
        }
    }

    /**
     * Caps each single read at 4096 bytes. For example, a request for 10000 bytes asks the stream
     * for at most 4096, and ReadOnlyFileObjectZip.read loops to fetch the rest. Like
     * InputStream.read, it returns -1 at end of stream and may return fewer bytes than asked.
     */
    private static int readSafe(InputStream is, byte[] buffer, int offset, int readSize) throws IOException {
        final int maxReadSize = 4096;
        final int size = readSize > maxReadSize ? 4096 : readSize;
        return is.read(buffer, offset, size);
    }

    /**
     * Common view over the three ways an asset can be opened, so ncbGetAssetFileLength,
     * ncbGetAssetFileStartOffset and ncbReadFileContents work by name no matter which kind is
     * stored.
     */
    interface ReadOnlyFileObject {
        public void close() throws IOException;

        public int read(byte[] buffer, int off, int len) throws IOException;

        public long available() throws IOException;

        public long getStartOffset();
    }

    /**
     * An inner class rather than a static one, because close must call the instance native method
     * nativeCloseDescriptor. Length and start offset come from the AssetFileDescriptor, since the
     * asset can lie inside a larger file at a nonzero offset.
     */
    class ReadOnlyFileObjectFD implements ReadOnlyFileObject {
        private int privateFd;
        private AssetFileDescriptor afd;

        ReadOnlyFileObjectFD(AssetFileDescriptor afd, int privateFd) {
            this.afd = afd;
            this.privateFd = privateFd;
        }

        @Override
        public void close() throws IOException {
            // The native descriptor is closed before the AssetFileDescriptor that backs it.
            // Zeroing and nulling the fields makes a second close do nothing.
            if (privateFd != 0) {
                nativeCloseDescriptor(privateFd);
                privateFd = 0;
            }
            if (afd != null) {
                afd.close();
                afd = null;
            }
        }

        @Override
        public long available() {
            // Returns the asset's full length from the descriptor, not the bytes left to read.
            return afd.getLength();
        }

        @Override
        public int read(byte[] buffer, int offset, int readSize) {
            return 0;
        }

        @Override
        public long getStartOffset() {
            // Byte position of the asset inside the file that the descriptor refers to.
            return afd.getStartOffset();
        }
    }

    /**
     * Serves the first entry of a zip stream. ncbOpenAssetFile creates it when a ".le" asset is
     * found only under the compressed name.
     */
    static class ReadOnlyFileObjectZip implements ReadOnlyFileObject {
        private ZipInputStream is;
        private ZipEntry entry;

        ReadOnlyFileObjectZip(ZipInputStream is, ZipEntry entry) {
            this.is = is;
            this.entry = entry;
        }

        /**
         * Nulling the stream makes a second close do nothing.
         */
        public void close() throws IOException {
            entry = null;
            if (is != null) {
                is.close();
                is = null;
            }
        }

        public long available() {
            // ZipEntry.getSize gives the uncompressed size recorded for the entry, or -1 when the
            // size is not known.
            return entry.getSize();
        }

        public int read(byte[] buffer, int offset, int readSize) throws IOException {
            // Fills the request in chunks until it is satisfied or the entry ends. Example: asking
            // for 10000 bytes with 6000 left reads 4096, then 1904, then gets -1, and returns
            // 6000. At the end of the entry it returns 0, not -1.
            int offs = offset;
            int size = readSize;
            while (size > 0) {
                final int readSz = readSafe(is, buffer, offs, size);
                if (readSz == -1) {
                    break;
                }
                offs += readSz;
                size -= readSz;
            }
            return offs - offset;
        }

        @Override
        public long getStartOffset() {
            return 0;
        }
    }

    /**
     * Passes read and available straight to the stream, so a read may return fewer bytes than
     * asked or -1 at the end, and available is only the stream's estimate.
     */
    static class ReadOnlyFileObjectInputStream implements ReadOnlyFileObject {
        private InputStream is;

        ReadOnlyFileObjectInputStream(InputStream is) {
            this.is = is;
        }

        @Override
        public void close() throws IOException {
            if (is != null) {
                is.close();
                is = null;
            }
        }

        @Override
        public int read(byte[] buffer, int start, int length) throws IOException {
            return is.read(buffer, start, length);
        }

        @Override
        public long available() throws IOException {
            return is.available();
        }

        @Override
        public long getStartOffset() {
            return 0;
        }
    }

    /**
     * Keys are the paths as the native side gave them, not the normalized asset names. Every
     * method is synchronized on the list, so opens, lookups and closes from different threads
     * don't interleave on the HashMap. Adding under a name already present replaces the earlier
     * object without closing it.
     */
    class ReadOnlyFileObjectList {
        private final Map<String, ReadOnlyFileObject> fileObjectMap = new HashMap<String, ReadOnlyFileObject>();

        synchronized ReadOnlyFileObject get(String fileName) {
            return fileObjectMap.get(fileName);
        }

        synchronized void addObject(String fileName, AssetFileDescriptor afd, int fd) {
            fileObjectMap.put(fileName, new ReadOnlyFileObjectFD(afd, fd));
        }

        synchronized void addObject(String fileName, InputStream is) {
            fileObjectMap.put(fileName, new ReadOnlyFileObjectInputStream(is));
        }

        synchronized void addObject(String fileName, ZipInputStream zis, ZipEntry entry) {
            fileObjectMap.put(fileName, new ReadOnlyFileObjectZip(zis, entry));
        }

        synchronized ReadOnlyFileObject remove(String fileName) {
            return fileObjectMap.remove(fileName);
        }

        /**
         * Closes each object, logs and continues past any that fails, then empties the map.
         * onDestroy calls it when the last reference is released.
         */
        synchronized void cleanup() {
            for (ReadOnlyFileObject ro : fileObjectMap.values()) {
                try {
                    ro.close();
                } catch (Exception e) {
                    Log.e("Swype", "Error closing file", e);
                }
            }
            fileObjectMap.clear();
        }
    }

    private final ReadOnlyFileObjectList fileObjects = new ReadOnlyFileObjectList();

    /**
     * Looks for the file first in the app's library directory and then in the system directory.
     * Catching Throwable also covers the link errors that System.load throws. Returns true only
     * when a System.load call returned normally.
     */
    protected static boolean loadNativeLibrary(String nativeLibFileName) {
        boolean result = false;
        try {
            if (new File(SwypeApplication.NATIVE_LIB_FILE_DIR, nativeLibFileName).exists()) {
                System.load(SwypeApplication.NATIVE_LIB_FILE_DIR + File.separator + nativeLibFileName);
                result = true;
            }
        } catch (Throwable e) {
            Log.e("Swype", "Error loading local library:" + e.getMessage());
        }

        try {
            // The !result test skips the system directory once the local copy has loaded.
            if (!result && new File(SwypeApplication.SYSTEM_NATIVE_LIB_FILE_DIR, nativeLibFileName).exists()) {
                System.load(SwypeApplication.SYSTEM_NATIVE_LIB_FILE_DIR + File.separator + nativeLibFileName);
                result = true;
            }
        } catch (Throwable e) {
            Log.e("Swype", "Error loading System library:" + e.getMessage());
        }
        return result;
    }

    /**
     * Calls native methods, so the static loader must have succeeded. The version string is cached
     * here, and the timer array gets one slot per id; a property value of "3" gives slots 0, 1 and
     * 2.
     */
    public SwypeCore(SwypeApplication app) {
        swypeApp = app;
        version = nativeGetJNIProperty(PARAM_VERSION_STRING);
        timerCount = Integer.parseInt(nativeGetJNIProperty(PARAM_NUMBER_OF_TIMERS));
        timerTasks = new SwypeTimerTask[timerCount];
    }

    /**
     * Set only by onCreateDefault; onCreate with explicit arguments leaves it as it was.
     */
    private ScreenDefinition currentScreenDef;

    /**
     * Takes the orientation and keyboard type name from the current screen definition and hands
     * them to onCreate, so it counts as one reference like any onCreate call.
     */
    public synchronized void onCreateDefault() {
        currentScreenDef = ScreenDefinition.getCurrentScreenDefinition(swypeApp, 0);
        onCreate(currentScreenDef.getOrientation(), currentScreenDef.getType().getName());
    }

    public synchronized void onCreate(int orientation, String keyboardName) {
        // create adds one reference whenever a peer exists afterwards. Only the call that makes a
        // new peer sets isDebugVersion and logs version details, while checkLocaleChange runs on
        // every call.
        boolean newlyCreated = create(orientation, keyboardName);
        if (newlyCreated) {
            // FLAG_DEBUGGABLE is set in the manifest-derived flags of a debuggable build.
            isDebugVersion = (swypeApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

            Log.i("Swype", "Swype version: [" + getVersionString() + "]["
                    + SwypeApplication.SWYPE_VERSION + "] isDefault="
                    + swypeApp.getResources().getBoolean(R.bool.im_is_default));
            try {
                final PackageManager pm = swypeApp.getPackageManager();
                final PackageInfo packageInfo = pm.getPackageInfo(swypeApp.getPackageName(), 0);
                Log.i("Swype", "InputMethod version: [" + packageInfo.versionName + "]");
            } catch (PackageManager.NameNotFoundException e) {
                Log.i("Swype", "Unable to access InputMethod version for package name: " + e.getMessage());
            }
        }

        swypeApp.checkLocaleChange();
    }

    /**
     * The directories are prepared only when a new peer is about to be made, and before
     * nativeCreate runs. If nativeCreate returns 0, the count stays unchanged and the method still
     * returns true, so the next onCreate tries to create again.
     */
    private synchronized boolean create(int orientation, String keyboardName) {
        boolean newlyCreated = peer == 0;
        if (newlyCreated) {
            swypeApp.initializeDirectories();
            peer = nativeCreate(orientation, keyboardName);
        }
        if (peer != 0) {
            peerRefCount++;
        }
        return newlyCreated;
    }

    /**
     * Does nothing when no peer exists, so surplus calls can't push the count below zero. Example:
     * two onCreate calls followed by two onDestroy calls release the peer only on the second
     * onDestroy.
     */
    public synchronized void onDestroy() {
        if (peer != 0) {
            peerRefCount--;
            if (peerRefCount == 0) {
                // This method holds the object's lock, so no SwypeTimerTask can be inside
                // nativeTimerFunction while the peer is released. Asset objects are closed and
                // timers cancelled only after release.
                nativeRelease(peer);
                peer = 0;
                fileObjects.cleanup();
                for (int timerId = 0; timerId < timerCount; ++timerId) {
                    stopTimer(timerId);
                }
            }
        }
    }

    public void onShowing() {
        nativeOnShowingKeyboard();
    }

    public void onHiding() {
        nativeOnHidingKeyboard();
    }

    public void setActiveDisplay(int display_no, int width) {
        nativeSetActiveDisplay(display_no, width);
    }

    public int getActiveDisplayNum() {
        return nativeGetActiveDispaly();
    }

    public void setKeyboardHorzPos(int pos) {
        nativeSetKeyboardHorzPos(pos);
    }

    public int getKeyboardHorzPos() {
        return nativeGetKeyboardHorzPos();
    }

    /**
     * Falls back to a 1 by 1 size when the native side returns null, so callers never get a zero
     * size from this path. The ViewSize is built from the first two array elements.
     */
    public ViewSize getKeyboardSize() {
        int[] sz = nativeGetKeyboardSize();
        return sz != null ? new ViewSize(sz[0], sz[1]) : new ViewSize(1, 1);
    }

    /**
     * Same null fallback as getKeyboardSize, for the size in a given orientation.
     */
    public ViewSize getKeyboardSize(int orientation) {
        int[] sz = nativeGetKeyboardSizeByOrientation(orientation);
        return sz != null ? new ViewSize(sz[0], sz[1]) : new ViewSize(1, 1);
    }

    public void setHardwareKeyboard(boolean bKeyboardOut) {
        nativeSetHardwareKeyboard(bKeyboardOut);
    }

    public boolean isDiacritic(int keycode) {
        return nativeIsDiacritic(keycode);
    }

    public void propagateVkc(int vkc, boolean isButtonPress) {
        nativePropagateVkc(vkc, isButtonPress);
    }

    /**
     * Plain fields set by the register methods and read on every forwarded call. A null field
     * makes the matching forwarder do nothing or return its neutral default.
     */
    private InputWindowCallback inputWindowCallback;
    private ChoiceWindowCallback choiceWindowCallback;
    private AppInterfaceCallback appInterfaceCallback;
    private PropertiesDialogCallback propDialogCallback;
    private HelpDialogCallback helpDialogCallback;
    private LicenseManagerCallback licenseManagerCallback;
    private IMEConversionCallback imeConversionCallback;
    /**
     * Volatile, and each forwarder copies it into a local once, so the null check and the call use
     * the same object even if another thread registers a new one in between.
     */
    private volatile UserDictionaryCallback udbManagerCallback;

    public void registerInputWindow(InputWindowCallback iwcb) {
        inputWindowCallback = iwcb;
    }

    public void registerChoiceWindow(ChoiceWindowCallback cwcb) {
        choiceWindowCallback = cwcb;
    }

    public void registerAppInterface(AppInterfaceCallback aicb) {
        appInterfaceCallback = aicb;
    }

    public void registerPropertiesDialog(PropertiesDialogCallback pdcb) {
        propDialogCallback = pdcb;
    }

    public void registerHelpDialog(HelpDialogCallback hdcb) {
        helpDialogCallback = hdcb;
    }

    public void registgerLicenseCallback(LicenseManagerCallback lmcb) {
        licenseManagerCallback = lmcb;
    }

    public void registerIMEConversionCallback(IMEConversionCallback imecb) {
        imeConversionCallback = imecb;
    }

    public void registerUserDictionaryCallback(UserDictionaryCallback udbCb) {
        udbManagerCallback = udbCb;
    }

    public void onConversionCandidateSelect(int index) {
        nativeOnConversionCandidateSelect(index);
    }

    public void onConversionCandidateLongPressed(int index) {
        nativeOnConversionCandidateLongPressed(index);
    }

    public void onConversionSpellingEditTap(int index) {
        nativeOnConversionSpellingEditTap(index);
    }

    public void finishPendingConversion(boolean bMovedCursor) {
        nativeFinishPendingConversion(bMovedCursor);
    }

    public void cancelCurrentInputGesture() {
        nativeCancelCurrentInputGesture();
    }

    /**
     * Each forwarder below first checks its callback field for null, so the core can issue
     * requests before any view is registered.
     */
    private void ncbKBInvalidate() {
        if (inputWindowCallback != null) {
            inputWindowCallback.onKBInvalidate();
        }
    }

    /**
     * Packs the four edges into a Rect, the form the callback takes.
     */
    private void ncbKBInvalidateRect(int left, int top, int right, int bottom) {
        if (inputWindowCallback != null) {
            final Rect rect = new Rect(left, top, right, bottom);
            inputWindowCallback.onKBInvalidateRect(rect);
        }
    }

    private void ncbResizeCanvas() {
        if (inputWindowCallback != null) {
            inputWindowCallback.onResizeCanvas();
        }
    }

    private void ncbKBBeginDraw() {
        if (inputWindowCallback != null) {
            inputWindowCallback.onKBDrawBegin();
        }
    }

    private void ncbKBBeginDrawBuf(int host) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onKBBeginDrawBuf(host);
        }
    }

    private void ncbKBSetClipping(int x1, int y1, int x2, int y2) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onKBSetClipping(x1, y1, x2, y2);
        }
    }

    private void ncbKBDrawKeyboardBitmap(String name, int page, int shiftState, int paddingHorz, boolean fastDraw) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onKBDrawKeyboardBitmap(name, page, shiftState, paddingHorz, fastDraw);
        }
    }

    private void ncbKBDrawLine(int x1, int y1, int x2, int y2, int color, int width) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onKBDrawLine(x1, y1, x2, y2, color, width);
        }
    }

    private void ncbKBDrawTrace(int color, int width, short path[]) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onKBDrawTrace(color, width, path);
        }
    }

    /**
     * Packs the four edges into a Rect before forwarding.
     */
    private void ncbKBDrawBitmap(String bitmapName, int left, int top, int right, int bottom, int justification,
            int tile_mode, int tint) {
        if (inputWindowCallback != null) {
            final Rect r = new Rect(left, top, right, bottom);
            inputWindowCallback.onKBDrawBitmap(bitmapName, r, justification, tile_mode, tint);
        }
    }

    private void ncbKBDrawText(String text, int x1, int y1, int x2, int y2, int color, int size, int justification,
            int mode, String fontList, String fontName) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onKBDrawText(text, x1, y1, x2, y2, color, size, justification, mode, fontList, fontName);
        }
    }

    private void ncbKBDrawHighlight(int x, int y, int width, int height, int color) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onKBDrawHighlight(x, y, width, height, color);
        }
    }

    private void ncbKBDrawBackground(int type) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onKBDrawBackground(type);
        }
    }

    private void ncbChoiceWindowDrawText(boolean isTextChoice, String text, int x1, int y1, int x2, int y2, int color,
            int style1, int justification) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onChoiceWindowDrawText(isTextChoice, text, x1, y1, x2, y2, color, style1, justification);
        }
    }

    private void ncbChoiceWindowDrawPolygon(int color, short[] coords) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onChoiceWindowDrawPolygon(color, coords);
        }
    }

    private void ncbChoiceWindowSetPos(int left, int top, int right, int bottom) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onSetChoiceWindowPosition(new Rect(left, top, right, bottom));
        }
    }

    private void ncbChoiceWindowHide() {
        if (choiceWindowCallback != null) {
            choiceWindowCallback.onHideChoice();
        }
    }

    private void ncbChoiceWindowShow(int choiceWindow) {
        if (choiceWindowCallback != null) {
            choiceWindowCallback.onShowChoice(choiceWindow);
        }
    }

    /**
     * Reports false when no input window is registered, so the core treats the choice window as
     * hidden.
     */
    private boolean ncbIsShowingChoiceWindow() {
        if (inputWindowCallback != null) {
            return inputWindowCallback.isShowingChoiceWindow();
        } else {
            return false;
        }
    }

    private boolean ncbIsShowingHWCL() {
        if (inputWindowCallback != null) {
            return inputWindowCallback.isShowingHWCL();
        } else {
            return false;
        }
    }

    private void ncbChoiceWindowSetBgColor(int color) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onSetChoiceWindowBackground(color);
        }
    }

    private void ncbChoiceWindowDrawBitmap(String name, int x, int y) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onChoiceWindowDrawBitmap(name, x, y);
        }
    }

    private void ncbChoiceWindowDrawBitmapTiledX(String name, int x, int y, int clipWidth) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onChoiceWindowDrawBitmapTiledX(name, x, y, clipWidth);
        }
    }

    private void ncbOnWindowDrawFlush(int whichWindow) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onWindowDrawFlush(whichWindow);
        }
    }

    private void ncbKBFlushDrawingBuf(int x, int y, int width, int height) {
        if (inputWindowCallback != null) {
            inputWindowCallback.onKBFlushDrawingBuf(x, y, width, height);
        }
    }

    /**
     * Returns false when no app interface is registered, reporting that the character was not
     * taken.
     */
    private boolean ncbAppSendChar(char c, boolean shiftDown, int keyAction) {
        if (appInterfaceCallback != null) {
            return appInterfaceCallback.onInputChar(c, shiftDown, keyAction);
        } else {
            return false;
        }
    }

    private void ncbAppSendControlChar(char c) {
        if (appInterfaceCallback != null) {
            appInterfaceCallback.onControlChar(c);
        }
    }

    private void ncbAppSendVKC(int vkc, boolean shiftDown, boolean controlDown, boolean shiftMode, boolean controlMode,
            int upDown) {
        if (appInterfaceCallback != null) {
            appInterfaceCallback.onInputVKC(vkc, shiftDown, controlDown, shiftMode, controlMode, upDown);
        }
    }

    private boolean ncbAppSendText(String string) {
        if (appInterfaceCallback != null) {
            return appInterfaceCallback.onInputString(string);
        } else {
            return false;
        }
    }

    private boolean ncbGetEditorPropertyType(int type) {
        if (appInterfaceCallback != null) {
            return appInterfaceCallback.getEditorProperty(type);
        } else {
            return false;
        }
    }

    private int ncbGetEditorPropertyValue(int type) {
        if (appInterfaceCallback != null) {
            return appInterfaceCallback.getAdditionalEditorProperty(type);
        }
        return 0;
    }

    /**
     * Never returns null: the result is "" when no callback is registered or the callback returns
     * null.
     */
    private String ncbAppGetEditorText() {
        if (appInterfaceCallback != null) {
            final String str = appInterfaceCallback.getEditorText();
            if (str != null) {
                return str;
            }
        }
        return "";
    }

    private void ncbAppSelectText(int start, int end, boolean isActive) {
        if (appInterfaceCallback != null) {
            appInterfaceCallback.selectTextRegion(start, end, isActive);
        }
    }

    private boolean ncbAppReplaceText(int length, String newText) {
        if (appInterfaceCallback != null) {
            return appInterfaceCallback.replaceText(length, newText);
        }
        return false;
    }

    /**
     * Returns {-1, -1} when no callback is registered or it returns null, so the caller always
     * gets a two-element array.
     */
    private int[] ncbAppGetSelectedTextPos() {
        if (appInterfaceCallback != null) {
            final int[] selectedRegion = appInterfaceCallback.getSelectedTextRegion();
            if (selectedRegion != null) {
                return selectedRegion;
            }
        }
        return new int[] { -1, -1 };
    }

    /**
     * 0 when no app interface is registered.
     */
    private int ncbGetApplicationId() {
        if (appInterfaceCallback != null) {
            return appInterfaceCallback.getApplicationId();
        } else {
            return 0;
        }
    }

    private void ncbAppShowUserQuery(String title, String question, int customToken) {
        if (appInterfaceCallback != null) {
            appInterfaceCallback.showUserQuery(title, question, customToken);
        }
    }

    /**
     * The callback's token argument is always 0 on this path; only showUserQuery carries a
     * caller-chosen token.
     */
    private void ncbAppShowMessage(String title, String message) {
        if (appInterfaceCallback != null) {
            appInterfaceCallback.showMessage(title, message, 0);
        }
    }

    private void ncbAppPlayBeep() {
        if (appInterfaceCallback != null) {
            appInterfaceCallback.playBeep();
        }
    }

    private void ncbAppShowTipNotify(String tipText, int duration) {
        if (appInterfaceCallback != null) {
            appInterfaceCallback.showTipNotify(tipText, duration);
        }
    }

    private void ncbShowPropertiesDialog() {
        if (propDialogCallback != null) {
            propDialogCallback.onShowPropertiesDialog();
        }
    }

    /**
     * Ids outside 0 to timerCount-1 are ignored. Restarting a slot cancels its pending task and
     * schedules a new one-shot task after delay milliseconds. A new SwypeTimerTask is needed each
     * time because a TimerTask can be scheduled only once, and Timer.schedule rejects a negative
     * delay with IllegalArgumentException.
     */
    private void ncbStartTimer(final int timerId, final int delay) {
        if (timerId < 0 || timerId >= timerCount) {
            return;
        }
        // Holding the array's lock makes cancelling and replacing one step for other threads; the
        // nested stopTimer call takes the same lock again, which Java allows.
        synchronized (timerTasks) {
            stopTimer(timerId);
            timerTasks[timerId] = new SwypeTimerTask(timerId);
            timer.schedule(timerTasks[timerId], delay);
        }
    }

    /**
     * The same range check as ncbStartTimer, because stopTimer itself does not check the index.
     */
    private void ncbStopTimer(int timerId) {
        if (timerId < 0 || timerId >= timerCount) {
            return;
        }
        stopTimer(timerId);
    }

    /**
     * Callers must pass a valid index: ncbStopTimer checks it, and onDestroy loops only over 0 to
     * timerCount-1. cancel stops a run that has not started; a run already in progress finishes,
     * and SwypeTimerTask.run guards against a released peer.
     */
    private void stopTimer(int timerId) {
        synchronized (timerTasks) {
            if (timerTasks[timerId] != null) {
                timerTasks[timerId].cancel();
                timerTasks[timerId] = null;
            }
        }
    }

    private boolean ncbIsShowingHelpDialog() {
        if (helpDialogCallback != null) {
            return helpDialogCallback.isHelpDialogShown();
        } else {
            return false;
        }
    }

    private void ncbOnShowContextHelp(String html) {
        if (helpDialogCallback != null) {
            helpDialogCallback.showContextHelp(html);
        }
    }

    private void ncbOnShowCompleteHelp(String html) {
        if (helpDialogCallback != null) {
            helpDialogCallback.showCompleteHelp(html);
        }
    }

    /**
     * Returns the edges in the order left, top, right, bottom, or four zeros when no input window
     * is registered.
     */
    private int[] ncbGetChocieWindowTextBounds(String text, int style, int justification) {
        if (inputWindowCallback != null) {
            final Rect rect = inputWindowCallback.getChoiceWindowTextBounds(text, style, justification);
            return new int[] { rect.left, rect.top, rect.right, rect.bottom };
        } else {
            return new int[] { 0, 0, 0, 0 };
        }
    }

    private void ncbShowLanguageChoiceList() {
        if (inputWindowCallback != null) {
            inputWindowCallback.onShowLanguageList();
        }
    }

    private void ncbShowInputMethodSettingsLanguages() {
        if (inputWindowCallback != null) {
            inputWindowCallback.onShowInputMethodSettingsLanguagesDialog();
        }
    }

    /**
     * Returns y unchanged when no input window is registered.
     */
    private int ncbTranslateYToScreen(int y) {
        if (inputWindowCallback != null) {
            return inputWindowCallback.onTranslateYToScreen(y);
        } else {
            return y;
        }
    }

    /**
     * Returns null when no input window is registered.
     */
    private int[] ncbGetScreenDimension() {
        if (inputWindowCallback != null) {
            return inputWindowCallback.getScreenDimension();
        } else {
            return null;
        }
    }

    private boolean ncbOpenLicenseFile() {
        if (licenseManagerCallback != null) {
            return licenseManagerCallback.openLicense();
        } else {
            return false;
        }
    }

    private void ncbCloseLicenseFile() {
        if (licenseManagerCallback != null) {
            licenseManagerCallback.closeLicense();
        }
    }

    private String ncbGetLicenseValue(String key) {
        if (licenseManagerCallback != null) {
            return licenseManagerCallback.getLicenseValue(key);
        } else {
            return null;
        }
    }

    private boolean ncbOnKey(int idx, int keyCode, int keyAction, int pathId, int x, int y) {
        if (inputWindowCallback != null) {
            return inputWindowCallback.onKeyFromCore(idx, keyCode, keyAction, pathId, x, y);
        } else {
            return false;
        }
    }

    private boolean ncbOnHighlight(int level, int type, int x, int y, int width, int height) {
        if (inputWindowCallback != null) {
            return inputWindowCallback.onHighlight(level, type, x, y, width, height);
        } else {
            return false;
        }
    }

    /**
     * Only paths under NATIVE_DATA_FILE_DIR map to an asset name: NATIVE_DATA_FILE_DIR + "/en.le"
     * becomes "files/en.le". Any other path gives null, and then both openers fail without
     * touching the assets.
     */
    private String normlizeAssetFileName(String filename) {
        if (filename.startsWith(SwypeApplication.NATIVE_DATA_FILE_DIR)) {
            return "files" + filename.substring(SwypeApplication.NATIVE_DATA_FILE_DIR.length());
        } else {
            return null;
        }
    }

    /**
     * Tries the asset under its mapped name, and if that open throws, under the name plus
     * COMPRESSED_FILE_EXTENSION. The stored object is keyed by the original path, so later length,
     * read and close calls use that same string. Returns false for an unmapped path or when both
     * opens fail, and failures for names ending in "inactivelang.txt" are not logged.
     */
    private boolean ncbOpenAssetFile(final String filename) {
        String normalizedFileName;
        if ((normalizedFileName = normlizeAssetFileName(filename)) != null) {
            try {
                InputStream is = null;
                // An exception from the second open leaves this block and reaches the outer catch,
                // which returns false.
                try {
                    is = swypeApp.getAssets().open(normalizedFileName);
                } catch (IOException ioh) {
                    is = swypeApp.getAssets().open(normalizedFileName + COMPRESSED_FILE_EXTENSION);
                    // The test is on the name without the suffix. Only ".le" files found under the
                    // compressed name are read as a zip; any other file found that way is
                    // registered below as a raw stream.
                    if (is != null && normalizedFileName.endsWith(".le")) {
                        ZipInputStream zis = new ZipInputStream(is);
                        ZipEntry entry = zis.getNextEntry();
                        if (entry != null) {
                            fileObjects.addObject(filename, zis, entry);
                            return true;
                        } else {
                            // A zip with no entries is closed, and since is is then null the
                            // method returns false.
                            is.close();
                            is = null;
                        }
                    }
                }
                if (is != null) {
                    fileObjects.addObject(filename, is);
                    return true;
                }
            } catch (IOException ioe) {
                if (!filename.endsWith("inactivelang.txt")) {
                    Log.e("Swype", "Exception in ncbOpenAssetFile '" + filename + "' error:" + ioe.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Same mapping and suffix fallback as ncbOpenAssetFile, but through AssetManager.openFd, which
     * succeeds only for assets stored uncompressed in the package. Returns the native descriptor,
     * or 0 when the path is unmapped or both opens fail.
     */
    private int ncbOpenAssetFileFd(final String filename) {
        String normalizedFileName;
        int fd = 0;
        if ((normalizedFileName = normlizeAssetFileName(filename)) != null) {
            try {
                AssetFileDescriptor afd = null;
                try {
                    afd = swypeApp.getAssets().openFd(normalizedFileName);
                } catch (IOException ioh) {
                    afd = swypeApp.getAssets().openFd(normalizedFileName + COMPRESSED_FILE_EXTENSION);
                }
                if (afd != null) {
                    FileDescriptor fdd = afd.getFileDescriptor();
                    fd = nativeGetDescriptorFromFD(fdd);
                    // The AssetFileDescriptor is stored with the native descriptor, so
                    // ncbCloseAssetFile releases both under the same path.
                    fileObjects.addObject(filename, afd, fd);
                }
            } catch (IOException ioe) {
                Log.e("Swype", "Exception in ncbOpenAssetFileFd '" + ioe.getMessage() + "'");
            }
        }
        return fd;
    }

    /**
     * Removing before closing means a second close of the same path does nothing. Close errors are
     * ignored.
     */
    private void ncbCloseAssetFile(String filename) {
        final ReadOnlyFileObject rof = fileObjects.remove(filename);
        if (rof != null) {
            try {
                rof.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * -1 marks an unknown path. Zip and stream objects report 0, and descriptor objects report
     * where the asset starts in the underlying file.
     */
    private long ncbGetAssetFileStartOffset(String filename) {
        final ReadOnlyFileObject rof = fileObjects.get(filename);
        return rof != null ? rof.getStartOffset() : -1;
    }

    /**
     * 0 for an unknown path or an I/O error. Otherwise the value depends on the object: the full
     * length for descriptors, the entry size (-1 if unknown) for zip entries, and the stream's
     * estimate for plain streams.
     */
    private long ncbGetAssetFileLength(String filename) {
        long result = 0;
        final ReadOnlyFileObject rof = fileObjects.get(filename);
        if (rof != null) {
            try {
                result = rof.available();
            } catch (IOException e) {
                Log.e("Swype", "Exception in ncbGetRawFileLength '" + filename + "' error:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * 0 for an unknown path or an I/O error. A plain stream object can also return -1 at the end
     * of its data.
     */
    private int ncbReadFileContents(String filename, byte[] buffer, int offset, int length) {
        int result = 0;
        final ReadOnlyFileObject rof = fileObjects.get(filename);
        if (rof != null) {
            try {
                result = rof.read(buffer, offset, length);
            } catch (IOException e) {
                Log.e("Swype", "Exception in ncbReadFileContents error:" + e.getMessage());
            }
        }
        return result;
    }

    private boolean ncbIsReturnKeyShowingEmoticon() {
        if (appInterfaceCallback != null) {
            return appInterfaceCallback.isReturnKeyUsedAsEmoticon();
        } else {
            return false;
        }
    }

    private void ncbLaunchVideo() {
        if (helpDialogCallback != null) {
            helpDialogCallback.launchVideo();
        }
    }

    private void ncbPerformHapticFeedback() {
        if (appInterfaceCallback != null) {
            appInterfaceCallback.performHapticFeedback();
        }
    }

    private void ncbPlayKeyTapSound(int keyEvent) {
        if (appInterfaceCallback != null) {
            appInterfaceCallback.playKeyTapSound(keyEvent);
        }
    }

    private void ncbAppOnDetectZ1Path() {
        if (appInterfaceCallback != null) {
            appInterfaceCallback.onDetectZ1Path();
        }
    }

    /**
     * Returns null for null or empty input. The "\," to "," replacement happens before splitting,
     * so an escaped comma still splits: "a\,b,c" becomes "a,b,c" and then {"a", "b", "c"}.
     */
    private String[] splitWithCommad(final String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        return text.replace("\\,", ",").split(",");
    }

    private void ncbOnActivateConversionIME(byte type) {
        if (appInterfaceCallback != null) {
            appInterfaceCallback.onActivateConversionIME(type);
        }
    }

    private boolean ncbOnUpdateConversionSpellingText(String[] strSegments, byte[] strStates) {
        if (imeConversionCallback != null) {
            return imeConversionCallback.onUpdateSpellingText(strSegments, strStates);
        } else {
            return false;
        }
    }

    private boolean ncbOnSetComposingRegion(int start, int end) {
        if (imeConversionCallback != null) {
            return imeConversionCallback.onSetComposingRegion(start, end);
        } else {
            return false;
        }
    }

    private void ncbOnUpdateConversionCandidates(String[] remainingCandidatesStr, int[] states) {
        if (imeConversionCallback != null) {
            imeConversionCallback.onUpdateCandidates(remainingCandidatesStr, states);
        }
    }

    private boolean ncbMaximumSpellingSegmentReached() {
        if (imeConversionCallback != null) {
            return imeConversionCallback.hasMaximumSpellingSegmentReached();
        } else {
            return false;
        }
    }

    /**
     * -1 when no conversion callback is registered.
     */
    private int ncbGetDefaultCandidateIndex() {
        if (imeConversionCallback != null) {
            return imeConversionCallback.getDefaultCandidateIndex();
        } else {
            return -1;
        }
    }

    private boolean ncbAddFont(String typefaceName) {
        return true;
    }

    private boolean ncbRemoveFont(String typefaceName) {
        return true;
    }

    private void ncbSendStats(String statName, boolean newApp) {
        if (appInterfaceCallback != null) {
            appInterfaceCallback.sendStats(statName, newApp);
        }
    }

    private void ncbBeginBatchEdit() {
        if (appInterfaceCallback != null) {
            appInterfaceCallback.onBeginBatchEdit();
        }
    }

    private void ncbEndBatchEdit() {
        if (appInterfaceCallback != null) {
            appInterfaceCallback.onEndBatchEdit();
        }
    }

    /**
     * Reads the volatile field once; see udbManagerCallback.
     */
    private void ncbOnFoundUserWords(String[] words) {
        final UserDictionaryCallback callback = udbManagerCallback;
        if (callback != null) {
            callback.onFoundUserWords(words);
        }
    }

    private void ncbOnUserWordsAdded(String[] words) {
        final UserDictionaryCallback callback = udbManagerCallback;
        if (callback != null) {
            callback.onUserWordsAdded(words);
        }
    }

    private void ncbOnUserWordDeleted(String word) {
        final UserDictionaryCallback callback = udbManagerCallback;
        if (callback != null) {
            callback.onUserWordDeleted(word);
        }
    }

    private void ncbShowNavigationBar() {
        if (inputWindowCallback != null) {
            inputWindowCallback.showNavigationBar();
        }
    }

    private void ncbHideNavigationBar() {
        if (inputWindowCallback != null) {
            inputWindowCallback.hideNavigationBar();
        }
    }

    private void ncbOnLanguageChanged() {
        if (inputWindowCallback != null) {
            inputWindowCallback.onLanguageChanged();
        }
    }

    /**
     * Dropped when no peer exists. The TouchEventType is passed to the core as its int value.
     */
    public void sendMouseEvent(int mouseAction, TouchEventType touchEvent, int x, int y, int pathId, long logicTime) {
        if (peer != 0) {
            nativeSendMouseData(mouseAction, touchEvent.getValue(), x, y, pathId, logicTime);
        }
    }

    /**
     * Skipped when no peer exists.
     */
    public void saveSettings(int[] settings) {
        if (peer != 0) {
            nativeSaveSettings(settings);
        }
    }

    /**
     * Returns null when no peer exists.
     */
    public int[] loadSettings(int numOfSetting) {
        return peer != 0 ? nativeLoadSettings(numOfSetting) : null;
    }

    /**
     * Skipped when no peer exists.
     */
    public void setOrientation(int orientation, int orientationFlags) {
        if (peer != 0) {
            nativeSetOrientation(orientation, orientationFlags);
        }
    }

    public void appDoubleTap() {
        nativeAppDoubleTap();
    }

    public void appSingleTap() {
        nativeAppSingleTap();
    }

    public void updateAutoCap() {
        nativeUpdateAutoCap();
    }

    public void notifyInsertionPointUpdate() {
        nativeNotifyInsertionPointUpdate();
    }

    public void notifyCandidatesGone() {
        nativeNotifyCandidatesGone();
    }

    public void notifyCursorMovedFromCandidates() {
        nativeNotifyCursorMovedFromCandidates();
    }

    public String getInterfaceLanguage() {
        return nativeGetInterfaceLanguage();
    }

    public String getSwib() {
        return nativeGetSwib();
    }

    public boolean startTutorial() {
        return nativeStartTutorial();
    }

    public String getTutorialFirstPage() {
        return nativeGetTutorialFirstPage();
    }

    /**
     * The native answers "page,first,last" with the flags as "1" or "0", for example
     * "EnglishUS-Trace,0,0". The button goes to the native as its ordinal (0 prev, 1 next).
     */
    public TutorialPage tutorialOnButtonPress(TutorialDialog.ButtonType button) {
        // A reply with fewer than three comma-separated fields throws
        // ArrayIndexOutOfBoundsException. A flag counts as set only when it is exactly "1".
        // Because the button is sent as its ordinal, reordering the ButtonType constants changes
        // what the core receives.
        String[] parts = nativeTutorialOnButtonPress(button.ordinal()).split(",");
        TutorialPage page = new TutorialPage();
        page.tutorialpage = parts[0];
        page.onFirstPage = parts[1].equals("1");
        page.onLastPage = parts[2].equals("1");
        return page;
    }

    public void stopTutorial() {
        nativeStopTutorial();
    }

    /**
     * A null from the native side marks a missing setting. Debug builds throw, to expose a
     * required index that is absent, while other builds return "".
     */
    public String getSetting(int settingIndex) {
        final String result = nativeGetSettingAsStr(settingIndex);
        if (result == null) {
            if (isDebugVersion) {
                throw new RuntimeException("Invalid settings value index=" + settingIndex + ". Is this setting Optional?");
            }
            return "";
        } else {
            return result;
        }
    }

    /**
     * Returns defaultValue for a missing setting in every build.
     */
    public String getSetting(int settingIndex, String defaultValue) {
        final String result = nativeGetSettingAsStr(settingIndex);
        if (result == null) {
            return defaultValue;
        } else {
            return result;
        }
    }

    /**
     * The native side signals a missing setting by throwing NoSuchFieldException, which becomes
     * defaultValue here.
     */
    public int getOptionalSettingInt(int settingIndex, int defaultValue) {
        try {
            int val = nativeGetSettingAsIntOrBool(settingIndex);
            return val;
        } catch (NoSuchFieldException e) {
            return defaultValue;
        }
    }

    /**
     * A missing setting falls through the empty catch: debug builds throw, and other builds return
     * 0.
     */
    public int getSettingInt(int settingIndex) {
        try {
            int val = nativeGetSettingAsIntOrBool(settingIndex);
            return val;
        } catch (NoSuchFieldException e) {
        }
        if (isDebugVersion) {
            throw new RuntimeException("Invalid settings value index=" + settingIndex + ". Is this setting Optional?");
        } else {
            return 0;
        }
    }

    public int getSettingInt(int settingIndex, int defaultValue) {
        try {
            int val = nativeGetSettingAsIntOrBool(settingIndex);
            return val;
        } catch (NoSuchFieldException e) {
            return defaultValue;
        }
    }

    /**
     * Any nonzero value is true. A missing setting behaves as in getSettingInt(int), so it throws
     * in debug builds.
     */
    public boolean getSettingBool(int settingIndex) {
        final int val = getSettingInt(settingIndex);
        return val != 0;
    }

    /**
     * Any nonzero value is true; defaultValue is used only when the setting is missing.
     */
    public boolean getSettingBool(int settingIndex, boolean defaultValue) {
        try {
            int val = nativeGetSettingAsIntOrBool(settingIndex);
            return val != 0;
        } catch (NoSuchFieldException e) {
            return defaultValue;
        }
    }

    public String getMessageLanguage() {
        return nativeGetMessageLanguage();
    }

    public boolean isLanguageMGD(String languageName) {
        return nativeIsLanguageMGD(languageName);
    }

    /**
     * Uses nativeSetMessageLanguage while SwypeInputMethod.isSelected() reports true, and the Sync
     * variant otherwise.
     */
    public void setMessageLanguage(String lang) {
        if (SwypeInputMethod.isSelected()) {
            nativeSetMessageLanguage(lang);
        } else {
            nativeSetMessageLanguageSync(lang);
        }
    }

    public void updateAutoSpace(boolean applicationCanTrackInsertionPoint) {
        nativeUpdateAutoSpace(applicationCanTrackInsertionPoint);
    }

    public String getLanguageCodeFromName(String languageName) {
        return nativeGetLanguageCodeFromName(languageName);
    }

    public String getDisplayNameFromLanguage(String languageName) {
        return nativeGetDisplayNameFromLanguage(languageName);
    }

    public void dontShowHelpAgain() {
        nativeDontShowHelpAgain();
    }

    public void onUserQueryResult(boolean yesNoOk, int customToken) {
        nativeOnUserQueryResult(yesNoOk, customToken);
    }

    public void addUserWord(String newWord) {
        // addUserWord and the three import methods differ only in the type number and the import
        // flag they pass to nativeAddUserWord.
        nativeAddUserWord(newWord, 5, false);
    }

    public boolean addLanguageToConfigFile(String languageName) {
        return nativeAddLanguageToConfigFile(languageName);
    }

    public boolean removeLanguageFromConfigFile(String languageName) {
        return nativeRemoveLanguageFromConfigFile(languageName);
    }

    public void importDictionaryWord(String newWord) {
        nativeAddUserWord(newWord, 3, true);
    }

    public void importGivenName(String newWord) {
        nativeAddUserWord(newWord, 2, true);
    }

    public void importFamilyName(String newWord) {
        nativeAddUserWord(newWord, 1, true);
    }

    public void deleteUserWord(String word) {
        nativeDeleteUserWord(word);
    }

    public void deleteAllUserWords() {
        nativeDeleteAllUserWords();
    }

    public void findUserWords(String prefix) {
        nativeFindUserWords(prefix);
    }

    public void replaceUserWord(String oldWord, String newWord) {
        nativeReplaceUserWord(oldWord, newWord);
    }

    public void flushUserDatabase() {
        nativeFlushUserDatabase();
    }

    public String getAttributionText() {
        return nativeGetAttributionText();
    }

    public void setLocale(String language, String country) {
        /*
         * Map the language codes Java reports to the codes the native core expects.
         */
        if ("in".equals(language)) {
            language = "id";
        } else if ("iw".equals(language)) {
            language = "he";
        } else if ("ji".equals(language)) {
            language = "yi";
        } else if ("nb".equals(language)) {
            language = "no";
        }

        // Codes not listed above pass through unchanged, and country is never changed. For
        // example, a Locale reporting "iw" reaches the core as "he".
        nativeSetLocale(language, country);
    }

    public String getLanguageForLocale(String locale, String language) {
        return nativeGetLanguageForLocale(locale, language);
    }

    public void switchKeyboardLayout(int nextPageFlag) {
        nativeSwitchKeyboardLayout(nextPageFlag);
    }

    /**
     * The native reply lists all names, then all display names, then all active flags, each group
     * nLanguages long. Example: "A,B,Alpha,Beta,1,0" gives langNames {A, B}, langDisplayNames
     * {Alpha, Beta} and isActive {true, false}. Integer division drops trailing fields when the
     * count is not a multiple of three, and an empty reply splits to one field, which gives
     * zero-length arrays.
     */
    public LanguageList getSupportedLanguages() {
        String rawLanguages = nativeGetSupportedLanguages();
        if (rawLanguages == null) {
            return new LanguageList();
        }
        String[] parts = rawLanguages.split(",");

        int nLanguages = parts.length / 3;
        int inIdx = 0;
        LanguageList lanugages = new LanguageList();

        /* go through and convert all the languages */
        lanugages.langNames = new String[nLanguages];
        for (int i = 0; i < nLanguages; i++) {
            lanugages.langNames[i] = parts[inIdx++];
        }
        /* get all languages display names */
        lanugages.langDisplayNames = new String[nLanguages];
        for (int i = 0; i < nLanguages; i++) {
            lanugages.langDisplayNames[i] = parts[inIdx++];
        }
        /* convert active flag */
        lanugages.isActive = new boolean[nLanguages];
        for (int i = 0; i < nLanguages; i++) {
            String activeFlagString = parts[inIdx++];
            // Only "1" marks a language active.
            lanugages.isActive[i] = (activeFlagString.equals("1") != false);
        }

        return lanugages;
    }

    public void setListOfInactiveLanguages(String listOfinActiveLang) {
        nativeSetListOfInactiveLanguages(listOfinActiveLang);
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any case, and false for null.
     */
    public boolean getParamAsBool(String param) {
        return Boolean.parseBoolean(nativeGetJNIProperty(param));
    }

    /**
     * Returns 0 when the property is missing or not a number; Integer.parseInt throws
     * NumberFormatException for null as well.
     */
    public int getParamAsInt(String param) {
        int result = 0;
        try {
            result = Integer.parseInt(nativeGetJNIProperty(param));
        } catch (NumberFormatException nfe) {

        }

        return result;
    }

    public void notifyNewInputSession() {
        nativeNotifyNewInputSession();
    }

    public void setReturnKeyLabel(String label) {
        nativeSetReturnKeyLabel(label);
    }

    public void setReturnKeyType(int editorInfoImeOptions) {
        nativeSetReturnKeyType(editorInfoImeOptions);
    }

    /**
     * Cached at construction, so this needs no native call.
     */
    public String getVersionString() {
        return version;
    }

    public void refreshKeyboard() {
        nativeRefreshKeyboard();
    }

    public void drawKeyboard(Rect rect) {
        nativeDrawKeyboard(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void checkLicense() {
        nativeCheckLicense();
    }

    /**
     * True only when the native property reads "true" in any case.
     */
    public boolean isRunningTrialBuild() {
        final String value = nativeGetJNIProperty(PARAM_IS_TRIAL_BUILD);
        return Boolean.parseBoolean(value);
    }

    /**
     * Sets the Java-side drawing flag and the core's flag together, so both sides agree on whether
     * key bounds are drawn.
     */
    public void setDebugShowKeyBoundaries(boolean enable) {
        ConfigSetting.DEBUG_DRAW_BOUNDING_RECT = enable;
        nativeSetDebugShowKeyBoundaries(enable);
    }

    public String getActiveDisplayFile(String filePattern) {
        return nativeGetActiveDisplayFile(filePattern);
    }

    /**
     * Suffix appended to the asset name on the second open attempt in both ncbOpenAssetFile and
     * ncbOpenAssetFileFd.
     */
    private static final String COMPRESSED_FILE_EXTENSION = ".mp3";

    /**
     * Returns the handle stored in peer; create treats 0 as failure.
     */
    private native long nativeCreate(int orientation, String keyboardName);

    private native void nativeRelease(long jniPeer);

    private native void nativeOnShowingKeyboard();

    private native void nativeOnHidingKeyboard();

    private native void nativeSetActiveDisplay(int display_no, int widht);

    private native int nativeGetActiveDispaly();

    private native boolean nativeIsDiacritic(int keycode);

    private native void nativePropagateVkc(int vkc, boolean isButtonPress);

    /**
     * Called only from SwypeTimerTask.run while this object's lock is held and peer is nonzero.
     */
    private native void nativeTimerFunction(int timerId);

    private native String nativeGetInterfaceLanguage();

    private native String nativeGetSwib();

    private native void nativeSetHardwareKeyboard(boolean bKeyboardOut);

    private native String nativeGetSettingAsStr(int settingId);

    /**
     * Throws NoSuchFieldException for a missing setting, which the getSetting*Int and Bool methods
     * turn into defaults or debug errors.
     */
    private native int nativeGetSettingAsIntOrBool(int settingId) throws NoSuchFieldException;

    private native String nativeGetTutorialFirstPage();

    private native void nativeSetOrientation(int orientation, int orientationFlags);

    private native void nativeSendMouseData(int mouseAction, int touchEvent, int x, int y, int pathId, long logicTime);

    private native void nativeAppDoubleTap();

    private native void nativeAppSingleTap();

    private native String nativeTutorialOnButtonPress(int choice_idx);

    private native void nativeSwitchKeyboardLayout(int nextPageFlag);

    private native int[] nativeGetKeyboardSize();

    private native int[] nativeGetKeyboardSizeByOrientation(int orientation);

    private native void nativeSetKeyboardHorzPos(int offset);

    private native int nativeGetKeyboardHorzPos();

    private native void nativeSaveSettings(int[] settings);

    private native int[] nativeLoadSettings(int numOfSetting);

    private native void nativeNotifyCandidatesGone();

    private native void nativeNotifyCursorMovedFromCandidates();

    private native void nativeNotifyInsertionPointUpdate();

    private native void nativeUpdateAutoCap();

    private native void nativeUpdateAutoSpace(boolean applicationCanTrackInsertionPoint);

    private native void nativeOnConversionCandidateSelect(int index);

    private native void nativeOnConversionCandidateLongPressed(int index);

    private native void nativeOnConversionSpellingEditTap(int index);

    private native void nativeFinishPendingConversion(boolean bMovedCursor);

    private native void nativeCancelCurrentInputGesture();

    private native String nativeGetLanguageCodeFromName(String languageName);

    private native String nativeGetDisplayNameFromLanguage(String languageName);

    private native void nativeDontShowHelpAgain();

    private native void nativeOnUserQueryResult(boolean yesNoOk, int customToken);

    private native void nativeAddUserWord(String newWord, int typeUserWord, boolean importWord);

    private native boolean nativeAddLanguageToConfigFile(String language);

    private native boolean nativeRemoveLanguageFromConfigFile(String language);

    private native void nativeDeleteUserWord(String word);

    private native void nativeDeleteAllUserWords();

    private native void nativeFindUserWords(String prefix);

    private native void nativeReplaceUserWord(String oldWord, String newWord);

    private native String nativeGetAttributionText();

    private native void nativeFlushUserDatabase();

    private native void nativeSetLocale(String language, String country);

    private native String nativeGetLanguageForLocale(String locale, String language);

    /**
     * Turns the asset's FileDescriptor into the int handle kept in ReadOnlyFileObjectFD;
     * nativeCloseDescriptor releases that handle when the object is closed.
     */
    private native int nativeGetDescriptorFromFD(FileDescriptor fileDescriptor);

    private native void nativeCloseDescriptor(int fd);

    private native String nativeGetSupportedLanguages();

    private native void nativeSetListOfInactiveLanguages(String listOfinActiveLang);

    /**
     * Answers the PARAM_* names, among others. The constructor, getParamAsBool, getParamAsInt and
     * isRunningTrialBuild parse its string result.
     */
    private native String nativeGetJNIProperty(String paramName);

    private native void nativeNotifyNewInputSession();

    private native void nativeSetMessageLanguage(String lang);

    private native void nativeSetMessageLanguageSync(String lang);

    private native String nativeGetMessageLanguage();

    private native boolean nativeIsLanguageMGD(String languageName);

    private native void nativeSetReturnKeyType(int editorInfoImeOptions);

    private native void nativeSetReturnKeyLabel(String label);

    private native boolean nativeStartTutorial();

    private native void nativeStopTutorial();

    private native void nativeRefreshKeyboard();

    private native void nativeDrawKeyboard(int left, int top, int right, int bottom);

    private native void nativeCheckLicense();

    private native void nativeSetDebugShowKeyBoundaries(boolean enable);

    private native String nativeGetActiveDisplayFile(String filePattern);
}
