package com.solnelio.android.inputmethod;

import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base class to represent a dialog in Swype.
 */
public abstract class SwypeDialog
{
	/**
	 * This stays null until createDialog is called. show() dereferences it, so createDialog must
	 * come first.
	 */
	private Dialog dialog;
	protected boolean dismissOnSleep = false;
	protected IBinder lastToken;
	
	/**
	 * Constructor
	 */
	public SwypeDialog()
	{
	}
	
	/**
	 * Creates the dialog from which this SwypeDialog is made. What dialog is returned is up to the subclass.
	 * @return The dialog which this is wrapping.
	 */
	protected abstract Dialog doCreateDialog(Context context);
	
	/**
	 * Creates the dialog from which this SwypeDialog is made. This stores the dialog for use with this object.
	 */
	public void createDialog(Context context)
	{
		dialog = doCreateDialog(context);
	}
	
	/**
	 * Get the dialog from which this object is made.
	 * @return The dialog from which this object is made.
	 */
	public Dialog getDialog()
	{
		return dialog;
	}
	
	/**
	 * Dismiss the dialog.
	 */
	public void dismiss()
	{
		if(null != dialog && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}
	
	/**
	 * Show the dialog.
	 */
	public void show(IBinder token)
	{
		// Store the last token used in case we need to re-launch because of an orientation change
		lastToken = token;
		
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// The token is written into the params even when the dialog is not shown below.
		params.token = token;
		// Nothing is shown for a null token or an already visible dialog, but lastToken is still
		// updated.
		if((null != params.token) && !getDialog().isShowing())
		{
			// An attached dialog uses the given token's window as its parent.
			// FLAG_ALT_FOCUSABLE_IM inverts how the window interacts with the input method.
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			window.setAttributes(params);
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			if(!getDialog().isShowing())
			{
				try
				{
					getDialog().show();
				}
				catch(WindowManager.BadTokenException e)
				{
					Log.e("Swype", "Token exception when showing dialog, dialog will not show");
				}
			}
		}
	}
	
	/**
	 * Get whether or not the dialog should be dismissed when the device is put to sleep.
	 */
	public boolean getDismissOnSleep()
	{
		return dismissOnSleep;
	}
	
	/**
	 * Callback to do anything necessary when the orientation changes to fix any issues with the UI state.
	 */
	public void onOrientationChange()
	{
		
	}
	
}
