/*
 * Builds a dialog for picking the message language. The supported languages come from the core and
 * are sorted by display name when at least one language is installed. They are then filtered down
 * to the active ones. The two resulting lists stay index-aligned, so a tapped row maps to its
 * internal language name, which the click listener stores through the application before closing
 * the dialog.
 */
package com.solnelio.android.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.inputmethod.SwypeDialog;
import com.solnelio.android.jni.SwypeCore;
import com.solnelio.android.service.SwypeConnect;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LanguageChoiceList extends SwypeDialog {

    @Override
    protected Dialog doCreateDialog(Context context) {
        final SwypeApplication application = (SwypeApplication) context.getApplicationContext();
        final String selectedLangName = application.getMessageLanguage(true);

        final SwypeCore.LanguageList langList = getLanguageList(context);
        final int length = langList.langNames.length;
        final List<String> langDisplayNamesToShow = new ArrayList<String>();
        final List<String> langNamesToUse = new ArrayList<String>();

        for (int index = 0; index < length; ++index) {
            // Only active entries are kept, and display and internal names are added together so
            // position i in one list matches position i in the other.
            if (langList.isActive[index]) {
                langDisplayNamesToShow.add(langList.langDisplayNames[index]);
                langNamesToUse.add(langList.langNames[index]);
            }
        }

        // -1 when the current message language is not among the active entries; passed to the
        // adapter as the preselected row.
        final int langNamesSelectedIndex = langNamesToUse.indexOf(selectedLangName);

        final ListAdapter adapter = new LanguageListAdapter(context, langDisplayNamesToShow
                .toArray(new CharSequence[0]), langNamesSelectedIndex, R.layout.language_item,
                android.R.id.text1, android.R.id.button1);
        final DialogInterface.OnClickListener listener = new LanguageChoiceListener(langNamesToUse
                .toArray(new CharSequence[0]));

        return new AlertDialog.Builder(context).setTitle(R.string.pref_language_choice_list_title)
                .setAdapter(adapter, listener).setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private SwypeCore.LanguageList getLanguageList(Context context) {
        final SwypeApplication application = (SwypeApplication) context.getApplicationContext();
        final SwypeCore.LanguageList langList = application.getSwypeCore().getSupportedLanguages();

        final int length = langList.langNames.length;
        // Collator orders display names by the default locale's collation rules rather than raw
        // char codes.
        final Comparator<Object> stringComparator = Collator.getInstance();
        final Map<String, String> langListMap = new TreeMap<String, String>(stringComparator);

        final int installedLangCount = SwypeConnect.getInstalledLanguageCount(application);
        final SwypeCore.LanguageList result = new SwypeCore.LanguageList();

        // With no installed languages the core's list is returned as is, in its original order.
        if (installedLangCount > 0) {
            for (int index = 0; index < length; ++index) {
                // The TreeMap is keyed on display name, so two languages with the same display
                // name keep only the internal name added last.
                langListMap.put(langList.langDisplayNames[index], langList.langNames[index]);
            }
            result.langDisplayNames = langListMap.keySet().toArray(new String[] {});
            // A TreeMap's keySet and values iterate in the same key order, which keeps the two
            // arrays aligned.
            result.langNames = langListMap.values().toArray(new String[] {});
            result.isActive = new boolean[length];
            final List<String> names = Arrays.asList(langList.langNames);
            final int resultLen = result.langNames.length;
            for (int index = 0; index < resultLen; ++index) {
                // Active flags are carried over by finding each sorted internal name's position in
                // the original array; e.g. if a name sat at index 3 there, its flag is copied from
                // isActive[3].
                final int idx = names.indexOf(result.langNames[index]);
                if (idx >= 0) {
                    result.isActive[index] = langList.isActive[idx];
                }
            }
            return result;
        }
        return langList;
    }

    private static class LanguageChoiceListener implements DialogInterface.OnClickListener {
        private final CharSequence[] langNames;

        public LanguageChoiceListener(CharSequence[] langNames) {
            this.langNames = langNames;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final Context context = ((Dialog) dialog).getContext();
            final SwypeApplication application =
                    (SwypeApplication) context.getApplicationContext();
            // which is the row index within the active-only list, and it matches the langNames
            // array built alongside the display names in doCreateDialog.
            application.setMessageLanguage(langNames[which].toString());
            dialog.dismiss();
        }

    }
}
