package com.solnelio.android.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;

/**
 * Lists languages by name in rows of the given layout, with the selected row's button checked.
 */
public class LanguageListAdapter extends ArrayAdapter<CharSequence> {
    private final int selectedIndex;
    private final int buttonId;

    public LanguageListAdapter(Context context, CharSequence[] items, int selectedIndex, int layout, int textId,
            int buttonId) {
        super(context, layout, textId, items);
        this.selectedIndex = selectedIndex;
        this.buttonId = buttonId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((Checkable) view.findViewById(buttonId)).setChecked(position == selectedIndex);
        return view;
    }
}
