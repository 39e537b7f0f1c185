/*
 * Lists the user dictionary words kept by the native core and lets the user add, edit and delete
 * them through child activities. Loading moves from INIT through LOADING to LOADED: onResume
 * requests the words, and every core callback is wrapped in a Runnable and posted to a Handler.
 * Each result is therefore applied in order on the thread that created the handler. Results from
 * the add, edit and delete screens become core calls, and their outcomes return through the same
 * callbacks to update the sorted adapter. The core is started in onStart and stopped in onStop,
 * and a loaded list is carried across configuration changes.
 */
package com.solnelio.android.settings;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.jni.SwypeCore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ManageUdbActivity extends ListActivity implements Handler.Callback,
        SwypeCore.UserDictionaryCallback {

    /**
     * The only message code; each message's obj is a Runnable that handleMessage runs.
     */
    protected static final int MSG = 0;
    /**
     * The load lifecycle: INIT means the words must be requested, LOADING means a request is
     * outstanding, and LOADED means the adapter holds the current list.
     */
    protected static final int STATE_INIT = 0;
    protected static final int STATE_LOADING = 1;
    protected static final int STATE_LOADED = 2;
    protected static final int REQUEST_NONE = 0;
    protected static final int REQUEST_ADD = 1;
    protected static final int REQUEST_EDIT = 2;
    protected static final int REQUEST_DELETE = 3;

    protected SwypeCore core;
    protected Handler handler;
    protected int state;
    protected View addButton;
    protected View deleteButton;

    /**
     * The word from the latest add or replace, kept so the "word exists" toast can name it when
     * the core reports no words added; handleUserWordsAdded sets it to null afterwards.
     */
    protected String lastWordTriedToAdd = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.udbmanager);
        core = ((SwypeApplication) getApplication()).getSwypeCore();
        // Cleared again in onDestroy, so the core does not keep calling into a destroyed activity.
        core.registerUserDictionaryCallback(this);
        handler = new Handler(this);
        state = STATE_INIT;
        final WordListAdapter adapter = new WordListAdapter();
        @SuppressWarnings("unchecked")
        final List<String> words = (List<String>) getLastNonConfigurationInstance();
        if (words != null) {
            state = STATE_LOADED;
            adapter.addAll(words);
        }
        setListAdapter(adapter);

        addButton = findViewById(android.R.id.button1);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAddWordActivity();
            }
        });

        deleteButton = findViewById(android.R.id.button2);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDeleteWordsActivity();
            }
        });
        // The add button depends on the message language and is set in onResume; the delete button
        // follows the list contents.
        enableDeleteButton();
    }

    protected void enableAddButton() {
        // Adding is disabled for language names that contain "chinese" or "japanese" in any case;
        // e.g. "Chinese Traditional" lowercases to "chinese traditional" and matches. A null
        // language leaves adding enabled.
        final String lang = this.core.getMessageLanguage();
        boolean enabled = true;
        if (lang != null) {
            final String langNameLC = lang.toLowerCase();
            for (String langName : new String[] { "chinese", "japanese" }) {
                if (langNameLC.indexOf(langName) != -1) {
                    enabled = false;
                    break;
                }
            }
        }
        addButton.setEnabled(enabled);
    }

    protected void enableDeleteButton() {
        deleteButton.setEnabled(!getListAdapter().isEmpty());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Editing is gated on the add button, so languages that block adding also block editing.
        if (addButton.isEnabled()) {
            startEditWordActivity(getWordListAdapter().getItem(position));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a stop, a loaded list is marked stale so onResume queries the core again; a
        // LOADING state is left unchanged.
        if (state == STATE_LOADED) {
            state = STATE_INIT;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startCore();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only INIT triggers a query, and the spinner stays visible until handleFoundUserWords
        // runs.
        if (state == STATE_INIT) {
            state = STATE_LOADING;
            setProgressBarIndeterminateVisibility(true);
            core.findUserWords("");
        } else if (state == STATE_LOADED) {
            setProgressBarIndeterminateVisibility(false);
        }
        enableAddButton();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopCore();
        // onActivityResult also clears this flag; either reset reopens the launch guard.
        startedActivity = false;
    }

    @Override
    protected void onDestroy() {
        core.registerUserDictionaryCallback(null);
        // Drops any queued callback Runnables so none runs after destruction.
        handler.removeMessages(MSG);
        super.onDestroy();
    }

    private void startCore() {
        core.onCreateDefault();
    }

    private void stopCore() {
        core.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns the adapter's own list, and only when fully loaded; a null makes the next
        // instance load from the core.
        return (state == STATE_LOADED) ? getWordListAdapter().getWords() : null;
    }

    protected void startAddWordActivity() {
        startActivityForResult(Editor.class, null, REQUEST_ADD);
    }

    protected void startEditWordActivity(String word) {
        // The "word" extra pre-fills the Editor and makes it return an "original" extra with the
        // result.
        startActivityForResult(Editor.class, new Intent().putExtra("word", word), REQUEST_EDIT);
    }

    protected void startDeleteWordsActivity() {
        Class<SelectUdbWordsActivity> c = SelectUdbWordsActivity.class;
        ArrayList<String> words = getWordListAdapter().getWords();
        startActivityForResult(c, new Intent().putStringArrayListExtra("words", words),
                REQUEST_DELETE);
    }

    private void startActivityForResult(Class<? extends Activity> clazz, Intent data,
            int requestCode) {
        // Blocks a second child screen, e.g. from a double tap, until the first one returns or
        // this activity stops.
        if (!startedActivity) {
            startedActivity = true;
            Intent intent = new Intent(this, clazz);
            if (data != null) {
                intent.putExtras(data);
            }
            startActivityForResult(intent, requestCode);
        }
    }

    protected boolean startedActivity;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Handling is deferred through the handler, so it runs after onActivityResult returns and
        // in the same queue as the core's word callbacks.
        handler.obtainMessage(MSG, new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        }).sendToTarget();
        startedActivity = false;
    }

    @Override
    public void onFoundUserWords(final String[] words) {
        handler.obtainMessage(MSG, new Runnable() {
            @Override
            public void run() {
                handleFoundUserWords(words);
            }
        }).sendToTarget();
    }

    @Override
    public void onUserWordsAdded(final String[] words) {
        handler.obtainMessage(MSG, new Runnable() {
            @Override
            public void run() {
                handleUserWordsAdded(words);
            }
        }).sendToTarget();
    }

    @Override
    public void onUserWordDeleted(final String word) {
        handler.obtainMessage(MSG, new Runnable() {
            @Override
            public void run() {
                handleUserWordDeleted(word);
            }
        }).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case MSG:
            ((Runnable) msg.obj).run();
            return true;
        }
        return false;
    }

    protected void handleFoundUserWords(String[] words) {
        // A fresh load replaces the list, while results that arrive in any other state are
        // appended and re-sorted by addAll.
        if (state == STATE_LOADING) {
            setProgressBarVisibility(false);
            setProgressBarIndeterminateVisibility(false);
            getWordListAdapter().clear();
        }
        getWordListAdapter().addAll(filter(words));
        enableDeleteButton();
        state = STATE_LOADED;
    }

    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_ADD:
            if (resultCode == RESULT_OK) {
                String word = data.getStringExtra("word");
                // The Editor only enables Save for non-empty text, and this check also drops an
                // empty result.
                if (word.length() > 0) {
                    // user chose something to add
                    addWords(word);
                }
            }
            // ignore other result codes
            break;
        case REQUEST_EDIT:
            if (resultCode == RESULT_OK) {
                String original = data.getStringExtra("original");
                String modified = data.getStringExtra("word");
                // Each edit becomes one core replace; its outcome comes back through
                // onUserWordsAdded and onUserWordDeleted.
                replaceWord(original, modified);
            }
            // ignore other result codes
            break;
        case REQUEST_DELETE:
            if (resultCode == RESULT_OK) {
                // Each selected word becomes its own core delete, and each deletion is reported
                // back through onUserWordDeleted.
                deleteWords(data.getStringArrayExtra("words"));
            }
            // ignore other result codes
        }
    }

    private void addWords(String word) {
        lastWordTriedToAdd = word;
        core.addUserWord(word);
    }

    private void deleteWords(String[] words) {
        for (String word : words) {
            core.deleteUserWord(word);
        }
    }

    private void replaceWord(String original, String modified) {
        lastWordTriedToAdd = modified;
        core.replaceUserWord(original, modified);
    }

    protected void handleUserWordsAdded(String[] words) {
        // An empty array means the core added nothing, which is reported as the word already
        // existing; otherwise the reported words are inserted in sorted position.
        if (words.length == 0) {
            String str = getResources().getString(R.string.pref_udb_word_exists, lastWordTriedToAdd);
            Toast toast = Toast.makeText(ManageUdbActivity.this, str, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            for (String word : filter(words)) {
                getWordListAdapter().add(word);
            }
            enableDeleteButton();
        }
        lastWordTriedToAdd = null;
    }

    private static List<String> filter(String[] souceWords) {
        List<String> filtered = new ArrayList<String>(souceWords.length);
        for (String sourceWord : souceWords) {
            // Only words of exactly two characters are trimmed, e.g. "a " becomes "a"; words of
            // any other length pass through unchanged.
            if (sourceWord.length() == 2) { /* Trim 2-char words */
                sourceWord = sourceWord.trim();
            }
            filtered.add(sourceWord);
        }
        return filtered;
    }

    protected void handleUserWordDeleted(String word) {
        getWordListAdapter().remove(word);
        enableDeleteButton();
    }

    public static class WordListComparator implements Comparator<String> {

        private final Comparator<String> ci = String.CASE_INSENSITIVE_ORDER;

        @Override
        public int compare(String s1, String s2) {
            // Orders words case-insensitively and breaks ties by exact char codes, so "Apple"
            // sorts before "apple" because 'A' (65) is less than 'a' (97). This total order lets
            // binarySearch tell the two apart.
            final int result = ci.compare(s1, s2);
            return (result == 0) ? s1.compareTo(s2) : result;
        }
    }

    protected WordListAdapter getWordListAdapter() {
        return (WordListAdapter) getListAdapter();
    }

    /**
     * Keeps the words sorted by WordListComparator at all times; the binary search in add and
     * remove depends on that order.
     */
    protected class WordListAdapter extends BaseAdapter {

        protected final Comparator<String> comparator;
        protected final ArrayList<String> words;

        public WordListAdapter() {
            this.comparator = new WordListComparator();
            this.words = new ArrayList<String>();
        }

        @Override
        public int getCount() {
            return this.words.size();
        }

        @Override
        public String getItem(int position) {
            return this.words.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // Reuses recycled rows and caches the TextView in the view tag, so findViewById runs
            // only when a row is first inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1,
                        parent, false);
                textView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(textView);
            } else {
                textView = (TextView) convertView.getTag();
            }
            final String text = this.words.get(position);
            textView.setText(text);
            return convertView;
        }

        protected int getPosition(String word) {
            // Returns the index when found, otherwise -(insertion point) - 1; e.g. searching "b"
            // in [a, c] gives -2.
            return Collections.binarySearch(this.words, word, this.comparator);
        }

        public void addAll(Collection<String> words) {
            // A bulk add appends and then sorts once, and it notifies only if something was added,
            // so an empty collection causes no refresh.
            if (this.words.addAll(words)) {
                Collections.sort(this.words, this.comparator);
                notifyDataSetChanged();
            }
        }

        public void add(String word) {
            final int position = getPosition(word);
            if (position < 0) {
                // The word is not in the adapter yet; binarySearch returned
                // -(insertion point) - 1, so insert it there to keep the
                // list sorted.
                this.words.add(-(position + 1), word);
                notifyDataSetChanged();
            }
        }

        public void remove(String word) {
            final int position = getPosition(word);
            // A word not in the list is ignored.
            if (position >= 0) {
                remove(position);
            }
        }

        public void remove(int position) {
            words.remove(position);
            notifyDataSetChanged();
        }

        public void clear() {
            this.words.clear();
            notifyDataSetChanged();
        }

        public ArrayList<String> getWords() {
            return words;
        }
    }

    /**
     * Edits a single dictionary word. It starts from the passed word, rejects whitespace and
     * limits the text to 32 characters. Save is enabled only when the text is non-empty and
     * differs from the original. The result carries "word", plus "original" when an existing word
     * was edited.
     */
    public static class Editor extends Activity implements InputFilter, TextWatcher {

        protected String original;
        protected View saveButton;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.udb_edit);
            EditText edit = (EditText) findViewById(android.R.id.edit);
            original = getIntent().getStringExtra("word");
            if (original != null) {
                edit.setText(original);
                edit.setSelection(original.length());
            }
            saveButton = findViewById(android.R.id.button1);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText editBox = (EditText) findViewById(android.R.id.edit);
                    String userData = editBox.getText().toString();
                    Intent data = new Intent().putExtra("word", userData);
                    if (original != null) {
                        data.putExtra("original", original);
                    }
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
            findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            // Save starts disabled even with a pre-filled word, because the text watcher is
            // attached only after setText; the first qualifying change turns it on.
            saveButton.setEnabled(false);
            // The whitespace filter runs first, then LengthFilter caps the text at 32 characters.
            edit.setFilters(new InputFilter[] { this, new InputFilter.LengthFilter(32) });
            edit.addTextChangedListener(this);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            // Any whitespace in the inserted chunk drops the whole chunk by returning empty text,
            // while null accepts it as typed; e.g. pasting "two words" inserts nothing.
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Re-saving an unchanged word is blocked; e.g. editing "cat" back to "cat" leaves Save
            // disabled.
            boolean enabled = (s.length() != 0) && !s.toString().equals(original);
            saveButton.setEnabled(enabled);
        }
    }
}
