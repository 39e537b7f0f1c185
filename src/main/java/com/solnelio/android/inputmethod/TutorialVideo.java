package com.solnelio.android.inputmethod;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Activity which will start a video view to play a tutorial video
 */
public class TutorialVideo extends Activity
{
    /**
     * Intent extra key for the path of the video to play.
     */
    public static final String VIDEO_PATH = "com.solnelio.android.inputmethod.TutorialVideo/VIDEO_PATH";

    private VideoView mVideoView;

    @Override
    public void onCreate(Bundle icicle)
    {
        SwypeApplication app = (SwypeApplication)getApplication();
        // Called before super.onCreate and setContentView, so any theme it sets applies to the
        // inflated layout.
        Data.setActivityTheme(this, app.getSwypeCore());
        super.onCreate(icicle);
        setContentView(R.layout.tutorialvideo);

        mVideoView = (VideoView) findViewById(R.id.video_view);

        String video_path = getIntent().getStringExtra(VIDEO_PATH);

        // If the path is missing or empty, the activity closes without playing anything.
        if ( video_path != null && video_path.length() > 0 )
        {
           mVideoView.setVideoPath(video_path);
           mVideoView.setMediaController(new MediaController(this));
           mVideoView.requestFocus();
           mVideoView.start();		  
        }
        else
        {
           // Close the activity if we don't have a valid video path
           finish();
        }

    }
}
