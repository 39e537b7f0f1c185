/*
 * Shows the privacy settings screen: a data collection checkbox backed by a shared preference, a
 * link to the messages screen, and two dialogs that render bundled HTML in a WebView. On each
 * resume the screen is rebuilt, and the checkbox is both set from the stored value and locked or
 * unlocked by a saved device property. Taps on the checkbox write its new state back to the same
 * preference.
 */
package com.solnelio.android.connect.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.webkit.WebView;

import com.solnelio.android.connect.R;
import com.solnelio.android.connect.manager.DeviceManager;

import java.io.IOException;
import java.io.InputStream;

public class ConnectPrivacyActivity extends PreferenceActivity {

    @Override
    public void onRestart() {
        super.onRestart();
    }
    @Override
    public void onResume() {
        // Clearing and re-inflating on every resume makes the checkbox pick up changes to the
        // preference or the lock property made while the screen was away.
        PreferenceScreen ps = this.getPreferenceScreen();
        if (null != ps) {
          ps.removeAll();
        }

        addPreferencesFromResource(R.xml.connectprivacypreferences);

        // MODE_MULTI_PROCESS makes the file be re-read here, so a value written by another process
        // is seen; a missing value counts as enabled.
        SharedPreferences prefs = getSharedPreferences("ConnectPrefs", Context.MODE_MULTI_PROCESS);
        boolean isChecked = prefs.getBoolean("ENABLE_DATA_COLLECTION_PREF", true);

        String length = DeviceManager.getSavedProperty(getApplicationContext(), "DEVICE_LENGTH");
        // a saved "true" locks the data collection setting
        boolean shouldDisable = Boolean.parseBoolean(length);

        CheckBoxPreference preference = (CheckBoxPreference)findPreference("pref_enhance_swype");
        if (null != preference) {
            preference.setChecked(isChecked);
            preference.setEnabled(!shouldDisable);
        }

        super.onResume();
    }

    /**
     * Ids passed to showDialog and switched on in onCreateDialog; showDialog builds each dialog
     * once and reuses it on later calls.
     */
    private static final int PRIVACY_DIALOG = 1;
    private static final int LEARN_MORE_DIALOG = 2;

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        String key = preference.getKey();
        boolean result = true;

        if (key.equals("pref_messages"))
        {
            Intent myintent = new Intent("com.solnelio.android.connect.settings.MessagesActivity");
            myintent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            this.startActivity(myintent);
        }
        else if (key.equals("pref_connect_privacy"))
        {
            this.showDialog(PRIVACY_DIALOG);
        }
        else if (key.equals("pref_learn_more"))
        {
            this.showDialog(LEARN_MORE_DIALOG);
        }
        else if (key.equals("pref_enhance_swype"))
        {
            SharedPreferences prefs = getSharedPreferences("ConnectPrefs", Context.MODE_MULTI_PROCESS);
            boolean isChecked = ((CheckBoxPreference)preference).isChecked();
            // commit writes synchronously, so the new value is stored before the click returns.
            prefs.edit().putBoolean("ENABLE_DATA_COLLECTION_PREF", isChecked).commit();
        }
        else
        {
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        // Stays null for any id other than the two known dialogs.
        Dialog alertDialog = null;
        switch (id) {
            case PRIVACY_DIALOG:
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                WebView content = new WebView(this);
                try {

                    InputStream declCopy = this.getResources().openRawResource(R.raw.privacy_policy);
                    try {
                    // available() is taken as the size of the whole raw resource; a size of zero
                    // leaves the dialog without a view, showing only the title and OK.
                    int length = declCopy.available();

                    if (length > 0) {

                        byte[] toLoad = new byte[length];
                        declCopy.read(toLoad);
                        // The bytes are decoded with the platform default charset, while loadData
                        // is told the text is utf-8.
                        String html = new String(toLoad);

                        content.loadData(html, "text/html", "utf-8");

                        alertBuilder.setView(content);
                    }
                    } finally {
                        // Closing in finally releases the resource even if reading throws; the
                        // IOException is then swallowed and the dialog is still built, without
                        // content.
                        declCopy.close();
                    }

                } catch (IOException e) {
                }

                //Build the alert dialog
                alertDialog = alertBuilder.setTitle(R.string.pref_connect_privacy)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK only cancels the dialog, so as a managed dialog it can be shown
                            // again without rebuilding.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).create();
                break;

            case LEARN_MORE_DIALOG:
                // Same steps as the privacy dialog, but reading the learn_more resource; the title
                // reuses the privacy string.
                AlertDialog.Builder alertBuilder2 = new AlertDialog.Builder(this);
                WebView content2 = new WebView(this);
                try {

                    InputStream declCopy = this.getResources().openRawResource(R.raw.learn_more);
                    try {
                    int length = declCopy.available();

                    if (length > 0) {

                        byte[] toLoad = new byte[length];
                        declCopy.read(toLoad);
                        String html = new String(toLoad);

                        content2.loadData(html, "text/html", "utf-8");

                        alertBuilder2.setView(content2);
                    }
                    } finally {
                        declCopy.close();
                    }

                } catch (IOException e) {
                }

                //Build the alert dialog
                alertDialog = alertBuilder2.setTitle(R.string.pref_connect_privacy)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).create();
                break;

            default:
                alertDialog  = null;
                break;
        }

        return alertDialog;
    }


}
