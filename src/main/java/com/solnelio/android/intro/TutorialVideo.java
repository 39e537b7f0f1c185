/*
 * Plays a local video file with on-screen media controls. The file's path arrives as the
 * VIDEO_PATH string extra, which SwypeIntro sets; when the extra is missing or empty, the activity
 * closes at once.
 */
package com.solnelio.android.intro;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.solnelio.android.connect.R;

public class TutorialVideo extends Activity
{
    /**
     * This is the intent extra key shared with SwypeIntro.launchVideo.
     */
    public static final String VIDEO_PATH = "com.solnelio.android.inputmethod.TutorialVideo/VIDEO_PATH";

    private VideoView mVideoView;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tutorialvideo);

        mVideoView = (VideoView) findViewById(R.id.video_view);

        String videoPath = getIntent().getStringExtra(VIDEO_PATH);
        if (videoPath != null && videoPath.length() > 0)
        {
            mVideoView.setVideoPath(videoPath);
            mVideoView.setMediaController(new MediaController(this));
            mVideoView.requestFocus();
            mVideoView.start();
        }
        else
        {
            // With a null or empty path there is nothing to play, so the activity closes.
            finish();
        }
    }

}
