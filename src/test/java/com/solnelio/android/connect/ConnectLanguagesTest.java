/*
 * Puts language pack zips into the server's languages folder before Connect starts. Each test then
 * starts Connect, with or without disk room registered through ShadowStatFs. Downloads are
 * triggered either from the settings screens or by starting DOWNLOAD_LANGUAGE_INTENT directly. The
 * tests check the server's request counts, the engine's display-name list, the files in
 * NATIVE_DATA_FILE_DIR and the statuses the client stores. pack must run after the host is built,
 * because it writes under host.folder, and before any request for the list or the zip it serves.
 * After each test, German is removed from the engine's configuration, so an install does not carry
 * over into the next test.
 */
package com.solnelio.android.connect;

import static com.solnelio.android.settings.EngineKeeper.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solnelio.android.connect.manager.LanguageManager;
import com.solnelio.android.connect.settings.DownloadLanguagesActivity;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.service.SwypeConnect;
import com.solnelio.android.settings.SwypeInputMethodSettingsLanguages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Language packs through the Connect client and the stand-in server: the list the server offers,
 * a download installed into the engine (pending licensing, as no licence exists), a removal, and
 * the rules on a pack that does not match its checksum and on a download with no room.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectLanguagesTest {
    private ConnectHost host;

    @After
    public void stop() {
        if (host != null) {
            // The server and service stop first, and the engine entry is removed afterwards.
            host.stop();
            ((SwypeApplication) RuntimeEnvironment.getApplication()).getSwypeCore().removeLanguageFromConfigFile("German");
        }
    }

    /** Puts a language pack on the server: a zip of one data file, as langpack.Installer installs it. */
    private void pack(String language, String data) throws Exception {
        // An empty folder puts the data file at the root of the zip.
        pack(language, data, "");
    }

    /** The same pack with its data file inside folder ("" for none), which has an entry of its own. */
    private void pack(String language, String data, String folder) throws Exception {
        // The server serves this folder as files/languages/<name>.zip, the path that the counts
        // below check.
        File languages = new File(host.folder, "languages");
        languages.mkdir();
        // FileOutputStream truncates the file, so calling pack again for the same language
        // replaces the pack. The mismatch test relies on this.
        File zip = new File(languages, language + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The folder name carries its trailing slash. For example, "data/" gives the entries
            // "data/" and "data/German.ldb".
            if (!folder.isEmpty()) {
                out.putNextEntry(new ZipEntry(folder));
            }
            // The data file is named after the language, so German gives German.ldb holding the
            // UTF-8 bytes of data.
            out.putNextEntry(new ZipEntry(folder + language + ".ldb"));
            out.write(data.getBytes("UTF-8"));
        }
    }

    /**
     * Starts Connect (with room on the device, or none) and waits until the language list has
     * arrived.
     */
    private void startConnect(boolean room) throws Exception {
        if (room) {
            // Registers 1000 total, free and available blocks for "/". When room is false the path
            // is left unregistered, which the no-room test uses as a device with no space.
            ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        }
        host.startConnect();
        // Downloads and the languages screens depend on the list, so the test waits for it before
        // doing anything else.
        host.until("language list", () -> LanguageManager.isLanguageListReady(host.client));
    }

    private void download(String language) {
        // DEFAULT_KEY carries the language name that pack used, such as "German", not the display
        // name. pump delivers the intent to the client.
        host.keyboard.app.startService(new Intent(ConnectClient.DOWNLOAD_LANGUAGE_INTENT).putExtra("DEFAULT_KEY", language));
        host.pump();
    }

    private List<String> engineLanguages() {
        // These are display names, so an installed German pack shows up as "Deutsch".
        return Arrays.asList(host.keyboard.app.getSwypeCore().getSupportedLanguages().langDisplayNames);
    }

    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns each adapter item into its row text. A null item becomes "null"
            // instead of throwing.
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    @Test
    public void theLanguagesScreenOffersTheListedLanguagesThatTheEngineKnows() throws Exception {
        host = new ConnectHost();
        pack("German", "de");
        // Two packs are offered, but only German appears in the screen below, so a listed language
        // the engine does not know is not shown.
        pack("Klingon", "tlh");
        startConnect(true);
        // The list is requested once while Connect starts.
        assertEquals(1, host.count("language/3/list"));

        SwypeInputMethodSettingsLanguages languages = ConnectHost.open(
                new Intent("com.solnelio.android.settings.SwypeInputMethodSettingsLanguages"));
        assertTrue(languages.findPreference("pref_download_languages").isEnabled());
        // No manage entry exists yet, because nothing has been installed.
        assertNull(languages.findPreference("pref_manage_languages"));
        click(languages, "pref_download_languages");

        DownloadLanguagesActivity download = ConnectHost.open(ConnectHost.started(SwypeConnect.DOWNLOAD_LANGUAGE_ACTIVITY));
        assertEquals(Arrays.asList("Deutsch"), rows(download.getListAdapter()));
        // The confirm button is off while no row is checked.
        assertFalse(download.findViewById(android.R.id.button1).isEnabled());
    }

    @Test
    public void aDownloadedLanguageIsInstalledInTheEngineAndWaitsForItsLicence() throws Exception {
        host = new ConnectHost();
        pack("German", "de");
        startConnect(true);
        DownloadLanguagesActivity download = ConnectHost.open(new Intent(SwypeConnect.DOWNLOAD_LANGUAGE_ACTIVITY));
        // Checking row 0 enables button1. Pressing it closes the screen and starts the languages
        // settings.
        shadowOf(download.getListView()).performItemClick(0);
        download.findViewById(android.R.id.button1).performClick();
        assertTrue(download.isFinishing());
        ConnectHost.started("com.solnelio.android.settings.SwypeInputMethodSettingsLanguages");
        // pump passes the started download on to the client's onStartCommand.
        host.pump();

        host.until("installed", () -> engineLanguages().contains("Deutsch"));
        host.until("reported", () -> host.count("language/3/status") == 1);
        // Each step happens once: the offer request, the zip fetch and the ack.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(host.count("language/3/get"),
                host.count("files/languages/German.zip"), host.count("language/3/ack")));
        File data = new File(SwypeApplication.NATIVE_DATA_FILE_DIR);
        assertEquals("de", new String(Files.readAllBytes(new File(data, "German.ldb").toPath()), "UTF-8"));
        // German.mdf holds one line, the path of German.ldb in the same folder.
        assertEquals(Collections.singletonList(new File(data, "German.ldb").getPath()),
                Files.readAllLines(new File(data, "German.mdf").toPath()));
        // No partial .download file is left in the cache directory after the install.
        assertEquals(0, host.client.getCacheDir().listFiles((dir, name) -> name.endsWith(".download")).length);
        // No licence exists, so the language stays installing: not counted, not offered for removal.
        assertEquals(Collections.singletonMap("German", SwypeConnect.LANGUAGE_STATUS_INSTALLING),
                SwypeConnect.getDownloadingLanguagesStatus(host.client));
        assertNull(LanguageManager.getInstalledLanguages(host.client));
        List<Integer> progress = new ArrayList<Integer>();
        // Scans every broadcast the application sent and keeps the progress values for German in
        // order.
        for (Intent sent : shadowOf(host.client.getApplication()).getBroadcastIntents()) {
            if (SwypeConnect.DOWNLOAD_LANGUAGE_PROGRESS_INTENT.equals(sent.getAction()) && "German".equals(sent.getStringExtra("Language"))) {
                progress.add(sent.getIntExtra("Progress", -1));
            }
        }
        // Only the last two values are checked: 100, then 101.
        assertEquals(Arrays.asList(100, 101), progress.subList(progress.size() - 2, progress.size()));
        // The installed language asks for the licence that would make it count.
        host.until("licence asked for", () -> host.count("license/1/request") == 1);
    }

    @Test
    public void aPackWithItsDataFileInAFolderIsInstalled() throws Exception {
        host = new ConnectHost();
        // The zip has its data file under "data/", but the assertion below expects German.ldb
        // directly in NATIVE_DATA_FILE_DIR.
        pack("German", "de", "data/");
        startConnect(true);
        download("German");
        host.until("installed", () -> engineLanguages().contains("Deutsch"));
        File data = new File(SwypeApplication.NATIVE_DATA_FILE_DIR, "German.ldb");
        assertEquals("de", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
    }

    @Test
    public void aRemovedLanguageLeavesTheEngineAndTheDevice() throws Exception {
        host = new ConnectHost();
        pack("German", "de");
        startConnect(true);
        download("German");
        host.until("installed", () -> engineLanguages().contains("Deutsch"));
        // The first status report is awaited, so the count of 2 below can only come from the
        // removal.
        host.until("reported", () -> host.count("language/3/status") == 1);

        host.keyboard.app.startService(new Intent(ConnectClient.REMOVE_LANGUAGE_INTENT).putExtra("DEFAULT_KEY", "German"));
        host.until("removed", () -> host.count("language/3/status") == 2);
        // Only English remains in the engine, and both of German's files are deleted.
        assertEquals(Arrays.asList("English"), engineLanguages());
        File data = new File(SwypeApplication.NATIVE_DATA_FILE_DIR);
        assertFalse(new File(data, "German.ldb").exists());
        assertFalse(new File(data, "German.mdf").exists());
        // With nothing downloading, the status map is null, not empty.
        assertNull(SwypeConnect.getDownloadingLanguagesStatus(host.client));

        SwypeInputMethodSettingsLanguages languages = ConnectHost.open(
                new Intent("com.solnelio.android.settings.SwypeInputMethodSettingsLanguages"));
        // The reopened settings screen has no German entry left.
        assertNull(languages.findPreference("German"));
        assertEquals("English", languages.findPreference("English").getTitle());
    }

    @Test
    public void aPackThatDoesNotMatchWhatWasOfferedIsNotInstalledAndIsAskedForAgain() throws Exception {
        host = new ConnectHost();
        pack("German", "de");
        startConnect(true);
        download("German");
        // await runs nothing on the main looper, so the offer's reply is not handled until after
        // the pack has been replaced below.
        host.await("offered", () -> host.count("language/3/get") == 1);
        // The pack changes on the server after its offer: what arrives does not match the offer.
        pack("German", "changed after the offer");

        // The fetched zip no longer matches the offer, so the client asks for German again instead
        // of installing it.
        host.until("asked for again", () -> host.count("language/3/get") == 2);
        // The one ack and one status come from the first offer. The replaced pack adds neither.
        assertEquals(1, host.count("language/3/ack"));
        assertEquals(1, host.count("language/3/status"));
        assertFalse(engineLanguages().contains("Deutsch"));
        // No .mdf is written for a rejected pack.
        assertFalse(new File(SwypeApplication.NATIVE_DATA_FILE_DIR, "German.mdf").exists());
    }

    @Test
    public void aDownloadWithNoRoomIsUndoneAndTheUserTold() throws Exception {
        host = new ConnectHost();
        pack("German", "de");
        // No stats are registered for "/", so the device reports no room.
        startConnect(false);
        download("German");

        NotificationManager notifications = (NotificationManager) host.client.getSystemService(Context.NOTIFICATION_SERVICE);
        host.until("told", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        // Applying the notification's RemoteViews into a layout gives access to the text it would
        // show.
        LinearLayout shown = (LinearLayout) notice.contentView.apply(host.client, new LinearLayout(host.client));
        assertEquals(host.client.getString(R.string.notification_insufficient_space),
                ((TextView) shown.findViewById(R.id.text)).getText().toString());
        // Tapping the notice opens the languages settings.
        assertEquals("com.solnelio.android.settings.SwypeInputMethodSettingsLanguages",
                shadowOf(notice.contentIntent).getSavedIntent().getAction());
        // The zip was fetched once and is not retried. The download status is cleared, and the
        // engine does not gain the language.
        assertEquals(1, host.count("files/languages/German.zip"));
        assertNull(SwypeConnect.getDownloadingLanguagesStatus(host.client));
        assertFalse(engineLanguages().contains("Deutsch"));
    }
}
