package com.solnelio.android.settings;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnelio.android.connect.R;

/**
 * A preference row that shows the progress of a download. With a store set, the progress and the
 * maximum are read from it by the preference's key each time the row is shown.
 */
public class ProgressBarPreference extends Preference {

    /**
     * Holds the progress of the downloads that the rows show, by key.
     */
    public interface SettingsStore {
        public int getProgress(String key);

        public int getMax(String key);
    }

    private SettingsStore store;
    private int progress;
    private int max = 100;

    public ProgressBarPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.progressbarpreference);
    }

    public void setStore(SettingsStore store) {
        this.store = store;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        notifyChanged();
    }

    public void setMax(int max) {
        this.max = max;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (store != null && getKey() != null) {
            progress = store.getProgress(getKey());
            max = store.getMax(getKey());
        }
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.preference_progress_bar);
        bar.setMax(max);
        bar.setProgress(progress);
        TextView label = (TextView) view.findViewById(R.id.preference_progress_label);
        label.setText((max > 0 ? progress * 100 / max : 0) + "%");
    }
}
