/*
 * Drives the download, install, removal and licensing of language packs, and keeps the list of
 * languages the server offers. Each language moves through the INSTALL_* step numbers held in the
 * nested LanguageMetadata store, which saves itself to file preferences after every change. Server
 * replies arrive through onResponse and onFileResponse, and each one sends the next command in the
 * chain: get, then a file download, then ack, then a message to the host. The host then calls
 * finishLanguageInstall or finishLanguageRemove, which report status to the server and lead to a
 * license request. processQueuedInstalls resumes interrupted work and starts at most one queued
 * install per call.
 */
package com.solnelio.android.connect.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.RemoteViews;

import com.solnelio.android.connect.ConnectClient;
import com.solnelio.android.connect.R;
import com.solnelio.android.connect.util.Command;
import com.solnelio.android.connect.util.ConnectNotification;
import com.solnelio.android.connect.util.Data;
import com.solnelio.android.connect.util.EncryptUtils;
import com.solnelio.android.connect.util.FilePreference;
import com.solnelio.android.connect.util.Logger;
import com.solnelio.android.connect.util.Response;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Command manager for the language family. It relies on members inherited from
 * AbstractCommandManager: client, version, commandFamily, alarmUniqueId, managerStartState,
 * lastCommandRetryCount, sendCommand, calcMessageSendDelay and the string-based createCommand
 * overloads.
 */
public class LanguageManager extends AbstractCommandManager {
    public static final String COMMAND_FAMILY = "language";

    /**
     * Encrypted preference holding the comma-separated ids of languages at
     * INSTALL_PENDING_LICENSING or INSTALL_INSTALLED, for example "en,de".
     * LanguageMetadata.saveMetadata writes it when its first flag is true.
     */
    public static final String USER_LANGUAGES_PREF = "LANGUAGES_DL";
    /**
     * Count of languages at INSTALL_INSTALLED only; saveMetadata writes it whenever the status
     * list is refreshed.
     */
    public static final String INSTALLED_LANGUAGES_COUNT_PREF = "LANGUAGES_COUNT";
    /**
     * Key of the serialized metadata map. loadMetadataPref reads this constant while saveMetadata
     * writes the nested class's copy, so the two values must stay equal.
     */
    public static final String LANGUAGE_INSTALLER_PREF = "LANGUAGE_INSTALLER_DATA";
    public static final String LANGUAGE_DISPLAY_PREFIX_PREF= "LANGUAGE_DISPLAY_";
    /**
     * Encrypted preference holding the metadata snapshot taken by prepareForUpgrade and consumed
     * by upgrade.
     */
    public static final String LANGUAGE_UPGRADE_PREF = "LANGUAGE_UPGRADE_DATA";
    /**
     * Holds the available-language map as "id|value||" records; saveAvailableLanguages writes it
     * and getAvailableLanguages parses it.
     */
    public static final String LANGUAGES_AVAILABLE_PREF= "LANGUAGES_AVAILABLE_DL";
    /**
     * Holds one of the DOWNLOAD_LIST_STATE_* values. It is saved as a string and read back with
     * readIntPreference.
     */
    public static final String DOWNLOAD_LIST_STATE_PREF= "DOWNLOAD_LIST_STATE";
    /**
     * Holds "id|LANGUAGE_STATUS_X||" records built by getLanguagesStatusList. It is deleted when
     * no language is in the store.
     */
    public static final String LANGUAGE_DOWNLOAD_STATUS_LIST_PREF= "LANGUAGE_DOWNLOAD_STATUS_LIST_PREF";

    /**
     * The state stays UNKNOWN until setDisplayLanguages stores a list; start() requests the list
     * only in that state.
     */
    public static final int DOWNLOAD_LIST_STATE_UNKNOWN = 0;
    public static final int DOWNLOAD_LIST_STATE_AVAILABLE = 1;
    public static final int DOWNLOAD_LIST_STATE_NONE = 2;

    /**
     * Per-language steps, stored as decimal strings under MAP_KEY_STEP. Their numeric order is
     * relied on by range checks: isInstalling covers 1 to 4, hasMoreInstalls 0 to 4,
     * getLanguagesStatusList groups 3 to 5, and getInstallingLanguages takes 0 to 6 plus 9.
     * Renumbering any step changes those ranges.
     */
    public static final int INSTALL_PENDING = 0;
    public static final int INSTALL_REQUEST = 1;
    public static final int INSTALL_DOWNLOAD = 2;
    public static final int INSTALL_DOWNLOAD_COMPLETE = 3;
    public static final int INSTALL_DOWNLOAD_VERIFIED = 4;
    public static final int INSTALL_PENDING_LICENSING = 5;
    public static final int INSTALL_INSTALLED = 6;
    public static final int INSTALL_CANCELED = 7;
    public static final int INSTALL_FAILED = 8;
    public static final int INSTALL_REMOVED = 9;
    public static final int INSTALL_UNKNOWN = 10;

    /**
     * Status values sent to the server through sendStatus, together with the language id.
     */
    public static final String STATUS_INSTALLED = "INSTALLED";
    public static final String STATUS_INSTALL_FAILED = "INSTALL_FAILED";
    public static final String STATUS_REMOVED = "REMOVED";

    /**
     * Broadcast action for progress updates; each intent carries the extras "Progress" and
     * "Language".
     */
    public static final String LANGUAGE_PACK_STATUS_INTENT = "com.solnelio.android.connect.DownloadLanguageProgress";

    /**
     * Server command names, each with the reply statuses it accepts. toString returns the wire
     * name, which onResponse and onFileResponse compare against response.command.
     */
    public enum ValidCommands {
        list("list", new String[] {"SUCCESS"}),
        get("get", new String[] {"SUCCESS"}),
        /**
         * ack and status also accept FAILURE; the other commands list SUCCESS only.
         */
        ack("ack", new String[] {"SUCCESS","FAILURE"}),
        downloadLangPack("downloadLangPack", new String[] {"SUCCESS"}),
        status("status", new String[] {"SUCCESS","FAILURE"})
        ;

        private String name;
        private List<String> expectedResponses;

        private ValidCommands(String name, String[] allowedResponses) {
            this.name = name;
            this.expectedResponses = Arrays.asList(allowedResponses);
        }

        public String toString(){
            return this.name;
        }

        /**
         * Exact, case-sensitive lookup in the status list given to the constructor.
         */
        public boolean isExpectedResponse(String responseStatus) {
            return this.expectedResponses.contains(responseStatus);
        }
    }

    /**
     * Maps language id to display value. The list reply stores each id as both key and value, and
     * setDisplayLanguages may replace the map. getLanguagePack rejects any id that is not a key
     * here.
     */
    private HashMap<String, String> languagesAvailForDownload = new HashMap<String, String>();
    /**
     * In-memory copy of DOWNLOAD_LIST_STATE_PREF. It is loaded in start() and updated by
     * setDisplayLanguages.
     */
    private int downloadListState = DOWNLOAD_LIST_STATE_UNKNOWN;
    private LanguageMetadata languageInstallMetadata;
    /**
     * processQueuedInstalls batches pending removals only while this is false;
     * requestUpdatedLicense resets it to false once all installs are done.
     */
    private boolean languageRemovalInProcess;

    /**
     * Sets the base-class identity for the language command family. It loads the persisted install
     * metadata at once, so the store is filled before start() runs.
     */
    public LanguageManager(ConnectClient context) {
        super(context);

        this.version = 3;
        this.commandFamily = LanguageManager.COMMAND_FAMILY;
        this.alarmUniqueId = 93732455;
        this.languageInstallMetadata = new LanguageMetadata(context);
    }

    /**
     * Loads the cached preferences. Unless automation is suppressed, it resumes queued installs
     * and, if no list state was ever stored, requests the language list. On that path start
     * completion is reported later by processRequestLanguagesListResponse, not here.
     */
    @Override
    public void start() {
        this.managerStartState = managerState.STARTING;

        // load preferences
        loadPreferences();

        if (!this.client.isAutomationSuppressed()) {

            // process installs
            processQueuedInstalls();

            // get language available for download
            if (this.downloadListState == DOWNLOAD_LIST_STATE_UNKNOWN) {
                requestLanguagesList();

                // Returns with the state still STARTING; the list reply handler marks STARTED and
                // calls managerStartComplete.
                return;
            }
        }

        this.managerStartState = managerState.STARTED;
        this.client.managerStartComplete(LanguageManager.class.toString());
    }

    /**
     * Saves the metadata and refreshes both derived preferences (the installed list and the status
     * list with its count) before the manager goes away.
     */
    @Override
    public void destroy() {
        // save language DB
        languageInstallMetadata.saveMetadata(true, true);
    }

    /**
     * Required override
     */
    public void alarmNotification(String alarmType, Bundle parameters) {
    }

    /**
     * The available-language map is read first, then the list state that start() checks.
     */
    private void loadPreferences() {
        loadAvailableLanguages();

        this.downloadListState = FilePreference.readIntPreference(this.client, DOWNLOAD_LIST_STATE_PREF, DOWNLOAD_LIST_STATE_UNKNOWN);
    }

    /**
     * Sends each reply to its handler by command name, and ignores unknown names. downloadLangPack
     * replies carry a file and come through onFileResponse instead.
     */
    @Override
    public void onResponse(Response response) {
        if (ValidCommands.list.toString().equals(response.command)) {
            processRequestLanguagesListResponse(response);
        } else if (ValidCommands.get.toString().equals(response.command)) {
            processGetLanguagePackResponse(response);
        } else if (ValidCommands.ack.toString().equals(response.command)) {
            processAckLanguagePackResponse(response);
        } else if (ValidCommands.status.toString().equals(response.command)) {
            processSendStatusResponse(response);
        }
    }

    @Override
    public void onFileResponse(Response response) {
        if (ValidCommands.downloadLangPack.toString().equals(response.command)) {
            processDownloadLanguagePackResponse(response);
        }
    }

    //---------------------- list ---------------------------

    /**
     * Called to request the available languages.
     */
    public void requestLanguagesList() {
        // The list command falls into the default branch of createCommand, so it carries the
        // parameter all=true.
        Command command = createCommand(ValidCommands.list);

        // send command
        this.sendCommand(command);
    }

    /**
     * Processes the response to a request for the list the languages available for download.
     *
     * @param response
     */
    private void processRequestLanguagesListResponse(Response response) {
        Logger.d("processRequestLanguagesListResponse()");

        // Only a SUCCESS reply that contains languageList changes the map. Entries are merged into
        // the existing map, which is not cleared first. downloadListState is not changed here;
        // only setDisplayLanguages sets it.
        if ("SUCCESS".equals(response.status) && response.parameters.containsKey("languageList")) {
            // build the list of supported languages
            Logger.d("Processing languages available for download." );

            try {
                JSONArray jsonLangList = (JSONArray)response.parameters.get("languageList");

                if (jsonLangList != null) {
                    // Builds the comma-separated string for the host: ["en","de"] gives "en,de",
                    // because a comma is added only when another element follows.
                    StringBuilder send = new StringBuilder();
                    if (jsonLangList.length() > 0 ) {
                        for (int i=0;i<jsonLangList.length();i++) {
                            // The id is used as both key and display value.
                            languagesAvailForDownload.put(jsonLangList.getString(i), jsonLangList.getString(i));
                            send.append(jsonLangList.getString(i));
                            if (i+1<jsonLangList.length()) {
                                send.append(",");
                            }
                            Logger.d("Adding '" + jsonLangList.getString(i) + "' to available downloadable languages.");
                        }
                    }

                    // save list
                    saveAvailableLanguages();

                    Logger.d(languagesAvailForDownload.toString());

                    // send supported languages to Swype
                    this.client.sendMessageToHost(ConnectClient.MESSAGE_HOST_GET_LANGUAGE_DISPLAY_NAMES, send.toString());
                }
            } catch (JSONException e) {
                Logger.e("Failure processing JSON language list" + e.getMessage());
            }
        }

        // Runs on every outcome, including failure and a JSON error, so start-up completes once
        // this reply arrives.
        this.managerStartState = managerState.STARTED;
        this.client.managerStartComplete(LanguageManager.class.toString());
    }

    //---------------------- get ----------------------------

    /**
     * Request the language pack from the server.
     * @param lang - the language to download, must be in the languagesAvailForDownload map.
     */
    public void getLanguagePack(String lang) {
        // Adds the language to the store if it is new. If no language is between INSTALL_REQUEST
        // and INSTALL_DOWNLOAD_VERIFIED, it sends get right away; otherwise the entry waits at
        // INSTALL_PENDING until processQueuedInstalls picks it up.
        Logger.d("getLanguagePack(" + "lang: " + lang + ")");

        if (!languagesAvailForDownload.containsKey(lang)) {
            Logger.e("Language is not available for download! (" + lang + ")");
        }
        else {
            // addLanguage returns false for a language already in the store, so the broadcast with
            // a null language and progress 0 goes out only for new entries. A repeated call keeps
            // the entry's existing props.
            if (languageInstallMetadata.addLanguage(lang)) {
                sendLanguageDownloadStatus(null, 0);
            }

            // A language just added is at INSTALL_PENDING, which is outside isInstalling's range,
            // so it never blocks its own request.
            if (languageInstallMetadata.isInstalling()) {
                // if we're in the middle of another install, queue this to run later.
                Logger.d("Another language is already installing.  Adding " + lang + " to queue to process later.");
            }
            else {
                // sets the install step to INSTALL_REQUEST
                languageInstallMetadata.setProp(lang, LanguageMetadata.MAP_KEY_STEP, Integer.toString(INSTALL_REQUEST));

                // The step is set to INSTALL_REQUEST before sending, so isInstalling turns true at
                // once and any further getLanguagePack calls queue instead of sending in parallel.
                Command command = createCommand(ValidCommands.get);
                // Every reply handler reads the language back from response.initialCommand under
                // this key.
                command.parameters.put("languageId", lang);

                // send command
                this.sendCommand(command);
            }
        }
    }

    /**
     * Handles the reply to get. The language is taken from the original command's parameters,
     * because the reply does not carry it.
     */
    private void processGetLanguagePackResponse(Response response) {
        Logger.d("processGetLanguagePackResponse()");

        String lang = (String)response.initialCommand.parameters.get("languageId");

        if ("SUCCESS".equals(response.status)) {
            // For a known language getProps returns the stored map itself, so these puts change
            // the store directly; setProps then persists it and refreshes the status list.
            HashMap<String, String> props = languageInstallMetadata.getProps(lang);
            props.put(LanguageMetadata.MAP_KEY_TRANSACTION_ID, response.transactionId);
            props.put(LanguageMetadata.MAP_KEY_URL, response.thirdPartyURL);
            // INSTALL_DOWNLOAD is still inside isInstalling's range, so queued languages keep
            // waiting during the download.
            props.put(LanguageMetadata.MAP_KEY_STEP, String.valueOf(LanguageManager.INSTALL_DOWNLOAD));
            languageInstallMetadata.setProps(lang, props);

            // start language pack download
            downloadLanguagePack(lang, response.thirdPartyURL);
        }
        else {
            // Retries while the inherited lastCommandRetryCount is at most 3. The entry is removed
            // without a server status, and handler message 51 carrying the language is posted
            // after calcMessageSendDelay(). Because the queue is processed during cleanup, another
            // pending language may start before that message arrives.
            if (this.lastCommandRetryCount <= 3) {

                cleanUpFromFailedInstall(lang, false, true);

                // try resending the request
                Message msg = this.client.getHandler().obtainMessage(ConnectClient.MESSAGE_COMMAND_LANGUAGE_GET, lang);

                // The language travels both as the message object and under DEFAULT_KEY in the
                // data bundle.
                Bundle data = new Bundle();
                data.putString("DEFAULT_KEY", lang);
                msg.setData(data);

                this.client.postMessageDelayed(msg, calcMessageSendDelay());
            }
            else {
                // After more than three retries the entry is cleaned up and the user sees a
                // notification naming the language.
                Logger.e("processGetLanguagePackResponse() server returned " + response.status + " notifying user. giving up.");

                // notify user language pack download is no longer possible
                String downloadNotice = (String) client.getText(R.string.notification_lang_dl_fail);

                try {
                    // Fills the language into the resource text. When formatting throws, the catch
                    // keeps the unformatted text.
                    downloadNotice = String.format(downloadNotice, lang);
                }
                catch (Exception e) {
                    // no format conversion was being performed.
                }

                // clean-up
                cleanUpFromFailedInstall(lang, false, true);

                // notify user
                doNotify(downloadNotice);
            }
        }
    }

    /**
     * Downloads the language pack zip file.
     */
    public void downloadLanguagePack(String lang, String URL) {
        // Fetches the pack from the third-party URL returned by get, as a GET request with no
        // body. The file result comes back through onFileResponse.
        Logger.d("downloadLanguagePack()");

        // create request
        Command command = createCommand(ValidCommands.downloadLangPack.toString());
        // The command is built with the inherited string overload, not the private switch below,
        // so requireSession and requireDevice are not set here.
        command.thirdPartyURL = URL;
        command.method = Command.GET;
        command.hasBody = false;
        command.handleIOException = false;
        // onDownloadStatusResponse below sends progress broadcasts for commands with this name.
        command.notifyDownloadStatus = true;
        command.allowDuplicateOfCommand = true;
        command.parameters.put("languageId", lang);

        // send command
        this.sendCommand(command);
    }

    /**
     * Records the downloaded file's absolute path and MD5 checksum, moves the step to
     * INSTALL_DOWNLOAD_COMPLETE and sends the ack at once. The checksum stored here is the value
     * ackLanguagePack sends.
     */
    private void processDownloadLanguagePackResponse(Response response) {
        Logger.d("processDownloadLanguagePackResponse()");

        String lang = (String)response.initialCommand.parameters.get("languageId");
        HashMap<String, String> props = languageInstallMetadata.getProps(lang);

        String checksum = EncryptUtils.md5(response.file);
        props.put(LanguageMetadata.MAP_KEY_FILE_LOCATION, response.file.getAbsolutePath());
        props.put(LanguageMetadata.MAP_KEY_CHECKSUM, checksum);
        props.put(LanguageMetadata.MAP_KEY_STEP, String.valueOf(LanguageManager.INSTALL_DOWNLOAD_COMPLETE));
        languageInstallMetadata.setProps(lang, props);

        Logger.d("language pack file path: " + response.file.getAbsolutePath());

        // send acknowledgment to Swype server that we received the language pack zip.
        ackLanguagePack(lang);
    }

    //---------------------- ack ----------------------------

    /**
     * Acknowledges to the server that the language pack was downloaded successfully.
     */
    public void ackLanguagePack(String lang) {
        // Sends the stored transaction id and checksum. For a language not in the store getProps
        // returns an empty map, so both values are null. processQueuedInstalls also calls this to
        // resume an install stopped at INSTALL_DOWNLOAD_COMPLETE.
        Logger.d("ackLanguagePack()");

        HashMap<String, String> props = languageInstallMetadata.getProps(lang);

        // send command
        Command command = createCommand(ValidCommands.ack);
        command.transactionId = props.get(LanguageMetadata.MAP_KEY_TRANSACTION_ID);
        command.parameters.put("checksum", props.get(LanguageMetadata.MAP_KEY_CHECKSUM));
        command.parameters.put("languageId", lang);

        // send command
        this.sendCommand(command);
    }

    private void processAckLanguagePackResponse(Response response) {
        Logger.d("processAckLanguagePackResponse()" + response.status);

        String lang = (String)response.initialCommand.parameters.get("languageId");
        // On SUCCESS the step becomes INSTALL_DOWNLOAD_VERIFIED and the host gets message 89 with
        // the language and the stored file path. On FAILURE the file and entry are removed,
        // INSTALL_FAILED is reported for the transaction, the queue is processed, and
        // getLanguagePack adds the language again at INSTALL_PENDING. If the queue step started
        // another language, this one then waits.
        if ("SUCCESS".equals(response.status)) {
            Logger.d("processAckLanguagePackResponse() -- SUCCESS sending message to Swype");

            HashMap<String, String> props = languageInstallMetadata.getProps(lang);
            props.put(LanguageMetadata.MAP_KEY_STEP, String.valueOf(LanguageManager.INSTALL_DOWNLOAD_VERIFIED));

            // acknowledge receipt
            Bundle data = new Bundle();
            data.putString("DEFAULT_KEY", lang);
            data.putString("filePath", props.get(LanguageMetadata.MAP_KEY_FILE_LOCATION));
            this.client.sendMessageToHost(ConnectClient.MESSAGE_HOST_LANGUAGE_INSTALL_READY, data);

            // props is already the live stored map, so memory changed before the host message;
            // this call only persists the change and refreshes the lists.
            languageInstallMetadata.setProps(lang, props);
        }
        else {
            // Failure.  Server doesn't like the file.  Re-request the language.
            cleanUpFromFailedInstall(lang, true, true);

            // request again
            getLanguagePack(lang);
        }
    }

    //---------------------- status ---------------------------

    // Send status to server
    public void sendStatus(String lang, String status, String transactionId) {
        // transactionId is optional. Removals pass null, which leaves command.transactionId as
        // createCommand set it.
        Logger.d("SendStatus()");

        // send command
        Command command = createCommand(ValidCommands.status);
        command.parameters.put("languageId", lang);
        command.parameters.put("status", status);
        if (transactionId != null) {
            command.transactionId = transactionId;
        }

        // send command
        this.sendCommand(command);
    }

    private void processSendStatusResponse(Response response) {
        if ("SUCCESS".equals(response.status) ) {
        }
    }

    //-------------------------------------------------------------

    @Override
    public void onDownloadStatusResponse(Command command, int downloaded, int total) {
        // A negative downloaded count is handled as a failure for any command: every in-progress
        // install is unwound, the user sees the insufficient-space notice, and handler message 54
        // is posted.
        if (downloaded >= 0) {
            if (ValidCommands.downloadLangPack.toString().equals(command.command)) {
                // Example: 3000 of 10000 bytes gives 30, which is a multiple of 3 and is
                // broadcast; 3100 gives 31, which is skipped. Several callbacks at the same
                // percent each broadcast again.
                int percent = (int) (((float) downloaded / total) * 100f);

                // send message every 3% progress
                if ((percent % 3 == 0) || (percent % 100 == 0)) {
                    sendLanguageDownloadStatus((String)command.parameters.get("languageId"), percent);
                }
            }
        }
        else {
            unwind();
            this.client.postMessage(ConnectClient.MESSAGE_COMMAND_REFRESH_LANGUAGE_MANAGER);
        }
    }

    @Override
    public void onIOExceptionResponse(Command command) {
        // Handles an IO failure during a pack download: the partial file is deleted,
        // INSTALL_FAILED is reported when a transaction id exists, the queue is processed, and the
        // pack is requested again from the start.
        if (command != null && command.command.equals(ValidCommands.downloadLangPack.toString())) {
            // IO error during language pack download.  Restart process or inform user
            String lang = (String)command.parameters.get("languageId");

            if (lang != null) {
                cleanUpFromFailedInstall(lang, true, true);

                // request again
                getLanguagePack(lang);
            }
        }
    }

    //-------------------------------------------------------------

    /**
     * Creates the command and sets the command parameters and headers for the provided command.
     *
     * @param whichCommand
     * @return
     */
    private Command createCommand(ValidCommands whichCommand) {
        // Every branch sets requireSession and requireDevice; only the default branch (list) adds
        // all=true. Callers add their own entries to the returned command's parameters map.
        Command command;
        HashMap<String, Object> parameters = new HashMap<String, Object>();

        switch (whichCommand) {
            case get:
                command = createCommand(whichCommand.toString(), parameters);
                command.requireSession = true;
                command.requireDevice = true;
                break;
            case ack:
                command = createCommand(whichCommand.toString(), parameters);
                command.requireSession = true;
                command.requireDevice = true;
                break;
            case status:
                command = createCommand(whichCommand.toString(), parameters);
                command.requireSession = true;
                command.requireDevice = true;
                break;
            case downloadLangPack:
                command = createCommand(whichCommand.toString(), parameters);
                command.requireSession = true;
                command.requireDevice = true;
                break;
            default:
                parameters.put("all", true);
                command = createCommand(whichCommand.toString(), parameters);
                command.requireSession = true;
                command.requireDevice = true;

        }

        return command;
    }

    /**
     * Steps performed upon a successful install.
     * @param lang
     */
    public void finishLanguageInstall(String lang) {
        // The host calls this once the pack is installed. It reports INSTALLED with the stored
        // transaction id, strips the per-download props, parks the language at
        // INSTALL_PENDING_LICENSING, and broadcasts progress 101, a value above the 0 to 100 range
        // used during download.
        Logger.d("finishLanguageInstall(" + lang + ")");
        HashMap<String, String> props = languageInstallMetadata.getProps(lang);

        // update the server
        sendStatus(lang, LanguageManager.STATUS_INSTALLED, props.get(LanguageMetadata.MAP_KEY_TRANSACTION_ID));

        // reset values no longer needed
        props.put(LanguageMetadata.MAP_KEY_STEP, String.valueOf(LanguageManager.INSTALL_PENDING_LICENSING));
        // After these removals only STARTED and STEP remain in the entry.
        props.remove(LanguageMetadata.MAP_KEY_TRANSACTION_ID);
        props.remove(LanguageMetadata.MAP_KEY_FILE_LOCATION);
        props.remove(LanguageMetadata.MAP_KEY_CHECKSUM);
        props.remove(LanguageMetadata.MAP_KEY_URL);

        // Because the step is INSTALL_PENDING_LICENSING, setProps also rewrites
        // USER_LANGUAGES_PREF so the list includes this language.
        languageInstallMetadata.setProps(lang, props);

        sendLanguageDownloadStatus(lang, 101);

        // When no language is at steps 0 to 4 and none is at INSTALL_REMOVED, it posts message 36
        // and forces a license request. Otherwise processQueuedInstalls runs, and it can start the
        // next pending install because this language no longer counts as installing.
        if (!languageInstallMetadata.hasMoreInstalls() && !languageInstallMetadata.hasMoreRemoves()) {
            Logger.d("finishLanguageInstall() -  All installs complete.  Updating device.  Requesting license.");

            // Update the device
            this.client.postMessage(ConnectClient.MESSAGE_COMMAND_DEVICE_UPDATE);

            // Request updated license
            requestUpdatedLicense(true);
        }
        else {
            // process queued installs.
            processQueuedInstalls();
        }
    }

    /**
     * Starts the language removal process.
     * @param language
     */
    public void removeLanguage(String language) {
        // Marks the language INSTALL_REMOVED, sends its id to the host with message 90, then posts
        // handler message 54. The entry stays in the store until finishLanguageRemove. setProp
        // changes nothing for a language that is not in the store.
        Logger.d("removeLanguage(" + language + ")");

        languageInstallMetadata.setProp(language, LanguageMetadata.MAP_KEY_STEP, String.valueOf(LanguageManager.INSTALL_REMOVED));

        // notify Swype
        this.client.sendMessageToHost(ConnectClient.MESSAGE_HOST_LANGUAGE_UNINSTALL, language);

        this.client.postMessage(ConnectClient.MESSAGE_COMMAND_REFRESH_LANGUAGE_MANAGER);
    }

    /**
     * Starts the language removal process for a comma delimited list of languages.
     * @param languages
     */
    public void removeLanguages(String languages) {
        // Works like removeLanguage for a comma-separated list such as "en,de". The whole string
        // goes to the host in one message 90. An empty string splits into one empty id, which
        // setProp ignores unless such a key exists.
        Logger.d("removeLanguages(" + languages + ")");

        for (String lang : languages.split(",") ) {
            languageInstallMetadata.setProp(lang, LanguageMetadata.MAP_KEY_STEP, String.valueOf(LanguageManager.INSTALL_REMOVED));
        }

        // notify Swype
        this.client.sendMessageToHost(ConnectClient.MESSAGE_HOST_LANGUAGE_UNINSTALL, languages);

        this.client.postMessage(ConnectClient.MESSAGE_COMMAND_REFRESH_LANGUAGE_MANAGER);
    }

    /**
     * Steps performed upon a successful removal.
     * @param lang
     */
    public void finishLanguageRemove(String lang) {
        // Reports REMOVED without a transaction id, then deletes the entry, which also saves both
        // derived lists. When no installs or removals remain, it posts message 36 and requests a
        // license without forcing it.
        Logger.d("finishLanguageRemove(" + lang + ")");

        // update the server
        sendStatus(lang, LanguageManager.STATUS_REMOVED, null);

        languageInstallMetadata.removeLanguage(lang);

        if (!languageInstallMetadata.hasMoreInstalls() && !languageInstallMetadata.hasMoreRemoves()) {

            this.client.postMessage(ConnectClient.MESSAGE_COMMAND_DEVICE_UPDATE);

            // Request updated license
            requestUpdatedLicense(false);
        }
    }

    /**
     * Deletes a language's downloaded zip, reports INSTALL_FAILED if asked to, drops the entry,
     * and processes the queue if asked to. The status is sent only when a transaction id exists,
     * which means get had succeeded. For a language not in the store only the queue step runs.
     */
    private void cleanUpFromFailedInstall(String lang, boolean notifyServer, boolean processQueue) {
        if (!languageInstallMetadata.hasLanguage(lang)) {
            if(processQueue) {
                processQueuedInstalls();
            }
            return;
        }

        String fileLoc = languageInstallMetadata.getProp(lang, LanguageMetadata.MAP_KEY_FILE_LOCATION);
        String transactionId = languageInstallMetadata.getProp(lang, LanguageMetadata.MAP_KEY_TRANSACTION_ID);

        // delete language pack zip if exists
        if (fileLoc != null && !"".equals(fileLoc)) {
            File f = new File(fileLoc);
            if (f != null) {
                if (f.isFile()) {
                    try {
                        f.delete();
                    }
                    catch (Exception e) {
                        Logger.e("Failed to delete file: " + fileLoc);
                    }
                }
            }
        }

        // notify server
        if (notifyServer) {
            if (transactionId != null && !"".equals(transactionId)) {
                sendStatus(lang, LanguageManager.STATUS_INSTALL_FAILED, transactionId);
            }
        }

        // Removing the entry saves the metadata and refreshes both derived lists.
        languageInstallMetadata.removeLanguage(lang);

        // process queued installs
        if (processQueue) {
            processQueuedInstalls();
        }
    }

    /**
     * Cleans up every language at steps 0 to 5 without processing the queue for each one, so
     * nothing restarts during the loop, then shows the insufficient-space notice. listFromSteps
     * returns a new list, so removing entries while looping over it does not disturb the loop.
     */
    public void unwind() {
        // cancel the current install
        List<String> installing = languageInstallMetadata.listFromSteps(Arrays.asList(INSTALL_PENDING, INSTALL_REQUEST, INSTALL_DOWNLOAD, INSTALL_DOWNLOAD_COMPLETE, INSTALL_DOWNLOAD_VERIFIED,  INSTALL_PENDING_LICENSING));

        for (String lang : installing) {
            cleanUpFromFailedInstall(lang, true, false);
        }

        String insufficientSpace = (String) this.client.getText(R.string.notification_insufficient_space);
        doNotify(insufficientSpace);
    }

    /**
     * Attempts to process the installer queue.
     */
    private void processQueuedInstalls() {
        // Makes two passes. The first walks languages in HashMap order, acts on the first one that
        // needs work, then stops: a PENDING entry starts only when nothing is mid-install, an
        // interrupted REQUEST or DOWNLOAD is reported failed and restarted, a COMPLETE entry is
        // acked again, and a VERIFIED entry is sent to the host again. The second pass gathers all
        // REMOVED ids into one removeLanguages call. keys is the store's live key set.
        Set<String> keys = languageInstallMetadata.getAllLanguages();
        Iterator<String> iterator;
        String lang;
        int step;
        String filePath;
        String transactionId;
        boolean hasPendingLicense = false;
        // Starts true when a language is already between steps 1 and 4, so no license is requested
        // while another install is in flight.
        boolean skipLicensing = languageInstallMetadata.isInstalling();
        boolean installAlreadyStarted = skipLicensing;

        Logger.d("processQueuedInstalls() isInstalling " + installAlreadyStarted);

        // Loop through each language; at most one install step is started per call.
        for (iterator = keys.iterator(); iterator.hasNext(); ) {
            lang = iterator.next();

            // addLanguage gives every entry a STEP value, so the parse assumes the property is
            // there.
            step = Integer.parseInt(languageInstallMetadata.getProp(lang, LanguageMetadata.MAP_KEY_STEP));

            Logger.d("processQueuedInstalls() lang: " + lang + " step: " + step);

            if (step == INSTALL_INSTALLED) {
                Logger.d("processQueuedInstalls() lang: " + lang + " Installed " );
            }
            else if (step == INSTALL_PENDING_LICENSING) {
                Logger.d("processQueuedInstalls() lang: " + lang + " Installed, pending license " );
                hasPendingLicense = true;
            }
            else {
                transactionId = languageInstallMetadata.getProp(lang, LanguageMetadata.MAP_KEY_TRANSACTION_ID);

                // WARNING: Be careful when altering the logic below, it is dependent upon the ordinal values of the INSTALL steps.
                if (step == INSTALL_PENDING && !installAlreadyStarted) {
                    // This is the only message that should start downloading the corpus zip.

                    Logger.d("processQueuedInstalls() lang: " + lang + " INSTALL_PENDING. starting now." );

                    // Starting an install also suppresses the license request at the end of this
                    // call.
                    skipLicensing = true;
                    getLanguagePack(lang);

                    break;
                }
                else if (step == INSTALL_REQUEST || step == INSTALL_DOWNLOAD) {
                    // An install was interrupted; report the failure and restart it.

                    Logger.d("processQueuedInstalls() lang: " + lang + " INSTALL_REQUEST or INSTALL_DOWNLOAD . starting now." );

                    // The failure is reported only when the earlier get had returned a transaction
                    // id.
                    if (transactionId != null && !"".equals(transactionId)) {
                        sendStatus(lang, LanguageManager.STATUS_INSTALL_FAILED, transactionId);
                    }

                    // reset step
                    languageInstallMetadata.setProp(lang, LanguageMetadata.MAP_KEY_STEP, Integer.toString(INSTALL_PENDING));

                    // process the install
                    getLanguagePack(lang);

                    break;
                }
                else if (step == INSTALL_DOWNLOAD_COMPLETE) {
                    // Installer somehow shutdown after the language pack zip was downloaded but before the server acknowledged it.

                    Logger.d("processQueuedInstalls() lang: " + lang + " INSTALL_DOWNLOAD_COMPLETE. ack now." );

                    filePath = languageInstallMetadata.getProp(lang, LanguageMetadata.MAP_KEY_FILE_LOCATION);
                    // A missing path or file means the install state is unusable, so the step is
                    // reset to INSTALL_PENDING and the pack is requested again.
                    if (filePath != null && !"".equals(filePath) && new File(filePath).isFile()) {
                        // acknowledge the language pack.
                        ackLanguagePack(lang);
                    }
                    else {
                        // corrupt installer state, restart the install.
                        languageInstallMetadata.setProp(lang, LanguageMetadata.MAP_KEY_STEP, Integer.toString(INSTALL_PENDING));
                        getLanguagePack(lang);
                    }

                    break;
                }
                else if (step == INSTALL_DOWNLOAD_VERIFIED) {
                    // Installer somehow shutdown after the language pack zip was downloaded and acknowledged but before the install finished.

                    Logger.d("processQueuedInstalls() lang: " + lang + " INSTALL_DOWNLOAD_VERIFIED. install now." );

                    // install language pack
                    Bundle data = new Bundle();
                    // Builds the same bundle that processAckLanguagePackResponse sends on success.
                    data.putString("DEFAULT_KEY", lang);
                    data.putString("filePath", languageInstallMetadata.getProp(lang, LanguageMetadata.MAP_KEY_FILE_LOCATION));
                    this.client.sendMessageToHost(ConnectClient.MESSAGE_HOST_LANGUAGE_INSTALL_READY, data);

                    break;
                }
                else if (step == INSTALL_REMOVED) {
                    // A pending removal also blocks licensing until finishLanguageRemove runs.
                    skipLicensing = true;
                }
            }
        }

        // The second pass looks at every entry, regardless of the break in the first pass.
        if (!this.languageRemovalInProcess) {

            // check for pending removals.
            StringBuilder languagesToRemove = new StringBuilder();
            // Builds the removal list, for example "en,de": the separator is empty before the
            // first id and a comma after it.
            String separator = "";
            for (iterator = keys.iterator(); iterator.hasNext();) {
                lang = iterator.next();

                step = Integer.parseInt(languageInstallMetadata.getProp(lang, LanguageMetadata.MAP_KEY_STEP));
                if (step == INSTALL_REMOVED) {
                    languagesToRemove.append(separator).append(lang);
                    separator = ",";
                    skipLicensing = true;
                }
            }

            if (languagesToRemove.length() > 0) {
                this.languageRemovalInProcess = true;
                removeLanguages(languagesToRemove.toString());
            }
        }

        // Requests a license only when some language is awaiting one and nothing was started,
        // mid-install or pending removal.
        if (!skipLicensing && hasPendingLicense) {
            // request updated license
            requestUpdatedLicense(false);
        }
    }

    /**
     * Display an error notification.
     * @param message
     */
    private void doNotify(String message) {
        // Builds an auto-cancelling notification that opens the languages settings screen. Its
        // custom layout shows the icon and the message, using the notification text color from
        // ConnectNotification.
        ConnectNotification notification = new ConnectNotification(this.client);
        notification.setTitle(R.string.notification_default_title);
        notification.createIntent("com.solnelio.android.settings.SwypeInputMethodSettingsLanguages");
        notification.setText(message);
        notification.setFlagAutoCancel();
        RemoteViews contentView = new RemoteViews(this.client.getPackageName(), R.layout.lang_error_notification);
        contentView.setImageViewResource(R.id.image, R.drawable.icon);
        contentView.setTextViewText(R.id.text, message);
        contentView.setTextColor(R.id.text, ConnectNotification.getNotificationColor(this.client));
        notification.setContentView(contentView);
        notification.showAndCleanup();
    }

    //------------- upgrade -----------------

    /**
     * Bundle info about the current languages to be restored after an upgrade.
     */
    public void prepareForUpgrade() {
        // Saves a shallow clone of the metadata under LANGUAGE_UPGRADE_PREF, empties the store,
        // and sends message 90 for every language that was in it. Call this before upgrade(),
        // which reads the snapshot.
        Logger.d("prepareForUpgrade()");

        // bundle metadata
        this.client.saveEncryptedPreference(LANGUAGE_UPGRADE_PREF, Data.serializeObject(languageInstallMetadata.getAllMetadata()));

        Set<String> keys = new HashSet<String>();

        // delete languages from device
        synchronized (this.languageInstallMetadata) {
            // clear() puts a new map in place of the old one instead of emptying it, so keys, a
            // view of the old map, still lists the languages for the loop below.
            keys = languageInstallMetadata.getAllLanguages();

            languageInstallMetadata.clear();
        }

        for (String lang : keys) {
            this.client.sendMessageToHost(ConnectClient.MESSAGE_HOST_LANGUAGE_UNINSTALL, lang);
        }
    }

    /**
     * Reads the available languages and determines which ones need to be redownloaded after an upgrade.
     */
    public void upgrade() {
        // Requests every language in the snapshot again. When the list state is known, only ids
        // present in languagesAvailForDownload are requested; when it is unknown, all are tried,
        // but getLanguagePack still rejects ids missing from the map.
        HashMap<String, HashMap<String, String>> previousLanguages = new HashMap<String, HashMap<String, String>>();
        Object temp = Data.unserializeObject(this.client.getEncryptedPreference(LANGUAGE_UPGRADE_PREF, ""));
        if (temp != null) {
            previousLanguages = (HashMap<String, HashMap<String, String>>) temp;
        }

        boolean checkList = (this.downloadListState != DOWNLOAD_LIST_STATE_UNKNOWN);

        // Copies the keys so that entries can be removed from previousLanguages inside the loop.
        Set<String> keys = new HashSet<String>(previousLanguages.keySet());

        // Start reinstallation of all languages.
        for (String lang : keys) {
            // Same as !checkList || languagesAvailForDownload.containsKey(lang).
            if (!checkList || (checkList && languagesAvailForDownload.containsKey(lang))) {
                // install language
                getLanguagePack(lang);
            }

            // remove language regardless of install state
            previousLanguages.remove(lang);
        }

        // Every key was removed in the loop, so an empty map is saved and a second upgrade() call
        // requests nothing.
        this.client.saveEncryptedPreference(LANGUAGE_UPGRADE_PREF, Data.serializeObject(previousLanguages));
    }

    /**
     * Sets the list of language available for download.
     *
     * @param langsMap
     */
    public void setDisplayLanguages(HashMap<String, String> langsMap) {
        // Uses the caller's map itself, so later changes the caller makes to it show up here. It
        // persists the map, then sets the state to AVAILABLE if the map has entries and to NONE if
        // it is empty, saved as a decimal string.
        Logger.d("setDisplayLanguages()");

        this.languagesAvailForDownload = langsMap;

        // store languages to preferences
        saveAvailableLanguages();

        // set state
        if (this.languagesAvailForDownload.size() > 0) {
            this.downloadListState = DOWNLOAD_LIST_STATE_AVAILABLE;
        }
        else {
            this.downloadListState = DOWNLOAD_LIST_STATE_NONE;
        }

        FilePreference.saveStringPreference(this.client, DOWNLOAD_LIST_STATE_PREF, Integer.toString(this.downloadListState));
    }

    /**
     * Determines whether the language list has been initialized.
     * @return
     */
    public static boolean isLanguageListReady(Context ctx) {
        // Static, so it works from a plain Context without a manager. It is true once
        // setDisplayLanguages has stored a state of AVAILABLE or NONE.
        int listState = FilePreference.readIntPreference(ctx, DOWNLOAD_LIST_STATE_PREF, DOWNLOAD_LIST_STATE_UNKNOWN);
        Logger.d("isLanguageListReady()" + listState);

        return (listState != DOWNLOAD_LIST_STATE_UNKNOWN);
    }

    /**
     * Saves the available languages to shared preferences.
     */
    private void saveAvailableLanguages() {
        // Writes each entry as "id|value||"; for example {en=en, de=de} gives "en|en||de|de||" in
        // HashMap order.
        StringBuffer save = new StringBuffer();

        // store languages to preferences
        for ( Map.Entry<String, String> entry : languagesAvailForDownload.entrySet() ) {
            save.append(entry.getKey()).append("|").append(languagesAvailForDownload.get(entry.getKey()));
            save.append("||");
        }

        FilePreference.saveStringPreference(this.client, LANGUAGES_AVAILABLE_PREF, save.toString());
    }

    /**
     * Loads the available languages from shared preferences.
     */
    private void loadAvailableLanguages() {
        this.languagesAvailForDownload = getAvailableLanguages(this.client);
    }

    /**
     * Returns the map of languages available for download.
     *
     * @return
     */
    public static HashMap<String, String> getAvailableLanguages(Context ctx) {
        // Parses the "id|value||" format. split drops the trailing empty record after the final
        // "||", and records with fewer than two parts are skipped. No stored value gives an empty
        // map.
        HashMap<String, String> map;

        String langs = FilePreference.readStringPreference(ctx, LANGUAGES_AVAILABLE_PREF, null);
        if (langs == null) {
            map = new HashMap<String, String>();
        }
        else {
            HashMap<String, String> mappedLanguages = new HashMap<String, String>();
            String[] langList = langs.split("\\|\\|");
            for (String s : langList) {
                String[] entry = s.split("\\|");

                if (entry.length >= 2) {
                    mappedLanguages.put(entry[0], entry[1]);
                }
            }

            map = mappedLanguages;
        }

        return map;
    }

    /**
     * Requests an updated license from Swype.
     */
    private void requestUpdatedLicense(boolean forceUpdate) {
        // With forceUpdate it skips the check; otherwise it requests a license only when no
        // language is at steps 0 to 4. It posts handler message 41 with DEFAULT_KEY true and
        // clears languageRemovalInProcess.
        Logger.d("requestUpdatedLicense()");

        boolean allInstallsComplete = true;

        if (!forceUpdate) {
            allInstallsComplete = (!languageInstallMetadata.hasMoreInstalls());
        }

        Logger.d("requestUpdatedLicense() allInstallsComplete: " + allInstallsComplete);

        if (allInstallsComplete) {
            Message msg = this.client.getHandler().obtainMessage(41);

            Bundle data = new Bundle();
            data.putBoolean("DEFAULT_KEY", true);
            msg.setData(data);

            this.client.postMessage(msg);

            // clear removal flag
            this.languageRemovalInProcess = false;
        }
    }

    /**
     * Notification from client that a new license for the device has been received.
     */
    public void receivedLicense() {
        // change state to from pending licensing to installed.
        languageInstallMetadata.updateLanguagesPendingLicense();

        // check pending installs
        this.client.postMessageDelayed(ConnectClient.MESSAGE_COMMAND_REFRESH_LANGUAGE_MANAGER, 300L);
    }

    //----------------- util -----------------------------------------------------

    public static String[] getInstalledLanguages(Context ctx) {
        // Reads the persisted metadata, not an in-memory store, so it works from any Context. It
        // returns null, not an empty array, when no language is at INSTALL_INSTALLED.
        HashMap<String, HashMap<String, String>> metaData = LanguageMetadata.loadMetadataPref(ctx);
        ArrayList<String> langsInstalled = new ArrayList<String>();

        for (Map.Entry<String, HashMap<String, String>> entry : metaData.entrySet()) {
            if (Integer.parseInt(entry.getValue().get(LanguageMetadata.MAP_KEY_STEP)) == LanguageManager.INSTALL_INSTALLED) {
                langsInstalled.add(entry.getKey());
            }
        }

        return ( (langsInstalled.size()>0) ? langsInstalled.toArray(new String[langsInstalled.size()]) : null);
    }

    public static String[] getInstallingLanguages(Context ctx) {
        // && binds tighter than ||, so this keeps steps 0 to 6 and step 9, leaving out 7, 8 and
        // 10. Unlike getInstalledLanguages, it returns an empty array when nothing matches.
        HashMap<String, HashMap<String, String>> meta = LanguageMetadata.loadMetadataPref(ctx);
        ArrayList<String> installing = new ArrayList<String>();

        for (Map.Entry<String, HashMap<String, String>> entry : meta.entrySet()) {
            int step = Integer.parseInt(entry.getValue().get(LanguageMetadata.MAP_KEY_STEP));
            if (step>=INSTALL_PENDING && step<=INSTALL_INSTALLED || step==INSTALL_REMOVED) {
                installing.add(entry.getKey());
            }
        }

        Logger.d("getDownloadingLanguages() installing: " + installing.toString());
        return installing.toArray(new String[]{});
    }

    public static int getInstalledLanguageCount(Context ctx) {
        // This count is written by LanguageMetadata.saveMetadata and counts only INSTALL_INSTALLED
        // languages.
        return FilePreference.readIntPreference(ctx, INSTALLED_LANGUAGES_COUNT_PREF, 0);
    }

    private void sendLanguageDownloadStatus(String language, int progress) {
        // language can be null; getLanguagePack sends null with progress 0 when it adds a new
        // entry.
        Intent i = new Intent(LANGUAGE_PACK_STATUS_INTENT);
        i.putExtra("Progress", progress);

        i.putExtra("Language", language);

        this.client.sendBroadcast(i);
    }

    /**
     * Keeps each language's install properties in memory, keyed by id, and saves the whole map as
     * a serialized string after every change. Writes and most reads lock rwLock, and the client is
     * held weakly, so loads and the first save step are skipped once the client is gone.
     */
    private static class LanguageMetadata {
        /**
         * Must stay equal to the outer LANGUAGE_INSTALLER_PREF, which loadMetadataPref reads.
         */
        public static final String LANGUAGE_INSTALLER_PREF = "LANGUAGE_INSTALLER_DATA";
        public static final String MAP_KEY_TRANSACTION_ID = "TRANSACTION_ID";
        public static final String MAP_KEY_URL = "URL";
        public static final String MAP_KEY_FILE_LOCATION = "FILE_LOCATION";
        public static final String MAP_KEY_CHECKSUM = "CHECKSUM";
        public static final String MAP_KEY_STEP = "STEP";
        /**
         * Holds the time the entry was added, in milliseconds since the epoch as a decimal string.
         */
        public static final String MAP_KEY_STARTED = "STARTED";

        private WeakReference<ConnectClient> context;
        /**
         * One-element array used only as a lock object.
         */
        private int[] rwLock = new int[1];

        /**
         * Holds the data used to install languages, keyed by language id.
         * Each entry maps the MAP_KEY_* properties to their values.
         */
        private HashMap<String, HashMap<String, String>> languageInstallMetadata;

        /**
         * Creates the Language Metadata DB.
         *
         * @param context
         */
        public LanguageMetadata(ConnectClient context) {
            // The map starts empty and stays empty if the client has already been collected when
            // loading.
            this.languageInstallMetadata = new HashMap<String, HashMap<String,String>>();
            this.context = new WeakReference<ConnectClient>(context);

            loadMetadata();
        }

        /**
         * Saves the language metadata to the file preference.
         */
        public void saveMetadata(boolean updateInstalledList, boolean updateStatusList) {
            // Saves the serialized map. Then, if asked, it stores the installed list in the
            // encrypted preference. Then, if asked, it stores the installed count and either
            // writes the status list or deletes its preference when the list is empty.
            ConnectClient client = this.context.get();

            if (client != null) {
                synchronized (rwLock) {
                    FilePreference.saveStringPreference(client, LANGUAGE_INSTALLER_PREF, Data.serializeObject(this.languageInstallMetadata));
                }
            }

            if (updateInstalledList) {
                client.saveEncryptedPreference(USER_LANGUAGES_PREF, getInstalledLanguageList());
            }

            // Install status
            if (updateStatusList) {
                String downloadStatus = getLanguagesStatusList();

                // Counts INSTALL_INSTALLED only; languages at INSTALL_PENDING_LICENSING are not
                // counted.
                FilePreference.saveIntPreference(client, INSTALLED_LANGUAGES_COUNT_PREF, listFromSteps(Arrays.asList(INSTALL_INSTALLED)).size());
                if (downloadStatus.length() > 0) {
                    FilePreference.saveStringPreference(client, LANGUAGE_DOWNLOAD_STATUS_LIST_PREF, downloadStatus);
                }
                else {
                    FilePreference.deletePreference(client, LANGUAGE_DOWNLOAD_STATUS_LIST_PREF);
                }
            }
        }

        /**
         * Reads the metadata from the file preference.
         */
        private void loadMetadata() {
            synchronized (rwLock) {
                ConnectClient client = this.context.get();

                if (client != null) {
                    this.languageInstallMetadata = loadMetadataPref(client);
                }
            }
        }

        /**
         * Returns an empty map when nothing is stored or unserializing yields null. Static, so the
         * outer static helpers can read the persisted state without an instance.
         */
        private static HashMap<String, HashMap<String, String>> loadMetadataPref(Context ctx) {
            Object temp = Data.unserializeObject(FilePreference.readStringPreference(ctx, LanguageManager.LANGUAGE_INSTALLER_PREF, ""));

            HashMap<String, HashMap<String, String>> meta = new HashMap<String, HashMap<String, String>>();
            if (temp != null) {
                meta = (HashMap<String, HashMap<String, String>>) temp;
            }

            return meta;
        }

        /**
         * Returns true with the language pack is already being installed.
         *
         * @param lang
         * @return
         */
        public boolean hasLanguage(String lang) {
            // True for an entry at any step, including INSTALL_REMOVED.
            return languageInstallMetadata.containsKey(lang);
        }

        /**
         * Adds the language to the language install meta data.
         *
         * @param lang
         * @return true if the install DB was updated.
         */
        public boolean addLanguage(String lang) {
            // A new entry starts at INSTALL_PENDING with its start time. An existing entry is left
            // unchanged and false is returned. Only the status list is refreshed, because a
            // pending language is not in the installed list.
            boolean addedLanguage;
            HashMap<String, String> props = new HashMap<String, String>();

            if (languageInstallMetadata.containsKey(lang)) {
                Logger.d("Language is already being installed! (" + lang + ")");

                addedLanguage = false;
            }
            else {
                synchronized (rwLock) {
                    props.put(MAP_KEY_STARTED, Long.valueOf(System.currentTimeMillis()).toString());
                    props.put(MAP_KEY_STEP, Integer.valueOf(INSTALL_PENDING).toString());
                    languageInstallMetadata.put(lang, props);
                }

                this.saveMetadata(false, true);
                addedLanguage = true;
            }

            return addedLanguage;
        }

        /**
         * Removes the language from the installer queue.
         * @param lang
         */
        public void removeLanguage(String lang) {
            // Saves both derived lists, because the removed language may have been listed as
            // installed.
            synchronized (rwLock) {
                languageInstallMetadata.remove(lang);
            }

            this.saveMetadata(true, true);
        }

        /**
         * Returns the ids of all languages in the metadata.
         * @return
         */
        public Set<String> getAllLanguages() {
            // Returns a live view of the current map. clear() puts a new map in place, so views
            // taken earlier keep the old keys.
            return this.languageInstallMetadata.keySet();
        }

        /**
         * Returns a single property of a language, or null if the language is unknown.
         * @param lang
         * @param property
         * @return
         */
        public String getProp(String lang, String property) {
            // Returns null when either the language or the property is missing.
            String value = null;

            if (languageInstallMetadata.containsKey(lang)) {
                value = languageInstallMetadata.get(lang).get(property);
            }

            return value;
        }

        /**
         * Returns the properties of a language, or an empty map if the language is unknown.
         * @param lang
         * @return
         */
        public HashMap<String, String> getProps(String lang) {
            // Returns the stored map itself, not a copy, so callers' puts change the store before
            // any setProps call; an unknown language gets a new empty map.
            HashMap<String, String> values = new HashMap<String, String>();

            if (languageInstallMetadata.containsKey(lang)) {
                values = languageInstallMetadata.get(lang);
            }

            return values;
        }

        /**
         * Sets a single property of a known language and saves the metadata.
         * @param lang
         * @param property
         * @param value
         */
        public void setProp(String lang, String property, String value) {
            // A language not in the store is left unchanged, but the save below still runs. The
            // installed list is refreshed only when STEP becomes INSTALLED or PENDING_LICENSING;
            // the status list is refreshed on every STEP change.
            synchronized (rwLock) {
                if (languageInstallMetadata.containsKey(lang)) {
                    HashMap<String, String> props = getProps(lang);
                    props.put(property, value);
                    languageInstallMetadata.put(lang, props);
                }
            }

            // update local preferences for language lists.
            boolean updateInstalledLanguagesPref = false;
            if (property.equals(MAP_KEY_STEP)) {
                if(value.equals(Integer.toString(INSTALL_INSTALLED)) || value.equals(Integer.toString(INSTALL_PENDING_LICENSING) ) ) {
                    updateInstalledLanguagesPref = true;
                }
            }

            this.saveMetadata(updateInstalledLanguagesPref, property.equals(MAP_KEY_STEP));
        }

        /**
         * Replaces the properties of a known language and saves the metadata.
         * @param lang
         * @param props
         */
        public void setProps(String lang, HashMap<String, String> props) {
            // props must contain MAP_KEY_STEP, since its value decides whether the installed list
            // is refreshed; the status list is always refreshed.
            synchronized (rwLock) {
                if (languageInstallMetadata.containsKey(lang)) {
                    languageInstallMetadata.put(lang, props);
                }
            }

            // update local preferences for language lists.
            boolean updateInstalledLanguagesPref = false;
            boolean updateLanguageStatusPref = true;
            if (props.get(MAP_KEY_STEP).equals(Integer.toString(INSTALL_INSTALLED)) || props.get(MAP_KEY_STEP).equals(Integer.toString(INSTALL_PENDING_LICENSING))) {
                updateInstalledLanguagesPref = true;
            }

            this.saveMetadata(updateInstalledLanguagesPref, updateLanguageStatusPref);
        }

        /**
         * Returns a copy of the metadata.
         * @return
         */
        public HashMap<String, HashMap<String, String>> getAllMetadata() {
            // Shallow clone: the outer map is new, but the per-language maps are shared with the
            // store.
            return (HashMap<String, HashMap<String, String>>)this.languageInstallMetadata.clone();
        }

        public boolean isInstalling() {
            // Covers steps 1 to 4, so a language still at INSTALL_PENDING does not count as
            // installing.
            boolean installing = testLanguageInstallsInRange(INSTALL_REQUEST, INSTALL_DOWNLOAD_VERIFIED);
            Logger.d("isInstalling() : " + installing);

            return installing;
        }

        public boolean hasMoreInstalls() {
            // Same as isInstalling but also counts INSTALL_PENDING, that is steps 0 to 4.
            boolean moreInstalls = testLanguageInstallsInRange(INSTALL_PENDING, INSTALL_DOWNLOAD_VERIFIED);
            Logger.d("hasMoreInstalls() : " + moreInstalls);

            return moreInstalls;
        }

        public boolean hasMoreRemoves() {
            boolean moreRemoves = testLanguageInstallsInRange(LanguageManager.INSTALL_REMOVED, LanguageManager.INSTALL_REMOVED);
            Logger.d("hasMoreRemoves() : " + moreRemoves);

            return moreRemoves;
        }

        /**
         * Tests to see if there are languages installing with a given range.
         *
         * @param start - the lowest INSTALL enum to check.
         * @param end - the highest INSTALL enum to check.
         * @return
         */
        private boolean testLanguageInstallsInRange(int start, int end) {
            // Inclusive range test over every entry, with reversed bounds swapped, so (4, 1)
            // behaves like (1, 4). It returns true if any entry's step falls in the range.
            boolean isInRange = false;
            int tmp;
            int step;

            if (start > end) {
                tmp = start;
                start = end;
                end = tmp;
            }

            for (Map.Entry<String, HashMap<String, String>> entry : languageInstallMetadata.entrySet() ) {
                step = Integer.parseInt(entry.getValue().get(LanguageMetadata.MAP_KEY_STEP));

                if (step >= start && step <= end) {
                    isInRange = true;
                }
            }

            return isInRange;
        }

        /**
         * Creates a comma delimited list of all languages installed or pending licensing.
         *
         * @return
         */
        public String getInstalledLanguageList() {
            // For example "en,de" for the languages at steps 5 and 6, in HashMap order.
            return getLanguageList(Arrays.asList(new Integer[] {LanguageManager.INSTALL_PENDING_LICENSING,LanguageManager.INSTALL_INSTALLED}), ",");
        }

        public String getDownloadingLanguagesList() {
            // Separates ids with "||" instead of commas.
            return getLanguageList(Arrays.asList(new Integer[] {LanguageManager.INSTALL_DOWNLOAD}), "||");
        }

        /**
         * Creates a delimited list of all languages with the given steps.
         * @param steps - the languages to including in the list based on their steps
         * @param rowSeparator - if reading the list to determine individual items, this is the row separator.
         * @return
         */
        private String getLanguageList(List<Integer> steps, String rowSeparator) {
            // The separator is empty before the first id, so there is no leading delimiter; a null
            // rowSeparator means a comma.
            StringBuilder list = new StringBuilder();
            String separator = "";

            if (rowSeparator == null) {
                rowSeparator = ",";
            }

            List<String> matches = listFromSteps(steps);
            for(String lang : matches) {
                list.append(separator).append(lang);
                separator = rowSeparator;
            }

            return list.toString();
        }

        /**
         * Maps steps to status labels: 0 and 1 are queued, 2 downloading, 3 to 5 installing, 6
         * installed, 9 removed; other steps are left out. Each record looks like
         * "en|LANGUAGE_STATUS_QUEUED||". It loops over a shallow clone of the map.
         */
        public String getLanguagesStatusList() {
            StringBuffer downloadStatusBuffer = new StringBuffer();

            String lang;
            int step;
            HashMap<String, HashMap<String, String>> metaData = getAllMetadata();

            synchronized (rwLock) {
                for (Map.Entry<String, HashMap<String, String>> entry : metaData.entrySet()) {
                    step = Integer.parseInt(entry.getValue().get(LanguageMetadata.MAP_KEY_STEP));

                    if (step == LanguageManager.INSTALL_PENDING || step == LanguageManager.INSTALL_REQUEST) {
                        lang = entry.getKey();
                        downloadStatusBuffer.append(lang).append("|").append("LANGUAGE_STATUS_QUEUED").append("||");
                    }
                    else if (step == LanguageManager.INSTALL_DOWNLOAD) {
                        lang = entry.getKey();
                        downloadStatusBuffer.append(lang).append("|").append("LANGUAGE_STATUS_DOWNLOADING").append("||");
                    }
                    else if (step >= LanguageManager.INSTALL_DOWNLOAD_COMPLETE && step <= LanguageManager.INSTALL_PENDING_LICENSING) {
                        lang = entry.getKey();
                        downloadStatusBuffer.append(lang).append("|").append("LANGUAGE_STATUS_INSTALLING").append("||");
                    }
                    else if (step == LanguageManager.INSTALL_INSTALLED) {
                        lang = entry.getKey();
                        downloadStatusBuffer.append(lang).append("|").append("LANGUAGE_STATUS_INSTALLED").append("||");
                    }
                    else if (step == LanguageManager.INSTALL_REMOVED) {
                        lang = entry.getKey();
                        downloadStatusBuffer.append(lang).append("|").append("LANGUAGE_STATUS_REMOVED").append("||");
                    }
                }
            }

            return downloadStatusBuffer.toString();
        }

        /**
         * Creates a list of the ids of all languages whose step is one of the given steps.
         * @param steps
         * @return
         */
        public List<String> listFromSteps(List<Integer> steps) {
            // Returns a new list, so callers may remove entries from the store while iterating
            // over the result. The int step is boxed to Integer for the contains check.
            List<String> l = new ArrayList<String>();
            int step;

            synchronized (rwLock) {
                for (Map.Entry<String, HashMap<String, String>> entry : this.languageInstallMetadata.entrySet()) {
                    step = Integer.parseInt(entry.getValue().get(LanguageMetadata.MAP_KEY_STEP));
                    if (steps.contains(step)) {
                        l.add(entry.getKey());
                    }
                }
            }

            return l;
        }

        public boolean isLanguagePackInstalled(String lang) {
            boolean installed = false;
            // lang must be in the store; otherwise getProp returns null and parseInt throws
            // NumberFormatException.
            if (Integer.parseInt(getProp(lang, MAP_KEY_STEP)) == INSTALL_INSTALLED ) {
                installed = true;
            }

            return installed;
        }

        /**
         * Empty the internal cache.
         */
        public void clear() {
            synchronized (rwLock) {
                // Puts a new map in place of the old one instead of emptying it, so key sets taken
                // earlier still list the old languages.
                this.languageInstallMetadata = new HashMap<String, HashMap<String,String>>();
            }

            saveMetadata(true, true);
        }

        /**
         * Updates the metadata to reflect the fact that a new license has been pushed to the device.
         */
        public void updateLanguagesPendingLicense() {
            // Moves every language from INSTALL_PENDING_LICENSING (5) to INSTALL_INSTALLED (6) by
            // changing its property map in place, then saves both derived lists, so the installed
            // count now includes these languages.
            int step;
            synchronized (rwLock) {
                for (Map.Entry<String, HashMap<String, String>> entry : this.languageInstallMetadata.entrySet()) {
                    step = Integer.parseInt(entry.getValue().get(LanguageMetadata.MAP_KEY_STEP));
                    if (step == LanguageManager.INSTALL_PENDING_LICENSING) {
                        HashMap<String, String> props = entry.getValue();
                        props.put(MAP_KEY_STEP, Integer.toString(LanguageManager.INSTALL_INSTALLED));
                        entry.setValue(props);
                    }
                }
            }

            saveMetadata(true, true);
        }
    }
}
