package com.solnelio.android.inputmethod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * A message from the core with a single OK button.
 */
public class MessageBox extends SwypeDialog
{
	private final String message;

	public MessageBox(String message)
	{
		this.message = message;
	}

	@Override
	protected Dialog doCreateDialog(Context context)
	{
		return new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton(R.string.msgbox_ok, null)
			.create();
	}
}
