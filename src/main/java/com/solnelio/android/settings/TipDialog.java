/*
 * Shows an HTML tip in a dialog with no title bar. The dialog's WebView runs JavaScript and
 * exposes a bridge named SwypeHost, through which the page can cancel the dialog, open help or
 * settings, or ask the core not to show help again. doCreateDialog builds the dialog and loads the
 * tip text against the help base URI, and a one-shot LoadViewListener learns whether loading
 * finished or failed. Every dismissal tells the input method, through the application handler,
 * that help is closing, and an orientation change dismisses the tip.
 */
package com.solnelio.android.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.inputmethod.SwypeDialog;
import com.solnelio.android.inputmethod.SwypeInputMethod;

import java.lang.ref.WeakReference;

public class TipDialog extends SwypeDialog
{
	/**
	 * A single static listener shared by every tip dialog. It reaches the application through the
	 * dialog's context, so that application must be a SwypeApplication.
	 */
	private static final DialogInterface.OnDismissListener tipDismissListener = new DialogInterface.OnDismissListener()
	{
		public final void onDismiss(DialogInterface dialog)
		{
		    Handler handler = ((SwypeApplication)(((Dialog) dialog).getContext().
		            getApplicationContext())).getHandler();
		    if (handler != null)
		        handler.sendEmptyMessage(SwypeInputMethod.MESSAGE_HELP_IS_CLOSING);
		}
	};
	
	/**
	 * Methods called from page JavaScript. The dialog is held weakly, so each call does nothing
	 * once the dialog has been collected. Actions that open another screen start it first and then
	 * dismiss the tip.
	 */
	public static class JavaScriptBridge
	{
		public JavaScriptBridge(Dialog d)
		{
			dialogRef = new WeakReference<Dialog>(d);
		}
		
		public void cancel()
		{
			Dialog dialog = dialogRef.get();
			if (null != dialog) 
				dialog.cancel();
		}
		
		public void showHelp()
		{
			Dialog dialog = dialogRef.get();
			if (null != dialog)
			{
				TipDialog.showHelp(dialog.getContext());
				dialog.dismiss();
			}
		}
		
		public void showSettings()
		{
			Dialog dialog = dialogRef.get();
			if (null != dialog)
			{
				TipDialog.showSettings(dialog.getContext());
				dialog.dismiss();
			}
		}
		
		public void doNotShow(String category)
		{
			Dialog dialog = dialogRef.get();
			if (null != dialog)
			{
				TipDialog.doNotShow(dialog.getContext(), category);
				dialog.dismiss();
			}
		}

		private final WeakReference<Dialog> dialogRef;
	}

	private final String htmlTip;
	
	public TipDialog(String h)
	{
		htmlTip = h;
	}
	
	/**
	 * The listener is stored before building, because the page load that reports to it starts
	 * inside createDialog.
	 */
	public void createDialog(SwypeApplication inputMethod, LoadViewListener listener) {
	    m_loadViewListener = listener;  // call before createDialog(SwypeApplication);
	    createDialog(inputMethod);
	}
	
	/**
	 * Reports at most once. The listener is cleared after the first page-finished or error
	 * callback, so later callbacks are ignored.
	 */
	private void onLoadViewComplete(WebView view, boolean success) {
        if (m_loadViewListener != null) {
            m_loadViewListener.onLoadView(this, success);
            m_loadViewListener = null;
        }
	}
	
	@Override
	protected Dialog doCreateDialog(final Context context)
	{
		final Dialog d = new Dialog(context);
		d.requestWindowFeature( Window.FEATURE_NO_TITLE);
		
		d.setOnDismissListener(tipDismissListener);

		WebView wv = new WebView(context);
		wv.getSettings().setJavaScriptEnabled(true);
		
		wv.setOnLongClickListener(longClickConsumer);		// prevent long click so our buttons can't be selected
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                onLoadViewComplete(view, true);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                onLoadViewComplete(view, false);
            }
		});
		// The bridge gets the dialog itself so its methods can cancel or dismiss it.
		wv.addJavascriptInterface(new JavaScriptBridge(d), "SwypeHost");
		
		// The tip text is loaded as UTF-8 data with the help URI as base, so relative links and
		// resources resolve against that URI.
		wv.loadDataWithBaseURL(SwypeApplication.BASE_HELP_URI.toString(), htmlTip, null, "utf-8", null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		d.setContentView(wv, layoutParams);

		return d;
	}
	
	/**
	 * Returning true consumes the long click, so the WebView's own long-press handling never runs.
	 */
	private static final View.OnLongClickListener longClickConsumer = new View.OnLongClickListener() {
		public final boolean onLongClick(View v)
		{
			return true;
		}
	};

	// host callbacks

	protected static void showHelp(Context context)
	{
		Intent helpIntent = new Intent(context, HelpActivity.class);
		// CLEAR_TOP brings an existing HelpActivity forward instead of stacking a new one.
		// NEW_TASK lets the start succeed from a context that is not an activity.
		helpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(helpIntent);
	}

	protected static void showSettings(Context context)
	{
		Intent settingsIntent = new Intent(context, SwypeSettings.class);
		settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(settingsIntent);
	}

	protected static void doNotShow(Context context, String category)
	{
		((SwypeApplication)context.getApplicationContext()).getSwypeCore().dontShowHelpAgain();
	}
	
	private LoadViewListener m_loadViewListener;
	public interface LoadViewListener {
	    void onLoadView(TipDialog d, boolean success);
	}

	@Override
	public void onOrientationChange()
	{
		// The tip is dismissed rather than laid out again for the new orientation.
		dismiss();
	}
}
