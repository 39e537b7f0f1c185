package com.solnelio.android.inputmethod;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.solnelio.android.jni.SwypeCore;
import com.solnelio.android.oem.CarrierID;
import com.solnelio.android.security.License;
import com.solnelio.android.service.SwypeConnect;
import com.solnelio.android.settings.SettingsManager;
import com.solnelio.android.util.BitmapCache;
import com.solnelio.android.widget.KeyboardBitmapManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Creates an Application context for detecting changes in the environment.
*/
public class SwypeApplication extends Application implements SwypeCore.LicenseManagerCallback
{
    /**
     * Default paths. updateSystemPaths replaces them from the package's data directory, and the
     * private paths below are derived from NATIVE_DATA_FILE_DIR there.
     */
    public static String NATIVE_LIB_FILE_DIR = "/data/data/com.solnelio.android.inputmethod/lib";
    public static String SYSTEM_NATIVE_LIB_FILE_DIR = "/system/lib";

    /** Native Data FILE Name Information */
    public static String DEFAULT_NATIVE_LIB_FILE_NAME = "libSwypeCore.so";
    public static String NATIVE_LIB_VERSION_FILE_NAME = "libSwypeCore.so";
    public static String NATIVE_DATA_FILE_DIR = "/data/data/com.solnelio.android.inputmethod/swypedata";
    private static String NATIVE_DATA_TUTORIAL_DIR = NATIVE_DATA_FILE_DIR + "/Tutorial";
    private static String NATIVE_DATA_FILE_UDB_DIR = NATIVE_DATA_FILE_DIR + "/udb";

    private static String LICENSE_FILE_ON_FILESYSTEM = NATIVE_DATA_FILE_DIR + "/license.dat";

    /** APK asset File folder. */
    public static final String ASSET_DATA_FILES_FOLDER = "files";
    public static final Uri BASE_HELP_URI = Uri.parse("file:///android_asset/" + ASSET_DATA_FILES_FOLDER + "/");
    public static final Uri NATIVE_DATA_FILE_URI = Uri.parse("file:///data/data/com.solnelio.android.inputmethod/swypedata/");

    /** Swype version, read from the package info. */
    public static String SWYPE_VERSION = "";

    private static final String SWYPE_PREF_KEY_VERSION = "SWYPE_VERSION";
    private static final String INACTIVE_LANGUAGES_LIST_FILE = "inactivelang.txt";
    private static final String LICENSE_FILE = "license.dat";
    private static final String LICENSE_FILE_ON_APK = ASSET_DATA_FILES_FOLDER + "/" + LICENSE_FILE;

    // Suffixes of data files that are replaced when a newer version is installed
    static final String[] FILE_SUFFIX_TO_DELETE = new String[] { ".zdb.le", ".zkb.le", ".htm", ".lst", ".dat", ".ini" };

    private com.solnelio.android.jni.SwypeCore swypeCore;
    private SettingsManager settingsManager;
    /** The license opened for the core; null while none is open. */
    private License license;

    private Handler swypeIMHandler;
    private boolean isSilentMode;
    private boolean isHapticOn;
    private boolean isConnectEnabled = false;
    private int fontFlags;

    protected SwypeConnect connectClient;

    private static final int BITMAP_CACHE_CAPACITY = 2;
    private final BitmapCache choiceWindowBitmapCache = new BitmapCache(BITMAP_CACHE_CAPACITY);
    private final BitmapCache inputWindowBitmapCache = new BitmapCache(BITMAP_CACHE_CAPACITY);

    private static final String DEFAULT_TIP_DURATION = "3";

    private PeriodicTaskRunner taskRunner = new PeriodicTaskRunner();

    private boolean languageChangeFlag;
    private long languageChangeTimestamp;
    private static final long WAIT_TIME_AFTER_LANGUAGE_CHANGE = 1000;

    /**
     * Register an observer to monitor the haptic feedback change in the system settings. The haptic feedback
     * information comes from the phone system settings and is cross referenced with the swype setting for haptic feedback.
     *
     * @param theHandler The handler that will be notified of a setting change.
     *
     * @return The observer that was registered. Must be unregistered when the owning class is destroyed.
     */
    public ContentObserver registerHapticSettingsObserver( final Handler theHandler )
    {
        // onChange runs on theHandler's thread. Descendant URIs are not observed.
        ContentObserver observer = new ContentObserver( theHandler )
            {
                @Override
                public void onChange( boolean theSelfChange )
                {
                    updateHapticSetting();
                }
            };

        ContentResolver resolver = getContentResolver();
        resolver.registerContentObserver( Settings.System.getUriFor( Settings.System.HAPTIC_FEEDBACK_ENABLED ), false, observer );
        return observer;
    }

    /**
     * Register an observer to monitor changes to the "touch tones" setting in the phone system settings.
     *
     * @param theHandler The handler to be notified of a setting change.
     *
     * @return The observer that was registered. Must be unregistered when the owning class is destroyed.
     */
    public ContentObserver registerTouchToneSettingsObserver( final Handler theHandler )
    {
        ContentObserver observer = new ContentObserver( theHandler )
            {
                @Override
                public void onChange( boolean theSelfChange )
                {
                    updateSilentMode();
                }
            };

        ContentResolver resolver = getContentResolver();
        resolver.registerContentObserver( Settings.System.getUriFor( Settings.System.DTMF_TONE_WHEN_DIALING ), false, observer );
        return observer;
    }

    /**
     * Unregister a settings observer.
     *
     * @param theObserver The content observer to be unregistered from the system settings.
     */
    public void unregisterSettingsObserver( ContentObserver theObserver )
    {
        ContentResolver resolver = getContentResolver();
        resolver.unregisterContentObserver( theObserver );
    }

    /**
     * Notifies the application that the application has been started.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The static paths must be updated before the core is created or any directory or license
        // file is touched.
        updateSystemPaths();

        if ( swypeCore == null )
        {
            swypeCore = new com.solnelio.android.jni.SwypeCore( this );
            swypeCore.registgerLicenseCallback( this );
        }
    }

    public com.solnelio.android.jni.SwypeCore getSwypeCore()
    {
        return swypeCore;
    }

    public SettingsManager getSettingsManager()
    {
        if ( settingsManager == null )
        {
            settingsManager = new SettingsManager( this, swypeCore );
        }

        return settingsManager;
    }

    public PeriodicTaskRunner getTaskRunner()
    {
        return taskRunner;
    }

    /**
     * Notifies the application that the device is in low-memory situation.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        KeyboardBitmapManager.clearCache();
    }

    /**
     * Returns a cached bitmap of the given size for the input window (0) or the choice window.
     */
    public Bitmap getBitmap(final int whichWindow, final int width, final int height)
    {
        // The key is the size, for example 480 by 320 gives "480x320". Any whichWindow other than
        // 0 uses the choice cache, and each cache holds 2 entries.
        final String bitmapKey = String.format("%dx%d", width, height);
        final Bitmap tmpBitmap = (whichWindow == 0) ? inputWindowBitmapCache.getBitmap(bitmapKey, width, height) : choiceWindowBitmapCache.getBitmap(bitmapKey, width, height);
        return tmpBitmap;
    }

    ///
    /// The default locale change check.
    ///
    public void checkLocaleChange()
    {
        checkLocaleChange(false);
    }

    /**
     * This method allows the check of the locale from the top level.
     */
    public synchronized void checkLocaleChange(boolean BackFlag)
    {
        // get current locale settings from Java runtime
        Locale l = Locale.getDefault();
        // Format is language-country, for example "en-US". A locale without a country gives "en-".
        String localeString = l.getLanguage() + "-" + l.getCountry();
        // This is read before setLocale, so the language that was active before the locale change
        // is the one verified below.
        String curLangName = swypeCore.getMessageLanguage();

        // get previous locale string from persistent storage
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A forced check or a missing stored locale always re-evaluates. Otherwise only a locale
        // string different from the stored one does.
        if ( !settings.contains( "LastLocale" ) || BackFlag )
        {
            BackFlag = true;
        }
        else
        {
        	BackFlag = false;

        	// No Back flag, compare the last locale
            String lastLocaleString = settings.getString("LastLocale", null);
            if (lastLocaleString == null || !lastLocaleString.equals(localeString))
            {
                BackFlag = true;
            }
        }

        // Re-evaluate the language when the locale has changed or a check is forced.
        if ( BackFlag )
        {
            // Set last locale string in persistent storage.
            SharedPreferences.Editor editor = settings.edit();
            editor.remove( "LastLocale" );
            editor.putString( "LastLocale", localeString );
            editor.commit();

            swypeCore.setLocale( l.getLanguage(), l.getCountry() );

            // Evaluate whether the current language is still among the supported languages.
            languageChangeFlag = true;
			if ( connectClient != null )
			{
				connectClient.setLocale( l.getLanguage() );
			}
            // When the core has no current language, no fallback is chosen. The locale is still
            // stored, so later calls without a locale change skip this.
            if (curLangName != null)
            {
            	// post verification.
            	SwypeCore.LanguageList languages = swypeCore.getSupportedLanguages();
	            // A copy is passed because setNextAppropriateLanguage may mark an entry active in
	            // the status array.
	            Boolean[] status = new Boolean[languages.isActive.length];
	            for ( int i=0; i<languages.isActive.length; i++ )
	            {
	            	status[i] = languages.isActive[i];
	            }
	            setNextAppropriateLanguage(curLangName, languages.langNames, status);
	        }
        }
    }

    /**
     * Set the next appropriate language internally. Accepts an active language list.
     *
     * @param theLangName The language name.
     */
    private synchronized void setNextAppropriateLanguage( String theLangName, String[] theFullList, Boolean[] theStatusList )
    {
    	// theFullList and theStatusList are parallel arrays. theStatusList must be at least as
    	// long as theFullList, or the indexed reads throw.
    	boolean changed = false;

    	// post verification.
        if (theFullList != null && theFullList.length > 0)
        {
        	String firstActiveLang = null;
            boolean langFound = false;
            // The loop stops at a match, so firstActiveLang covers the whole list only when the
            // language is not found. That is the only case that reads it.
            for ( int j=0; j<theFullList.length; j++ )
            {
            	if ( firstActiveLang == null && theStatusList[j] )
            	{
            		firstActiveLang = theFullList[j];
            	}

            	// A language counts as found even if it is inactive. It is then kept unchanged,
            	// and only the broadcast below happens.
            	if ( theFullList[j].equals(theLangName) )
            	{
	                langFound = true;
	                break;
	        	}
            }

            if ( !langFound )
            {
                Locale l = Locale.getDefault();
                String localeLangName = swypeCore.getLanguageForLocale(l.getLanguage(), l.getCountry());
                boolean foundLocaleLanguageActive = false;
                boolean foundLocaleLanguage = false;
                for (int i=0; i < theFullList.length; i++)
                {
                	if (theFullList[i].equals(localeLangName))
                	{
                        foundLocaleLanguage = true;
                        foundLocaleLanguageActive = theStatusList[i];
                        break;
                	}
                }

                // Outcomes: an active locale language is chosen with changed false. Otherwise the
                // first active language is chosen. If nothing is active and the locale language is
                // absent, the first list entry is chosen. If nothing is active and the locale
                // language is present, it is chosen with changed false.
                if (!foundLocaleLanguageActive && firstActiveLang != null)
                {
                    // Fall back to the first active language
                    theLangName = firstActiveLang;
                    changed = true;
                }
                else if (!foundLocaleLanguage && !foundLocaleLanguageActive)
                {
                    // Just pick the first available one
                    theLangName = theFullList[0];
                    changed = true;
                }
                else
                {
                    theLangName = localeLangName;
                }

                setMessageLanguage( theLangName );
            }

            // Only a fallback choice is marked active and rewrites the inactive list. Example:
            // list [A,B,C] with status [F,F,T] and A chosen gives "B". This writes into
            // theStatusList, so callers pass a copy.
            if ( changed )
            {
            	StringBuffer inactivelist = new StringBuffer();

                for ( int k=0; k<theFullList.length; k++ )
                {
                	if ( theLangName.equals(theFullList[k]) )
                	{
                		theStatusList[k] = true;
                	}

                	if ( !theStatusList[k] )
                	{
                		if( inactivelist.length() > 0 )
                		{
                			inactivelist.append(",");
                		}

                		inactivelist.append(theFullList[k]);
                	}
                }

                swypeCore.setListOfInactiveLanguages(inactivelist.toString());
            }
        }

        // This broadcast runs even when the list is null or empty and no language was set.
        broadcastCurrentLanguage();
    }


    public synchronized void validateActiveLanguage(final String[] theActiveNameList)
    {
    	// post verification.
        boolean langFound = false;
        String langName = swypeCore.getMessageLanguage();
        for ( int i=0; i<theActiveNameList.length; i++ )
        {
        	if ( theActiveNameList[i].equals(langName) )
        	{
                langFound = true;
                break;
        	}
        }

        // Nothing is re-evaluated when the current language is absent from the given list.
        if ( langFound )
        {
            SwypeCore.LanguageList languages = swypeCore.getSupportedLanguages();
            ArrayList<String> activenames = new ArrayList<String>();
            ArrayList<Boolean> activestatus = new ArrayList<Boolean>();
            for ( int i=0; i<theActiveNameList.length; i++ )
            {
                // The scan runs from the end, so if a name appears twice among the supported
                // languages, the last entry's status is used. Names the core does not support are
                // dropped.
                for ( int j=languages.langNames.length-1; j>=0; j-- )
                {
                	if ( languages.langNames[j].equals(theActiveNameList[i]) )
                	{
                		activenames.add(languages.langNames[j]);
                		activestatus.add(languages.isActive[j]);
                		break;
                	}
                }
	        }

	        // The reduced list keeps the order of theActiveNameList. If the current language is
	        // not supported by the core, it drops out here and a fallback is chosen.
	        setNextAppropriateLanguage( langName, activenames.toArray(new String[0]), activestatus.toArray(new Boolean[0]));
        }
    }

    /**
     * Get the current message language.
     *
     * @return The current message language.
     */
    public String getMessageLanguage( boolean retry )
    {
        String langName = swypeCore.getMessageLanguage();

        // The retry runs only the default check. If the locale is unchanged and already stored,
        // nothing is re-evaluated, and the result can still be null.
        if ( langName == null && retry)
        {
            checkLocaleChange();
            langName = swypeCore.getMessageLanguage();
        }

        return langName;
    }

    /**
     * Set the current message language.
     *
     * @param theLangName The language name.
     */
    public synchronized void setMessageLanguage( final String theLangName )
    {
        languageChangeFlag = true;
        swypeCore.setMessageLanguage( theLangName );
        broadcastCurrentLanguage(theLangName);
    }

    /**
     * Sets the main handler used for communication between activities and the IME.
     *
     * @param theHandler The handler to set.
     */
    public void setHandler( Handler theHandler )
    {
        swypeIMHandler = theHandler;
    }

    /**
     * Retrieves the main handler.
     *
     * @return The main Swype handler.
     */
    public Handler getHandler()
    {
        return swypeIMHandler;
    }

    /**
     * Checks to see if the system is currently in silent mode.
     *
     * @return True if the system is in silent mode, false otherwise.
     */
    public boolean isSilentMode()
    {
        return isSilentMode;
    }

    /**
     * Updates the silent mode from the system settings.
     *
     * @return true if in silent mode. False otherwise.
     */
    public synchronized boolean updateSilentMode()
    {
        try
        {
            // A tone setting of 0 means silent. A missing setting counts as not silent.
            isSilentMode = Settings.System.getInt( this.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING ) == 0;
        }
        catch ( Settings.SettingNotFoundException theException )
        {
            isSilentMode = false;
        }

        return isSilentMode;
    }

    /**
     * @return true if haptic feedback is on
     */
    public boolean isHapticOn()
    {
        return isHapticOn;
    }

    /**
     * Updates the haptic feedback setting.
     *
     * @return True if haptic feedback is on. False otherwise.
     */
    public synchronized boolean updateHapticSetting()
    {
        try
        {
            isHapticOn = Settings.System.getInt( this.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED ) != 0;
            com.solnelio.android.jni.SwypeCore core = this.getSwypeCore();
            if(isHapticOn)
            {
                // Haptic feedback is on only if both the system setting and the core's own setting
                // 86 are on.
                isHapticOn = core.getSettingBool( 86 );
            }
        }
        catch ( Resources.NotFoundException e )
        {
            // keep the current value
        }
        catch ( Settings.SettingNotFoundException e )
        {
            isHapticOn = false;
        }

        return isHapticOn;
    }

    /**
     * Initialize setting values.
     */
    public void initSettings()
    {
        // The settings are read here only while no handler is set.
        if ( swypeIMHandler == null )
        {
            updateHapticSetting();
            updateSilentMode();
        }
    }

    /**
     * Method to hide the keyboard using the hide keyboard define.
     */
    public void hideKeyboard()
    {
        if ( swypeIMHandler != null )
        {
            swypeIMHandler.sendEmptyMessage( SwypeInputMethod.MESSAGE_REQUEST_HIDE_SELF );
        }
    }

    /**
     * Updates the system path Strings based on the current package settings.
     */
    protected void updateSystemPaths()
    {
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
            SWYPE_VERSION = packageInfo.versionName;
            // This name is used to spare the current-version library in cleanupOldFiles.
            NATIVE_LIB_VERSION_FILE_NAME = "libSwypeCore." + SWYPE_VERSION + ".so";
            NATIVE_LIB_FILE_DIR = getApplicationInfo().dataDir + "/lib";
            NATIVE_DATA_FILE_DIR = getApplicationInfo().dataDir + "/swypedata";
        }
        catch ( Exception e )
        {
            Log.e( "Swype", "Error loading package data: " + e.getMessage() );
        }

        // Update the following paths with the new package
        NATIVE_DATA_TUTORIAL_DIR = NATIVE_DATA_FILE_DIR + "/Tutorial";
        NATIVE_DATA_FILE_UDB_DIR = NATIVE_DATA_FILE_DIR + "/udb";
        LICENSE_FILE_ON_FILESYSTEM = NATIVE_DATA_FILE_DIR + "/" + LICENSE_FILE;
    }

    /**
     * Initializes the directories that Swype uses.
     */
    public synchronized void initializeDirectories()
    {
        File source = new File( NATIVE_DATA_FILE_DIR );

        if ( !source.exists() )
        {
            source.mkdir();
        }
        else
        {
            // The version check and cleanup run only when the data directory already existed. A
            // fresh directory has nothing to clean, and the stored version is not written in that
            // case.
            if ( checkIsSwypeVersionNewer() )
            {
                cleanupOldFiles();
            }
        }

        // The data directory must exist before this subdirectory, because mkdir does not create
        // parents.
        source = new File( NATIVE_DATA_FILE_UDB_DIR );

        if ( !source.exists() )
        {
            source.mkdir();
        }

        // Files under udb are not touched by cleanupOldFiles. The user's inactive-language list
        // therefore survives upgrades, and the asset copy is seeded only when the file is missing.
        File inactivelangsrc = new File( NATIVE_DATA_FILE_UDB_DIR, INACTIVE_LANGUAGES_LIST_FILE );
        if ( !inactivelangsrc.exists() )
        {
            byte[] data = getAPKFileContents( ASSET_DATA_FILES_FOLDER + "/" + INACTIVE_LANGUAGES_LIST_FILE );
            if (data != null)
            {
                writeDataToFile( NATIVE_DATA_FILE_UDB_DIR, INACTIVE_LANGUAGES_LIST_FILE, data );
            }
        }
    }

    /**
     * Writes the given data to a file in the given folder.
     *
     * @param theFolderName The name of the folder to write to.
     * @param theOutFileName The output file name.
     * @param theData The data to write.
     *
     * @return True if successful. False otherwise.
     */
    public boolean writeDataToFile( final String theFolderName, final String theOutFileName, byte[] theData )
    {
        boolean success = false;

        FileOutputStream outputStream = null;

        try
        {
            // Any existing file is overwritten. The method returns false on IOException.
            outputStream = new FileOutputStream( new File( theFolderName, theOutFileName ) );
            outputStream.write( theData );
            outputStream.flush();
            outputStream.close();
            success = true;
        }
        catch ( IOException theException )
        {
            theException.printStackTrace();
        }
        finally
        {
            if ( outputStream != null )
            {
                try
                {
                    outputStream.close();
                }
                catch ( IOException e )
                {
                }
            }
        }

        return success;
    }

    /**
     * Removes files with the suffix in FILE_SUFFIX_TO_DELETE that need to be replaced when the
     * version number is updated.
     */
    public synchronized void cleanupOldFiles()
    {
        File source = new File( NATIVE_DATA_FILE_DIR );

        if ( source.exists() )
        {
            // get the list of files in the data folder
            String[] files = source.list();

            if ( files != null )
            {
                // Delete the files with a matching suffix, keeping the license of a trial build
                final int size = files.length;
                for ( int k = 0; k < size; ++k )
                {
                    String s = files[k];
                    for ( final String suffixToDelete : FILE_SUFFIX_TO_DELETE )
                    {
                        // license.dat matches the ".dat" suffix. It is deleted on upgrade except
                        // in a trial build, where it is kept.
                        if ( s.endsWith( suffixToDelete ) && !(swypeCore.isRunningTrialBuild() && s.equals( LICENSE_FILE ) ))
                        {
                            File f = new File( NATIVE_DATA_FILE_DIR, s );
                            f.delete();
                        }
                    }
                }
            }
            else
            {
                // list() returns null when the path is not a readable directory, and that path is
                // then deleted.
                source.delete();
            }

            // Delete any Tutorial files
            source = new File( NATIVE_DATA_TUTORIAL_DIR );
            if ( source.exists() )
            {
                // get the list of files in the Tutorial folder
                String[] tutorialFiles = source.list();

                final int size = tutorialFiles.length;
                for ( int k = 0; k < size; ++k )
                {
                    String s = tutorialFiles[k];
                    File f = new File( source, s );
                    f.delete();
                }

                source.delete();
            }

            // Delete native libraries of other versions
            source = new File( NATIVE_LIB_FILE_DIR );
            if ( source.exists() && source.canWrite() )
            {
                // get the list of files in the lib folder
                String[] libFiles = source.list();

                final int size = libFiles.length;
                for ( int k = 0; k < size; ++k )
                {
                    String filename = libFiles[k];

                    // Only other-version core libraries are removed. With versionName "3.1",
                    // libSwypeCore.so and libSwypeCore.3.1.so stay and libSwypeCore.3.0.so is
                    // deleted.
                    if (filename != null
                            && filename.length() > 0
                            && !DEFAULT_NATIVE_LIB_FILE_NAME.equalsIgnoreCase(filename)
                            && !NATIVE_LIB_VERSION_FILE_NAME.equalsIgnoreCase(filename)
                            && filename.endsWith(".so")
                            && filename.startsWith("libSwypeCore.") )
                    {
                        try
                        {
                            File f = new File( source, filename );
                            f.delete();
                        }
                        catch (SecurityException e)
                        {
                            Log.e("Swype", "Permission Error removing file: " + e.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the license from the file system, or from the apk if that fails. If neither is valid,
     * a license is requested through Connect.
     * @return True if valid license has been found.
     */
    @Override
    public boolean openLicense()
    {
        // The file system license is tried first and the APK license second. A valid license
        // marked DISABLED returns false without trying the next source or requesting a license.
        // Connect is asked only when both sources fail to parse or validate.
        boolean status = false;
        byte[] data = getLicenseDigest( false );

        if ( isValidLicense( data ) )
        {
            String device_status = license.getProperty( "DEVICE_STATUS" );
            if ( device_status == null || !"DISABLED".equals(device_status) )
            {
                status = true;
            }
        }
        else
        {
            data = getLicenseDigest( true );
            if ( isValidLicense( data ) )
            {
                String device_status = license.getProperty( "DEVICE_STATUS" );
                if ( device_status == null || !"DISABLED".equals(device_status) )
                {
                    status = true;
                }
            }
            else
            {
                if (connectClient != null && isConnectEnabled)
                {
                    connectClient.requestLicense();
                }
            }
        }

        return status;
    }

    private boolean isValidLicense( final byte[] theDigest )
    {
        boolean result = false;

        if ( theDigest != null )
        {
            // Side effect: the license field used by getLicenseValue and closeLicense is replaced
            // by whatever parsed, valid or not. A null digest leaves it unchanged.
            license = License.createFromDigest( theDigest );
            result = license != null && license.isValid( this );
        }
        return result;
    }

    /**
     * This parses its own copy and leaves the license field untouched. The source order and the
     * DISABLED rule match openLicense.
     */
    public License getLicense()
    {
        byte[] digest = getLicenseDigest( false );
        License license = License.createFromDigest( digest );

        if ( license != null && license.isValid( this ) )
        {
            String device_status = license.getProperty( "DEVICE_STATUS" );
            if ( device_status != null && "DISABLED".equals(device_status) )
            {
                license = null;
            }
        }
        else
        {
            digest = getLicenseDigest( true );
            license = License.createFromDigest( digest );

            if ( license != null && license.isValid( this ) )
            {
                String device_status = license.getProperty( "DEVICE_STATUS" );
                if ( device_status != null && "DISABLED".equals(device_status) )
                {
                    license = null;
                }
            }
            else
            {
                license = null;
            }
        }

        return license;
    }

    /**
     * Releases resources for the license manager.
     */
    @Override
    public void closeLicense()
    {
        if ( license != null )
        {
            license.onDestroy( this );
            license = null;
        }
    }

    /**
     * Retrieves a property of the open license.
     *
     * @param aPreferenceName The name of the property.
     * @return The property value, or null if no license is open.
     */
    @Override
    public String getLicenseValue( String aPreferenceName )
    {
        String value = null;

        if ( license != null )
        {
            value = license.getProperty( aPreferenceName );
        }

        return value;
    }

    /**
     * Retrieves the contents of a file located in the apk from the asset folder.
     *
     * @param theFile The name of the file to retrieve.
     * @return A byte array representing the file.
     */
    public byte[] getAPKFileContents(final String theFile)
    {
        try
        {
            InputStream is = getAssets().open(theFile);
            try
            {
                // The size comes from available() and the bytes are read in one call. A missing
                // asset returns null.
                byte[] data = new byte[ is.available() ];
                is.read( data );
                return data;
            }
            finally
            {
                is.close();
            }
        }
        catch ( IOException e )
        {
            return null;
        }
    }

    /**
     * Retrieves the license digest as a byte array.
     *
     * @param isFromAPK  Where to load the license from: if true, will load it from
     * 					the apk; if false, from file system
     *
     * @return A byte[] representing the file requested. null if no license is found.
     */
    public byte[] getLicenseDigest( final boolean isFromAPK )
    {
        byte[] data = isFromAPK ? getAPKFileContents(LICENSE_FILE_ON_APK)
                                : getLicenseFromFileSystem( null );
        return data;
    }

    /**
     * Loads a license file from the file system as a byte array.
     *
     * @param theFilePath
     *            the name of the file to open; the default license file if null
     *
     * @return A byte[] representing the file requested. null if no license is
     *         found.
     */
    public byte[] getLicenseFromFileSystem( String theFilePath )
    {
        if ( theFilePath == null )
        {
            theFilePath = LICENSE_FILE_ON_FILESYSTEM;
        }

        FileInputStream licenseStream = null;

        try
        {
            File f = new File( theFilePath );
            licenseStream = new FileInputStream( f );
            int size = licenseStream.available();

            // An empty license file is treated like a missing one and yields null.
            if ( size > 0 )
            {
                byte[] data = new byte[ size ];
                licenseStream.read( data );

                return data;
            }
        }
        catch ( IOException e )
        {
            return null;
        }
        finally
        {
            if ( licenseStream != null )
            {
                try
                {
                    licenseStream.close();
                }
                catch ( IOException e )
                {
                }
            }
        }

        return null;
    }

    public boolean replaceLicense(final File aNewLicenseFile)
    {
        File oldLicenseFile = new File(LICENSE_FILE_ON_FILESYSTEM);

        // renameTo overwrites the installed license only where the platform allows it, and returns
        // false across file systems. The core rechecks the license only after a successful rename.
        boolean isNewLicenseRenamed = aNewLicenseFile.renameTo(oldLicenseFile);

        if (isNewLicenseRenamed)
        {
            swypeCore.checkLicense();
        }

        return isNewLicenseRenamed;
    }

    private boolean checkIsSwypeVersionNewer()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( this );
        boolean newSwypeVersion = false;

        // Get the current Swype version information
        String curSwypeVersionStr = swypeCore.getVersionString();

        // An unreadable version is stored as "0", so any real version read later compares higher
        // and triggers a cleanup.
        if ( curSwypeVersionStr == null )
        {
            Log.e( "Swype", "Unable to get installed Swype version!" );
            curSwypeVersionStr = "0";
        }

        // the version stored at the last check
        String swypeVersionStr = settings.getString( SWYPE_PREF_KEY_VERSION, null );

        // No stored version counts as newer, so the first check on an existing directory always
        // cleans up.
        if ( swypeVersionStr == null )
        {
            newSwypeVersion = true;
        }
        else if ( curSwypeVersionStr != null && compareVersionStr( swypeVersionStr, curSwypeVersionStr, 2 ) < 0 )
        {
            // newer version found
            Log.d( "Swype", "New Swype version detected..." );
            Log.d( "Swype", "Old version: " + swypeVersionStr );
            Log.d( "Swype", "New version: " + curSwypeVersionStr );
            newSwypeVersion = true;
        }

        // The stored version is rewritten only when it rises. After a downgrade it keeps the
        // higher value, and no cleanup runs until that value is passed.
        if ( newSwypeVersion )
        {
            // store off the new version
            SharedPreferences.Editor editor = settings.edit();
            editor.putString( SWYPE_PREF_KEY_VERSION, curSwypeVersionStr );
            editor.commit();
        }

        return newSwypeVersion;
    }

    public void broadcastCurrentLanguage()
    {
        broadcastCurrentLanguage(swypeCore.getMessageLanguage());
    }

    private void broadcastCurrentLanguage(final String langName)
    {
        // The message is dropped silently when there is no handler or the core has no code for the
        // name.
        if (langName != null && swypeIMHandler != null)
        {
            final String currentLangCode = swypeCore.getLanguageCodeFromName(langName);
            if ( currentLangCode != null )
            {
                swypeIMHandler.obtainMessage(SwypeInputMethod.MESSAGE_BROADCAST_CURRENT_LANGUAGE, currentLangCode).sendToTarget();
            }
        }
    }

    /**
     * Compares two version strings.
     *
     * @param versionToCheckAgainst The first version string.
     * @param newVersion The second version string.
     * @param dotDepth The maximum depth into a version string with "." delimiters to compare. A typical version string uses one
     *        "." delimiter (such as "7.2" means depth level 2).
     *
     * @return an integer < 0 if versionToCheckAgainst is lower than newVersion, 0 if versions are identical, and > 0 if
     *         versionToCheckAgainst is higher than newVersion.
     */
    public static int compareVersionStr( String versionToCheckAgainst, String newVersion, int dotDepth )
    {
        String[] equiv = versionToCheckAgainst.split( "\\." );
        String[] newVer = newVersion.split( "\\." );
        int ret = 0;
        int equivDepth = Math.min( equiv.length, dotDepth );
        int newDepth = Math.min( newVer.length, dotDepth );
        int minDepth = Math.min( equivDepth, newDepth );

        // The first dotDepth parts are compared numerically, so "7.10" is higher than "7.9".
        // Example with depth 2: "7.2.1" against "7.3" compares 7 with 7 and then 2 with 3, giving
        // a negative result. Every compared part must be a plain decimal integer, or
        // Integer.valueOf throws NumberFormatException.
        for ( int i = 0; i < minDepth; ++i )
        {
            int oldComp = Integer.valueOf( equiv[i] );
            int newComp = Integer.valueOf( newVer[i] );
            ret = Integer.valueOf( oldComp ).compareTo( newComp );

            if ( ret != 0 )
            {
                break;
            }
        }

        // When all the shared parts match, the string with more parts counts as higher. "7"
        // against "7.0" gives 1 - 2 = -1, even though the extra part is zero. Parts past dotDepth
        // are ignored, so "7.2.9" against "7.2.1" at depth 2 gives 0.
        if ( ret == 0 )
        {
            ret = equivDepth - newDepth;
        }

        return ret;
    }

    /**
     * Query the system's "airplane mode"
     *
     * @return		true if airplane mode is on
     */
    public boolean isInAirplaneMode()
    {
        // A missing setting defaults to 0, which means off.
        return (Settings.System.getInt(getContentResolver(), (Settings.System.AIRPLANE_MODE_ON), 0) == 1);
    }

    /**
     * Query whether network (wifi or mobile) access is available
     *
     * @return		true if the network is available
     */
    public boolean isNetworkUp()
    {
        ConnectivityManager cmgr = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );

        // Wi-Fi is checked before mobile, and other network types are ignored. Only CONNECTED
        // counts, not CONNECTING.
        boolean up = (isUp( cmgr.getNetworkInfo( ConnectivityManager.TYPE_WIFI ) ));

        if ( !up )
        {
            up = isUp( cmgr.getNetworkInfo( ConnectivityManager.TYPE_MOBILE ) );
        }

        return up;
    }

    private static boolean isUp(final NetworkInfo theNetworkInfo)
    {
        return theNetworkInfo != null && theNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    ///
    /// Return true if cancel button always shown on the screen.
    ///
    public boolean alwaysShowCancelInHelp()
    {
        boolean alwaysshowcancel = false;
        if (swypeCore == null)
        {
            return alwaysshowcancel;
        }

        // Returns true only when setting 104 maps to that CarrierID constant, and false when the
        // core is not created yet.
        CarrierID carrierID = CarrierID.fromString( swypeCore.getSetting( 104 ) );
        if ( carrierID != null && carrierID == CarrierID.T_MOBILE_USA )
        {
            alwaysshowcancel = true;
        }
        return alwaysshowcancel;
    }

    public void onInputMethodCreate(SwypeInputMethod inputMethodService)
    {
        // A new client is created on every call. Its locale starts from the default locale, and
        // checkLocaleChange updates it later.
        isConnectEnabled = SwypeConnect.isAvailable(getApplicationContext());
        if (isConnectEnabled)
        {
            connectClient = new SwypeConnect(inputMethodService);
            connectClient.setLocale( java.util.Locale.getDefault().getLanguage() );
            connectClient.bind();
        }
    }

    public void onInputMethodDestroy()
    {
        choiceWindowBitmapCache.clear();
        inputWindowBitmapCache.clear();

        // The caches and the open license are released here. The client is unbound but kept, and
        // it is disabled through the flag.
        closeLicense();
        isConnectEnabled = false;
        if (connectClient != null)
        {
            connectClient.unbind();
        }
    }

    /**
     * This function returns true if the device is Android 3.X
     * This is used to allow the 3.x specific code path in the
     * same release.
     *
     * @return true if running Android 3.X.
     */
    public boolean isHoneycomb()
    {
    	// API levels 11 to 13 are the 3.x releases.
    	return android.os.Build.VERSION.SDK_INT == 11
			|| android.os.Build.VERSION.SDK_INT == 12
			|| android.os.Build.VERSION.SDK_INT == 13;
    }

    /**
     * This function returns true if the device is Android 3.X or greater
     * @return true if running Android 3.X or greater
     */
    public boolean isHoneycombOrGreater()
    {
	return (android.os.Build.VERSION.SDK_INT >= 11);
    }

    public boolean isConnect()
    {
   		return isConnectEnabled;
    }

    public boolean isConnectBound()
    {
   		// All Connect access is gated by isConnectEnabled. After onInputMethodDestroy clears it,
   		// these return false or null even though connectClient is still set.
   		return (connectClient != null && isConnectEnabled) ? connectClient.isEnabled() : false;
    }

    public SwypeConnect getConnect()
    {
    	return (connectClient != null && isConnectEnabled) ? connectClient : null;
    }

    public void sendConnectMessage(int msg)
    {
        if (connectClient != null && isConnectEnabled)
        {
		// Integer.MIN_VALUE fills arg1 and arg2 when the caller gives none.
		connectClient.sendConnectMessage(msg, null, Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
    }

    public void sendConnectMessage(int msg, String text)
    {
        if (connectClient != null && isConnectEnabled)
        {
		connectClient.sendConnectMessage(msg, text, Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
    }

    public void sendConnectMessage(int msg, int arg1, int arg2)
    {
        if (connectClient != null && isConnectEnabled)
        {
		connectClient.sendConnectMessage(msg, null, arg1, arg2);
        }
    }

    public void sendConnectMessage(int msg, String text, int arg1, int arg2)
    {
        if (connectClient != null && isConnectEnabled)
        {
		connectClient.sendConnectMessage(msg, text, arg1, arg2);
        }
    }

    public void sendConnectMessage(Message msg)
    {
        if (connectClient != null && isConnectEnabled)
        {
		connectClient.sendConnectMessage(msg);
        }
    }

    public void cancelLanguageDownload(final String language)
    {
        sendConnectMessage(118, language);
    }

    public void sendToastMessage( final String msg)
    {
        if (swypeIMHandler != null)
        {
            Message m = swypeIMHandler.obtainMessage(SwypeInputMethod.MESSAGE_SHOW_TIP);
            // The payload is the text plus a duration string, which is always "3" here.
            m.obj = new String[] { msg, DEFAULT_TIP_DURATION };
            swypeIMHandler.sendMessage(m);
        }

    }

	public boolean isApplyingFakeBoldFont() {
		// Bits 1 and 2 are independent, so both can be set at once.
		return ( fontFlags & 1 ) != 0;
	}

	public boolean isForcingNonBoldFont() {
		return ( fontFlags & 2 ) != 0;
	}

	public void setFontFlags(int fontFlags) {
		this.fontFlags = fontFlags;
	}


	/**
	 * Tells whether a language change happened recently, so that
	 * actions related to the language change may be skipped.
	 *
	 * A language change counts as recent for 1s after it is first noticed here.
	 */
	public boolean recentLanguageChange() {
		long now = SystemClock.uptimeMillis();
		// The flag is consumed on the first call, so the 1000 ms window starts when a change is
		// first noticed here, not when it happened. A change noticed 5 s late still reports true
		// for 1 s after that.
		if ( languageChangeFlag ) {
			// record the time the language change was first noticed
			languageChangeTimestamp = now;
			languageChangeFlag = false;
		}

	    // uptimeMillis does not advance in deep sleep, so sleep time does not shorten the window.
	    long deltaFromLastLanguageChangeToNow = now - languageChangeTimestamp;
	    return deltaFromLastLanguageChangeToNow < WAIT_TIME_AFTER_LANGUAGE_CHANGE;
    }

    /**
     * Check to see if the file exists in an APK's assets dir.  If
     * so return true a false otherwise.
     *
     * @param fileName - The name of the file to check
     * @return True or False
     */
    public boolean isInAssets (String fileName)
    {
        Context appContext = getApplicationContext();
        if (appContext == null)
        {
            return false;
        }

        AssetManager mgr = appContext.getAssets();
        if (mgr == null)
        {
            return false;
        }

        InputStream open_file = null;
        boolean bFileExist = false;

        try
        {
            // Any failure to open counts as absent. A stream that did open is closed before
            // returning.
            open_file = mgr.open(fileName);
            bFileExist = true;
        }
        catch (Exception e)
        {
            bFileExist = false;
        }
        finally
        {
            try
            {
                if (open_file != null)
                {
                    open_file.close();
                }
            }
            catch (Exception e)
            {
                // Nothing to do here, just trying to close the file if it's open
            }
        }

        return bFileExist;
    }
}
