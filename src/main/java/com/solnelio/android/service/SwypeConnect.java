/*
 * Links the keyboard application to a separate Connect service over Android Messenger IPC. bind()
 * resolves the client class and binds to it. Outgoing requests go through sendConnectMessage,
 * which queues any message it cannot deliver, and processQueuedMessages flushes that queue after
 * each connection. Replies from the service reach IncomingHandler, which forwards them through a
 * weak reference to handleMessage. There each host code is answered with data from the core
 * engine, the license or the installer, or turned into a broadcast. Static helpers read language,
 * download and upgrade state from preferences and test network connectivity for callers that hold
 * no binding.
 */
package com.solnelio.android.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;

import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.jni.SwypeCore;
import com.solnelio.android.langpack.Installer;
import com.solnelio.android.security.License;
import com.solnelio.android.util.FilePreference;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Each instance holds one binding. isConnectEnabled, mConnectBound, mServiceRegistered,
 * mSendMessenger and the message queue are shared between the send path and the service callbacks.
 */
public class SwypeConnect {
    public static final String INSTALLED_LANGUAGES_COUNT_PREF = "LANGUAGES_COUNT";
    public static final String LANGUAGES_AVAILABLE_PREF = "LANGUAGES_AVAILABLE_DL";
    public static final String ENABLE_DATA_CONNECTION_PREF = "ENABLE_DATA_CONNECTION_PREF";

	public static final String DOWNLOAD_LIST_STATE_PREF = "DOWNLOAD_LIST_STATE";
	/**
	 * Values stored under DOWNLOAD_LIST_STATE_PREF. isLanguageListReady treats any stored value
	 * other than UNKNOWN as ready.
	 */
	public static final int DOWNLOAD_LIST_STATE_UNKNOWN = 0;
	public static final int DOWNLOAD_LIST_STATE_AVAILABLE = 1;
	public static final int DOWNLOAD_LIST_STATE_NONE = 2;

	/**
	 * Status strings stored per language in the download status list that getLanguagesStatus
	 * filters on. QUEUED, DOWNLOADING and INSTALLING count as downloading, INSTALLED as installed
	 * and REMOVED as being removed.
	 */
	public static final String LANGUAGE_STATUS_QUEUED = "LANGUAGE_STATUS_QUEUED";
	public static final String LANGUAGE_STATUS_DOWNLOADING = "LANGUAGE_STATUS_DOWNLOADING";
	public static final String LANGUAGE_STATUS_INSTALLING = "LANGUAGE_STATUS_INSTALLING";
	public static final String LANGUAGE_STATUS_INSTALLED = "LANGUAGE_STATUS_INSTALLED";
	public static final String LANGUAGE_STATUS_REMOVED = "LANGUAGE_STATUS_REMOVED";
	public static final String LANGUAGE_REMOVING_LIST_PREF = "LANGUAGE_REMOVING_LIST_PREF";


    public static final IntentFilter refreshFilter = new IntentFilter("com.solnelio.android.connect.Refresh");



	/**
	 * Codes sent to the Connect service as Message.what. MESSAGE_LAST is the highest of them, 122,
	 * and IncomingHandler.stop removes pending messages for every what from 0 up to it.
	 */
	public static final int MESSAGE_CLIENT_REGISTER_CLIENT 			= 100;
	public static final int MESSAGE_CLIENT_UNREGISTER_CLIENT 		= 101;
	public static final int MESSAGE_CLIENT_SEND_STAT_REPORTING 	    = 102;
	public static final int MESSAGE_CLIENT_SEND_AGGREGATE_REPORTING 	= 103;
	public static final int MESSAGE_CLIENT_SWYPE_VERSION 			= 104;
	public static final int MESSAGE_CLIENT_SET_LICENSE_CHECK_THRESHOLD 	= 105;
	public static final int MESSAGE_CLIENT_SET_LICENSE_EXPIRATION 		= 106;
	public static final int MESSAGE_CLIENT_SET_LICENSE_CHECKSUM 			= 107;
	public static final int MESSAGE_CLIENT_SET_LANGUAGES_AVAILABLE 		= 108;
	public static final int MESSAGE_CLIENT_SET_CURRENT_LOCALE 			= 109;
	public static final int MESSAGE_CLIENT_SET_SWIB 						= 110;
	public static final int MESSAGE_CLIENT_UPGRADE_DOWNLOAD 				= 111;
	public static final int MESSAGE_CLIENT_UPGRADE_INSTALL 				= 112;
	public static final int MESSAGE_CLIENT_GET_MESSAGE_ID 				= 113;
	public static final int MESSAGE_CLIENT_LANGUAGE_FETCH 				= 114;
	public static final int MESSAGE_CLIENT_LANGUAGE_INSTALLED 			= 115;
	public static final int MESSAGE_CLIENT_LANGUAGE_UNINSTALLED 			= 116;
	public static final int MESSAGE_CLIENT_SET_LANGUAGE_DISPLAY_NAMES  	= 117;
	public static final int MESSAGE_CLIENT_CANCEL_LANGUAGE_DOWNLOAD 		= 118;
	public static final int MESSAGE_CLIENT_SET_LICENSE_STATUS 		= 119;
	public static final int MESSAGE_CLIENT_SET_TRIAL_STATUS 			= 120;
    public static final int MESSAGE_CLIENT_SET_REPORTING_STATUS      = 121;

    public static final int MESSAGE_CLIENT_START_IMMEDIDATELY        = 122;


	/**
	 * Messenger for the bound service. It is set in onServiceConnected and cleared on disconnect,
	 * and sendConnectMessage only sends while it is non-null and mConnectBound is true.
	 */
	protected Messenger mSendMessenger = null;

	/**
	 * Codes the service sends back, handled in handleMessage. They run from 73 to 95, below
	 * MESSAGE_LAST, so stop removes these too.
	 */
	public static final int MESSAGE_HOST_GET_LANGUAGES_AVAILABLE 		= 73;
	public static final int MESSAGE_HOST_GET_LICENSE_CHECKSUM   			= 74;
	public static final int MESSAGE_HOST_GET_LICENSE_CHECK_THRESHOLD 	= 75;
	public static final int MESSAGE_HOST_GET_LICENSE_EXPIRATION 			= 76;
	public static final int MESSAGE_HOST_LICENSE_FETCH 					= 77;
	public static final int MESSAGE_HOST_RECEIVE_LICENSE_ACK 			= 78;
	public static final int MESSAGE_HOST_DISPLAY_MESSAGE 				= 79;
	public static final int MESSAGE_HOST_UPGRADE_AVAILABLE 				= 80;
	public static final int MESSAGE_HOST_GET_CURRENT_LOCALE 				= 81;
	public static final int MESSAGE_HOST_GET_SWIB 						= 82;
	public static final int MESSAGE_HOST_RECEIVE_MESSAGE_SET 			= 83;
	public static final int MESSAGE_HOST_UPGRADE_DOWNLOAD_AVAILABLE 		= 84;
	public static final int MESSAGE_HOST_UPGRADE_DOWNLOAD_COMPLETE 		= 85;
	public static final int MESSAGE_HOST_GET_SWYPE_VERSION 				= 86;
	public static final int MESSAGE_HOST_BACKUP_NOW 						= 87;
	public static final int MESSAGE_HOST_LANGUAGE_LIST_AVAILABLE 		= 88;
	public static final int MESSAGE_HOST_LANGUAGE_INSTALL_READY 			= 89;
	public static final int MESSAGE_HOST_LANGUAGE_UNINSTALL 				= 90;
	public static final int MESSAGE_HOST_GET_LANGUAGE_DISPLAY_NAMES 		= 91;
	public static final int MESSAGE_HOST_GET_LICENSE_STATUS       		= 92;
	public static final int MESSAGE_HOST_GET_TRIAL_STATUS       		    = 93;
    public static final int MESSAGE_HOST_GET_REPORTING_STATUS       		= 94;
    public static final int MESSAGE_HOST_CLIENT_START_COMPLETE       		= 95;

    public static final int MESSAGE_LAST									= MESSAGE_CLIENT_START_IMMEDIDATELY;

	public static final String SETTINGS_DOWNLOAD_NOW_PREFERENCE = "upgradeDownloadNowPreference";
	public static final String SETTINGS_INSTALL_NOW_PREFERENCE = "upgradeInstallnowPreference";
	public static final String CONNECT_PREFERENCE_ACTIVITY = "com.solnelio.android.connect.settings.ConnectPreferenceActivity";
	public static final String DOWNLOAD_LANGUAGE_PROGRESS_INTENT = "com.solnelio.android.connect.DownloadLanguageProgress";
	public static final String DOWNLOAD_LANGUAGE_ACTIVITY  = "com.solnelio.android.connect.settings.DownloadLanguagesActivity";
	public static final String DEVICE_UPGRADE_INTENT = "com.solnelio.android.inputmethod.SwypeSettings";
	/**
	 * Same action string as DEVICE_UPGRADE_INTENT, so the upgrade and language-list broadcasts
	 * carry the same action.
	 */
	public static final String DEVICE_LANGUAGELIST_INTENT = "com.solnelio.android.inputmethod.SwypeSettings";
	public static final String REFRESH_INTENT = "com.solnelio.android.connect.Refresh";
    public static final String CONFIGURE_DATA_CONNECTION_INTENT = "com.solnelio.android.connect.settings.ConnectPreferenceActivity";

	/**
	 * Upgrade state kept in CONNECT_PREFERENCES. A transaction id alone means a download is ready;
	 * an id plus a file path means an install is ready.
	 */
	public static final String UPGRADE_FILE_TRANSACTION_PREFERENCE = "upgradeFileTransactionPreference";
	public static final String UPGRADE_FILE_PREFERENCE = "upgradeFilePreference";
    private static final String connectClientClass = "com.solnelio.android.connect.ConnectClient";

	public static final String CONNECT_PREFERENCES = "ConnectPrefs";
	public static final String CONNECT_BACKUP_NAMESPACE = "SwypeConnect";

	/**
	 * Bundle key under which every outgoing payload is put and every incoming string is read.
	 */
	private static final String DEFAULT_KEY = "DEFAULT_KEY";
	/**
	 * Last locale passed to setLocale. It is null until then, and in that case GET_CURRENT_LOCALE
	 * is answered without a data bundle.
	 */
	private String currentLocale;
	protected Context context;
	private boolean mConnectBound;
    private boolean isConnectEnabled;
	/**
	 * License file kept by LICENSE_FETCH once it validated, and installed later by
	 * RECEIVE_LICENSE_ACK. It stays set after it is used.
	 */
	private File retLicenseFile;
    /**
     * Set true when the service reports CLIENT_START_COMPLETE, and reset to false by bind and
     * unbind.
     */
    private boolean isConnectStarted = false;

	/**
	 * Messages that could not be delivered while Connect was enabled. They wait here until
	 * processQueuedMessages flushes them after a connection.
	 */
	private LinkedBlockingQueue<Message> messageQueue = new LinkedBlockingQueue<Message>();




	public SwypeConnect(Context ctx) {
		this.context = ctx;
        // Only checks availability; nothing is bound until bind() is called.
        isConnectEnabled = isAvailable(this.context);
    }

	/**
	 * returns the implementation class name if available.
	 *
	 * Throws an IllegalStateException if unavailable.
	 *
	 */
	public static String getClass(Context context) throws IllegalStateException {
		String className;
		try {
            // The class is loaded only to prove it exists, and its name also serves as the bind
            // intent action. Any failure, such as ClassNotFoundException, is rethrown as
            // IllegalStateException.
            Class.forName(connectClientClass);
			className = connectClientClass;
		}
		catch (Exception e) { throw new IllegalStateException(e); }
		return className;
	}

	public static boolean isAvailable(Context context) {
        boolean isConnectEnabled;

        try {
            // Any failure here, including an application context that is not a SwypeApplication,
            // counts as disabled.
            SwypeApplication app = ( SwypeApplication ) context.getApplicationContext();
            // Core setting 72 tells whether the Connect feature is enabled
            isConnectEnabled = app.getSwypeCore().getSettingBool( 72 );
        } catch ( Exception e ) {
            isConnectEnabled = false;
            Log.d("Swype", "Error checking Connect State: " + e.getMessage());
        }

        // Both conditions must hold: the core setting must be on and the client class must load.
        if ( isConnectEnabled ) {
            try {
                getClass(context);
            }
            catch (IllegalStateException e) {
                isConnectEnabled = false;
            }
        }

        return isConnectEnabled;
	}

	/**
	 * Method to get whether or not connect functionality is enabled. This will
	 * be true only after binding has been successful and the link with the
	 * service is ok.
	 *
	 * @return true if bound
	 */
	public boolean isEnabled() {
		return isConnectEnabled && mConnectBound;
	}



	/**
	 * Sends the license request code with no payload and both args set to Integer.MIN_VALUE.
	 */
	public void requestLicense() {
		sendConnectMessage(MESSAGE_COMMAND_LICENSE_REQUEST);
	}


	/**
	 * Runs on the handler's thread for each reply from the service, reached through
	 * IncomingHandler. Codes with no case here are ignored.
	 */
	public void handleMessage(Handler h, Message msg) {
		SwypeApplication app = (SwypeApplication) this.context.getApplicationContext();

		switch (msg.what) {
			case MESSAGE_HOST_GET_LANGUAGES_AVAILABLE: {
					// Get a list of the languages that this device supports
					SwypeCore.LanguageList ll = app.getSwypeCore().getSupportedLanguages();
					// Joins the supported language names with commas, so {"en","de"} gives
					// "en,de". With no languages an empty string is sent.
					String langlist = "";
					if (ll.langNames.length > 0) {
						StringBuffer sb = new StringBuffer();
						sb.append(ll.langNames[0]);
						for (int i = 1; i < ll.langNames.length; i++) {
							sb.append(",");
							sb.append(ll.langNames[i]);
						}
						langlist = sb.toString();
					}

					// Send back the list as a comma separated string
					// contained in the message
					sendConnectMessage(MESSAGE_CLIENT_SET_LANGUAGES_AVAILABLE, langlist, 0, 0);
				} break;

			case MESSAGE_HOST_GET_LICENSE_CHECK_THRESHOLD: {
					// Send back the license check threshold stored for this license
					License lic = app.getLicense();
					// With no license, no reply is sent. An absent property is sent as "0", and
					// the license object is released with onDestroy after it is read.
					if (lic != null) {
						String threshold = lic.getProperty("LICENSE_CHECK_THRESHOLD");
						if (threshold == null) threshold = "0";
						sendConnectMessage(MESSAGE_CLIENT_SET_LICENSE_CHECK_THRESHOLD, threshold, 0, 0);
						lic.onDestroy(app);
					}
				}
				break;

			case MESSAGE_HOST_GET_LICENSE_EXPIRATION: {
					// Send back the expiration time stored for this license
					License lic = app.getLicense();
					// Same pattern as the threshold: "0" when the property is absent, and no reply
					// without a license.
					if (lic != null) {
						String expiration = lic.getProperty("LICENSE_EXPIRATION");
						if (expiration == null) expiration = "0";
						sendConnectMessage(MESSAGE_CLIENT_SET_LICENSE_EXPIRATION, expiration, 0, 0);
						lic.onDestroy(app);
					}
				}
				break;

			case MESSAGE_HOST_LICENSE_FETCH: {
					// Check the license file named by Connect
					Bundle b = msg.getData();
					String fname = b.getString(DEFAULT_KEY);
					byte[] licDigest = app.getLicenseFromFileSystem(fname);
					License lic = License.createFromDigest(licDigest);
					boolean processed = false;
					if (lic != null) {
						if (lic.isValid(app)) {
							processed = true;
							retLicenseFile = new File(fname);
							sendConnectMessage(SwypeConnect.MESSAGE_COMMAND_LICENSE_ACK);
						}
					}
					if (!processed) {
						sendConnectMessage(SwypeConnect.MESSAGE_COMMAND_LICENSE_REQUEST);
					}
				}
				break;

			case MESSAGE_HOST_RECEIVE_LICENSE_ACK: {
					// This is the final ack from Connect
					if (retLicenseFile != null) {
						app.replaceLicense(retLicenseFile);
					}
				} break;

			case MESSAGE_HOST_DISPLAY_MESSAGE: {
					//Will display a toast to the screen
					Bundle b = msg.getData();
					String messageToDisplay = b.getString(DEFAULT_KEY);
					app.sendToastMessage(messageToDisplay);
				}
				break;

			case MESSAGE_HOST_GET_CURRENT_LOCALE: {
					//Will get the current locale and send it back to the client
					sendConnectMessage(MESSAGE_CLIENT_SET_CURRENT_LOCALE, currentLocale, 0, 0);
				}
				break;


			case MESSAGE_HOST_GET_SWIB: {
					//Will get the current Swib and send it back to the client
					sendConnectMessage(MESSAGE_CLIENT_SET_SWIB, app.getSwypeCore().getSwib(), 0, 0);
				}
				break;
			// Both upgrade notifications lead to the same broadcast, sent five seconds later.
			case MESSAGE_HOST_UPGRADE_DOWNLOAD_AVAILABLE: {
					//Will send an intent that will launch an activity with the option to download the new version
					sendUpgradeIntent();
				}
				break;
			case MESSAGE_HOST_UPGRADE_DOWNLOAD_COMPLETE: {
					//Will send an intent that will launch an activity with the option to install the new version
					sendUpgradeIntent();
				}
				break;
			case MESSAGE_HOST_GET_SWYPE_VERSION: {
					sendConnectMessage(MESSAGE_CLIENT_SWYPE_VERSION, SwypeApplication.SWYPE_VERSION, 0, 0);
				}
				break;
			case MESSAGE_HOST_LANGUAGE_LIST_AVAILABLE: {
					//Will send an intent that will launch an activity that gives the option to download more languages
					sendLanguageAvailableIntent();
				}
				break;

			case MESSAGE_HOST_LANGUAGE_INSTALL_READY: {
					Log.d("Swype", "SwypeApplication: handleMessage() of: MESSAGE_HOST_LANGUAGE_INSTALL_READY");
					// Installs the file named under "filePath" for the language under DEFAULT_KEY.
					// The reply carries arg1 Integer.MIN_VALUE on success and 0 when anything in
					// the try block threw; arg2 is Integer.MIN_VALUE either way.
					Bundle b = null;
					String lang = null;
					try {
						b = msg.getData();
						String installFile = null;

						if (b != null) {
							lang = b.getString(DEFAULT_KEY);
							installFile = b.getString("filePath");
						}

						Log.d("Swype", "" + installFile);
						Installer installer = new Installer(lang, this.context);
						installer.install(installFile);
						sendConnectMessage(MESSAGE_CLIENT_LANGUAGE_INSTALLED, lang, Integer.MIN_VALUE, Integer.MIN_VALUE);
					} catch (Exception e) {
						Log.e("Swype", "Error Installing: lang=" + lang);
						sendConnectMessage(MESSAGE_CLIENT_LANGUAGE_INSTALLED, lang, 0, Integer.MIN_VALUE);
					}
				}
				break;

			case MESSAGE_HOST_LANGUAGE_UNINSTALL: {
					Log.d("Swype", "SwypeApplication: handleMessage() of: MESSAGE_HOST_LANGUAGE_UNINSTALL");
					// The payload is a comma list, so "fr,it" removes fr and then it. Without a
					// payload nothing happens.
					if (msg.getData() != null && msg.getData().getString(DEFAULT_KEY) != null) {
						final String [] languagesBeingRemoved = msg.getData().getString(DEFAULT_KEY).split(",");
						// Runs on this thread, before the background removal starts.
						app.validateActiveLanguage(languagesBeingRemoved);

						// Uninstalling runs off the handler thread. Each removeLang call reports
						// its own result to the service, and the thread only records whether any
						// removed language was the message language.
						Thread removeDownloadedLangs = new Thread(new Runnable() {

							@Override
							public void run() {
								boolean changeLocale = false;
								for (String language:languagesBeingRemoved) {
									boolean changeMessageLocale = removeLang(language);
									if (changeMessageLocale) {
										changeLocale = true;
									}
								}


                                // Copied into a final local so the posted Runnable can read it.
                                final boolean mChangeLocale = changeLocale;
								Runnable refreshRunnable = new Runnable() {
									@Override
									public void run() {
										if (mChangeLocale)
											app.checkLocaleChange(true);
										Intent msg = new Intent(SwypeConnect.REFRESH_INTENT);
										SwypeConnect.this.context.sendBroadcast(msg);
									}
								};

								// The locale check and the refresh broadcast are posted to the
								// application's handler only after every removal has finished.
								app.getHandler().post(refreshRunnable);

							}
						});


						removeDownloadedLangs.start();
					}
				} break;

			case MESSAGE_HOST_GET_LANGUAGE_DISPLAY_NAMES: {
				Log.d("Swype", "SwypeApplication: handleMessage() of: MESSAGE_HOST_GET_LANGUAGE_DISPLAY_NAMES");
					String displayNamesRequeststring = msg.getData().getString(DEFAULT_KEY);
					Map<String, String> languageDisplayNames = new HashMap<String, String>();
					// Unknown names are logged and left out, so the map can be smaller than the
					// request. A null or empty request is answered with an empty map.
					if (displayNamesRequeststring != null && !"".equals(displayNamesRequeststring)) {
						String [] displayNamesRequestList = displayNamesRequeststring.split(",");
                        SwypeCore swypeCore = app.getSwypeCore();

						for (String lang: displayNamesRequestList) {
							String display = swypeCore.getDisplayNameFromLanguage(lang);
							if (display != null) {
								Log.d("Swype", "    lang: " + lang + " display: " + display);
								languageDisplayNames.put(lang, display);
							} else {
								Log.e("Swype", "Request for a language name that doesn't exist: [" + lang + "]");
							}
						}
					}

					// The map is a HashMap, so sendConnectMessage stores it in the bundle as a
					// Serializable.
					sendConnectMessage(MESSAGE_CLIENT_SET_LANGUAGE_DISPLAY_NAMES, languageDisplayNames, 0, 0);
				}
				break;

			case MESSAGE_HOST_GET_LICENSE_STATUS: {
					// A missing DEVICE_STATUS is sent as an empty string. Without a license
					// nothing is sent.
					String licenseStatus = "";
					License lic = app.getLicense();
					if (lic != null) {
						licenseStatus = lic.getProperty("DEVICE_STATUS");
						if (licenseStatus == null) licenseStatus = "";
						sendConnectMessage(MESSAGE_CLIENT_SET_LICENSE_STATUS, licenseStatus, 0, 0);
						lic.onDestroy(app);
					}
				}
				break;

			case MESSAGE_HOST_GET_TRIAL_STATUS: {
					boolean setTrialMessages = false;
                    SwypeCore swypeCore = app.getSwypeCore();
					// Core setting 39: trial messages
					setTrialMessages = swypeCore.getSettingBool(39);
					// A Boolean payload, so it goes out through putBoolean under DEFAULT_KEY.
					sendConnectMessage(MESSAGE_CLIENT_SET_TRIAL_STATUS, setTrialMessages, 0, 0);
				}
				break;
            case MESSAGE_HOST_GET_REPORTING_STATUS: {
                    boolean setReportingMsg = false;
                    SwypeCore swypeCore = app.getSwypeCore();
                    // Core setting 19: statistics reporting
                    setReportingMsg = swypeCore.getSettingBool(19, false);
                    sendConnectMessage(MESSAGE_CLIENT_SET_REPORTING_STATUS, setReportingMsg, 0, 0);
                }
                break;

            case MESSAGE_HOST_CLIENT_START_COMPLETE: {
                    // Marks the service as started and broadcasts REFRESH_INTENT so that listeners
                    // can read isConnectStarted again.
                    this.isConnectStarted = true;
                    Intent connectStartedIntent = new Intent(SwypeConnect.REFRESH_INTENT);
                    this.context.sendBroadcast(connectStartedIntent);
                }
                break;
		}
	}



	/**
	 * License command codes. Both are sent with no data and the default Integer.MIN_VALUE args.
	 */
	public static final int MESSAGE_COMMAND_LICENSE_REQUEST	    = 41;
	public static final int MESSAGE_COMMAND_LICENSE_ACK 	    = 43;


	/**
	 * Uninstalls one language and reports the result to the service. Returns true only when the
	 * uninstall succeeded and the language equals the message language read before it; every
	 * failure path returns false.
	 */
	private boolean removeLang(String language) {
	    SwypeCore swypeCore = ((SwypeApplication) context.getApplicationContext()).getSwypeCore();
		// Read before uninstalling, because the uninstall may change the message language.
		String beforeLocale = swypeCore.getMessageLanguage();
		boolean returnValue = false;

		try {
			Installer installer = new Installer(language, context);
			installer.uninstall();
			if (language.equals(beforeLocale)) {
				returnValue = true;
			} else {
				returnValue = false;
			}
			sendConnectMessage(MESSAGE_CLIENT_LANGUAGE_UNINSTALLED, language, Integer.MIN_VALUE, Integer.MIN_VALUE);
		} catch (Exception e) {
			// On failure the supported list decides the report. If the language is still listed, a
			// failure with arg1 0 is sent; otherwise it is reported as removed with arg1
			// Integer.MIN_VALUE. If the list is unavailable, no reply is sent.
			SwypeCore.LanguageList ll = swypeCore.getSupportedLanguages();
			boolean languageFound = false;
			if (ll != null && ll.langNames != null) {
				for (String runtimeLang: ll.langNames) {
					if (runtimeLang.equals(language)) {
						languageFound = true; // Language is still installed.
						break;
					}
				}
				if (languageFound) {
					Log.e("Swype", "Error Uninstalling: lang=" + language);
					sendConnectMessage(MESSAGE_CLIENT_LANGUAGE_UNINSTALLED, language, 0, Integer.MIN_VALUE);
				} else {
					Log.d("Swype", "Cannot uninstall: lang=" + language);
					sendConnectMessage(MESSAGE_CLIENT_LANGUAGE_UNINSTALLED, language, Integer.MIN_VALUE, Integer.MIN_VALUE);
				}
			}

			//in case of an internal error, we still return false to pretend that nothing change
		}

		return returnValue;
	}

	/**
	 * Broadcasts DEVICE_UPGRADE_INTENT 5 * 1000 ms later on the application's handler. Each call
	 * posts its own runnable, so repeated notices lead to repeated broadcasts.
	 */
	private void sendUpgradeIntent() {
		Runnable sendIntentRunnable = new Runnable() {
			@Override
			public void run() {
				Intent msg = new Intent(SwypeConnect.DEVICE_UPGRADE_INTENT);
				SwypeConnect.this.context.sendBroadcast(msg);
			}
		};

		SwypeApplication app = ( SwypeApplication ) context.getApplicationContext();
		app.getHandler().postDelayed(sendIntentRunnable, 5 * 1000);

	}

	/**
	 * The same delayed broadcast, using DEVICE_LANGUAGELIST_INTENT.
	 */
	private void sendLanguageAvailableIntent() {
		Runnable sendIntentRunnable = new Runnable() {
			@Override
			public void run() {
				Intent msg = new Intent(SwypeConnect.DEVICE_LANGUAGELIST_INTENT);
				SwypeConnect.this.context.sendBroadcast(msg);
			}
		};

		SwypeApplication app = ( SwypeApplication ) context.getApplicationContext();
		app.getHandler().postDelayed(sendIntentRunnable, 5 * 1000);

	}


	/**
	 * Takes a snapshot of the queue and empties it under its lock, then sends outside the lock.
	 * Messages that fail again are re-queued by sendConnectMessage, so one pass never loops on
	 * them.
	 */
	protected void processQueuedMessages() {
		if (messageQueue.size() > 0) {
			Message [] messages = null;
			synchronized (messageQueue) {
					messages = messageQueue.toArray(new Message[0]);
				messageQueue.clear();
			}

			for (Message message:messages) {
				this.sendConnectMessage(message);
			}
		}
	}



	/**
	 * True from a successful bindService until unbind. unbind only sends the unregister message
	 * and unbinds while this is set.
	 */
	private boolean mServiceRegistered;

	// Try to bind to the Swype Connect service again after a delay.
	private final Runnable mReconnect = new Runnable() {
		@Override
		public void run() {
			bind();
		}
	};

	/**
	 * Callbacks for bindService. A null binder leaves the link marked as unbound.
	 */
	private ServiceConnection mConnectConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			if (service == null) {
				mConnectBound = false;
			} else {
				try {
					// mConnectBound keeps the value bindService gave it. The register message is
					// sent first and the queue is flushed after it, so the service learns of the
					// client before any queued request arrives.
					mSendMessenger = new Messenger(service);
				} catch (NullPointerException npe) {
					mConnectBound = false;
				}
				sendConnectMessage(MESSAGE_CLIENT_REGISTER_CLIENT);
				processQueuedMessages();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected
			mSendMessenger = null;
			mConnectBound = false;

			SwypeApplication app = (SwypeApplication) SwypeConnect.this.context.getApplicationContext();
			// Calls bind() again after 60 * 1000 ms; unbind cancels a pending retry. Until the
			// service connects again, sends are queued.
			app.getHandler().postDelayed(mReconnect, 60 * 1000);
		}

	};

	/**
	 * isConnectEnabled becomes true whenever the client class resolves, whatever bindService
	 * returns. mConnectBound records whether the link is usable, and mServiceRegistered whether a
	 * binding is held that unbind must release.
	 */
	public void bind() {
		try {
			String clazz = SwypeConnect.getClass(this.context.getApplicationContext());
			// The class name returned by getClass is used as the intent action.
			Intent connectIntent = new Intent(clazz);
			mConnectBound = context.bindService(connectIntent, mConnectConnection, Context.BIND_AUTO_CREATE);
			if (mConnectBound) {
				mServiceRegistered = true;
			}

            // isConnectStarted is reset so it stays false until this new connection reports
            // CLIENT_START_COMPLETE.
            isConnectEnabled = true;
            isConnectStarted = false;

		} catch (IllegalStateException e) {
			isConnectEnabled = false;
            mConnectBound = false;
		}
	}

	public void unbind() {
		SwypeApplication app = (SwypeApplication) this.context.getApplicationContext();
		// A pending reconnect is cancelled even when no binding is held.
		app.getHandler().removeCallbacks(mReconnect);
		if (mServiceRegistered) {
			// Unregister is sent before the handler stops and the binding is released. stop clears
			// the handler's weak reference, so replies that arrive afterwards are dropped.
			sendConnectMessage(MESSAGE_CLIENT_UNREGISTER_CLIENT);
			mHandler.stop();
			context.unbindService(mConnectConnection);
			mServiceRegistered = false;
			mConnectBound = false;
            isConnectStarted = false;
		}
	}

	/**
	 * Sends a bare code: no bundle, and both args set to Integer.MIN_VALUE.
	 */
	public boolean sendConnectMessage(int arg1) {
		return sendConnectMessage(arg1, null, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	/**
	 * arg1 becomes what, and arg2 and arg3 go into msg.arg1 and msg.arg2. A bundle under
	 * DEFAULT_KEY is attached only for a Map, String or Boolean payload; null or any other type
	 * sends no bundle.
	 */
	public boolean sendConnectMessage(int arg1, Object theData, int arg2, int arg3) {

		Message msg = Message.obtain(null, arg1);

		msg.replyTo = mMessenger;
		try{
			if(theData instanceof HashMap) {
				Bundle data = new Bundle();
				data.putSerializable(DEFAULT_KEY, (HashMap)theData);
				msg.setData(data);
			} else if(theData instanceof Map) {
				Bundle data = new Bundle();
				data.putSerializable(DEFAULT_KEY, (Serializable)theData);
				msg.setData(data);
			} else if (theData instanceof String) {
				Bundle data = new Bundle();
				data.putString(DEFAULT_KEY, (String)theData);
				msg.setData(data);
			} else if (theData instanceof Boolean) {
				Bundle data = new Bundle();
				data.putBoolean(DEFAULT_KEY, (Boolean)theData);
				msg.setData(data);
			}
		}catch (Exception e){
		}

		msg.arg1 = arg2;
		msg.arg2 = arg3;
		return sendConnectMessage(msg);
	}

	/**
	 * Returns true only when the service messenger accepted the message. When Connect is disabled
	 * or msg is null, the message is neither sent nor queued.
	 */
	public boolean sendConnectMessage(Message msg) {
		boolean messageSent = false;
		if (isConnectEnabled) {
			if (msg != null) {
				if (mConnectBound) {
					if (mSendMessenger != null) {
						try {
							// replyTo is set again here, so messages built elsewhere also send
							// their replies to mHandler.
							msg.replyTo = mMessenger;
							mSendMessenger.send(msg);
							messageSent = true;
						} catch (RemoteException e) {
							// A RemoteException or other failure marks the link as unbound, so
							// later sends are queued directly until the next connection. A
							// NullPointerException only fails this one send.
							mConnectBound = false;
							messageSent = false;
						} catch (NullPointerException npe) {
							messageSent = false;
						} catch (Exception e) {
							mConnectBound = false;
							messageSent = false;
						}
					}
				}

				// Undelivered messages wait in the queue, including every message sent before the
				// service connects.
				if (!messageSent) {
					synchronized (messageQueue) {
						messageQueue.add(msg);
					}
				}
			}
		}
		return messageSent;
	}

	/**
	 * When host's locale is changed, set's the locale to connect. This method
	 * is something connect client can listen to.
	 *
	 * @param locale
	 */
	public void setLocale(String locale) {
		// Stored so that a later GET_CURRENT_LOCALE request is answered with the same value.
		currentLocale = locale;
		sendConnectMessage(MESSAGE_CLIENT_SET_CURRENT_LOCALE, currentLocale, 0, 0);
	}

	/**
	 *
	 * Check to see if the device has enough space to download and install an
	 * upgrade Returns true if storage is detected and there is more free space
	 * on the primary store than the upgrade file requires.
	 *
	 * @return true if upgrade install possible
	 */
	public static boolean canInstallUpgrade(Context context) {

		// Storage counts as usable if the download folder is a writable directory, or if it does
		// not exist yet and the storage root is writable.
		boolean canInstall = false;
		String upgradePath = Environment.getExternalStorageDirectory() + "/download/";
		SharedPreferences prefs = context.getSharedPreferences(CONNECT_PREFERENCES, Context.MODE_MULTI_PROCESS);

		// Stored as a string; the default "0" lets any positive free space pass.
		String installSize = prefs.getString("upgradeFileSize", "0");

		File upgradeFolder = new File(upgradePath);
		if (upgradeFolder.isDirectory() && upgradeFolder.canWrite()) {
			canInstall = true;
		} else if (!upgradeFolder.exists() && Environment.getExternalStorageDirectory().canWrite()) {
			//In this case, we still might be able to install, because we might be able
			//to create the upgradeFolder.
			canInstall = true;
		}

		if (canInstall) {
			StatFs stat = new StatFs(
					Environment.getExternalStorageDirectory().getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Free bytes. For example, 4096-byte blocks times 1000 available blocks gives
			// 4,096,000, so an upgradeFileSize of "5000000" fails the check, and so does a size
			// exactly equal to the free space.
			long availableSize = blockSize * availableBlocks;

			// Check to ensure that the amount of space required by the
			// upgrade is less than the amount of free space.
			if (Long.parseLong(installSize) >= availableSize) {
				canInstall = false;
			}
		}

		return canInstall;
	}

	/**
	 * Opened in MODE_MULTI_PROCESS, the mode meant for preferences shared between processes.
	 */
	protected SharedPreferences getPreferences() {
		return context.getSharedPreferences(CONNECT_PREFERENCES,
				Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Method to check if an upgrade that was previously pending is now ready.
	 * @return	true if there was a pending download and it is now ready to install
	 */
	public boolean isUpgradeDownloadReady() {
		SharedPreferences prefs = getPreferences();
		String upgradeAPKPath = prefs.getString(UPGRADE_FILE_PREFERENCE, null);
		String upgradeTransactionId = prefs.getString(UPGRADE_FILE_TRANSACTION_PREFERENCE, null);
		// Download is ready if there is a transaction id pending but
		// no file to install
		return upgradeAPKPath == null && upgradeTransactionId != null;
	}

	/**
	 * Method to check if an upgrade was downloaded and is ready to be installed.
	 * @return	true if there was a previously downloaded upgrade and it is ready to install
	 */
	public boolean isUpgradeInstallReady()  {
		SharedPreferences prefs = getPreferences();
		String upgradeAPKPath = prefs.getString(UPGRADE_FILE_PREFERENCE, null);
		String upgradeTransactionId = prefs.getString(UPGRADE_FILE_TRANSACTION_PREFERENCE, null);
		// Download is ready to install if there is a transaction id and file to
		// install and we are not currently trying to download one
		return upgradeAPKPath != null && upgradeTransactionId != null && !isUpgradeDownloading();
	}

	/**
	 * The flag that downloadUpgrade sets to true.
	 */
	public boolean isUpgradeDownloading()  {
		SharedPreferences prefs = getPreferences();
		return prefs.getBoolean(SETTINGS_DOWNLOAD_NOW_PREFERENCE, false);
	}

	public boolean isUpgradeInstalling()  {
		SharedPreferences prefs = getPreferences();
		return prefs.getBoolean(SETTINGS_INSTALL_NOW_PREFERENCE, false);
	}

    public void downloadUpgrade() {
        SharedPreferences.Editor edit = getPreferences().edit();
        // The flag is committed synchronously before the request is sent, so isUpgradeInstallReady
        // already sees a download in progress.
        edit.putBoolean(SwypeConnect.SETTINGS_DOWNLOAD_NOW_PREFERENCE,true);
        edit.commit();
        sendConnectMessage(MESSAGE_CLIENT_UPGRADE_DOWNLOAD);
    }

    public void installUpgrade() {
        SharedPreferences.Editor edit = getPreferences().edit();
        // Committed before the install request is sent, so isUpgradeInstalling reads true at once.
        edit.putBoolean(SwypeConnect.SETTINGS_INSTALL_NOW_PREFERENCE,true);
        edit.commit();
        sendConnectMessage(MESSAGE_CLIENT_UPGRADE_INSTALL);
    }

	/**
	 * Holds SwypeConnect weakly so pending messages do not keep it alive. It is built with the
	 * default Handler constructor, so it uses the Looper of the thread that constructs
	 * SwypeConnect, and that thread must have one.
	 */
	private static class IncomingHandler extends Handler {
		private final WeakReference<SwypeConnect> connectRef;

		public IncomingHandler(SwypeConnect connect) {
			connectRef = new WeakReference<SwypeConnect>(connect);
		}

		public void stop() {
			connectRef.clear();
			// Removes every what from 0 to MESSAGE_LAST (122), which covers all host and client
			// codes defined here.
			for (int t = 0; t <= MESSAGE_LAST; t++) {
				this.removeMessages(t);
			}
		}

		@Override
        public void handleMessage(Message msg) {
            // Checked only when assertions are enabled.
            assert msg.what <= MESSAGE_LAST;

			// After stop, or once SwypeConnect has been collected, messages are dropped.
			SwypeConnect connect = connectRef.get();
			if (connect != null) {
				connect.handleMessage(this, msg);
			}
		}
	}

	// Handler to handle message received from ConnectService
	final IncomingHandler mHandler = new IncomingHandler(SwypeConnect.this);

	// Target we publish for clients to send messages to IncomingHandler.
	final Messenger mMessenger = new Messenger(mHandler);

    public void startConnectImmediately() {
        // Sends no payload, with args 0 and 0.
        sendConnectMessage(MESSAGE_CLIENT_START_IMMEDIDATELY, null, 0, 0);
    }

    public static int getInstalledLanguageCount(Context context) {
		// Returns 0 when the count was never written.
		return FilePreference.readIntPreference(context, INSTALLED_LANGUAGES_COUNT_PREF, 0);
	}


	/**
	 * True for AVAILABLE, NONE or any other stored value. Only a missing or UNKNOWN state means
	 * not ready.
	 */
	public static boolean isLanguageListReady(Context context) {
		int state = FilePreference.readIntPreference(context, SwypeConnect.DOWNLOAD_LIST_STATE_PREF, SwypeConnect.DOWNLOAD_LIST_STATE_UNKNOWN);
		return state != SwypeConnect.DOWNLOAD_LIST_STATE_UNKNOWN;
	}

	/**
	 * Parses the status list, stored as "lang|status" entries joined by "||", and keeps the
	 * entries whose status is in statuses. With the filter {INSTALLED},
	 * "en|LANGUAGE_STATUS_INSTALLED||de|LANGUAGE_STATUS_QUEUED" yields {en}. Returns null when
	 * nothing is stored and an empty map when nothing matches.
	 */
	private static HashMap<String, String> getLanguagesStatus(Context context, String [] statuses){
		HashMap<String, String> returnMap = null;
		String statusList = FilePreference.readStringPreference(context, "LANGUAGE_DOWNLOAD_STATUS_LIST_PREF", null);
		if (statusList != null) {
			// A linked map keeps the stored order. A repeated language keeps its first position
			// but takes the last matching status.
			returnMap = new LinkedHashMap<String, String>();
			String []states = statusList.split("\\|\\|");
			for (String state:states) {
				String [] values = state.split("\\|");
				// Fields after the second are ignored; entries with fewer than two are logged and
				// skipped.
				if (values.length >= 2) {
					for (String status:statuses) {
						if (status.equals(values[1])) {
							returnMap.put(values[0], values [1]);
							break;
						}
					}
				} else {
					Log.e("Swype", "There was an invalid entry in languages downloading status: " + state);
				}
			}
		}
		return returnMap;
	}



	/**
	 * Reads the same "name|value||..." format but returns only the names, in HashMap order.
	 * Duplicates are merged, entries with fewer than two fields are skipped, and null is returned
	 * when the preference is absent.
	 */
	public static String[] getAvailableLanguages(Context context) {
		String [] languages = null;

		String availableLanguagesString = FilePreference.readStringPreference(context, SwypeConnect.LANGUAGES_AVAILABLE_PREF, null);
		if (availableLanguagesString != null) {
			Map<String, String> availableLangsMap  = new HashMap<String, String>();
			String [] langs = availableLanguagesString.split("\\|\\|");
			for (String string:langs) {
				String [] data = string.split("\\|");
				if (data.length >= 2) {
					availableLangsMap.put(data[0], data [1]);
				}
			}
			languages = availableLangsMap.keySet().toArray(new String[availableLangsMap.keySet().size()]);
		}
		return languages;
	}

	public static HashMap<String, String> getDownloadingLanguagesStatus(Context context) {
		String [] status = {LANGUAGE_STATUS_QUEUED, LANGUAGE_STATUS_DOWNLOADING, LANGUAGE_STATUS_INSTALLING};
		return getLanguagesStatus(context, status);
	}

	public static String [] getInstalledLanguages(Context context) {
		String [] status = {LANGUAGE_STATUS_INSTALLED};
		HashMap<String, String> installedLangStatus = getLanguagesStatus(context, status);
		// Null when no status list is stored; otherwise the names in stored order.
		return installedLangStatus == null ? null: installedLangStatus.keySet().toArray(new String[installedLangStatus.keySet().size()]);
	}

	public static String [] getLanguagesBeingRemoved(Context context){
		String [] status = {LANGUAGE_STATUS_REMOVED};
		HashMap<String, String> removingLangsStatus = getLanguagesStatus(context, status);
		return removingLangsStatus == null ? null: removingLangsStatus.keySet().toArray(new String[0]);
	}

    public static boolean isDataConnectionPermitted(Context context) {
		// Defaults to permitted when the preference was never set.
		return FilePreference.readBoolPreference(context, ENABLE_DATA_CONNECTION_PREF, true);
    }

    private static boolean isUp(NetworkInfo info) {
        // Only CONNECTED counts; a CONNECTING state or a null info counts as down.
        return (info != null && info.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * Wi-Fi wins outright. Only if it is down are mobile and then WiMAX tried, and either of those
     * counts only when data connections are permitted.
     */
    public static boolean checkInternetStatus(Context context)
	{
		boolean isWifi = false;
		boolean isMobile = false;
		NetworkInfo info;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getNetworkInfo returns null for a network type the device lacks, and isUp treats that as
		// down.
		info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (isUp(info))
		{
			isWifi = true;
		}
		else
		{
			info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (isUp(info))
			{
				isMobile = true;
			}
			else
			{
				info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
				if (isUp(info))
				{
					isMobile = true;
				}
			}
		}

		if (isWifi) {
			return true;
		}

        if ( isMobile ) {
            return isDataConnectionPermitted(context);
        }

		return false;
	}

    public boolean isConnectStarted() {
        return isConnectStarted;
    }

    /**
     * Recomputes checkInternetStatus on each connectivity broadcast and passes the result to the
     * listener. The caller must register it, for example with filter.
     */
    public static class ConnectivityCheckReceiver extends BroadcastReceiver {

        /**
         * The same action string as ConnectivityManager.CONNECTIVITY_ACTION, which filter uses.
         */
        public static final String filterSpec = "android.net.conn.CONNECTIVITY_CHANGE";
        public static final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);


        private ConnectionListener listener;
        private Context checkCtx;

        public ConnectivityCheckReceiver(Context ctx, ConnectionListener listener) {
            this.checkCtx = ctx;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras are read only for logging; the result comes from checkInternetStatus.
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            NetworkInfo otherNetwork = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

            Log.i("Swype", "ConnectivityCheckReceiver.onReceive(), Reason :" + reason +
                                                                ", FailOver :" + isFailover +
                                                                ", Current Network Info : " + networkInfo +
                                                                ", OtherNetwork Info :" + otherNetwork );

            // Uses the context given to the constructor, not the context of the broadcast.
            this.listener.onConnectionChanged(checkInternetStatus(this.checkCtx));
        }
    }

    /**
     * Receives the true or false result of checkInternetStatus from ConnectivityCheckReceiver.
     */
    public interface ConnectionListener{

        public void onConnectionChanged(boolean isConnected);
    }
}
