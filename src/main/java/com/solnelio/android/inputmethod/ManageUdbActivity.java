/*
 * Shows the user dictionary words held by the core in a sorted list and lets the user add, edit
 * and delete them through two child activities. Loading and every change go through the core: the
 * activity registers itself as the dictionary callback and asks the core to find words. Each
 * callback wraps its work in a Runnable and queues it to a Handler, so the adapter is only touched
 * from the handler's thread. A three-step state (init, loading, loaded) decides whether a resume
 * triggers a reload, and a loaded word list is carried across configuration changes. An edit is
 * applied as a delete of the old word followed by an add of the new one.
 */
package com.solnelio.android.inputmethod;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnelio.android.jni.SwypeCore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An user interface for managing the user dictionary. 
 */
public class ManageUdbActivity extends ListActivity implements Handler.Callback, SwypeCore.UserDictionaryCallback {

	/**
	 * The only message code the handler uses; each such message carries a Runnable that
	 * handleMessage runs.
	 */
	protected static final int MSG = 0;

	/**
	 * INIT means a reload is due on the next resume, LOADING means a query is in flight, and
	 * LOADED means the adapter holds the found words.
	 */
	protected static final int STATE_INIT = 0;
	protected static final int STATE_LOADING = 1;
	protected static final int STATE_LOADED = 2;
	
	protected SwypeCore core;
	protected Handler handler;
	protected int state;
	
	protected View addButton;
	protected View deleteButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.udbmanager);
		
		// Registered before any query is issued so that results reach this activity; onDestroy
		// clears the registration.
		core = ((SwypeApplication)getApplication()).getSwypeCore();
		core.registerUserDictionaryCallback(this);
		handler = new Handler(this);
		
		state = STATE_INIT;
		
		WordListAdapter adapter = new WordListAdapter(); 
		// These are the words returned by onRetainNonConfigurationInstance before a configuration
		// change; when present they are shown directly, and state LOADED stops onResume from
		// querying again.
		@SuppressWarnings("unchecked")
		List<String> lastWords = (List<String>) getLastNonConfigurationInstance();
		if (lastWords != null) {
			state = STATE_LOADED;
			adapter.addAll(lastWords);
		}
		setListAdapter(adapter);
		
		addButton = findViewById(android.R.id.button1);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startAddWordActivity();
			}
		});
		
		deleteButton = findViewById(android.R.id.button2);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startDeleteWordsActivity();
			}
		});
		
		enableDeleteButton();
	}
	
	/**
	 * Add is disabled when the core's message language contains any of the listed names after
	 * lowercasing; e.g. "Korean" becomes "korean", matches, and disables the button.
	 */
	protected void enableAddButton() {
		boolean enabled = true;
		String language = core.getMessageLanguage().toLowerCase();
		for (String lang : new String[] { "thai", "korean", "chinese", "japanese" }) {
			if (language.indexOf(lang) != -1) {
				enabled = false;
				break;
			}
		}
		addButton.setEnabled(enabled);
	}
	
	@SuppressWarnings("unchecked")
	protected void enableDeleteButton() {
		deleteButton.setEnabled(!getListAdapter().isEmpty());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Editing is gated on the add button, so while adding is disabled a tap on a row does
		// nothing.
		if (addButton.isEnabled()) {
			String word = (String) getWordListAdapter().getItem(position);
			startEditWordActivity(word);
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from a stopped state, for instance after a child activity finishes, resets
		// LOADED to INIT so onResume reloads the list; LOADING is left unchanged.
		if (state == STATE_LOADED) {
			state = STATE_INIT;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (state == STATE_INIT) {
			state = STATE_LOADING;
			setProgressBarVisibility(true);
			// Results come back through onFoundUserWords, which hides the progress indicator
			// again.
			core.findUserWords("");
		}
		enableAddButton();
	}
	
	@Override
	protected void onDestroy() {
		// Unregister and drop queued messages first, so no pending Runnable touches the adapter
		// after the activity is gone.
		core.registerUserDictionaryCallback(null);
		handler.removeMessages(MSG);
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only a fully loaded list is retained; while loading it returns null so the next instance
		// queries again. The adapter's backing list itself is returned.
		return (state == STATE_LOADED) ? getWordListAdapter().getWords() : null;
	}

	/**
	 * Request codes that onActivityResult switches on to decide how to read the returned extras.
	 */
	protected static final int REQUEST_NONE = 0;
	protected static final int REQUEST_ADD = 1;
	protected static final int REQUEST_EDIT = 2;
	protected static final int REQUEST_DELETE = 3;
	
	protected void startAddWordActivity() {
		startActivityForResult(Editor.class, null, REQUEST_ADD);
	}
	
	protected void startEditWordActivity(String word) {
		Intent data = new Intent().putExtra("word", word);
		startActivityForResult(Editor.class, data, REQUEST_EDIT);
	}
	
	protected void startDeleteWordsActivity() {
		ArrayList<String> words = getWordListAdapter().getWords();
		Intent data = new Intent().putStringArrayListExtra("words", words);
		startActivityForResult(SelectUdbWordsActivity.class, data, REQUEST_DELETE);
	}

	/**
	 * Builds an explicit intent for cls and copies the extras of data into it; data may be null.
	 */
	private void startActivityForResult(Class<? extends Activity> cls, Intent data, int code) {
		Intent intent = new Intent(this, cls);
		if (data != null) {
			intent.putExtras(data);
		}
		super.startActivityForResult(intent, code);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_ADD:
				if (resultCode == RESULT_OK) {
					String word = data.getStringExtra("word");
					// An empty returned word is not added.
					if (word.length() > 0) {
						addWords(word);
					}
				}
				break;
			case REQUEST_EDIT:
				if (resultCode == RESULT_OK) {
					String original = data.getStringExtra("original");
					String word = data.getStringExtra("word");
					// The old word is deleted and the new one added; the list itself changes only
					// when the core reports each change through the callbacks below.
					deleteWords(new String[] { original });
					addWords(word);
				}
				break;
			case REQUEST_DELETE:
				if (resultCode == RESULT_OK) {
					String[] words = data.getStringArrayExtra("words");
					deleteWords(words);
				}
				break;
		}
	}

	protected void addWords(String word) {
		core.addUserWord(word, false);
	}
	
	protected void deleteWords(String[] words) {
		for (String word : words) {
			core.deleteUserWord(word);
		}
	}

	/**
	 * The callback body is queued to the handler, so it runs in order with the other callbacks on
	 * the handler's thread.
	 */
	public void onFoundUserWords(final String[] words) {
		handler.sendMessage(handler.obtainMessage(MSG, new Runnable() {
			public void run() {
				// The first batch while LOADING clears the old entries and hides the progress
				// indicator; any later batch arrives in LOADED state and is appended and
				// re-sorted.
				if (state == STATE_LOADING) {
					setProgressBarVisibility(false);
					getWordListAdapter().clear();
				}
				getWordListAdapter().addAll(filter(words));
				enableDeleteButton();
				state = STATE_LOADED;
			}
		}));
	}

	public void onUserWordsAdded(final String [] words) {
		handler.sendMessage(handler.obtainMessage(MSG, new Runnable() {
			public void run() {
				// An empty array is treated as the word already existing and only shows a toast;
				// otherwise each word is inserted at its sorted position.
				if (words.length == 0) {
					Toast.makeText(getApplicationContext(), R.string.pref_udb_word_exists, Toast.LENGTH_SHORT).show();
				} else {
					for (String word : filter(words)) {
						getWordListAdapter().add(word);
					}
					enableDeleteButton();
				}
			}
		}));
	}
	
	/**
	 * Copies the words into a list, trimming words that are two characters long.
	 */
	private static List<String> filter(String[] input) {
		List<String> output = new ArrayList<String>(input.length);
		for (String word : input) {
			// E.g. "a " becomes "a", while " ab " has length four and is kept as is.
			if (word.length() == 2) {
				word = word.trim();
			}
			output.add(word);
		}
		return output;
	}

	public void onUserWordDeleted(final String word) {
		handler.sendMessage(handler.obtainMessage(MSG, new Runnable() {
			public void run() {
				// Removal uses binary search, so the word must equal an entry exactly under
				// WordListComparator; a word not in the list is ignored.
				getWordListAdapter().remove(word);
				enableDeleteButton();
			}
		}));
	}

	/**
	 * Runs each queued callback Runnable; any other message code is reported as not handled.
	 */
	public boolean handleMessage(Message msg) {
		boolean handled;
		switch (msg.what) {
			case MSG:
				((Runnable) msg.obj).run();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}
	
	@SuppressWarnings("unchecked")
	protected WordListAdapter getWordListAdapter() {
		return (WordListAdapter) getListAdapter();
	}
	
	/**
	 * An adapter for a list of words.
	 */
	protected class WordListAdapter extends BaseAdapter {
		
		/**
		 * The words list is kept sorted by this comparator, which the binary search in getPosition
		 * depends on.
		 */
		protected final Comparator<String> comparator = new WordListComparator();
		protected final ArrayList<String> words = new ArrayList<String>();
		
		public int getCount() {
			return words.size();
		}

		public String getItem(int position) {
			return words.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are reused: on first inflation the TextView is stored as the view's tag, and later
		 * calls fetch it from the tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView label;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
				label = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(label);
			}
			label = (TextView) convertView.getTag();
			String word = words.get(position); 
			label.setText(word);
			return convertView;
		}

		protected int getPosition(String word) {
			// Returns the index when found, otherwise -(insertion point) - 1, as
			// Collections.binarySearch does.
			return Collections.binarySearch(words, word, comparator);
		}
		
		public void addAll(Collection<String> newWords) {
			// Appends and then re-sorts the whole list; unlike add, duplicates are kept.
			if (words.addAll(newWords)) {
				Collections.sort(words, comparator);
				notifyDataSetChanged();
			}
		}
		
		public void add(String word) {
			int pos = getPosition(word);
			if (pos < 0) {
				// E.g. for [apple, cat], adding "bob" gives pos = -2, so it is inserted at -(-2 +
				// 1) = 1; a word already present gives pos >= 0 and is not added again.
				words.add(- (pos + 1), word);
				notifyDataSetChanged();
			}
		}
		
		public void remove(String word) {
			int pos = getPosition(word);
			if (pos >= 0) {
				remove(pos);
			}
		}
		
		public void remove(int location) {
			words.remove(location);
			notifyDataSetChanged();
		}
		
		public void clear() {
			words.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Returns the backing list itself, so changes made through it change the adapter's
		 * contents.
		 */
		public ArrayList<String> getWords() {
			return words;
		}
	}
	
	/**
	 * Orders ignoring case first and breaks ties case-sensitively, so spellings that differ only
	 * in case stay distinct; e.g. "Apple" and "apple" tie at first, then "Apple" sorts first
	 * because 'A' (65) < 'a' (97).
	 */
	public static class WordListComparator implements Comparator<String> {
		
		private final Comparator<String> ci = String.CASE_INSENSITIVE_ORDER;

		public int compare(String str1, String str2) {
			int r = ci.compare(str1, str2);
			if (r == 0) {
				r = str1.compareTo(str2);
			}
			return r;
		}
		
	}
	
	/**
	 * The longest word the editor accepts, enforced by a LengthFilter on the text field.
	 */
	public static final int MAX_WORD_SIZE = 32;
	
	/**
	 * An edit dialog of a word list entry.
	 */
	public static class Editor extends Activity implements InputFilter, TextWatcher {

		/**
		 * The word being edited, taken from the "word" extra; it is null when adding. Save returns
		 * it as "original" so the caller can delete it.
		 */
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
			}
			
			saveButton = findViewById(android.R.id.button1);
			saveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText edit = (EditText) findViewById(android.R.id.edit);
					String word = edit.getText().toString();
					Intent data = new Intent().putExtra("word", word);
					if (original != null) {
						data.putExtra("original", original);
					}
					setResult(RESULT_OK, data);
					finish();
				}
			});
			
			View cancel = findViewById(android.R.id.button2);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			
			// Save starts disabled and afterTextChanged decides it on each edit; the watcher is
			// added after setText, so the preloaded word does not trigger it.
			saveButton.setEnabled(false);
			edit.setFilters(new InputFilter[] {
				this, new LengthFilter(MAX_WORD_SIZE)
			});
			edit.addTextChangedListener(this);
		}

		/**
		 * If any inserted character is whitespace, the whole inserted chunk is replaced by an
		 * empty string; returning null keeps the input. E.g. pasting "ab c" inserts nothing. This
		 * filter runs before the length cap.
		 */
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			CharSequence res = null;
			for (int i = start; i < end; i++) {
				if (Character.isWhitespace(source.charAt(i))) {
					res = "";
					break;
				}
			}
			return res;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// Save is enabled only for non-empty text that differs from the original; with a null
			// original, any non-empty text enables it.
			boolean enabled = (s.length() != 0)
				&& !s.toString().equals(original);
			saveButton.setEnabled(enabled);
		}
	}
}
