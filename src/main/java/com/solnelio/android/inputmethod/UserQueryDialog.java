package com.solnelio.android.inputmethod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A yes/no question from the core. The answer goes back to the core with the token it gave.
 */
public class UserQueryDialog extends SwypeDialog
{
	private final String message;
	private final String choices;
	private final int type;

	public UserQueryDialog(String message, String choices, int type)
	{
		this.message = message;
		this.choices = choices;
		this.type = type;
	}

	@Override
	protected Dialog doCreateDialog(Context context)
	{
		final SwypeApplication app = (SwypeApplication) context.getApplicationContext();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				app.getSwypeCore().onUserQueryResult(which == DialogInterface.BUTTON_POSITIVE, type);
			}
		};
		return new AlertDialog.Builder(context)
			.setTitle(message)
			.setMessage(choices)
			.setPositiveButton(R.string.user_query_yes_button, listener)
			.setNegativeButton(R.string.user_query_no_button, listener)
			.create();
	}
}
