/*
 * Shows an integer preference as a dialog with a seek bar. Its range, end labels, optional value
 * label and unit suffix come from XML attributes. The bar works in offsets from the minimum,
 * converted by valueUI2Pref and valuePref2UI. When the dialog opens, the starting value is read
 * from the application's settings manager; on a positive close the bar position is converted back
 * and persisted. Instance state keeps the value only for non-persistent preferences.
 */
package com.solnelio.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solnelio.android.inputmethod.R;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.jni.SwypeCore;
import com.solnelio.android.widget.Themes;

public class SeekBarPreference extends DialogPreference {

    private int maxValue;
    private int minValue;
    private String minLabel;
    private String maxLabel;
    private int currentValue;
    private Context context;
    private SeekBar seekbarControl;
    private TextView label;
    private boolean showValue;
    private String valueSubLabel;

    public SeekBarPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        final TypedArray arr = this.context.obtainStyledAttributes(attrs,
                R.styleable.SeekBarPreference);
        // Attributes are read by index into the SeekBarPreference styleable: 0 and 1 are the end
        // labels, 2 and 3 the min and max (defaults 0 and 100), 4 turns on the value label and 5
        // is its suffix.
        this.minValue = arr.getInteger(2, 0);
        this.maxValue = arr.getInt(3, 100);
        this.minLabel = arr.getString(0);
        this.maxLabel = arr.getString(1);
        this.showValue = arr.getBoolean(4, false);

        this.valueSubLabel = arr.getString(5);
        // An absent suffix becomes an empty string so the label never shows "null".
        if (this.valueSubLabel == null) {
            this.valueSubLabel = "";
        }

        arr.recycle();
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        final SwypeCore core = ((SwypeApplication) this.getContext().getApplicationContext())
                .getSwypeCore();
        final View layout = LayoutInflater.from(this.context).inflate(
                com.solnelio.android.connect.R.layout.seekbarlayout, null);
        builder.setView(layout);
        TextView lelabel = (TextView) layout.findViewById(com.solnelio.android.connect.R.id.leftLabel);
        lelabel.setText(this.minLabel);
        Themes.setSeekbarTextColor(lelabel, core);
        TextView rlabel = (TextView) layout.findViewById(com.solnelio.android.connect.R.id.rightLabel);
        rlabel.setText(this.maxLabel);
        Themes.setSeekbarTextColor(rlabel, core);

        this.seekbarControl = (SeekBar) layout.findViewById(com.solnelio.android.connect.R.id.seekbar);
        // SeekBar progress starts at 0, so the range is shifted; with min 10 and max 50, the bar's
        // max is 40.
        this.seekbarControl.setMax(this.maxValue - this.minValue);

        this.label = (TextView) layout.findViewById(com.solnelio.android.connect.R.id.valueLabel);
        Themes.setSeekbarTextColor(label, core);
        // When showValue is false, the value label is hidden and no listener is attached; setValue
        // still writes text to the label.
        if (!this.showValue) {
            this.label.setVisibility(View.GONE);
        } else {
            this.seekbarControl.setOnSeekBarChangeListener(new ValueListener());
        }

        // The starting position comes from the settings manager by key, not from currentValue.
        final int valuePref = ((SwypeApplication) this.getContext()
                .getApplicationContext()).getSettingsManager()
                .getIntValueByKey(getKey());
        setValue(valuePref);
        super.onPrepareDialogBuilder(builder);
    }

    private void setValue(int newValuePref) {
        this.currentValue = newValuePref;
        // E.g. a stored value of 25 with a minimum of 10 puts the bar at 15, and the label reads
        // "25 " plus the suffix.
        final int seekbarProgress = valuePref2UI(this.currentValue);
        this.seekbarControl.setProgress(seekbarProgress);
        this.label.setText(this.currentValue + " " + this.valueSubLabel);
    }

    private class ValueListener implements
            SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(final SeekBar seekBar,
                final int progress, final boolean fromUser) {
            // Updates the label live while dragging; the value is stored only in onDialogClosed.
            SeekBarPreference.this.label.setText(valueUI2Pref(progress)
                    + " " + SeekBarPreference.this.valueSubLabel);
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
            // don't need any action here
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            // don't need any action here
        }

    }

    private int valueUI2Pref(int valueSeekbar) {
        return this.minValue + valueSeekbar;
    }

    private int valuePref2UI(int valuePref) {
        return valuePref - this.minValue;
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            // Cancelling leaves both currentValue and the stored preference untouched.
            this.currentValue = valueUI2Pref(this.seekbarControl.getProgress());
            persistInt(this.currentValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        // The XML default value is read as an integer, 0 when absent.
        return a.getInteger(index, 0);
    }

    @Override
    protected void onSetInitialValue(final boolean restorePersistedValue,
            final Object defaultValue) {
        if (restorePersistedValue) {
            // The fallback is the current field value, which is 0 unless it was set earlier.
            this.currentValue = getPersistedInt(this.currentValue);
        } else {
            this.currentValue = (Integer) defaultValue;
            persistInt(this.currentValue);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Persistent preferences restore from storage, so no extra state is saved.
        if (isPersistent()) {
            return superState;
        }
        final SavedState myState = new SavedState(superState);
        myState.value = this.currentValue;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // Any state not built by onSaveInstanceState here is passed to the superclass unchanged.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        this.currentValue = myState.value;
        notifyChanged();
    }

    /**
     * Carries the int value after the superclass's saved state; the Parcel constructor reads
     * fields in the same order writeToParcel writes them.
     */
    private static class SavedState extends BaseSavedState {

        @SuppressWarnings("hiding")
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public final SavedState createFromParcel(
                    final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        int value;

        public SavedState(final Parcel source) {
            super(source);
            this.value = source.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.value);
        }

        public SavedState(final Parcelable superState) {
            super(superState);
        }
    }
}
