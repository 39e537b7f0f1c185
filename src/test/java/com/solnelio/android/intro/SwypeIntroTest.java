/*
 * Checks the intro screen's buttons: the keyboard picker offer, which hides once this keyboard is
 * the default, the help button, and three outcomes of the video button. A video file found under
 * the configured path starts the video activity with that path. With no network and no file, an
 * error dialog shows. With the network, a local HTTP server answers the page request, and the
 * screen picks out the video id and opens it with a registered viewer. Tests with the mcc001
 * qualifier run with that mobile country code's resources.
 */
package com.solnelio.android.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.VideoView;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.KeyboardStart;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class SwypeIntroTest {
    @Test
    public void buttonsOpenHelpAndTheKeyboardPicker() {
        SwypeIntro intro = KeyboardStart.startIntro();
        // No default input method set: the screen offers to choose this keyboard.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.change_ime).getVisibility());
        // The next started activity is checked to be help's, so the picker click must start no
        // activity of its own.
        intro.findViewById(R.id.change_ime).performClick();
        intro.findViewById(R.id.help).performClick();
        assertEquals("com.solnelio.android.settings.HelpActivity",
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        // Setting the default input method to this keyboard's component makes a freshly started
        // intro hide the offer.
        Settings.Secure.putString(intro.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.solnelio.android.inputmethod/.SwypeInputMethod");
        SwypeIntro again = KeyboardStart.startIntro();
        assertEquals(View.GONE, again.findViewById(R.id.change_ime).getVisibility());
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void videoFoundIsPlayedByTutorialVideo() throws Exception {
        SwypeIntro intro = KeyboardStart.startIntro();
        // The file is made where the screen looks: the configured prefix from the mcc001 resources
        // plus the default video name.
        File video = new File(intro.getString(R.string.tutorial_video_path_prefix1) + SwypeIntro.DEFAULT_VIDEO_NAME);
        // createNewFile returns false when the file already exists, so either outcome is accepted.
        assertTrue(video.createNewFile() || video.exists());
        try {
            intro.findViewById(R.id.video).performClick();
        } finally {
            // The file is removed right after the click, so the started intent's path is checked
            // by value, not by the file being there.
            video.delete();
        }
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(TutorialVideo.class.getName(), started.getComponent().getClassName());
        assertEquals(video.getPath(), started.getStringExtra(TutorialVideo.VIDEO_PATH));

        TutorialVideo player = Robolectric.buildActivity(TutorialVideo.class, started).setup().get();
        VideoView view = player.findViewById(R.id.video_view);
        // The video activity hands the intent's path to its VideoView.
        assertEquals(video.getPath(), shadowOf(view).getVideoPath());
        // Without a path there is nothing to play.
        assertTrue(Robolectric.buildActivity(TutorialVideo.class).setup().get().isFinishing());
    }

    @Test
    public void videoNotFoundOfflineShowsTheError() {
        SwypeIntro intro = KeyboardStart.startIntro();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) intro.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Null network info for both wifi and mobile leaves the screen offline, so with no video
        // file it reports the error and starts nothing.
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        intro.findViewById(R.id.video).performClick();
        assertEquals(intro.getString(R.string.error_msg_video_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    /** The page that video_url names on the test network is served here; it names the video. */
    @Test
    @Config(qualifiers = "mcc001")
    public void videoPageFromThisMachineOpensTheVideoItNames() throws Exception {
        SwypeIntro intro = KeyboardStart.startIntro();
        URI page = URI.create(intro.getString(R.string.video_url));
        // The server binds to the host and port of video_url, so the screen's request for the page
        // reaches this machine.
        HttpServer server = HttpServer.create(new InetSocketAddress(page.getHost(), page.getPort()), 0);
        // The page holds one link whose query starts with the video pattern; the id is followed by
        // & and another parameter, and the expected URI below shows the id cut at the &.
        String body = "<a href=\"/v?" + intro.getString(R.string.youtube_pattern) + "abc123XYZ&fmt=1\">";
        server.createContext(page.getPath(), exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String videoUri = intro.getString(R.string.youtube_header) + "abc123XYZ";
        // A viewer is registered for the exact ACTION_VIEW intent of the video URI, so that intent
        // resolves and can be started.
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "video.player";
        player.activityInfo.name = "video.player.Play";
        shadowOf(intro.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(videoUri)), player);
        Intent started = null;
        try {
            intro.findViewById(R.id.video).performClick();
            // The button is disabled while the page is fetched.
            assertTrue(!intro.findViewById(R.id.video).isEnabled());
            // The started activity is awaited by idling the main looper every 25 ms, up to 200
            // times, until the screen has started it.
            for (int i = 0; i < 200 && started == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(intro).getNextStartedActivity();
            }
        } finally {
            // The server is stopped in finally, so its port is freed even if the wait fails.
            server.stop(0);
        }
        assertNotNull(started);
        // Read by the real httpclient; Android's own org.apache.http.conn and .params classes, which
        // the sandbox loads first as a device's boot classes would, serve this path as well.
        assertTrue(DefaultHttpClient.class.getClassLoader()
                .getResource("org/apache/http/impl/client/DefaultHttpClient.class").getPath().contains("httpclient-4.5.14"));
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The started data is the video header string plus the id, with no trailing parameter.
        assertEquals(videoUri, started.getDataString());
    }
}
