/*
 * Shows the words passed in the launching intent's "words" extra as a checkable list, and returns
 * the ticked words to the caller as a "words" string-array extra with RESULT_OK once the user
 * confirms in a dialog; the cancel button returns RESULT_CANCELED instead. The ticked set lives in
 * the adapter and is handed to the next instance through onRetainNonConfigurationInstance, so the
 * selection survives a restart for a configuration change. Every change to the set, whether from a
 * row, the header checkbox or select-all, is followed by updateControls so the delete button and
 * header checkbox match it.
 */
package com.solnelio.android.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.solnelio.android.connect.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectUdbWordsActivity extends ListActivity {

    private static final boolean DEBUG = false;
    
    /**
     * Passed to showDialog and matched in both onCreateDialog and onPrepareDialog.
     */
    protected static final int DIALOG_CONFIRM_DELETE = 0;
    
    /**
     * Header checkbox; it is ticked only while every listed word is in the checked set.
     */
    protected Checkable selector;
    
    /**
     * Enabled only while at least one word is ticked.
     */
    protected View deleteButton;
    
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        // Set up our content view.
        setContentView(R.layout.udb_delete);
        
        // Retrieve the word list.
        Intent intent = getIntent();
        List<String> words = intent.getStringArrayListExtra("words");
        
        // Construct the list adapter, keeping the selection across configuration changes.
        @SuppressWarnings("unchecked")
        Set<String> checked = (Set<String>)getLastNonConfigurationInstance();
        // Null on a first start, when no earlier instance handed back a set, so the selection
        // starts empty.
        if (checked == null) {
            checked = new HashSet<String>();
        }
        setListAdapter(new WordListAdapter(words, checked));
        
        // Hook up our event handlers.
        selector = (Checkable)findViewById(android.R.id.text1);
        ((View)selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling first makes isChecked report the new state, so a click with every word
                // ticked clears all, and otherwise ticks all; e.g. 3 words with 1 ticked become 3
                // ticked.
                selector.toggle();
                getWordListAdapter().checkAll(selector.isChecked());
                updateControls();
            }
        });
        
        deleteButton = findViewById(android.R.id.button1);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is opened only when something is ticked, matching the button's
                // enabled state.
                if (getWordListAdapter().getChecked().size() > 0) {
                    showDialog(DIALOG_CONFIRM_DELETE);
                }
            }
        });
        
        View button = findViewById(android.R.id.button2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        
        updateControls();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        getWordListAdapter().toggle(position);
        
        updateControls();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The adapter's own set is returned, and the next instance's adapter uses it directly as
        // its selection.
        return getWordListAdapter().getChecked();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CONFIRM_DELETE:
                // With nothing ticked no dialog is built and null is returned; an id that no case
                // matches also returns null.
                if (getWordListAdapter().getChecked().size() > 0) {
                    dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dlg_delete_udb_words_title)
                        .setIcon(R.drawable.warning)
                        .setMessage("")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteCheckedWords();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                }
                break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_CONFIRM_DELETE: {
                // Recomputed on every showing because the dialog object is reused; a count of 1
                // picks the singular text, any other count the plural text formatted with the
                // number.
                int wordCount = getWordListAdapter().getChecked().size();
                AlertDialog alertDialog = (AlertDialog)dialog;
                alertDialog.setMessage(wordCount == 1 ?
                    getString(R.string.dlg_delete_one_udb_word) :
                    getString(R.string.dlg_delete_some_udb_words, wordCount)
                );
                break;
            }
        }
    }
    
    /**
     * Nothing is deleted here; the ticked words go back to the caller, in the set's iteration
     * order, and this activity finishes.
     */
    protected void deleteCheckedWords() {
        Set<String> checked = getWordListAdapter().getChecked();
        // With an empty set the activity stays open and no result is set.
        if (checked.size() > 0) {
            Intent intent = new Intent();
            intent.putExtra("words", checked.toArray(new String[0]));
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    
    protected void updateControls() {
        WordListAdapter adapter = getWordListAdapter();
        deleteButton.setEnabled(adapter.isAnyWordChecked());
        // isEveryWordChecked is true for an empty list, so the header shows ticked then.
        selector.setChecked(adapter.isEveryWordChecked());
    }
    
    protected WordListAdapter getWordListAdapter() {
        return (WordListAdapter)getListAdapter();
    }
    
    /**
     * Check state is keyed by word text, not position, so duplicate words in the list share one
     * state and toggle together.
     */
    protected class WordListAdapter extends BaseAdapter {
        
        protected final List<String> words;
        
        protected final Set<String> checked;
        
        public WordListAdapter(List<String> words, Set<String> checked) {
            this.words = words;
            this.checked = checked;
        }
        
        @Override
        public int getCount() {
            return words.size();
        }
        
        @Override
        public String getItem(int position) {
            return words.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift if the list order changes.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.udb_list_item, parent, false);
                // The label is kept as the view's tag for reuse.
                CheckedTextView label = (CheckedTextView)convertView.findViewById(android.R.id.text1);
                convertView.setTag(label);
            }
            CheckedTextView label = (CheckedTextView)convertView.getTag();
            String word = words.get(position);
            label.setText(word);
            // Set on every bind because a recycled row may still show the previous word's state.
            label.setChecked(checked.contains(word));
            
            return convertView;
        }
        
        public void toggle(int position) {
            String word = words.get(position);
            if (checked.contains(word)) {
                checked.remove(word);
            } else {
                checked.add(word);
            }
            // Redraws visible rows so their check marks follow the set.
            notifyDataSetChanged();
        }
        
        public void checkAll(boolean check) {
            if (check) {
                // addAll adds each distinct word once, so duplicates in the list leave the set
                // smaller than the list.
                checked.addAll(words);
            } else {
                checked.clear();
            }
            notifyDataSetChanged();
        }
        
        public Set<String> getChecked() {
            return checked;
        }
        
        public boolean isAnyWordChecked() {
            return !checked.isEmpty();
        }
        
        public boolean isEveryWordChecked() {
            // True when the set holds every listed word, repeated words counted once. With an
            // empty list this returns true.
            return checked.containsAll(words);
        }
        
    }
    
}
