/*
 * Displays help content in a full-screen WebView with JavaScript enabled. It loads either HTML
 * text passed in the launching intent or a help page chosen by path. The same load routine runs on
 * creation and on each new intent, so a running instance switches pages instead of stacking. When
 * no path is given, the page name is built from the core's interface language, and an asset check
 * picks the base URI the page is fetched from.
 */
package com.solnelio.android.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.jni.SwypeCore;

public class HelpActivity extends Activity {
	public static String EXTRA_DATA = "DATA";
	public static String EXTRA_PATH = "PATH";
	protected WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		setContentView(webView);
		load(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		load(intent);
	}

	private void load(Intent intent) {
		// Inline HTML takes priority over any path extra; it is rendered with the help base URI so
		// relative links in it resolve against help pages.
		if (intent.hasExtra(EXTRA_DATA)) {
			final String data = intent.getStringExtra(EXTRA_DATA);
			String baseUrl = SwypeApplication.BASE_HELP_URI.toString();
			webView.loadDataWithBaseURL(baseUrl, data, null, "utf-8", null);
		} else {
			String path = intent.hasExtra(EXTRA_PATH) ? intent
					.getStringExtra(EXTRA_PATH) : getInterfaceLanguage()
					+ "-full.htm";
			String uri1 = Uri.withAppendedPath(SwypeApplication.BASE_HELP_URI,
					path).toString();
			// Pages found under "files/" in the app assets load from the help base URI; all others
			// load from the native data file URI, including when the asset check throws.
			String uri2 = !isInAssets(path) ? Uri.withAppendedPath(
					SwypeApplication.NATIVE_DATA_FILE_URI, path).toString()
					: uri1;
			webView.loadUrl(uri2);
		}
	}

	private String getInterfaceLanguage() {
		SwypeCore core = ((SwypeApplication) getApplication()).getSwypeCore();
		String result;
		// The core is started just for this query and stopped in the finally block, even if the
		// query throws.
		core.onCreateDefault();
		try {
			result = core.getInterfaceLanguage();
		} finally {
			core.onDestroy();
		}
		return result;
	}

	private boolean isInAssets(String path) {
		boolean result = false;
		SwypeApplication app = (SwypeApplication) getApplicationContext();
		if (app != null) {
			try {
				result = app.isInAssets("files/" + path);
			} catch (Exception e) {
				Log.d("Swype", "Exception while getting assets list: " + e);
			}
		}
		return result;
	}

}
