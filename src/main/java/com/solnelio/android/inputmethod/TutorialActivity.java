/*
 * Hosts the tutorial as a full-screen activity. The core is started on create and again on any
 * start after a stop, and onStop shuts it down. The tutorial dialog is built once, on the first
 * start, and shown on every start. Cancelling it finishes the activity.
 */
package com.solnelio.android.inputmethod;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.solnelio.android.jni.SwypeCore;

public class TutorialActivity extends Activity implements DialogInterface.OnCancelListener
{
    private SwypeApplication app;
    private SwypeCore core;
    private boolean isCoreStarted;
    private boolean isCreated;
    private TutorialDialog tutorial_dialog;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        app = (SwypeApplication) getApplication();
        core = app.getSwypeCore();

        startSwypeCore();
        isCoreStarted = true;
        // Guards createDialog so the dialog is built only on the first onStart.
        isCreated = false;

        super.onCreate( savedInstanceState );

        /*
         * Initialize tutorial dialog; createDialog is called later in onStart.
         */
        tutorial_dialog = new TutorialDialog( false );
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if( !isCoreStarted )
        {
            startSwypeCore();
            isCoreStarted = true;
        }

        if( !isCreated )
        {
            isCreated = true;
            tutorial_dialog.createDialog( this );
        }

        tutorial_dialog.setShowSwypeHelpOnLastPage( false );
        tutorial_dialog.getDialog().show();
        // The cancel listener is set on every start, so cancelling the dialog reaches onCancel and
        // ends the activity.
        tutorial_dialog.setOnCancelListener( this );
        tutorial_dialog.setStartedFromActivity( true );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // reloadHack runs on every resume.
        tutorial_dialog.reloadHack();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        core.onDestroy();

        isCoreStarted = false;
    }

    @Override
    protected void onDestroy()
    {
        // The dialog goes without cancelling, so a rotation's new activity shows it again.
        if( isCreated )
        {
            tutorial_dialog.setOnCancelListener( null );
            tutorial_dialog.getDialog().dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onCancel( DialogInterface dialog )
    {
        this.finish();
    }

    private void startSwypeCore()
    {
        // The core is started with the current orientation and an empty string.
        core.onCreate( getResources().getConfiguration().orientation, "" );
    }
}
