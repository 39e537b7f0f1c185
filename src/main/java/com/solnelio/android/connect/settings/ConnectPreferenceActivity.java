/*
 * Shows the main Connect settings screen, rebuilt from XML on each resume with the inbox message
 * count in the messages title and the data connection checkbox set from a stored flag. Taps on
 * known keys open other settings screens by intent action, save the data connection flag and send
 * a refresh broadcast, or start a refresh service. Any other key gets the default handling.
 */
package com.solnelio.android.connect.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.solnelio.android.connect.R;
import com.solnelio.android.connect.manager.MessageManager;
import com.solnelio.android.connect.util.FilePreference;

public class ConnectPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onResume() {

        // Clearing and re-inflating on every resume rebuilds the screen, so the inbox count and
        // the checkbox show values that changed while the screen was away.
        PreferenceScreen ps = this.getPreferenceScreen();
        if (null != ps)
        {
          ps.removeAll();
        }

        addPreferencesFromResource(R.xml.connectpreferences);
        setInboxCount();

        // Read through FilePreference rather than SharedPreferences; a missing value counts as
        // enabled.
        boolean isChecked = FilePreference.readBoolPreference(this.getApplicationContext(), "ENABLE_DATA_CONNECTION_PREF", true);
        CheckBoxPreference preference = (CheckBoxPreference)findPreference("pref_connect_enable_data_connection");
        if (null != preference) {
            preference.setChecked(isChecked);
        }

        super.onResume();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        // True tells the framework a key was handled here; unknown keys take the result of the
        // default handling instead.
        boolean result = true;
        String key = preference.getKey();

        if (key.equals("pref_messages"))
        {
            Intent myintent = new Intent("com.solnelio.android.connect.settings.MessagesActivity");
            myintent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            this.startActivity(myintent);
        }
        else if (key.equals("pref_version"))
        {
            Intent myintent = new Intent("com.solnelio.android.connect.settings.ConnectVersionActivity");
            myintent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            this.startActivity(myintent);
        }
        else if (key.equals("pref_privacy"))
        {
            Intent myintent = new Intent("com.solnelio.android.connect.settings.ConnectPrivacyActivity");
            myintent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            this.startActivity(myintent);
        }
        else if (key.equals("pref_connect_enable_data_connection"))
        {
            // The checkbox has already toggled when this runs, so isChecked is the new state; it
            // is saved before the refresh broadcast goes out.
            boolean isChecked = ((CheckBoxPreference) preference).isChecked();

            FilePreference.saveBoolPreference(this.getApplicationContext(), "ENABLE_DATA_CONNECTION_PREF", isChecked);

            Intent myintent = new Intent("com.solnelio.android.connect.RefreshConnectData");
            sendBroadcast(myintent);
        }
        else if (key.equals("pref_refresh"))
        {
            Intent myintent = new Intent("com.solnelio.android.connect.RefreshConnect");
            // The full refresh starts a service by action, while the data connection change only
            // sends a broadcast.
            startService(myintent);
        }
        else
        {
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return result;
    }

    private void setInboxCount()
    {
        Preference p = this.findPreference("pref_messages");
        String msgTitle = this.getResources().getString(R.string.pref_connect_messages);

        SharedPreferences connectPrefs = getSharedPreferences("ConnectPrefs", 0);

        // The count comes from the system messages loaded from ConnectPrefs: with 3 the title
        // becomes the resource string plus " (3)", and with none it is the plain string.
        int numInboxItems = MessageManager.loadSystemMessages(connectPrefs).size();

        p.setTitle(numInboxItems > 0 ? msgTitle + " (" + numInboxItems + ")" : msgTitle);
    }
}
