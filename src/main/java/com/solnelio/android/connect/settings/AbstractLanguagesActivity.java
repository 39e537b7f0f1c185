/*
 * Shows a checkable, sorted list of language codes and tracks which ones are checked. Subclasses
 * supply the codes through getInitialLanguageSet and react to taps through onItemClicked.
 * updateLanguageList must run before getSelectedLanguagesCount, because it is what installs the
 * adapter. The inner adapter keeps the codes in languageKeys, sorted by the name each row shows,
 * alongside a parallel list of display names. It keys check states by code, reaching the code from
 * a row's display name through a reverse map, and display names come from LanguageManager once it
 * reports its list ready.
 */
package com.solnelio.android.connect.settings;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnelio.android.connect.R;
import com.solnelio.android.connect.manager.LanguageManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractLanguagesActivity extends ListActivity {
    
    /**
     * Built by updateLanguageList and null until then, which is why onListItemClick checks it
     * before recording a check.
     */
    private LanguageListAdapter adapter;
    
    protected void updateLanguageList() {
        // A fresh adapter on each call drops all earlier check states; when the subclass returns
        // null the list is set empty.
        this.adapter = new LanguageListAdapter();
        String[] langs = getInitialLanguageSet();
        if (langs != null) {
            // The constructor already tried loading; this call retries if the language list was
            // not ready then, and does nothing once the map is filled.
            adapter.loadDisplayLanguageMap();
            for (String lang : langs) {
                adapter.add(lang);
            }
        }
        setListAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.languagemanager);    
    }
    
    @Override
    protected void onResume() {         
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();      
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row is the CheckedTextView from simple_list_item_multiple_choice, so toggling it
        // here updates the view at once, while setCheck records the state used when the row is
        // bound again.
        final CheckedTextView ctv = (CheckedTextView) v;
        final boolean checkState = !ctv.isChecked();
        ctv.setChecked(checkState);
        if (adapter != null) {
            adapter.setCheck(position, checkState);
        }
        
        onItemClicked();
    }

    protected int getSelectedLanguagesCount() {
        int count = 0;
        
        // Relies on updateLanguageList having set a LanguageListAdapter; a row counts when its
        // code is marked true in checkedLangs.
        LanguageListAdapter adapter = (LanguageListAdapter) getListAdapter();
        for (int i = (adapter.getCount() - 1); i >= 0; --i) {
            if (adapter.getCheck(i)) count++;
        }
        return count;
    }
    
    protected abstract String[] getInitialLanguageSet();    
    protected abstract void onItemClicked();            
    
    public static class LanguageListComparator implements Comparator<String> {
        
        private final Comparator<String> ci = String.CASE_INSENSITIVE_ORDER;
        
        /**
         * Case is ignored first and the case-sensitive order only breaks ties, so "EN" and "en"
         * never compare equal: "EN" sorts first because 'E' is below 'e'.
         */
        public int compare(String a, String b) {
            final int result = ci.compare(a, b);
            return (result == 0? a.compareTo(b) : result);
        }        
    }
    
    protected class LanguageListAdapter extends BaseAdapter {
                
        protected final Comparator<String> comparator = new LanguageListComparator();

        /**
         * Index i of languageDisplay holds the display name for the code at index i of
         * languageKeys, or null when the map has none; every change must keep both lists the same
         * length and order.
         */
        protected final ArrayList<String> languageKeys = new ArrayList<String>();
        protected final ArrayList<String> languageDisplay = new ArrayList<String>();
        /**
         * Codes with no entry here read as unchecked.
         */
        protected final HashMap<String, Boolean> checkedLangs = new HashMap<String, Boolean>();
        protected HashMap<String, String> langCodeToDisplayNameMap = new HashMap<String, String>(); //maps locale string to display
        /**
         * Built from langCodeToDisplayNameMap in loadDisplayLanguageMap and used to get from a
         * row's display name back to its code.
         */
        protected HashMap<String, String> displayNameToLangCodeMap = new HashMap<String, String>();
        
        public LanguageListAdapter() {            
            loadDisplayLanguageMap();
        }
        
        public int getCount() {            
            return languageKeys.size();
        }

        public String getItem(int position) {
            // Falls back to the code when no display name is known, matching the name used for
            // sorting.
            return languageDisplay.get(position) == null ? languageKeys.get(position) : languageDisplay.get(position);
        }

        public String getLanguageKey(int position) {
            return displayNameToLangCodeMap.get(languageDisplay.get(position));
        }
        
        public long getItemId(int position) {            
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {            
            View row = convertView;

            if (row == null) {
                row = getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
                final TextView localeTV = (TextView) row.findViewById(android.R.id.text1);
                row.setTag(localeTV);
            }

            final CheckedTextView localeTV = (CheckedTextView) row.getTag();
            final String lang = getItem(position);
            localeTV.setText(lang);
            localeTV.setChecked(getCheck(position));
            return row;
        }
        
        public boolean getCheck(int position) {
            // Goes from position to display name to code, so a row's state depends on the display
            // name map having been loaded.
            String displayName = languageDisplay.get(position);
            String langCode = displayNameToLangCodeMap.get(displayName);
            return checkedLangs.get(langCode) == null ? false : checkedLangs.get(langCode);
        }
        public void setCheck(int position, boolean check) {
            checkedLangs.put(displayNameToLangCodeMap.get(languageDisplay.get(position)), check);
        }
                
        /**
         * The binary search requires the rows to be sorted by shown name with the same Collator,
         * which add and addAll restore by re-sorting both lists together.
         */
        protected int getPosition(String item) {
            //we need to search based on display name then return the location
            return Collections.binarySearch(languageKeys, item, byShownName);
        }

        /**
         * Orders codes by the name their row shows, which is the code itself when no display name
         * is known.
         */
        private final Comparator<String> byShownName = new Comparator<String>() {
            public int compare(String a, String b) {
                // Compares with the default-locale Collator, fetched on each comparison.
                return Collator.getInstance().compare(getShownName(a), getShownName(b));
            }
        };

        private String getShownName(String lang) {
            final String displayName = langCodeToDisplayNameMap.get(lang);
            return displayName == null ? lang : displayName;
        }

        private void sortLists() {
            // The codes are sorted first, then languageDisplay is rebuilt from them so both lists
            // share the new order.
            Collections.sort(languageKeys, byShownName);
            languageDisplay.clear();
            for (String lang : languageKeys) {
                languageDisplay.add(langCodeToDisplayNameMap.get(lang));
            }
        }

        public void addAll(Collection<String> collection) {
            // Appends every code without a duplicate check and resets each to unchecked, then
            // sorts once at the end.
            loadDisplayLanguageMap();
            for (String lang : collection) {
                languageKeys.add(lang);
                languageDisplay.add(langCodeToDisplayNameMap.get(lang));
                checkedLangs.put(lang, false);
            }
            sortLists();
            notifyDataSetChanged();            
        }
        
        public void add(String lang) {
            // A negative result encodes the insertion point as -(point + 1), so -3 means index 2;
            // a found position means a row with the same shown name exists, and nothing is added.
            int position = getPosition(lang);
            if (position < 0) {
                languageKeys.add(-(position + 1), lang);
                languageDisplay.add(-(1 + position), langCodeToDisplayNameMap.get(lang));
                checkedLangs.put(lang, false);
                sortLists();
                notifyDataSetChanged();                
            }            
        }
        
        public void remove(String item) {
            int position = getPosition(item);
            if (position >= 0) {
                remove(position);
            }
        }
        
        public void remove(int position) {
            // Removes from both lists together; the code's entry in checkedLangs stays.
            languageKeys.remove(position);
            languageDisplay.remove(position);
            notifyDataSetChanged();
        }

        public void clear() {
            languageKeys.clear();
            languageDisplay.clear();
            notifyDataSetChanged();
        }

        public ArrayList<String> getLanguages() {
            // The live list is returned, so changes made through it skip sorting and
            // notifyDataSetChanged.
            return languageKeys;
        }

        public void loadDisplayLanguageMap() {
            // Loads only while the map is empty and LanguageManager reports the list ready; until
            // then shown names fall back to codes. On success the map is replaced by the manager's
            // result and the reverse map is filled from it.
            if (langCodeToDisplayNameMap.size() <= 0) {
                if (LanguageManager.isLanguageListReady(AbstractLanguagesActivity.this.getApplicationContext())) {
                    langCodeToDisplayNameMap = LanguageManager.getAvailableLanguages(AbstractLanguagesActivity.this.getApplicationContext());
                    for(Map.Entry<String, String> entry : langCodeToDisplayNameMap.entrySet()) {
                        displayNameToLangCodeMap.put(entry.getValue(), entry.getKey());
                    }
                }
            }
        }
    }
}
