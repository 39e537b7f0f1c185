/*
 * Drives a server-coordinated self-upgrade. A check command gets a transaction id and a download
 * URL, a download command fetches the APK while progress feeds a notification and broadcasts, and
 * an ack command carrying the file's MD5 confirms the download. Installing copies the APK into the
 * app's files directory and launches the package installer; when online, a status handshake with
 * the server comes first. State lives in fields mirrored into private preferences by
 * savePreferences and restored by loadPreferences, so most transitions end with a save. The base
 * class routes responses, file results, IO failures, download progress and alarms into the
 * overridden callbacks.
 */
package com.solnelio.android.connect.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.solnelio.android.connect.ConnectClient;
import com.solnelio.android.connect.R;
import com.solnelio.android.connect.util.Command;
import com.solnelio.android.connect.util.ConnectNotification;
import com.solnelio.android.connect.util.EncryptUtils;
import com.solnelio.android.connect.util.Logger;
import com.solnelio.android.connect.util.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Deals with upgrading the version of Swype on this device.  It goes through 
 * the following steps:
 * 1. Check for update
 * 2. Get download URL
 * 3. Check if we should auto downlaod
 *  a. If auto download - download the upgrade now
 *  b. If not a an auto download just let the UI know there is an update
 *  c. If the settings already have it downloaded, go to (5.)
 * 4. If we have downloaded the file notify the user it is ready to be upgraded
 * 5. User selects to install
 * 6. We copy the upgrade to a file in our own folder, which other apps, the installer among them, may read but not write
 * 7. After the copy is completed we trigger the intent to install the APK
 * 8. When activity is appears, we make sure we have pending upgrade and we clean up
 * 
 *
 */
public class UpgradeManager extends AbstractCommandManager {

    /**
     * Action string used both for the notifications' tap intent and for the progress broadcasts
     * sent during a download.
     */
    public static final String UPGRADE_STATUS_INTENT = "com.solnelio.android.inputmethod.SwypeSettings";
    
    public static final String COMMAND_FAMILY = "upgrade";
    
    /**
     * Each constant's toString gives the command name that the callbacks compare against
     * response.command; isExpectedResponse checks a status against the constant's list, which is
     * only SUCCESS for every constant here.
     */
    public enum ValidCommands {
        check("check", new String[] {"SUCCESS"}),
        download("download", new String[] {"SUCCESS"}),
        ack("ack", new String[] {"SUCCESS"}),
        status("status", new String[] {"SUCCESS"});
        
        private String name;
        private List<String> expectedResponses;
        
        ValidCommands(String commandName, String[] expectedResponseValues) {
            name = commandName;
            expectedResponses = Arrays.asList(expectedResponseValues);
        }
        
        @Override
        public final String toString() {
            return name;
        }
        
        public final boolean isExpectedResponse(String status) {
            return expectedResponses.contains(status);
        }
    }
    
    /**
     * Preference keys for the transaction id, the downloaded APK path and the installer copy's
     * path; the size key holds the APK length as a decimal string.
     */
    public static final String UPGRADE_FILE_TRANSACTION_PREFERENCE = "upgradeFileTransactionPreference";
    public static final String UPGRADE_FILE_PREFERENCE = "upgradeFilePreference";
    public static final String UPGRADE_FILE_SD_PREFERENCE = "upgradeFileSDPreference";
    
    public static final String UPGRADE_FILE_SIZE = "upgradeFileSize";
    public static final String SETTINGS_DOWNLOAD_NOW_PREFERENCE = "upgradeDownloadNowPreference";
    public static final String SETTINGS_INSTALL_NOW_PREFERENCE = "upgradeInstallnowPreference";
    
    public static final String SETTINGS_OTA_COMPLETE = "upgradeOTAComplete";
    
    protected static final String STATUS_INSTALL_CANCELED = "INSTALL_CANCELED";
    protected static final String STATUS_INSTALL_COMPLETED = "INSTALL_COMPLETED";
    protected static final String STATUS_INSTALL_FAILED = "INSTALL_FAILED";
    protected static final String STATUS_INSTALL_PREPARED = "INSTALL_PREPARED";
    
    /**
     * downloadNow means a found upgrade is fetched right away; installNow means an acknowledged
     * download goes straight to install; possibleUpgrade gates the completion check in start.
     */
    private boolean downloadNow = false;
    private boolean installNow = false;
    private boolean possibleUpgrade = false;
    
    private String upgradeAPKChecksum;
    /**
     * upgradeAPK is the file handed back by the download's file response; upgradeSDAPK is the copy
     * in the files directory that the installer is pointed at.
     */
    private File upgradeAPK;
    private File upgradeSDAPK;
    
    /**
     * Download URL from a successful check; fetchAPK sends it as the command's thirdPartyURL.
     */
    protected String apkURL;
    
    /**
     * Numeric Alarm ID for Software Checks.
     */
    private static final int CHECK_ALARM_ID = 798676635;

    private ConnectNotification notification;
    
    /**
     * Resets both auto flags and the OTA-complete flag by writing to preferences directly rather
     * than through savePreferences, so the stored path and transaction entries survive for
     * loadPreferences.
     */
    public UpgradeManager(ConnectClient aClient) {
        super(aClient);
        version = 2; // version of manager
        commandFamily = COMMAND_FAMILY;
        alarmUniqueId = CHECK_ALARM_ID;
        downloadNow = false;
        installNow = false;
        SharedPreferences settings = client.getPrivatePreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(UpgradeManager.SETTINGS_DOWNLOAD_NOW_PREFERENCE, downloadNow);
        editor.putBoolean(UpgradeManager.SETTINGS_INSTALL_NOW_PREFERENCE, installNow);
        editor.putBoolean(UpgradeManager.SETTINGS_OTA_COMPLETE, false);
        editor.commit();
    }
    
    /*
     * Start is called when Connect is booting up.  If 'possibleUpgrade' is set,
     * the pending upgrade is checked for completion.
     * (non-Javadoc)
     * @see com.solnelio.android.connect.manager.AbstractCommandManager#start()
     */
    @Override
    public void start() {
        managerStartState = AbstractCommandManager.managerState.STARTING;
        // Loading restores the transaction and file, and may itself call upgrade if installNow was
        // stored, before the flags are cleared below.
        loadPreferences();
        downloadNow = false;
        installNow = false;
        // Persists the cleared flags so a later reload does not auto-install or auto-download.
        savePreferences();
        if (possibleUpgrade) {
            possibleSwypeUpgrade();
        }
        managerStartState = AbstractCommandManager.managerState.STARTED;
        // sendStatus polls managerStartState, so status commands requested during start go out
        // only after STARTED is set above.
        client.managerStartComplete(UpgradeManager.class.toString());
    }

    @Override
    public void destroy() {
        // Save the persistent data for the check and download objects.
        savePreferences();
    }

    @Override
    public void onResponse(Response response) {
        Logger.d("UpgradeManager.onResponse(): " + response.command + "Transaction Id: " + transactionId);
        // Only a positive delay on check is rescheduled, through an alarm that returns via
        // alarmNotification; a delay for any other command, or a non-positive delay, is logged and
        // dropped.
        if (response.status.equals("DELAY_REQUEST")) {
            if (response.delayedFor > 0 && ValidCommands.check.toString().equals(response.command)) {
                Logger.d("Setting DELAY_REQUEST for command: " + response.command + " in " + response.delayedFor + " seconds");
                setAlarmInSeconds(response.delayedFor, generateIntent(UpgradeManager.class, response.command), true);
                
            } else {
                Logger.e("DELAY_REQUEST dropped for command: " + response.command);
            }
        } else if (ValidCommands.check.toString().equals(response.command)) {
            processCheckResponse(response);
        } else if (ValidCommands.ack.toString().equals(response.command)) {
            processAckResponse(response);
        } else if (ValidCommands.status.toString().equals(response.command)) {
            processStatusResponse(response);
        } else {
            Logger.e("Server returned unknown command: " + response.command);
        }
        
        // Runs after every branch, including dropped and unknown responses, so preferences keep
        // matching the fields.
        savePreferences();
    }
    
    @Override
    public void onIOExceptionResponse(Command command) {
        // Only failed downloads are handled: the transaction and URL are discarded, any partial
        // file is removed, and downloadNow is set so a successful fresh check fetches again at
        // once.
        if (command != null) {
            if (ValidCommands.download.toString().equals(command.command)) {
                transactionId = null;
                apkURL = null;

                if (upgradeAPK != null) {
                    upgradeAPK.delete();
                }
                downloadNow = true;
                savePreferences();
                // The fresh check is sent only if the delete above left no readable APK, since
                // checkForUpgrade also requires a null transaction.
                checkForUpgrade();
            }
        }
    }

    @Override
    public void onDownloadStatusResponse(Command command, int bytesDownloaded, int fileSize) {
        if (ValidCommands.download.toString().equals(command.command)) {
            // Built lazily so a progress callback never finds the notification null.
            if (notification == null) {
                initializeDownloadNotification();
            }
            // Three cases: at least fileSize bytes switches to the verifying text, a negative
            // count is treated as out of space, and anything else shows a percentage.
            if (bytesDownloaded >= fileSize) {
                notification.setText(R.string.notification_verifying_download_status);
                notification.updateOrShow();
            } else if (bytesDownloaded < 0) {
                notification.cancel();
                // Masking clears the sign bit, giving a nonnegative id taken from the clock, so
                // the space warning gets its own notification instead of replacing the canceled
                // one.
                int messageId = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
                ConnectNotification spaceNotification = new ConnectNotification(client, messageId);
                spaceNotification.setTitle(R.string.notification_default_download_title);
                spaceNotification.setText(R.string.notification_upgrade_insufficient_space);
                spaceNotification.createIntent(UPGRADE_STATUS_INTENT);
                spaceNotification.updateOrShow();
                // Deletes the file, clears the transaction, disables auto-download and sends a new
                // check; the broadcast below then resets listeners to 0 percent.
                unwindInstall();
                Intent messageIntent = new Intent(UpgradeManager.UPGRADE_STATUS_INTENT);
                messageIntent.putExtra("Progress", 0);
                client.sendBroadcast(messageIntent);
            } else {
                // Float division avoids integer truncation: 350 of 1000 bytes gives 0.35, times
                // 100 is 35.
                final int percent = (int) ((bytesDownloaded / (float) fileSize) * 100);
                notification.setRepeatingVariables(String.valueOf(percent));
                notification.updateOrShow();

                Intent messageIntent = new Intent(UpgradeManager.UPGRADE_STATUS_INTENT);
                messageIntent.putExtra("Progress", percent);
                client.sendBroadcast(messageIntent);
            }
        }
    }

    /**
     * Initiate upgrade file check.
     */
    public void checkForUpgrade() {
        Logger.d("UpgradeManager.checkForUpgrade()");
        // Skips the check while a readable download exists or a transaction is open, so repeated
        // alarms do not start a second upgrade cycle.
        if ((upgradeAPK == null || !upgradeAPK.canRead()) && transactionId == null) {
            Command command = createCommand(ValidCommands.check.toString());
            sendCommand(command);
        } else {
            Logger.d("Not running check for upgrade since we already know about our upgrade.");
        }
    }

    /**
     * Initiate apk download using the thirdPartyURL
     */
    public void fetchAPK() {
        Logger.d("UpgradeManager.fetchAPK()");
        // Marks the download as requested and persists it before the command goes out.
        downloadNow = true;
        savePreferences();
        initializeDownloadNotification();

        Command command = createCommand(ValidCommands.download.toString());
        command.thirdPartyURL = apkURL;
        // Requests a body-less GET on the external URL, with progress reported to
        // onDownloadStatusResponse and the finished file to onFileResponse.
        command.method = Command.GET;
        command.hasBody = false;
        command.handleIOException = false;
        command.notifyDownloadStatus = true;
        command.allowDuplicateOfCommand = false;
        sendCommand(command);
        
    }
    
    protected void initializeDownloadNotification() {
        Logger.d("initializeDownloadNotification now");
        // Any previous notification is canceled first, so the manager holds at most one download
        // notification.
        if (notification != null) {
            notification.cancel();
            notification = null;
        }
        notification = new ConnectNotification(client);
        notification.setTitle(R.string.notification_default_download_title);
        notification.setText(R.string.notification_messages_download_status);
        notification.createIntent(UPGRADE_STATUS_INTENT);
        // Set ongoing flag since this is download of an OTA update.
        notification.setFlagOngoing(); 
    }
    
    
    
    /**
     * Send ack for successfully downloaded upgrade file.
     */
    public void ackUpgradeFile() {
        Logger.d("UpgradeManager.ackUpgradeFile()");
        // Without a checksum nothing is sent, so the transaction stays open with no ack.
        if (upgradeAPKChecksum != null && upgradeAPKChecksum.length() != 0) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("checksum", upgradeAPKChecksum);
            
            Command command = createCommand(ValidCommands.ack.toString(), params);
            // The ack carries the id from the check so the server can tie it to the same upgrade.
            command.transactionId = transactionId;
            sendCommand(command);
        }
    }

    /**
     * Upgrade the swype service with the current APK.
     */
    public void upgrade() {
        Logger.d("UpgradeManager.upgrade()");
        // Online, the install waits for the server's reply to INSTALL_PREPARED, after which
        // processStatusResponse installs on success or unwinds otherwise; offline, it installs at
        // once.
        if (upgradeAPK != null && upgradeAPK.isFile() && upgradeAPK.canRead()) {
            if (client.isOnline()) {
                sendStatus(STATUS_INSTALL_PREPARED);
            } else {
                upgradeSwype();
            }
        }
    }
    
    /**
     * Copies the download into the app files directory under the same file name, then opens the
     * package installer on that copy.
     */
    private void upgradeSwype() {
        Logger.d("UpgradeManager.upgradeSwype()");
        downloadNow = false;
        installNow = false;
        SharedPreferences settings = client.getPrivatePreferences();
        SharedPreferences.Editor editor = settings.edit();
        // Only the install flag is written here; the cleared downloadNow reaches preferences
        // through the savePreferences call after a successful copy.
        editor.putBoolean(UpgradeManager.SETTINGS_INSTALL_NOW_PREFERENCE, false);
        editor.commit();
        String fileName = upgradeAPK.getName();
        // Shared storage would let another app replace the copy before the installer reads it.
        String newName = client.getFilesDir() + "/";
        File downloadFolder = new File(newName);
        
        // Gives up only when the directory is missing and cannot be created.
        if (!downloadFolder.exists() && !downloadFolder.mkdirs()) {
            Logger.e("Unable to create download directory when it was missing, we can't upgrade this build");
            return;
        }
        
        // Resolves to the same path that openFileOutput writes below, so upgradeSDAPK names the
        // copy.
        upgradeSDAPK = client.getFileStreamPath(fileName);
        
        FileOutputStream fos = null;
        FileInputStream fis = null;
        
        boolean moved = true;
        try {
            fos = client.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
            fis = new FileInputStream(upgradeAPK);
            // Copies in 1 KB chunks until read returns -1; writing len bytes keeps a short final
            // read exact, e.g. a last read of 300 bytes writes 300.
            byte[] srcBuf = new byte[1024];
            int len;

            while ((len = fis.read(srcBuf)) != -1) {
                fos.write(srcBuf, 0, len);
            }
        } catch (FileNotFoundException e) {
            moved = false;
        } catch (IOException e) {
            moved = false;
        } finally {
            // Each close is wrapped on its own so a failure in one, including a null stream left
            // when opening failed, does not skip the other.
            try {
                fos.close();
            } catch (Exception moveNotHandledException1) {
            }
            try {
                fis.close();
            } catch (Exception moveNotHandledException2) {
            }
        }
        
        Logger.d("New File goes here: [" + newName + "] actual: [" + downloadFolder.getAbsolutePath() + "]");
        Logger.d("new file actual actual: [" + upgradeSDAPK.getAbsolutePath() + "] Worked: [" + moved + "]");
        
        if (moved) {
            // Besides deletion at VM exit, the copy is removed by loadPreferences on a later start
            // and by swypeHasUpgraded.
            upgradeSDAPK.deleteOnExit();
        } else {
            Logger.e("Unable to create the installer's copy of the download, we can't upgrade this build");
            return;
        }
        // Records the copy's path so the next loadPreferences can find and delete it.
        savePreferences();
        
        
        // Posted before the installer activity is started.
        client.postMessage(ConnectClient.MESSAGE_COMMAND_LANGUAGE_UPGRADE_PREP);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(upgradeSDAPK), "application/vnd.android.package-archive");
        // The installer runs in its own task and is kept out of the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        
        client.startActivity(intent);
    }

    /**
     * Send status of install.
     * 
     * @param aStatus
     *            status of install of upgrade.
     */
    public void sendStatus(final String aStatus) {
        Logger.d("UpgradeManager.sendStatus() -- Status: [" + aStatus + "]");
        // Until the manager reports STARTED, the same status is retried every second through the
        // client's handler, with no retry limit.
        if (managerStartState.equals(AbstractCommandManager.managerState.STARTED)) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("status", aStatus);
            
            Command command = createCommand(ValidCommands.status.toString(), params);
            command.transactionId = transactionId;
            sendCommand(command);
        } else {
            // Retry once the manager has started.
            Runnable runnable = new Runnable() {
                // Captures aStatus, so each retry sends the status originally requested.
                public void run() {
                    sendStatus(aStatus);
                }
            };
            client.getHandler().postDelayed(runnable, 1000);
        }
    }
    
    /**
     * Process the check for upgrade response.
     * 
     * @param response
     *            response from the server.
     */
    protected void processCheckResponse(Response response) {
        Logger.d("UpgradeManager.processCheckResponse()");
        // Acts only when both the transaction id and the URL are nonempty; otherwise nothing
        // changes and the host is not told.
        if (response.status.equals("SUCCESS")) {
            if (response.transactionId != null && response.transactionId.length() > 0
                    && response.thirdPartyURL != null && response.thirdPartyURL.length() > 0) {
                transactionId = response.transactionId;
                apkURL = response.thirdPartyURL;
                savePreferences();
                // The host hears that an upgrade is available whether or not the download starts
                // here.
                if (downloadNow) {
                    fetchAPK();
                }
                client.sendMessageToHost(ConnectClient.MESSAGE_HOST_UPGRADE_DOWNLOAD_AVAILABLE);
            }
        }
    }
    
    protected void processAckResponse(Response response) {
        Logger.d("UpgradeManager.processAckResponse()");
        // On success the download notification is dismissed and the install proceeds if installNow
        // is set, otherwise auto-download is turned off; any other status unwinds so a new check
        // starts.
        if (response.status.equals("SUCCESS")) {
            notification.cancel();
            downloadNow = false;
            // Schedules message retrieval 2000 ms later.
            client.postMessageDelayed(ConnectClient.MESSAGE_COMMAND_RETRIEVE_MESSAGE, 2000);
            if (installNow) {
                upgradeSwype();
            } else {
                disableAutoDownload();
            }
            client.sendMessageToHost(ConnectClient.MESSAGE_HOST_UPGRADE_DOWNLOAD_COMPLETE);
        } else {
            unwindInstall();
        }
    }
    
    /**
     * Writes only the download flag, leaving every other stored entry untouched.
     */
    private void disableAutoDownload() {
        downloadNow = false;
        SharedPreferences settings = client.getPrivatePreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(UpgradeManager.SETTINGS_DOWNLOAD_NOW_PREFERENCE, false);
        editor.commit();
    }
    
    /**
     * Returns to the start of the cycle: with the file deleted and the transaction cleared,
     * checkForUpgrade's guard passes and a new check is sent.
     */
    protected void unwindInstall() {
        if (upgradeAPK != null) {
            upgradeAPK.delete();
        }
        transactionId = null;
        disableAutoDownload();
        savePreferences();
        // restart an update check
        checkForUpgrade();
    }
    
    /**
     * Process the upgrade status response.
     * 
     * @param response
     *            response from the server.
     */
    protected void processStatusResponse(Response response) {
        String status;
        Logger.d("UpgradeManager.processStatusResponse()");
        Logger.d(response.toString());
        // The status comes from the request's own parameters, not from the reply, so the reply's
        // SUCCESS is matched to whichever status was sent.
        status = (String) response.initialCommand.parameters.get("status");
        if (status == null) {
            Logger.d("recieved a response but no status was sent for it.");
        } else if (status.equals(STATUS_INSTALL_PREPARED)) {
            // INSTALL_PREPARED is the handshake sent by upgrade; the server's answer decides
            // between installing and unwinding.
            if (response.status.equals("SUCCESS")) {
                upgradeSwype();
            } else {
                unwindInstall();
            }
        } else if (status.equals(STATUS_INSTALL_CANCELED)) {
            // nothing to do
        } else if (status.equals(STATUS_INSTALL_FAILED)) {
            // nothing to do
        } else if (status.equals(STATUS_INSTALL_COMPLETED)) {
            // Clearing the transaction lets checkForUpgrade start the next cycle once no readable
            // APK remains.
            transactionId = null;
            savePreferences();
        }
    }

    @Override
    /**
     * Process the upgrade.apk response.
     * 
     * @param response
     *            response from the server.
     */
    public void onFileResponse(Response response) {
        if (ValidCommands.download.toString().equals(response.command)) {
            processUpgradeAPKResponse(response);
        }
    }
    
    private void processUpgradeAPKResponse(Response response) {
        Logger.d("UpgradeManager.processUpgradeAPKResponse()");
        upgradeAPK = response.file;
        
        // The MD5 of the downloaded file is the checksum that ackUpgradeFile sends.
        upgradeAPKChecksum = EncryptUtils.md5(upgradeAPK);
        
        savePreferences();
        ackUpgradeFile();
    }
    
    @Override
    public void alarmNotification(String command, Bundle aData) {
        // Only check alarms act, such as those set for a DELAY_REQUEST; other commands are
        // ignored.
        Logger.d("SwypeConnect", "Upgrade Manager has recieved an alarm.");
        if (ValidCommands.check.toString().equals(command)) {
            checkForUpgrade();
        }
    }

    /**
     * A file's path is stored only while it is readable; otherwise its key is removed, so an
     * unreadable file is forgotten on the next load.
     */
    private void savePreferences() {
        Logger.d("UpgradeManager.savePreferences() ");
        SharedPreferences settings = client.getPrivatePreferences();
        SharedPreferences.Editor editor = settings.edit();
        
        String apkPath = null;
        String apkSDPath = null;
        try {
            apkPath = (upgradeAPK != null && upgradeAPK.canRead()) ? upgradeAPK.getAbsolutePath() : null;
            apkSDPath = (upgradeSDAPK != null && upgradeSDAPK.canRead())?upgradeSDAPK.getAbsolutePath():null;
        } catch (SecurityException e) {
            Logger.d("Security Exception while trying to read upgrade file: " + e.getMessage());
        }
        
        if (transactionId == null) {
            editor.remove(UPGRADE_FILE_TRANSACTION_PREFERENCE);
        } else {
            editor.putString(UPGRADE_FILE_TRANSACTION_PREFERENCE, transactionId);
        }
        
        if (apkPath == null || apkPath.length() <= 0) {
            editor.remove(UPGRADE_FILE_PREFERENCE);
            editor.remove(UPGRADE_FILE_SIZE);
        } else {
            editor.putString(UPGRADE_FILE_PREFERENCE, apkPath);
            // Size is taken from the same file and stored as a string, e.g. "2048".
            editor.putString(UPGRADE_FILE_SIZE, Long.toString(upgradeAPK.length()));
        }
      
        if (apkSDPath == null || apkSDPath.length() <= 0) {
            editor.remove(UPGRADE_FILE_SD_PREFERENCE);
        } else {
            editor.putString(UPGRADE_FILE_SD_PREFERENCE, apkSDPath);
        }
        editor.putBoolean(SETTINGS_DOWNLOAD_NOW_PREFERENCE, downloadNow);
        editor.putBoolean(SETTINGS_INSTALL_NOW_PREFERENCE, installNow);
        
        Logger.d("UpgradeManager.savePreferences() UPGRADE_FILE_TRANSACTION_PREFERENCE: [" + transactionId + "]");
        Logger.d("UpgradeManager.savePreferences() UPGRADE_FILE_PREFERENCE: [" + apkPath + "]");
        Logger.d("UpgradeManager.savePreferences() UPGRADE_FILE_SD_PREFERENCE: [" + apkSDPath + "]");
        
        editor.commit();
    }

    private void loadPreferences() {
        SharedPreferences settings = client.getPrivatePreferences();
        
        String upgradeFilePath = settings.getString(UPGRADE_FILE_PREFERENCE, null);
        String upgradeFilePathSD = settings.getString(UPGRADE_FILE_SD_PREFERENCE, null);
        String pendingTransactionId = settings.getString(UPGRADE_FILE_TRANSACTION_PREFERENCE, null);
        downloadNow = settings.getBoolean(SETTINGS_DOWNLOAD_NOW_PREFERENCE, false);
        installNow = settings.getBoolean(SETTINGS_INSTALL_NOW_PREFERENCE, false);
        
        // A leftover installer copy from an earlier run is deleted and its key removed; if the
        // path no longer names a file, the key is kept.
        if (upgradeFilePathSD != null) {
            File tmpSDFileRef = new File(upgradeFilePathSD);
            
            if (tmpSDFileRef.isFile()) {
                try {
                    tmpSDFileRef.delete();
                } catch (SecurityException e) {
                    Logger.e("Unable to delete the installer's copy of the APK");
                }
            
                SharedPreferences.Editor editor = settings.edit();
                editor.remove(UPGRADE_FILE_SD_PREFERENCE);
                editor.commit();
            }
        }
        
        if (upgradeFilePath != null) {
            upgradeAPK = new File(upgradeFilePath);
            if (upgradeAPK != null) {
                try {
                    // A stored path whose file is gone or unreadable clears the reference and both
                    // flags, and the save then drops its keys.
                    if (!upgradeAPK.isFile() || !upgradeAPK.canRead()) {
                        upgradeAPK = null;
                        downloadNow = false;
                        installNow = false;
                        savePreferences();
                    }  
                } catch (SecurityException e) {
                    Logger.d("Security Exception while trying to read upgrade file: " + e.getMessage());
                    savePreferences();
                }
            }
        }
        
        // The transaction is restored only together with a usable file; a stored id without one
        // stays out of the fields and is removed by the next save.
        if (upgradeAPK != null && pendingTransactionId != null) {
            transactionId = pendingTransactionId;
            // With installNow stored, the install resumes right away through upgrade.
            if (installNow) {
                upgrade();
            }
        }
    }
    
    /**
     * Reports a user cancel; processStatusResponse takes no action when this status is answered.
     */
    public void swypeUpgradeCanceled() {
        Logger.d("upgradeManager.swypeUpgradeCanceled()");
        sendStatus(STATUS_INSTALL_CANCELED);
    }
    
    /*
     * An install was attempted and they may have completed the upgrade
     * 
     * The upgradeManager doesnt know if the update was canceled
     * or installed, so if the downloaded upgrade and its transaction are
     * still pending, it is treated as installed and cleaned up
     */
    public void possibleSwypeUpgrade() {
        // Cleared first; the reload then restores the file and transaction from preferences, which
        // decide whether the upgrade finished.
        possibleUpgrade = false;
        loadPreferences();
        if (upgradeAPK != null && upgradeAPK.isFile() && transactionId != null) {
            swypeHasUpgraded();
        } else {
            Logger.d("This install is not an upgrade, false alarm");
        }
    }
    
    public void swypeHasUpgraded() {
        // mark the OTA upgrade as complete
        SharedPreferences settings = client.getPrivatePreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(UpgradeManager.SETTINGS_OTA_COMPLETE, true);
        editor.commit();
        
        Logger.d("upgradeManager.swypeHasUpgraded() - cleaning up now");
        if (upgradeSDAPK != null && upgradeSDAPK.isFile()) {
            try {
                upgradeSDAPK.delete();
            } catch (SecurityException e) {
                Logger.e("Unable to delete the installer's copy of the APK");
            }
        }
        if (upgradeAPK != null && upgradeAPK.isFile()) {
            try {
                upgradeAPK.delete();
            } catch (SecurityException e) {
                Logger.e("Unable to delete APK");
            }
        }
        
        client.postMessage(ConnectClient.MESSAGE_COMMAND_LANGUAGE_UPGRADE);
        // When the manager is STARTED, the command is built here with the current transaction id,
        // before the fields below are cleared.
        sendStatus(STATUS_INSTALL_COMPLETED);
        upgradeSDAPK = null;
        upgradeAPK = null;
        transactionId = null;
        // With the fields cleared, this save removes the file, installer copy and transaction
        // keys.
        savePreferences();
        
        client.sendMessageToHost(ConnectClient.MESSAGE_HOST_UPGRADE_DOWNLOAD_COMPLETE);
    }
}
