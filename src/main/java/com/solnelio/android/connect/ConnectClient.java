/*
 * Runs as an Android service that links a host app to a set of managers: device, session, license,
 * system, reporting, upgrade, message and language. Messages reach one Handler in one of two ways:
 * a remote host sends them through the Messenger returned by onBind, or managers queue them
 * through postMessage. handleMessage then turns each code into a manager call or a reply sent back
 * through the host's messenger. Startup is staged in managerStartComplete. It waits for five host
 * replies, may delay the first run with an alarm, then starts the device manager, the session
 * manager and the other managers in turn, keyed by class-name strings. Alarm and action intents
 * arrive through onStartCommand and are routed by class name to the manager that owns them.
 * Settings live in private shared preferences, some of them encrypted.
 */
package com.solnelio.android.connect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solnelio.android.connect.manager.AbstractCommandManager.managerState;
import com.solnelio.android.connect.manager.DeviceManager;
import com.solnelio.android.connect.manager.LanguageManager;
import com.solnelio.android.connect.manager.LicenseManager;
import com.solnelio.android.connect.manager.MessageManager;
import com.solnelio.android.connect.manager.PreferencesManager;
import com.solnelio.android.connect.manager.ReportingManager;
import com.solnelio.android.connect.manager.SessionManager;
import com.solnelio.android.connect.manager.SystemManager;
import com.solnelio.android.connect.manager.UpgradeManager;
import com.solnelio.android.connect.security.ConnectConfiguration;
import com.solnelio.android.connect.util.BuildProperties;
import com.solnelio.android.connect.util.Command;
import com.solnelio.android.connect.util.EncryptUtils;
import com.solnelio.android.connect.util.FilePreference;
import com.solnelio.android.connect.util.Logger;
import com.solnelio.android.connect.util.Response;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ConnectClient extends Service implements BuildProps {

    /*------------------------------------------------------------------------------------------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------------------------*
     * -- MESSAGE DEFINITIONS
     *------------------------------------------------------------------------------------------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------------------------*/
    public static final String AUTOMATION_SUPPRESSED = "AUTOMATION_SUPPRESSED";

    /**
     * Task names accepted by performTask: the first three act only while automation is not
     * suppressed, and TASK_SEND_REPORTING acts only while it is.
     */
    public static final String TASK_MESSAGE_AVAILABLE = "MESSAGE_AVAILABLE";
    public static final String TASK_UPDATE_LICENSE = "UDPATE_LICENSE";
    public static final String TASK_UPGRADE_AVAILABLE = "UPGRADE_AVAILABLE";
    public static final String TASK_SEND_REPORTING = "SEND_REPORTING";

    /**
     * Handler codes. Most SEND/RECEIVE pairs from 0 to 33 are only logged; ping, the registration
     * ack and the license ack trigger work. Codes 22, 23 and 26 to 33 have no case of their own
     * and reach the default branch.
     */
    public final static int MESSAGE_SEND_PING = 0;
    public final static int MESSAGE_RECEIVE_PING = 1;

    public final static int MESSAGE_SEND_DEVICE_REGISTRATION = 2;
    public final static int MESSAGE_RECEIVE_DEVICE_REGISTRATION = 3;

    public final static int MESSAGE_SEND_DEVICE_UPDATE = 4;
    public final static int MESSAGE_RECEIVE_DEVICE_UPDATE = 5;

    public final static int MESSAGE_SEND_DEVICE_VERIFICATION = 6;
    public final static int MESSAGE_RECEIVE_DEVICE_VERIFICATION = 7;

    public final static int MESSAGE_SEND_DEVICE_REGISTRATION_ACK = 8;
    public final static int MESSAGE_RECEIVE_DEVICE_REGISTRATION_ACK = 9;

    public final static int MESSAGE_SEND_SESSION_CREATE = 10;
    public final static int MESSAGE_RECEIVE_SESSION_CREATE = 11;

    public final static int MESSAGE_SEND_SESSION_VALIDATE = 12;
    public final static int MESSAGE_RECEIVE_SESSION_VALIDATE = 13;

    public final static int MESSAGE_SEND_SESSION_INVALIDATE = 14;
    public final static int MESSAGE_RECEIVE_SESSION_INVALIDATE = 15;

    public final static int MESSAGE_SEND_LICENSE_REQUEST = 16;
    public final static int MESSAGE_RECEIVE_LICENSE_REQUEST = 17;

    public final static int MESSAGE_SEND_LICENSE_FETCH = 18;
    public final static int MESSAGE_RECEIVE_LICENSE_FETCH = 19;

    public final static int MESSAGE_SEND_LICENSE_ACK = 20;
    public final static int MESSAGE_RECEIVE_LICENSE_ACK = 21;

    public final static int MESSAGE_SEND_MESSAGE_RETRIEVE = 22;
    public final static int MESSAGE_RECEIVE_MESSAGE_RETRIEVE = 23;

    public final static int MESSAGE_SEND_POLL = 24;
    public final static int MESSAGE_RECEIVE_POLL = 25;

    public final static int MESSAGE_SEND_UPGRADE_CHECK = 26;
    public final static int MESSAGE_RECEIVE_UPGRADE_CHECK = 27;

    public final static int MESSAGE_SEND_UPGRADE_FETCH = 28;
    public final static int MESSAGE_RECEIVE_UPGRADE_FETCH = 29;

    public final static int MESSAGE_SEND_UPGRADE_ACK = 30;
    public final static int MESSAGE_RECEIVE_UPGRADE_ACK = 31;

    public final static int MESSAGE_SEND_UPGRADE_STATUS = 32;
    public final static int MESSAGE_RECEIVE_UPGRADE_STATUS = 33;

    /**
     * Commands 34 to 54 each drive one manager action. Any thread can queue them with postMessage,
     * so the action runs on the thread that owns msgHandler.
     */
    public final static int MESSAGE_COMMAND_DEVICE_REGISTER = 34;
    public final static int MESSAGE_COMMAND_DEVICE_ACK = 35;
    public final static int MESSAGE_COMMAND_DEVICE_UPDATE = 36;
    public final static int MESSAGE_COMMAND_DEVICE_VALIDATE = 37;

    public final static int MESSAGE_COMMAND_SESSION_CREATE = 38;
    public final static int MESSAGE_COMMAND_SESSION_VALIDATE = 39;
    public final static int MESSAGE_COMMAND_SESSION_INVALIDATE = 40;

    public final static int MESSAGE_COMMAND_LICENSE_REQUEST = 41;
    public final static int MESSAGE_COMMAND_LICENSE_FETCH = 42;
    public final static int MESSAGE_COMMAND_LICENSE_ACK = 43;

    public final static int MESSAGE_COMMAND_RETRIEVE_MESSAGE = 44;
    public final static int MESSAGE_COMMAND_RETRIEVE_MESSAGE_BY_ID = 45;

    public final static int MESSAGE_COMMAND_SYSTEM_POLL = 46;

    public final static int MESSAGE_COMMAND_UPGRADE_CHECK = 47;
    public final static int MESSAGE_COMMAND_UPGRADE_FETCH = 48;
    public final static int MESSAGE_COMMAND_UPGRADE_ACK = 49;
    public final static int MESSAGE_COMMAND_UPGRADE_STATUS = 50;

    public final static int MESSAGE_COMMAND_LANGUAGE_GET = 51;
    public final static int MESSAGE_COMMAND_LANGUAGE_UPGRADE_PREP = 52;
    public final static int MESSAGE_COMMAND_LANGUAGE_UPGRADE = 53;
    public final static int MESSAGE_COMMAND_REFRESH_LANGUAGE_MANAGER = 54;

    /**
     * Internal notices; MESSAGE_STATUS carries its text in msg.obj and is only logged, never
     * forwarded.
     */
    public final static int MESSAGE_SESSION_INVALID = 70;
    public final static int MESSAGE_DEVICE_INVALID = 71;
    public final static int MESSAGE_STATUS = 72;

    /**
     * Codes 73 to 95 go out to the host through sendMessageToHost; a registered host messenger is
     * required, or they are dropped.
     */
    public final static int MESSAGE_HOST_GET_LANGUAGES_AVAILABLE = 73;
    public final static int MESSAGE_HOST_GET_LICENSE_CHECKSUM = 74;
    public final static int MESSAGE_HOST_GET_LICENSE_CHECK_THRESHOLD = 75;
    public final static int MESSAGE_HOST_GET_LICENSE_EXPIRATION = 76;
    public final static int MESSAGE_HOST_LICENSE_FETCH = 77;
    public final static int MESSAGE_HOST_RECEIVE_LICENSE_ACK = 78;
    public final static int MESSAGE_HOST_DISPLAY_MESSAGE = 79;
    public final static int MESSAGE_HOST_UPGRADE_AVAILABLE = 80;
    public final static int MESSAGE_HOST_GET_CURRENT_LOCALE = 81;
    public final static int MESSAGE_HOST_GET_SWIB = 82;
    public final static int MESSAGE_HOST_RECEIVE_MESSAGE_SET = 83;
    public final static int MESSAGE_HOST_UPGRADE_DOWNLOAD_AVAILABLE = 84;
    public final static int MESSAGE_HOST_UPGRADE_DOWNLOAD_COMPLETE = 85;
    public final static int MESSAGE_HOST_GET_SWYPE_VERSION = 86;
    public final static int MESSAGE_HOST_BACKUP_NOW = 87;
    public final static int MESSAGE_HOST_LANGUAGE_LIST_AVAILABLE = 88;
    public final static int MESSAGE_HOST_LANGUAGE_INSTALL_READY = 89;
    public final static int MESSAGE_HOST_LANGUAGE_UNINSTALL = 90;
    public final static int MESSAGE_HOST_GET_LANGUAGE_DISPLAY_NAMES = 91;
    public final static int MESSAGE_HOST_GET_LICENSE_STATUS = 92;
    public final static int MESSAGE_HOST_GET_TRIAL_STATUS = 93;
    public final static int MESSAGE_HOST_GET_REPORTING_STATUS = 94;
    public final static int MESSAGE_HOST_CLIENT_START_COMPLETE = 95;

    /**
     * Codes 100 to 122 arrive from the host; where they carry a payload it sits under DEFAULT_KEY
     * in the message's data Bundle, and arg1 is used as a status by the language install and
     * uninstall replies.
     */
    public final static int MESSAGE_CLIENT_REGISTER_CLIENT = 100;
    public final static int MESSAGE_CLIENT_UNREGISTER_CLIENT = 101;
    public final static int MESSAGE_CLIENT_SEND_STAT_REPORTING = 102;
    public final static int MESSAGE_CLIENT_SEND_AGGREGATE_REPORTING = 103;
    public final static int MESSAGE_CLIENT_SWYPE_VERSION = 104;
    
    public final static int MESSAGE_CLIENT_SET_LICENSE_CHECK_THRESHOLD = 105;
    public final static int MESSAGE_CLIENT_SET_LICENSE_EXPIRATION = 106;
    public final static int MESSAGE_CLIENT_SET_LICENSE_CHECKSUM = 107;
    public final static int MESSAGE_CLIENT_SET_LANGUAGES_AVAILABLE = 108;
    public final static int MESSAGE_CLIENT_SET_CURRENT_LOCALE = 109;
    public final static int MESSAGE_CLIENT_SET_SWIB = 110;
    public final static int MESSAGE_CLIENT_UPGRADE_DOWNLOAD = 111;
    public final static int MESSAGE_CLIENT_UPGRADE_INSTALL = 112;
    public final static int MESSAGE_CLIENT_GET_MESSAGE_ID = 113;
    public final static int MESSAGE_CLIENT_LANGUAGE_FETCH = 114;
    public final static int MESSAGE_CLIENT_LANGUAGE_INSTALLED = 115;
    public final static int MESSAGE_CLIENT_LANGUAGE_UNINSTALLED = 116;
    public final static int MESSAGE_CLIENT_SET_LANGUAGE_DISPLAY_NAMES = 117;
    public final static int MESSAGE_CLIENT_CANCEL_LANGUAGE_DOWNLOAD = 118;
    public final static int MESSAGE_CLIENT_SET_LICENSE_STATUS = 119;
    public final static int MESSAGE_CLIENT_SET_TRIAL_STATUS = 120;
    public final static int MESSAGE_CLIENT_SET_REPORTING_STATUS = 121;
    public final static int MESSAGE_CLIENT_START_IMMEDIDATELY = 122;
    
    /**
     * Highest code in use: MessageHandler.stop removes pending messages only for codes 0 up to
     * this value, and handleMessage asserts against it, so any new code above it must raise it
     * too.
     */
    public final static int MESSAGE_LAST = 122;
    
    /*------------------------------------------------------------------------------------------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------------------------*
     * -- SESSION / DEVICE STATE ENUM DEFINITIONS
     *------------------------------------------------------------------------------------------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------------------------*/
    public enum SessionState {
        /**
         * Held in curSessionState through setSessionState; a new service starts with INVALID.
         */
        VALID, INVALID, PROCESSING
    }

    /**
     * Device registration state, held in deviceIdState through setDeviceIdState; a new service
     * starts with INVALID.
     */
    public enum DeviceState {
        VALID, INVALID, PROCESSING
    }

    /**
     * Callback handed to connectManager through registerResponseListener; when onResponse fires is
     * decided by connectManager.
     */
    public interface ResponseListener {
        void onResponse(Response response);
    }

    /**--------------------------------------------------------------------------------------------------------------------------------* 
     -- CONSTANTS
     *-------------------------------------------------------------------------------------------------------------------------------**/
    public final static String DEFAULT_KEY = "DEFAULT_KEY";
    /**
     * Intent extras that handleCommand reads to route an alarm: ALARM_CLASS holds the target
     * class's toString() value and ALARM_TYPE the alarm kind passed on to that class.
     */
    public final static String ALARM_CLASS = "ALARM_CLASS";
    public final static String ALARM_TYPE = "ALARM_TYPE";
    public final static String INITIAL_STARTUP_ALARM = "INITIAL_STARTUP_ALARM";
    /**
     * Extra read by onBind: the exact value CONNECTION_LOCAL gets the in-process binder, and any
     * other value or no extra gets the Messenger binder.
     */
    public static final String CONNECTION_TYPE = "CONNECTION_TYPE";
    public static final String CONNECTION_LOCAL = "CONNECTION_LOCAL";
    public static final String CONNECTION_REMOTE = "CONNECTION_REMOTE";
    /**
     * Actions matched in handleCommand, except REFRESH_INTENT, which this service broadcasts
     * itself on MESSAGE_COMMAND_REFRESH_LANGUAGE_MANAGER.
     */
    public static final String REFRESH_CONNECTION_INTENT = "com.solnelio.android.connect.RefreshConnect";
    public static final String REFRESH_MESSAGES_INTENT = "com.solnelio.android.connect.RefreshMessages";
    public static final String RECEIVED_MESSAGES_INTENT = "com.solnelio.android.connect.ReceivedMessage";
    public static final String REFRESH_CONNECTION_DATA_INTENT = "com.solnelio.android.connect.RefreshConnectData";
    public static final String REFRESH_INTENT = "com.solnelio.android.connect.Refresh";
    /**
     * Private boolean preference set true by startClientAfterAlarm; while it is false,
     * managerStartComplete may delay the first start with an alarm.
     */
    private static final String DEVICE_FIRST_TIMESTARTUP_PREFERENCE = "DeviceFirstTimeStartup";
    public static final String DOWNLOAD_LANGUAGE_INTENT = "com.solnelio.android.connect.DownloadLanguage";
    public static final String REMOVE_LANGUAGE_INTENT = "com.solnelio.android.connect.RemoveLanguage";

    /**
     * ENABLE_DATA_CONNECTION is the extra on the register message. Its value is stored once under
     * ENABLE_DATA_CONNECTION_PREF through FilePreference. ENABLE_DATA_COLLECTION_PREF is read from
     * the private shared preferences instead.
     */
    public static final String ENABLE_DATA_COLLECTION_PREF = "ENABLE_DATA_COLLECTION_PREF";
    public static final String ENABLE_DATA_CONNECTION = "ENABLE_DATA_CONNECTION";
    public static final String ENABLE_DATA_CONNECTION_PREF = "ENABLE_DATA_CONNECTION_PREF";

    /**
     * Component name given to managerStartComplete to start the device manager stage; it names no
     * class.
     */
    private static final String FIRST_TIME_STARTUP_COMPLETE = "FIRST_TIME_STARTUP_COMPLETE";
    
    /** ---------------------------------------------------------------------------------------------------------------------------- *
     * -- VARIABLES
     * -------------------------------------------------------------------------------------------------------------------------- **/
    private Messenger mHostMessenger;
    /**
     * Built in onCreate and replaced by setConnectSettings. Only the instance built in onCreate
     * gets the timer overrides from overrideTimerValues.
     */
    private ConnectConfiguration connectConfiguration;
    /**
     * Every manager is constructed in onCreate and destroyed in onDestroy; start() is called on
     * them only from managerStartComplete.
     */
    private DeviceManager deviceManager;
    private SessionManager sessionManager;
    private LicenseManager licenseManager;
    private ReportingManager reportManager;
    private UpgradeManager upgradeManager;
    private SystemManager systemManager;
    private MessageManager messageManager;
    private LanguageManager languageManager;  
    private PreferencesManager prefManager;
    private ConnectManager connectManager;

    /**
     * Turned on by a local bind or by the register message's AUTOMATION_SUPPRESSED extra; it
     * decides which tasks performTask runs.
     */
    private boolean suppressAutomation = false;

    private DeviceState deviceIdState = DeviceState.INVALID;
    private SessionState curSessionState = SessionState.INVALID;
    /**
     * Host-supplied values, filled in by the matching reply cases in handleMessage; they stay
     * null, or false for the two booleans, until that reply arrives.
     */
    private String currentLocale;
    private String swypeVersion;
    private String languagesAvailable;
    private boolean reportingStatus;
    private boolean trialStatus;
    private String swib;
    
    /**
     * Zero until the first managerStartComplete call starts connectManager. onCreate and client
     * unregister reset it, so the next registration starts connectManager again.
     */
    private int managerStartStep = 0;
    /**
     * Passed to DeviceManager.convertSecondsToTimeStamp for the first-start alarm; onCreate
     * replaces 60 with the INITIAL_LOADTIME configuration value.
     */
    protected int defaultLoadDelay = 60;
    /**
     * Request code that, together with the intent, identifies the startup PendingIntent built in
     * setStartAlarm.
     */
    protected int alarmUniqueId = 1123321232;
    /**
     * Counts managerStartComplete calls made with the ConnectManager name. The five host replies
     * (version, languages, swib, trial, reporting) each make one such call. The call that finds
     * the count at 4 runs the start decision and resets the count to 0.
     */
    private int devicePropertiesRecieved = 0;
    private String debugResponse;

    /**
     * Created in onCreate; device property reads and comparisons are delegated to it.
     */
    protected BuildProperties buildProperties;
    /**
     * Returned by onBind for local connections, so in-process callers reach this object through
     * getService.
     */
    protected final IBinder connectBinder = new ConnectBinder();

    /*------------------------------------------------------------------------------------------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------------------------*
     * --- MESSAGE HANDLER (MAIN BEHAVIOR OF CONNECT)
     *------------------------------------------------------------------------------------------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------------------------*/
    private static class MessageHandler extends Handler {
        /**
         * A weak reference, so queued or delayed messages do not keep the service reachable; after
         * stop() clears it, delivered messages are dropped.
         */
        private final WeakReference<ConnectClient> connectRef;
        
        public MessageHandler(ConnectClient connect) {
            connectRef = new WeakReference<ConnectClient>(connect);
        }
        
        /**
         * Clears the service reference and removes pending messages for every code from 0 to
         * MESSAGE_LAST; onDestroy calls it before the managers are destroyed.
         */
        public void stop() {
            connectRef.clear();
            for (int i = 0; i <= MESSAGE_LAST; i++){
                removeMessages(i);
            }
        }

        /**
         * Runs on the handler's Looper thread and forwards each message, together with this
         * handler, to the service; the service uses the handler for its delayed retries.
         */
        @Override
        public void handleMessage(Message msg) {
            // Only checked when Java assertions are enabled; otherwise an out-of-range code goes
            // on to the service's default case.
            assert(msg.what <= MESSAGE_LAST);
            ConnectClient connect = connectRef.get();
            if (connect != null) {
                connect.handleMessage(this, msg);
            }
        }
    }
    
    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that constructs the
     * service, so every handleMessage call runs there.
     */
    protected MessageHandler msgHandler = new MessageHandler(this);
    /**
     * Its binder is what remote hosts get from onBind. Replies to a host go out through
     * mHostMessenger, never through this messenger.
     */
    protected final Messenger messenger = new Messenger(msgHandler);

    /**
     * Central dispatcher. handler is the MessageHandler that delivered msg, and the retries below
     * schedule on it so they come back to this method.
     */
    protected void handleMessage(Handler handler, Message msg) {
        switch (msg.what) {
        case MESSAGE_SEND_PING:
            // Ping is forwarded to the system manager only once it exists; a received ping is
            // turned into a logged status line.
            if (systemManager != null){
                systemManager.sendPing();
            }
            break;

        case MESSAGE_RECEIVE_PING:
            sendStatus("Ping received.");
            break;

        case MESSAGE_SEND_DEVICE_REGISTRATION:
            Logger.d("Message: Send Device Registration");
            break;

        case MESSAGE_RECEIVE_DEVICE_REGISTRATION:
            Logger.d("Message: Receive Device Registration");
            break;

        case MESSAGE_SEND_DEVICE_UPDATE:
            Logger.d("Message: Send Device Update");
            break;

        case MESSAGE_RECEIVE_DEVICE_UPDATE:
            Logger.d("Message: Receive Device Update");
            break;

        case MESSAGE_SEND_DEVICE_VERIFICATION:
            Logger.d("Message: Send Device Verification");
            break;

        case MESSAGE_RECEIVE_DEVICE_VERIFICATION:
            Logger.d("Message: Receive Device Verification");
            break;

        case MESSAGE_SEND_DEVICE_REGISTRATION_ACK:
            // Sends MESSAGE_HOST_BACKUP_NOW to the host after the registration ack goes out; it
            // does nothing when no host is registered.
            backupNow();
            Logger.d("Message: Send Device Registration Ack");
            break;

        case MESSAGE_RECEIVE_DEVICE_REGISTRATION_ACK:
            // A session is reset after the device registration ack only if a session id already
            // exists; with no id nothing is reset.
            if (getSessionId() != null && sessionManager != null){
                sessionManager.resetSession();
            }
            Logger.d("Message: Receive Device Registration Ack");
            break;

        case MESSAGE_SEND_SESSION_CREATE:
            Logger.d("Message: Send Session Create");
            break;

        case MESSAGE_RECEIVE_SESSION_CREATE:
            Logger.d("Message: Receive Session Create");
            break;

        case MESSAGE_SEND_SESSION_VALIDATE:
            Logger.d("Message: Send Session Validate");
            break;

        case MESSAGE_RECEIVE_SESSION_VALIDATE:
            Logger.d("Message: Receive Session Validate");
            break;

        case MESSAGE_SEND_SESSION_INVALIDATE:
            Logger.d("Message: Send Session Invalidate");
            break;

        case MESSAGE_RECEIVE_SESSION_INVALIDATE:
            Logger.d("Message: Receive Session Invalidate");
            break;

        case MESSAGE_SEND_LICENSE_REQUEST:
            Logger.d("Message: Send License Request");
            break;

        case MESSAGE_RECEIVE_LICENSE_REQUEST:
            Logger.d("Message: Receive License Request");
            break;

        case MESSAGE_SEND_LICENSE_FETCH:
            Logger.d("Message: Send License Fetch");
            break;

        case MESSAGE_RECEIVE_LICENSE_FETCH:
            Logger.d("Message: Receive License Fetch");
            break;

        case MESSAGE_SEND_LICENSE_ACK:
            Logger.d("Message: Send License Ack");
            break;

        case MESSAGE_RECEIVE_LICENSE_ACK:
            Logger.d("Message: Receive License Ack");
            // A received license ack is passed on to the language manager as well as logged.
            if (languageManager != null){
            	languageManager.receivedLicense();
            }
            break;

        case MESSAGE_SEND_POLL:
            Logger.d("Message: Send Poll");
            break;

        case MESSAGE_RECEIVE_POLL:
            Logger.d("Message: Receive Poll");
            break;

        case MESSAGE_COMMAND_DEVICE_REGISTER:
            Logger.d("Message: Command Device Register");
            if (deviceManager != null){
                // Each device command maps to one DeviceManager call; a missing manager means the
                // command is logged and dropped.
                deviceManager.registerDevice();
            }
            break;

        case MESSAGE_COMMAND_DEVICE_ACK:
            Logger.d("Message: Command Device Ack");
            if (deviceManager != null){
                deviceManager.registerDeviceAck();
            }
            break;

        case MESSAGE_COMMAND_DEVICE_UPDATE:
            Logger.d("Message: Command Device Update");
            if (deviceManager != null){
                deviceManager.updateDeviceRegistration();
            }
            break;

        case MESSAGE_COMMAND_DEVICE_VALIDATE:
            Logger.d("Message: Command Device Validate");
            // Only a Response object is handed on. The class match is exact, so subclasses are
            // skipped, and the response must carry the propertiesToValidate parameter; anything
            // else is dropped.
            if (deviceManager != null && msg.obj != null && msg.obj.getClass() == Response.class) {
                final Response response = (Response)msg.obj;
                if (response.parameters.containsKey("propertiesToValidate")) {
                    deviceManager.onResponse(response);
                }
            }
            break;

        case MESSAGE_COMMAND_SESSION_CREATE:
            Logger.d("Message: Command Session Create");
            // Session commands map directly onto create, validate and invalidate on the session
            // manager.
            if (sessionManager != null){
                sessionManager.createSession();
            }
            break;

        case MESSAGE_COMMAND_SESSION_VALIDATE:
            Logger.d("Message: Command Session Validate");
            if (sessionManager != null){
                sessionManager.validateSession();
            }
            break;

        case MESSAGE_COMMAND_SESSION_INVALIDATE:
            Logger.d("Message: Command Session Invalidate");
            if (sessionManager != null){
                sessionManager.invalidateSession();
            }
            break;

        case MESSAGE_COMMAND_LICENSE_REQUEST:
            Logger.d("Message: Command License Request");
            // The bad-license flag sits under DEFAULT_KEY and reads false when absent, as with the
            // bare message that performTask posts.
            boolean badLicenseFile = msg.getData().getBoolean(DEFAULT_KEY);
            if (licenseManager != null){
            	if(licenseManager.getManagerStartState() == managerState.STARTED){
	                licenseManager.requestLicense(badLicenseFile);
            	}else{
            		// license manager not started yet, retry later
            		Message m =Message.obtain(msg);
            		// The copy from Message.obtain(msg) is required because the Looper recycles
            		// msg after this method returns. The copy keeps what and data, so the request
            		// comes back every 1500 ms with the same flag until the license manager
            		// reports STARTED.
            		handler.sendMessageDelayed(m,1500);
            	}
            }
            break;

        case MESSAGE_COMMAND_LICENSE_FETCH:
            Logger.d("Message: Command License Fetch");
            if (licenseManager != null)
                licenseManager.fetchLicense();
            break;

        case MESSAGE_COMMAND_LICENSE_ACK:
            Logger.d("Message: Command License Ack");
            if (licenseManager != null)
                licenseManager.ackLicenseFile();
            break;

        case MESSAGE_COMMAND_RETRIEVE_MESSAGE:
            Logger.d("Message: Retrieve Message");
            if (messageManager != null)
                messageManager.getNextMessage();
            break;

        case MESSAGE_COMMAND_RETRIEVE_MESSAGE_BY_ID:
            Bundle bundle = msg.getData();
            // A missing DEFAULT_KEY gives a null id, which is passed to getMessage as is.
            String messageId = bundle.getString(DEFAULT_KEY);
            Logger.d("Message Retrieve Message by ID("+messageId+")");
            if (messageManager != null)
                messageManager.getMessage(messageId);
            break;
            
        // Language commands act on languageManager directly; the same getLanguagePack call is also
        // reached through MESSAGE_CLIENT_LANGUAGE_FETCH and the DownloadLanguage intent.
        case MESSAGE_COMMAND_LANGUAGE_GET:
        	Bundle langBundle = msg.getData();
        	String language = langBundle.getString(DEFAULT_KEY);
        	languageManager.getLanguagePack(language);
        	break;
        	
        case MESSAGE_COMMAND_LANGUAGE_UPGRADE_PREP:
        	languageManager.prepareForUpgrade();
        	break;
        	
        case MESSAGE_COMMAND_LANGUAGE_UPGRADE:
        	languageManager.upgrade();
        	break;
        	
        case MESSAGE_COMMAND_REFRESH_LANGUAGE_MANAGER:
        	Logger.d("MESSAGE_COMMAND_REFRESH_LANGUAGE_MANAGER");
        	// Only broadcasts REFRESH_INTENT to any receivers listening for it; no manager is
        	// called here.
        	sendBroadcast(new Intent(REFRESH_INTENT));
        	break;
        case MESSAGE_SESSION_INVALID:
            Logger.d("Message: Session is invalid");
            if (sessionManager != null){
                // Same system-side invalidation as systemInvalidate, but here it runs on the
                // handler's thread.
                sessionManager.systemInvalidateSession();
            }
            break;

        case MESSAGE_DEVICE_INVALID:
            Logger.d("Message: Device is invalid");
            break;

        case MESSAGE_STATUS:
            // message contains any status response
            Logger.d("Message: " + (String)msg.obj);
            break;

        case MESSAGE_CLIENT_REGISTER_CLIENT:
            Logger.d("Message: Client Register");
            // replyTo becomes the only host messenger. A later register replaces it, and all host
            // traffic goes to the newest one.
            mHostMessenger = msg.replyTo;
            // peekData returns null when the host sent no Bundle. In that case suppressAutomation
            // keeps its value and no data preference is written, and no empty Bundle is created.
            if (msg.peekData() != null) {
                suppressAutomation = msg.getData().getBoolean(AUTOMATION_SUPPRESSED, false);
                boolean enable_data = msg.getData().getBoolean(ENABLE_DATA_CONNECTION, false);
                // The data-connection choice is stored only the first time. Later registrations
                // never overwrite it, so isDataConnectionPermitted keeps that first answer.
                if ( !FilePreference.exists(getApplicationContext(), ENABLE_DATA_CONNECTION_PREF)) {
                    FilePreference.saveBoolPreference(getApplicationContext(), ENABLE_DATA_CONNECTION_PREF, enable_data);
                }
            }
            // On the first registration after create or unregister (step 0) this starts
            // connectManager. On later registrations the name matches no branch, so the call does
            // nothing.
            managerStartComplete("Client Registered");
            // re-query the host for its current values when client registers
            sendMessageToHost(MESSAGE_HOST_GET_LANGUAGES_AVAILABLE);
            // The handlers for the replies to these requests call managerStartComplete with the
            // ConnectManager name, except the locale handler. Five such calls are needed before
            // startup moves on.
            sendMessageToHost(MESSAGE_HOST_GET_CURRENT_LOCALE);
            sendMessageToHost(MESSAGE_HOST_GET_SWIB);
            sendMessageToHost(MESSAGE_HOST_GET_SWYPE_VERSION);
            sendMessageToHost(MESSAGE_HOST_GET_TRIAL_STATUS);
            sendMessageToHost(MESSAGE_HOST_GET_REPORTING_STATUS);
            
            // Set refresh data
            refreshClientState();
            break;

        case MESSAGE_CLIENT_UNREGISTER_CLIENT:
            Logger.d("Message: Client Unregister");
            // Clearing the messenger silences all host messages, and resetting the step makes the
            // next registration start connectManager again.
            mHostMessenger = null;
            managerStartStep = 0;
            break;

        case MESSAGE_CLIENT_SEND_STAT_REPORTING:
            bundle = msg.getData();
            String discreteData = bundle.getString(DEFAULT_KEY);
            // The stats string under DEFAULT_KEY is handed to the reporting manager unchanged.
            reportManager.addStatsFromString(discreteData);
            Logger.d("Message: client send stat reporting");
            break;

        case MESSAGE_CLIENT_SEND_AGGREGATE_REPORTING:
            Logger.d("Message: client send aggregate reporting");
            break;

        case MESSAGE_CLIENT_SWYPE_VERSION:
            Logger.d("Message: Swype version");
            setSwypeVersion(msg.getData().getString(DEFAULT_KEY));
            // Counts as one of the five replies managerStartComplete waits for, even when the
            // version string is null.
            managerStartComplete(ConnectManager.class.toString());
            break;

        case MESSAGE_CLIENT_SET_LICENSE_CHECK_THRESHOLD:
            Logger.d("Message: Receive License Check Threshold"); 
            if (licenseManager != null)
                licenseManager.setLicenseCheckThreshold(msg.getData().getString(DEFAULT_KEY));
            break;

        case MESSAGE_CLIENT_SET_LICENSE_EXPIRATION:
            Logger.d("Message: Receive License Expiration"); 
            if (licenseManager != null)
                licenseManager.setLicenseExpiration(msg.getData().getString(DEFAULT_KEY));
            break;

        case MESSAGE_CLIENT_SET_LICENSE_CHECKSUM:
            Logger.d("Message: Receive License Checksum");
            if (licenseManager != null)
                licenseManager.ackLicenseFileChecksum(msg.getData().getString(DEFAULT_KEY));
            break;

        case MESSAGE_CLIENT_SET_LANGUAGES_AVAILABLE:
            Logger.d("Message: Receive Languages Available");
            languagesAvailable = msg.getData().getString(DEFAULT_KEY);
            
            // An empty or missing language list does not count toward startup. The host is asked
            // again after 1500 ms, and this repeats until a non-empty list arrives.
            if (languagesAvailable == null || languagesAvailable.length() == 0 ) {
            	// retry in a second and a half
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendMessageToHost(MESSAGE_HOST_GET_LANGUAGES_AVAILABLE);
                    }
                }, 1500);
            } else {
                managerStartComplete(ConnectManager.class.toString());
            }
            break;

        case MESSAGE_CLIENT_SET_CURRENT_LOCALE:
            currentLocale = msg.getData().getString(DEFAULT_KEY);
            Logger.d("Message: Receive Locale Change = " + currentLocale); 
            // A null locale triggers the same 1500 ms re-request, but the locale reply never
            // advances startup, whatever its value.
            if (currentLocale == null) {
                // retry in a second and a half
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendMessageToHost(MESSAGE_HOST_GET_CURRENT_LOCALE);
                    }
                }, 1500);
            }
            break;

        case MESSAGE_CLIENT_SET_SWIB:
            Logger.d("Message: Receive SWIB");
            swib = msg.getData().getString(DEFAULT_KEY);
            // Only a non-null swib counts toward startup; null re-requests it after 1500 ms.
            if(swib == null){
            	// retry in a second and a half
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendMessageToHost(MESSAGE_HOST_GET_SWIB);
                    }
                }, 1500);
            }else{
                managerStartComplete(ConnectManager.class.toString());
            }

            break;

        // Download and install of an upgrade arrive as two separate host messages, mapped to
        // fetchAPK and upgrade on the upgrade manager.
        case MESSAGE_CLIENT_UPGRADE_DOWNLOAD:
            Logger.d("Message: MESSAGE_CLIENT_UPGRADE_DOWNLOAD");
            upgradeManager.fetchAPK();
            break;

        case MESSAGE_CLIENT_UPGRADE_INSTALL:
            Logger.d("Message: MESSAGE_CLIENT_UPGRADE_INSTALL");
            upgradeManager.upgrade();
            break;

        case MESSAGE_CLIENT_GET_MESSAGE_ID:
            // Re-requests the language list after 1500 ms only when none is stored yet; when a
            // list exists, this message has no effect.
            if (languagesAvailable == null || languagesAvailable.length() == 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendMessageToHost(MESSAGE_HOST_GET_LANGUAGES_AVAILABLE);
                    }
                }, 1500);
            }
            break;

        case MESSAGE_CLIENT_LANGUAGE_FETCH:
            language = msg.getData().getString(DEFAULT_KEY);
            Logger.d( "Message: MESSAGE_CLIENT_LANGUAGE_FETCH -- language: " + language );
            // Same language-pack fetch as MESSAGE_COMMAND_LANGUAGE_GET, started here by the host.
            languageManager.getLanguagePack(language);
            break;

        case MESSAGE_CLIENT_LANGUAGE_INSTALLED:
            Logger.d( "Message: MESSAGE_CLIENT_LANGUAGE_INSTALLED msg.arg1=" + msg.arg1 );
            language = msg.getData().getString(DEFAULT_KEY);
            // arg1 acts as a status: Integer.MIN_VALUE finishes the install of the named language,
            // 0 unwinds it, and any other value is ignored.
            if ( msg.arg1 == Integer.MIN_VALUE ) {
                languageManager.finishLanguageInstall(language);
            } else if ( msg.arg1 == 0 ) {
                languageManager.unwind();
            }
            break;

        case MESSAGE_CLIENT_LANGUAGE_UNINSTALLED:
            Logger.d( "Message: MESSAGE_CLIENT_LANGUAGE_UNINSTALLED" );
            language = msg.getData().getString(DEFAULT_KEY);
            // Same arg1 rule: Integer.MIN_VALUE completes the removal of the named language, 0
            // asks the manager to remove it, and other values are ignored.
            if ( msg.arg1 == Integer.MIN_VALUE ) {
                languageManager.finishLanguageRemove(language);
            } else if ( msg.arg1 == 0 ) {
                languageManager.removeLanguage(language);
            }
            break;

        case MESSAGE_CLIENT_SET_LANGUAGE_DISPLAY_NAMES:
            Logger.d("Message: MESSAGE_CLIENT_SET_LANGUAGE_DISPLAY_NAMES");
            // The map travels through the Bundle as a Serializable, so the generic cast is
            // unchecked at runtime; a missing key passes null on to setDisplayLanguages.
            @SuppressWarnings("unchecked")
            HashMap<String, String> languageDisplayNames = (HashMap<String, String>) msg.getData().getSerializable(DEFAULT_KEY);
            languageManager.setDisplayLanguages(languageDisplayNames);
            break;

        case MESSAGE_CLIENT_CANCEL_LANGUAGE_DOWNLOAD:
            Logger.d("Message: MESSAGE_CLIENT_CANCEL_LANGUAGE_DOWNLOAD");
            break;
            
        case MESSAGE_CLIENT_SET_LICENSE_STATUS:
            Logger.d("Message: Receive License Status"); 
            if (licenseManager != null)
                licenseManager.setLicenseStatus(msg.getData().getString(DEFAULT_KEY));
            break;
            
        case MESSAGE_CLIENT_SET_TRIAL_STATUS:
        	Logger.d("Message: Receive Trial Status"); 
        	// Success depends on whether DEFAULT_KEY is present, not on its value, since false is
        	// a valid trial status. Without the key, the host is asked again after 1500 ms.
        	if(!msg.getData().containsKey(DEFAULT_KEY)){
                // retry in a second and a half
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendMessageToHost(MESSAGE_HOST_GET_TRIAL_STATUS);
                    }
                }, 1500);
            }else{
     			trialStatus = msg.getData().getBoolean(DEFAULT_KEY);
     			// The flag is also kept encrypted under the key DEVICE_LENGTH, stored as the
     			// string true or false.
     			saveEncryptedPreference("DEVICE_LENGTH",Boolean.toString(getTrialStatus()));
            	managerStartComplete(ConnectManager.class.toString());
            }

        	break;
        	
        case MESSAGE_CLIENT_SET_REPORTING_STATUS:
        	Logger.d("Message: Receive Reporting Status");
        	// Same presence rule as the trial status. The stored flag later gates
        	// isDataCollectionPermitted.
        	if(!msg.getData().containsKey(DEFAULT_KEY)){
                // retry in a second and a half
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendMessageToHost(MESSAGE_HOST_GET_REPORTING_STATUS);
                    }
                }, 1500);
            }else{
            	reportingStatus = msg.getData().getBoolean(DEFAULT_KEY);
            	managerStartComplete(ConnectManager.class.toString());
            }
        	
        	break;
        	
        case MESSAGE_CLIENT_START_IMMEDIDATELY:
        	Logger.d("Message: MESSAGE_CLIENT_START_IMMEDIDATELY");
        	// Schedules the startup alarm for the current time, but only while the device manager
        	// is DISABLED. The alarm comes back through handleCommand and alarmNotification to
        	// startClientAfterAlarm.
        	if(deviceManager.getManagerStartState() == managerState.DISABLED){
        		setStartAlarm(System.currentTimeMillis());
        	}
        	
        	break;
        default:
            // Any code without a case, defined or not, is logged here and otherwise ignored.
            Logger.d("Message is invalid (" + msg.what + ")");
            break;

        }
    }

    /** ---------------------------------------------------------------------------------------------------------------------------- *
     * -- METHODS FOR COMMUNICATING BACK TO CLIENT
     * -------------------------------------------------------------------------------------------------------------------------- **/

    /** basic utility for sending messages back to client */
    public void sendMessageToHost(int messageId) {
        // No target handler is set, because the message is delivered by the host's Messenger
        // rather than by a local Handler.
        Message msg = Message.obtain(null, messageId);
        sendMessageToHost(msg);
    }

    public void sendMessageToHost(int messageId, String str_message) {
        Message msg = Message.obtain(null, messageId);
        Bundle bundle = new Bundle();
        // The string goes under DEFAULT_KEY, the same key the host's replies use.
        bundle.putString(DEFAULT_KEY, str_message);
        msg.setData(bundle);
        sendMessageToHost(msg);
    }

    public void sendMessageToHost(int messageId, Bundle bundle) {
        Message msg = Message.obtain(null, messageId);
        msg.setData(bundle);
        sendMessageToHost(msg);
    }

    /**
     * All host traffic ends here; with no registered host the message is dropped without notice.
     */
    private void sendMessageToHost(Message msg) {
        if(mHostMessenger != null) {
            try {
                mHostMessenger.send(msg);
            }
            catch (RemoteException e) {
                // A failed send clears the messenger. Later sends then do nothing until the host
                // registers again.
                mHostMessenger = null;
            }
        }
    }
    
    /** ---------------------------------------------------------------------------------------------------------------------------- *
     * -- LOCAL BIND METHODS (LOCAL CLIENTS)
     * -------------------------------------------------------------------------------------------------------------------------- **/
    @Override
    public IBinder onBind(Intent intent) {
        // Only the exact CONNECTION_LOCAL extra selects the local binder, and binding that way
        // also turns automation suppression on.
        String host_id = intent.getStringExtra(CONNECTION_TYPE);
        if (host_id != null && host_id.equals(CONNECTION_LOCAL)){
            suppressAutomation = true;
            return connectBinder;
        }

        // Remote hosts talk through the Messenger. They must send MESSAGE_CLIENT_REGISTER_CLIENT
        // with replyTo set before any reply can reach them.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        // Configuration must exist before overrideTimerValues and the logger setup read it.
        // overrideTimerValues reads preferences through the static path, so it does not need
        // prefManager yet.
        managerStartStep = 0;
        connectConfiguration = new ConnectConfiguration(this);
        overrideTimerValues();
        buildProperties = new BuildProperties(this);
        Logger.configure("SwypeConnect", getConfigurationIntValue("LOGGING"));
       prefManager = new PreferencesManager(this);
        // Managers are only constructed here; starting them is left to the managerStartComplete
        // chain that client registration triggers.
        connectManager = new ConnectManager(this);
        deviceManager = new DeviceManager(this);
        sessionManager = new SessionManager(this);
        licenseManager = new LicenseManager(this);
        systemManager = new SystemManager(this);
        reportManager = new ReportingManager(this);
        upgradeManager = new UpgradeManager(this);
        messageManager = new MessageManager(this);
        languageManager = new LanguageManager(this);
        // The configured INITIAL_LOADTIME replaces the field's default of 60 before any start
        // decision uses it.
        defaultLoadDelay = connectConfiguration.getIntProperty("INITIAL_LOADTIME");
        super.onCreate();
    }
    
    /**
     * Reads come from the current configuration, which setConnectSettings may have replaced since
     * onCreate.
     */
    public String getConfigurationValue(String name) {
        return connectConfiguration.getProperty(name);
    }
    
    public int getConfigurationIntValue(String name) {
        return connectConfiguration.getIntProperty(name);
    }
    
    /**
     * getService gives callers direct access to this object's public methods. Those calls run on
     * the caller's thread and skip the handler queue.
     */
    public class ConnectBinder extends Binder {
        public ConnectClient getService() {
            // Return this instance so clients can call public methods
            return ConnectClient.this;
        }
    }

    public void backupNow(){
        sendMessageToHost(MESSAGE_HOST_BACKUP_NOW);
    }

    public void notifyPossibleUpgrade(){
        Logger.d("ConnectClient.notifyPossibleUpgrade()");
        upgradeManager.possibleSwypeUpgrade();
    }
    

    /** ---------------------------------------------------------------------------------------------------------------------------- *
     * -- METHODS TO HANDLE ALARM
     * -------------------------------------------------------------------------------------------------------------------------- **/
    public void startClientAfterAlarm() {
        // Marks the first start as done before going on, so later start decisions skip the delay
        // alarm; it then starts the device manager stage.
        Logger.i("Alarm Complete, starting Connect");

        // update preference indicating startup has occured.
        SharedPreferences.Editor editor = getPrivatePreferences().edit();
        editor.putBoolean(DEVICE_FIRST_TIMESTARTUP_PREFERENCE, true);
        // commit writes synchronously, so the flag is stored before the device manager starts.
        editor.commit();

        managerStartComplete(FIRST_TIME_STARTUP_COMPLETE);
    }

    /**
     * Builds a one-shot service intent aimed back at this class and tagged so that handleCommand
     * routes it to alarmNotification. It then sets an RTC_WAKEUP alarm at the given wall-clock
     * time in milliseconds.
     */
    private void setStartAlarm(long value){
        // startup at the given time
        Intent startup = new Intent();
        startup.setClass(getApplicationContext(), ConnectClient.class);
        startup.putExtra(ALARM_CLASS, ConnectClient.class.toString());
        startup.putExtra(ALARM_TYPE, INITIAL_STARTUP_ALARM);
        PendingIntent pending_alarm = PendingIntent.getService(getApplicationContext(), alarmUniqueId, startup, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager sys_alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Logger.i("Delaying start of Connect, this is the first time its started on this device");
        sys_alarm.set(AlarmManager.RTC_WAKEUP, value, pending_alarm);
    }
    

    /** ---------------------------------------------------------------------------------------------------------------------------- *
     * METHODS TO HANDLE STARTUP
     * -------------------------------------------------------------------------------------------------------------------------- **/
    public void managerStartComplete(String component){
        // start every subcomponent
        if (managerStartStep == 0){
            // initiate client manager
            managerStartStep ++;
            // The first call of any name only starts connectManager, so its name is ignored.
            // managerStartStep then stays at 1 and is never raised further.
            connectManager.start();            
        } else {
            // Later calls dispatch on the name: the ConnectManager name is a counted host reply,
            // and each of the other names starts the next stage.
            if (ConnectManager.class.toString().equals(component)){
                // The five replies find the count at 0, 1, 2, 3 and 4 in turn. The first four only
                // increment it, the fifth makes the decision and resets it, and a sixth call would
                // start counting from 0 again.
                if ( devicePropertiesRecieved == 4 ) {
                    // The delay becomes an absolute time. The alarm is set only if the first start
                    // never completed and that time is still ahead; otherwise the device stage
                    // starts at once.
                    long loadTimeStamp = DeviceManager.convertSecondsToTimeStamp(defaultLoadDelay);
                    boolean sch_alarm = !getPrivatePreferences().getBoolean(DEVICE_FIRST_TIMESTARTUP_PREFERENCE, false) && loadTimeStamp
                    > System.currentTimeMillis();
                    // delay the first startup on this device
                    if (sch_alarm){
                        setStartAlarm(loadTimeStamp);
                    } else{
                        managerStartComplete(FIRST_TIME_STARTUP_COMPLETE);
                    }
                    // The reset lets a re-registration, which asks for the same five values again,
                    // reach this decision once more.
                    devicePropertiesRecieved = 0;
                } else {
                    devicePropertiesRecieved++;
                }
            } else if(FIRST_TIME_STARTUP_COMPLETE.equals(component)){
                // Reached from startClientAfterAlarm after the alarm, or directly when no delay is
                // needed.
                deviceManager.start();
            } else if(DeviceManager.class.toString().equals(component)){
                // Stages chain by class-name strings: the DeviceManager name starts the session
                // manager, and the SessionManager name starts the remaining six.
                sessionManager.start();
            } else if (SessionManager.class.toString().equals(component)) {
                // These six start in this fixed order; only the LanguageManager name has a
                // follow-up branch.
                licenseManager.start();
                systemManager.start();
                reportManager.start();
                upgradeManager.start();
                messageManager.start();
                languageManager.start();
            } else if (LanguageManager.class.toString().equals(component)) {
                // finish launch of Connect
                deviceManager.postStart();
                languageManager.upgrade();
                // The host hears that startup is complete last, after postStart and the language
                // upgrade call.
                sendMessageToHost(MESSAGE_HOST_CLIENT_START_COMPLETE);
            }
        }
    }

    /** ---------------------------------------------------------------------------------------------------------------------------- *
     * -------------------------------------------------------------------------------------------------------------------------- */
    /**
     * @category Android Lifecycle Methods
     **/
    @Override
    public void onStart(Intent intent, int startId) {
        // Older platforms call onStart instead of onStartCommand; both take the same path.
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which handleCommand ignores.
        return START_STICKY;
    }
    
    /**
     * The four actions are checked first. Only an intent with none of them is treated as an alarm,
     * identified by its ALARM_CLASS and ALARM_TYPE extras.
     */
    protected void handleCommand(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            String action = intent.getAction();
            if (action != null && action.equals(REFRESH_MESSAGES_INTENT)){
                // refresh messages intent
                messageManager.refreshMessages();
            } else if (action != null && action.equals(REFRESH_CONNECTION_INTENT)){
                // do a poll event
                sessionManager.poll();
            } else if (action != null && action.equals(DOWNLOAD_LANGUAGE_INTENT)) {
            	// A download request is dropped, not queued, while the language manager is missing
            	// or not STARTED.
            	if( languageManager != null && languageManager.getManagerStartState() == managerState.STARTED ){
            		Logger.d("DownloadLanguage Intent received!");
            		languageManager.getLanguagePack(extras.getString(DEFAULT_KEY));
            	}
            } else if (action != null && action.equals(REMOVE_LANGUAGE_INTENT)) {
            	// Unlike downloads, removal is not gated on the language manager's start state.
            	languageManager.removeLanguages(extras.getString(DEFAULT_KEY));
            } else if (extras != null){
                // or a alarm for one of the component 
                String who = extras.getString(ALARM_CLASS);
                String what = extras.getString(ALARM_TYPE);
                // run the right alarm notification handler
                if (who != null && what != null){
                    // who must equal a class's toString() value, that is "class " followed by the
                    // full class name, as setStartAlarm writes it. An alarm for a manager that is
                    // not STARTED falls through the remaining checks and ends at the log line.
                    if (DeviceManager.class.toString().equals(who) && deviceManager.getManagerStartState() == managerState.STARTED){
                        deviceManager.alarmNotification(what, extras);
                    } else if(LicenseManager.class.toString().equals(who) && licenseManager.getManagerStartState() == managerState.STARTED){
                        licenseManager.alarmNotification(what, extras);
                    } else if(ReportingManager.class.toString().equals(who) && reportManager.getManagerStartState() == managerState.STARTED){
                        reportManager.alarmNotification(what, extras);
                    } else if(SessionManager.class.toString().equals(who) && sessionManager.getManagerStartState() == managerState.STARTED){
                        sessionManager.alarmNotification(what, extras);
                    } else if(SystemManager.class.toString().equals(who) && systemManager.getManagerStartState() == managerState.STARTED){
                        systemManager.alarmNotification(what, extras);
                    } else if(MessageManager.class.toString().equals(who) && messageManager.getManagerStartState() == managerState.STARTED){
                        messageManager.alarmNotification(what, extras);
                    } else if(UpgradeManager.class.toString().equals(who) && upgradeManager.getManagerStartState() == managerState.STARTED){
                        upgradeManager.alarmNotification(what, extras);
                    } else if (LanguageManager.class.toString().equals(who)) {
                        languageManager.alarmNotification(what, extras);
                    } else if (ConnectClient.class.toString().equals(who)) {
                        alarmNotification(what, extras);
                    }else{
                        Logger.d("    Not for the managers");
                    }
                }
            }
        }
    }

    /**
     * Only INITIAL_STARTUP_ALARM is acted on; other alarm types for this class are ignored.
     */
    public void alarmNotification(String what, Bundle extras){
        if (what.equals(INITIAL_STARTUP_ALARM)){
            startClientAfterAlarm();
        }
    }

    /** ---------------------------------------------------------------------------------------------------------------------------- **/

    @Override
    public void onDestroy() {
        // The handler is stopped first, so later deliveries no longer reach handleMessage. The
        // managers are then destroyed, the language manager first and connectManager last.
        msgHandler.stop();
        connectConfiguration.destroy();
        languageManager.destroy();
        messageManager.destroy();
        upgradeManager.destroy();
        systemManager.destroy();
        reportManager.destroy();
        licenseManager.destroy();
        sessionManager.destroy();
        deviceManager.destroy();
        connectManager.destroy();
        super.onDestroy();
    }

    /** ---------------------------------------------------------------------------------------------------------------------------- **/
    /** MESSAGING HELPER METHODS **/
    /** ---------------------------------------------------------------------------------------------------------------------------- **/
    public void postMessage(int messageId) {
        // obtainMessage sets msgHandler as the target, so the message is handled on its thread by
        // handleMessage.
        Message msg = msgHandler.obtainMessage(messageId);
        msgHandler.sendMessage(msg);
    }

    public void postMessage(Message msg) {
        // sendMessage points the message at msgHandler, whatever target it had before.
        msgHandler.sendMessage(msg);
    }

    public void postMessageDelayed(Message msg, long delay) {
        msgHandler.sendMessageDelayed(msg, delay);
    }

    public void postMessageDelayed(int messageId, long delay) {
        Message msg = msgHandler.obtainMessage(messageId);
        msgHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Status text goes through the queue as MESSAGE_STATUS and is only logged, never sent to the
     * host.
     */
    public void sendStatus(String status) {
        Message msg = msgHandler.obtainMessage(MESSAGE_STATUS);
        msg.obj = status;
        postMessage(msg);
    }

    /**
     * Exposes the handler so other code can post to the same queue; after onDestroy, its messages
     * no longer reach handleMessage.
     */
    public Handler getHandler() {
        return msgHandler;
    }

    /** ---------------------------------------------------------------------------------------------------------------------------- **/
    /** METHODS FOR COMMUNICATING WITH CONNECT **/
    /** ---------------------------------------------------------------------------------------------------------------------------- **/
    public void sendCommand(Command command) {
    	// Commands and response listeners are delegated to connectManager, which exists from
    	// onCreate on.
    	connectManager.sendCommand(command);
    }

    public void registerResponseListener(ResponseListener listener) {
        connectManager.registerResponseListener(listener);
    }

    /*------------------------------------------------------------------------------------------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------------------------*
     * -- ACCESSOR / MUTATOR METHODS 
     *------------------------------------------------------------------------------------------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------------------------*/
    public String getDeviceId_2() {
    	return deviceManager.getDeviceId();
	}

    public String getSessionId() {
        return sessionManager.getSessionId();
    }

    public void setDeviceIdState(DeviceState state) {
        deviceIdState = state;
    }

    public void setSessionState(SessionState state) {
        curSessionState = state;
    }

    /**
     * Instance access goes through prefManager. The static form builds settings from any Context
     * and works before prefManager exists, as in onCreate.
     */
    public SharedPreferences getPrivatePreferences(){
        return prefManager.getPrivateSettings();
    }
    
    public static SharedPreferences getPrivatePreferences(Context ctx) {
        return PreferencesManager.getPrivateSettings(ctx);
    }
    
    /**
     * The value is encrypted before it is stored as a string, and commit writes it synchronously.
     */
    public void saveEncryptedPreference(String key, String value){
        SharedPreferences.Editor editor = getPrivatePreferences().edit();
        editor.putString(key, EncryptUtils.encryptString(value));
        editor.commit();
    }
    
    public String getEncryptedPreference(String key, String defaultString){
        return getEncryptedPreference(this, key, defaultString);
    }
    
    /**
     * A missing key and a value that decrypts to null both give defaultString; for example,
     * DEFAULT_DELAY with nothing stored returns the "0" passed in by overrideTimerValues.
     */
    public static String getEncryptedPreference(Context context, String key, String defaultString) {
        SharedPreferences prefs = getPrivatePreferences(context);
        String cryptValue = prefs.getString(key, null);
        String ret = null;
        if (cryptValue != null) {
            ret = EncryptUtils.decryptString(cryptValue);
        }
        if (ret == null) {
            ret = defaultString;
        }
        return ret;
    }
    
    /**
     * Reads true until a register message carrying a data Bundle has stored the host's choice.
     */
    public boolean isDataConnectionPermitted() {
        return FilePreference.readBoolPreference(getApplicationContext(), ENABLE_DATA_CONNECTION_PREF, true);
    }
    
    public void saveStringPreference(String key, String value){
        SharedPreferences.Editor editor = getPrivatePreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    /**
     * A missing key returns defaultString; stored values are returned as is, without decryption.
     */
    public String getStringPreference(String key, String defaultString){
        String ret = getPrivatePreferences().getString(key, null);
        if(ret == null){
            ret = defaultString;
        }
        return ret;
    }

    public void setDebugResponse(String debugResponse){
        this.debugResponse = debugResponse;
    }

    public String getDebugResponse(){
        return this.debugResponse;
    }

    public String getSwypeVersion(){
        return swypeVersion;
    }
    
    public void setSwypeVersion(String version){
        swypeVersion = version;
    }
    
    public String getLanguagesAvailable() {
        return languagesAvailable;
    }
    
    public String getSwib(){
    	return swib;
    }
    
    public boolean getTrialStatus(){
    	return trialStatus;
    }
    
    public boolean getReportingStatus(){
    	return reportingStatus;
    }
    
    public boolean isAutomationSuppressed() {
        return suppressAutomation;
    }

    /** -- Reloads the device manager preferences **/
    private void refreshClientState(){
    	/** refresh settings**/
    	deviceManager.loadPreferences();
    }
    /** reset the connect  settings **/
    public void clearConnectSettings() {
        // Clears every private preference, including the first-start flag and the encrypted
        // values, so the next start decision may schedule the delay alarm again.
        SharedPreferences.Editor editor = getPrivatePreferences().edit();
        editor.clear();
        editor.commit();
    }
    
    public void setConnectSettings(String settingsOverride) {
        // The override string builds a fresh configuration and logging is reconfigured from it;
        // the timer overrides and defaultLoadDelay are not applied again.
        connectConfiguration = new ConnectConfiguration(this, settingsOverride);
        Logger.configure("SwypeConnect", getConfigurationIntValue("LOGGING"));
    }
    
    public boolean isDataCollectionPermitted() {
    	// Collection needs the host's reporting status and the stored preference, which defaults
    	// to true. With the reporting status false, the preference is never read.
    	if( getReportingStatus() ){
    		return getPrivatePreferences().getBoolean(ENABLE_DATA_COLLECTION_PREF, true);
    	}else{
    		return false;
    	}
    }
    
    /**
     * Device property reads and the match check both delegate to buildProperties; the comparison's
     * result is whatever buildProperties returns.
     */
    public HashMap<String, String> getDeviceProperties() {
        return buildProperties.getDeviceProperties();
    }
    
    public String[] compareDeviceProperties(HashMap<String, String> mustMatch, String[] keys, boolean ignoreMissing) {
        return buildProperties.compareDeviceProperties(mustMatch, keys, ignoreMissing);
    }
    
    /** ---------------------------------------------------------------------------------------------------------------------------- *
     *-- PRIMARELY FOR UI TRIGGERING ACTIONS
     * -------------------------------------------------------------------------------------------------------------------------- **/
    public String getCurrentLocale(){
    	return currentLocale;
    }

    /* perform_task: perform tasks on the users behalf */
    public void performTask(String task){
        // Suppression decides which tasks run: message, license and upgrade tasks only without it,
        // the reporting task only with it. Unknown names do nothing.
        if ( !isAutomationSuppressed() ) {
            if (task.equals(TASK_MESSAGE_AVAILABLE)) {
                postMessage(MESSAGE_COMMAND_RETRIEVE_MESSAGE);
            } else if (task.equals(TASK_UPDATE_LICENSE)) {
                // Posted without data, so the license request runs with badLicenseFile false.
                postMessage(MESSAGE_COMMAND_LICENSE_REQUEST);
            } else if (task.equals(TASK_UPGRADE_AVAILABLE)) {
                upgradeManager.checkForUpgrade();
            }
        } else {
            if (task.equals(TASK_SEND_REPORTING)) {
                reportManager.sendReportingNow();
            }
        }
    }
    
    public boolean isOnline() {
        return connectManager.isOnline();
    }

    /**
     * Same call as MESSAGE_SESSION_INVALID, but it runs on the caller's thread rather than through
     * the handler.
     */
    public void systemInvalidate(){
        if (sessionManager != null) {
            sessionManager.systemInvalidateSession();
        }
    }

    /* overrides timer configuration values with stored preferences */
    public void overrideTimerValues(){
        // Stored encrypted timer values are handed to the configuration. Each missing value is
        // passed as the string "0", and how overrideValues treats it is up to
        // ConnectConfiguration.
        HashMap<String, String> configValues = new HashMap<String, String>();
        configValues.put("DEFAULT_DELAY", getEncryptedPreference("DEFAULT_DELAY", "0"));
        configValues.put("POLLING_FREQUENCY", getEncryptedPreference("POLLING_FREQUENCY", "0"));
        configValues.put("REPORTING_FREQUENCY", getEncryptedPreference("REPORTING_FREQUENCY", "0"));
        connectConfiguration.overrideValues(configValues);
    }
}
