/*
 * Offers three actions from one screen: play the tutorial video, open help, and pick the input
 * method. To play the video, it first looks for a local file under each configured path prefix and
 * plays it in TutorialVideo. If no file exists and the network is up, a background task fetches
 * the page at video_url, extracts an ID from it, and opens a view intent for that ID, falling back
 * to video_url itself. The task is handed to the next instance across configuration changes
 * through onRetainNonConfigurationInstance and getLastNonConfigurationInstance, and it is attached
 * to and detached from the current activity so its result reaches a live instance.
 */
package com.solnelio.android.intro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.settings.HelpActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SwypeIntro extends Activity
{
    // Default installed video name
    public static final String DEFAULT_VIDEO_NAME = "SwypeIntroVideo.mp4";

    // Ordered list of path prefix strings for 'look for file' Swype Intro video possibilities
    static final int[] VIDEO_LINK_PREFIX_IDS =
    {
        R.string.tutorial_video_path_prefix1,
        R.string.tutorial_video_path_prefix2,
        R.string.tutorial_video_path_prefix3
    };

    /**
     * Passed to showDialog and matched again in onCreateDialog to build the dialog.
     */
    private static final int DIALOG_ID_MISSING_VIDEO = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intro);
        View v;
        v = findViewById(R.id.video);
        v.setOnClickListener
        (
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    launchVideo();
                }
            }
        );
        v = findViewById(R.id.help);
        v.setOnClickListener
        (
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    showHelp();
                }
            }
        );
        v = findViewById(R.id.change_ime);
        v.setOnClickListener
        (
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    changeIME();
                }
            }
        );
        // On the first launch this is null. After a configuration change it is the task the
        // previous instance returned from onRetainNonConfigurationInstance, and reattaching sends
        // its result to this instance.
        retrieveYouTubeIDTask = (RetrieveYouTubeIDTask) getLastNonConfigurationInstance();
        if (retrieveYouTubeIDTask != null)
        {
            retrieveYouTubeIDTask.attach(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // only show 'set as keyboard' button if Swype isn't already set as the default keyboard
        String currentIME = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // A null setting makes equals return false, so the button is shown whenever the default
        // cannot be read.
        boolean swypeIsDefaultInputMethod = "com.solnelio.android.inputmethod/.SwypeInputMethod".equals(currentIME);

        View v = findViewById(R.id.change_ime);
        // GONE also removes the button's space from the layout, not just its drawing.
        v.setVisibility(swypeIsDefaultInputMethod ? View.GONE : View.VISIBLE);

        // Enable video button only if a download task isn't already in progress
        Button video = (Button) findViewById(R.id.video);
        // The field is non-null only while a fetch is pending; it is cleared in
        // retrieveYouTubeIDTaskFinished and onDestroy, so a restored task keeps the button
        // disabled after a rotation.
        video.setEnabled(retrieveYouTubeIDTask == null);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Any id other than DIALOG_ID_MISSING_VIDEO falls through and returns null.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_ID_MISSING_VIDEO:
                dialog = new AlertDialog.Builder(this)
                                .setMessage(R.string.error_msg_video_not_found)
                                .setPositiveButton(android.R.string.ok, null)
                                .create();
                break;
        }
        return dialog;
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The framework calls this before onDestroy clears the field, so the running task is still
        // available here to pass to the next instance.
        return retrieveYouTubeIDTask;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (retrieveYouTubeIDTask != null)
        {
            // The task keeps running; with no activity attached, onPostExecute drops the result
            // instead of touching a destroyed activity.
            retrieveYouTubeIDTask.detach();
            retrieveYouTubeIDTask = null;
        }
    }

    /** Called by retrieveYouTubeIDTask when it completes */
    void retrieveYouTubeIDTaskFinished(String youtubeID)
    {
        String embedURL = null;
        // A null ID means the fetch failed or the page did not contain a usable ID.
        boolean youtubeFound = youtubeID != null;
        if (youtubeFound)
        {
            // The URL is youtube_header followed by the ID; for example, the ID abc123 yields the
            // header text ending in abc123.
            embedURL = getString(R.string.youtube_header) + youtubeID;
        }
        Intent youtubeIntent = null;
        if (youtubeFound)
        {
            youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(embedURL));

            // check if the activity is available on the phone
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(youtubeIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
            // No installed activity handles this URI under MATCH_DEFAULT_ONLY, so the generic
            // fallback URL is used instead.
            if (resInfo.isEmpty())
            {
                youtubeIntent = null;
            }
        }
        if (youtubeIntent == null)
        {
            // The fallback opens video_url, the same address the task downloaded, in whatever
            // handles it.
            youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.video_url)));
        }
        try
        {
            startActivity(youtubeIntent);
        }
        catch (android.content.ActivityNotFoundException e)
        {
            Log.e("Swype", "Exception starting YouTube video from SwypeIntro: " + e.getMessage());
        }
        // Clearing the field lets a later tap start a new task. The video button, disabled in
        // onPreExecute, becomes enabled again at the next onResume.
        retrieveYouTubeIDTask = null; // done
    }

    protected void launchVideo()
    {
        String videoRelPath = DEFAULT_VIDEO_NAME;

        // If videoRelPath has a query parameter, remove from it
        int query = videoRelPath.indexOf('?');
        if (query >= 0)
        {
            videoRelPath = videoRelPath.substring(0, query);
        }

        String videoPath = null;
        // Prefixes are tried in array order and the first existing file wins. For example, if
        // there is no file under prefix1 but there is one under prefix2, the loop breaks with the
        // prefix2 path.
        for (final int videoLinkPrefixId : VIDEO_LINK_PREFIX_IDS)
        {
            String prefix = getString(videoLinkPrefixId);
            videoPath = prefix + videoRelPath;

            if (new File(videoPath).exists())
            {
                break;
            }

            // Reset on each miss, so running through all three prefixes without a match leaves
            // videoPath null.
            videoPath = null;
        }

        if (videoPath != null)
        {
            try
            {
                Intent i = new Intent(this, TutorialVideo.class);
                i.putExtra(TutorialVideo.VIDEO_PATH, videoPath);
                startActivity(i);
            }
            catch (android.content.ActivityNotFoundException e)
            {
                Log.e("Swype", "Exception starting TutorialVideo from SwypeIntro: " + e.getMessage());
            }
        }
        else if (((SwypeApplication) getApplication()).isNetworkUp())
        {
            // Start video retrieval task
            assert retrieveYouTubeIDTask == null;
            // The constructor attaches this activity. execute then runs onPreExecute on the UI
            // thread before doInBackground.
            retrieveYouTubeIDTask = new RetrieveYouTubeIDTask(this);
            retrieveYouTubeIDTask.execute();
        }
        else
        {
            // This is reached only when no local file was found and the network is down.
            showDialog(DIALOG_ID_MISSING_VIDEO);
        }
    }

    protected void showHelp()
    {
        startActivity(new Intent(this, HelpActivity.class));
    }

    protected void changeIME()
    {
        InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The user picks the input method in the system picker; the next onResume re-checks the
        // default to hide or show the button.
        imeManager.showInputMethodPicker();
    }

    /**
     * This is the pending fetch, non-null from launchVideo until the task finishes or the activity
     * is destroyed.
     */
    private RetrieveYouTubeIDTask retrieveYouTubeIDTask = null;

    /** Async task to retrieve the ID of the YouTube tutorial video. */
    static class RetrieveYouTubeIDTask extends AsyncTask<Void, Void, String>
    {
        /**
         * The activity is null while detached; every callback checks it before using the activity.
         */
        SwypeIntro introActivity;
        String videoURL;
        String youtubeHead;

        RetrieveYouTubeIDTask(SwypeIntro context)
        {
            attach(context);
        }

        @Override
        protected void onPreExecute()
        {
            if (introActivity != null)
            {
                // disable the video button until the video is fetched and started or the task is cancelled
                Button video = (Button) introActivity.findViewById(R.id.video);
                video.setEnabled(false);

                // Both strings are read here on the UI thread, so doInBackground needs no
                // activity. If no activity is attached, both stay null and the task returns null.
                videoURL = introActivity.getString(R.string.video_url);
                youtubeHead = introActivity.getString(R.string.youtube_pattern);
            }
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String youtubeID = null;
            if (videoURL != null && youtubeHead != null)
            {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                try
                {
                    HttpGet httpGet = new HttpGet(videoURL);
                    HttpResponse response = httpClient.execute(httpGet);
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    response.getEntity().writeTo(byteStream);
                    String youtubeURL = new String(byteStream.toString("UTF-8"));
                    // The ID runs from just after the pattern up to the next '&'. For example,
                    // with pattern P and body "xPabc123&y", index points at 'a' and the result is
                    // "abc123". A missing pattern, a pattern at the very end, or no '&' afterwards
                    // leaves the ID null.
                    int headStart = youtubeURL.indexOf(youtubeHead);
                    int index = headStart >= 0 ? headStart + youtubeHead.length() : -1;
                    if (index >= 0 && index < youtubeURL.length())
                    {
                        int ampersand = youtubeURL.indexOf('&', index);
                        if (ampersand >= 0)
                        {
                            youtubeID = youtubeURL.substring(index, ampersand);
                        }
                    }
                }
                catch (ClientProtocolException e)
                {
                    Log.e("SwypeIntro", "Exception: " + e.getMessage());
                    youtubeID = null;
                }
                catch (IOException e)
                {
                    Log.e("SwypeIntro", "Exception: " + e.getMessage());
                    youtubeID = null;
                }
                finally
                {
                    // This runs on success and on either caught exception, releasing the client's
                    // connections.
                    httpClient.getConnectionManager().shutdown();
                }
            }
            return youtubeID;
        }

        /**
         * Hands the retrieved YouTube ID (or null) to the attached activity.
         */
        @Override
        protected void onPostExecute(String youtubeID)
        {
            if (introActivity != null)
            {
                // This runs on the UI thread, so the activity may start another activity directly.
                introActivity.retrieveYouTubeIDTaskFinished(youtubeID);
            }
        }

        /**
         * This is also used by the constructor and by onCreate after a configuration change to
         * point callbacks at the live instance.
         */
        void attach(SwypeIntro context)
        {
            introActivity = context;
        }

        void detach()
        {
            introActivity = null;
        }
    }
}
