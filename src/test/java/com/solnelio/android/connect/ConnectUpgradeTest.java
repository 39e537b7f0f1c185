/*
 * Follows an offered upgrade from offer to install. The test places an apk in the host's upgrade
 * folder, starts Connect, and waits at each step on SwypeConnect's ready flags while the settings
 * hub's entries change their text. At the end the installer intent must point at a byte-for-byte
 * copy in the client's files folder that others may read, and the check, the file download and the
 * acknowledgement must each have reached the server once.
 */
package com.solnelio.android.connect;

import static com.solnelio.android.settings.EngineKeeper.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.solnelio.android.service.SwypeConnect;
import com.solnelio.android.settings.SwypeSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

/** An upgrade that the stand-in server offers, from the settings hub's entry to the package installer. */
@RunWith(RobolectricTestRunner.class)
public class ConnectUpgradeTest {
    private ConnectHost host;

    @After
    public void stop() {
        // Stops the host after each test, failing ones included, when one was made.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void anOfferedUpgradeIsDownloadedCheckedAndHandedToThePackageInstaller() throws Exception {
        host = new ConnectHost();
        File upgrades = new File(host.folder, "upgrade");
        upgrades.mkdir();
        byte[] apk = "the next keyboard".getBytes("UTF-8");
        Files.write(new File(upgrades, "keyboard-2.apk").toPath(), apk);
        // Registers 1000 total, free and available blocks for the root path with Robolectric's
        // StatFs, so the download sees room on the device.
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        host.startConnect();
        // The user allows installing from unknown sources, as the hub asks before it downloads.
        Settings.Secure.putInt(host.client.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        SwypeConnect connect = host.keyboard.app.getConnect();

        // A refresh intent started as a service makes the client ask for an offer; the test waits
        // until the download is marked ready.
        host.keyboard.app.startService(new Intent(ConnectClient.REFRESH_CONNECTION_INTENT));
        host.until("offered", connect::isUpgradeDownloadReady);
        // The clock moves on by 5 so work scheduled after the offer can run before its broadcast
        // is checked.
        host.advance(5);
        assertTrue(shadowOf(host.client.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> SwypeConnect.DEVICE_UPGRADE_INTENT.equals(sent.getAction())));
        // Opening the hub with the upgrade intent, as the broadcast would, shows the
        // available-upgrade entry.
        SwypeSettings hub = ConnectHost.open(new Intent(SwypeConnect.DEVICE_UPGRADE_INTENT));
        assertEquals("Upgrade available", hub.findPreference("connectUpgrade").getTitle());

        click(hub, "connectUpgrade");
        // The title changes as soon as the entry is clicked, before the download runs; pump and
        // until then drive it.
        assertEquals("Downloading the upgrade", hub.findPreference("connectUpgrade").getTitle());
        host.pump();
        host.until("downloaded", connect::isUpgradeInstallReady);
        host.advance(5);
        assertEquals("The upgrade is downloaded and ready to install", hub.findPreference("connectInstall").getSummary());

        click(hub, "connectInstall");
        host.pump();
        // Installing first reports one status call to the server, then starts the installer
        // activity.
        host.until("install prepared", () -> host.count("upgrade/2/status") == 1);
        host.until("installer started", () -> shadowOf(host.client.getApplication()).peekNextStartedActivity() != null);
        Intent installer = ConnectHost.started(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer's data URI path names the copy it is given.
        File copy = new File(installer.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(copy.toPath()));
        // The copy lies in the app's own folder, where no other app can replace it, and the installer may read it.
        assertEquals(host.client.getFilesDir(), copy.getParentFile());
        assertTrue(Files.getPosixFilePermissions(copy.toPath()).contains(PosixFilePermission.OTHERS_READ));
        // Each server call happens exactly once across the whole flow.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(host.count("upgrade/2/check"),
                host.count("files/upgrade/keyboard-2.apk"), host.count("upgrade/2/ack")));
    }
}
