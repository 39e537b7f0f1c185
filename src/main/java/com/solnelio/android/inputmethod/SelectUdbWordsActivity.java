/*
 * Lets the user pick words from the list passed in the "words" extra and returns the picked ones
 * for deletion. The checked words live in a set that the adapter holds and that is retained across
 * configuration changes. The select-all checkbox and row taps both change that set and then call
 * updateControls to sync the delete button and the select-all state. Deleting first asks for
 * confirmation in a managed dialog whose message is refreshed with the current count each time it
 * is shown. On confirmation the checked words are returned as a String array with RESULT_OK.
 */
package com.solnelio.android.inputmethod;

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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An user interface for the delete function of an User Dictionary.
 */
public class SelectUdbWordsActivity extends ListActivity {

	/**
	 * Id of the managed confirmation dialog, used by showDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	protected static final int DIALOG_CONFIRM_DELETE = 0;
	protected Checkable selector;
	protected View deleteButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.udb_delete);
		
		List<String> words = getIntent().getStringArrayListExtra("words");
		
		@SuppressWarnings("unchecked")
		Set<String> checked = (Set<String>) getLastNonConfigurationInstance();
		// On first launch nothing is checked; after a configuration change the retained set keeps
		// the selection.
		if (checked == null) {
			checked = new HashSet<String>();
		}
		
		setListAdapter(new WordListAdapter(words, checked));
		
		// The select-all control is found by android.R.id.text1 and must implement Checkable.
		selector = (Checkable) findViewById(android.R.id.text1);
		((View) selector).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggle first, then apply the new state to every row: checked adds all words,
				// unchecked clears the set.
				selector.toggle();
				getWordListAdapter().checkAll(selector.isChecked());
				updateControls();
			}
		});
		
		deleteButton = findViewById(android.R.id.button1);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_CONFIRM_DELETE);
			}
		});
		
		View cancelButton = findViewById(android.R.id.button2);
		cancelButton.setOnClickListener(new View.OnClickListener() {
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

	@SuppressWarnings("unchecked")
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns the set itself; the next instance hands it straight to its new adapter.
		return getWordListAdapter().getChecked();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch (id) {
			case DIALOG_CONFIRM_DELETE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dlg_delete_udb_words_title)
					.setMessage("")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteCheckedWords();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					}).create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		switch (id) {
			case DIALOG_CONFIRM_DELETE:
				final AlertDialog alert = (AlertDialog) dialog;
				// Exactly one checked word uses the singular string; any other count is formatted
				// into the plural string, e.g. 3 gives the "some words" text with 3.
				int checked = getWordListAdapter().getChecked().size();
				String message;
				if (checked == 1) {
					message = getString(R.string.dlg_delete_one_udb_word);
				} else {
					message =  getString(R.string.dlg_delete_some_udb_words, checked);
				}
				alert.setMessage(message);
				break;
		}
	}

	protected void deleteCheckedWords() {
		Set<String> checked = getWordListAdapter().getChecked();
		Intent data = new Intent();
		// A String array is sent, matching the getStringArrayExtra read in ManageUdbActivity.
		data.putExtra("words", checked.toArray(new String[0]));
		setResult(RESULT_OK, data);
		finish();
	}

	protected void updateControls() {
		WordListAdapter adapter = getWordListAdapter();
		deleteButton.setEnabled(adapter.isAnyWordChecked());
		// Select-all shows as checked only when every listed word is in the set.
		selector.setChecked(adapter.isEveryWordChecked());
	}
	
	@SuppressWarnings("unchecked")
	protected WordListAdapter getWordListAdapter() {
		return (WordListAdapter) getListAdapter();
	}
	
	/**
	 * An adapter for a list of words that can be selected.
	 */
 	protected class WordListAdapter extends BaseAdapter {
	
		protected final List<String> words;
		/**
		 * Keys are words, not positions, so a word listed twice is checked or unchecked in both
		 * rows together.
		 */
		protected final Set<String> checked;

		public WordListAdapter(List<String> words, Set<String> checked) {
			super();
			this.words = words;
			this.checked = checked;
		}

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
		 * Reuses the CheckedTextView stored as the row's tag and checks it when its word is in the
		 * set.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckedTextView label;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.udb_list_item, parent, false);
				label = (CheckedTextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(label);
			}
			label = (CheckedTextView) convertView.getTag();
			String word = words.get(position); 
			label.setText(word);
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
			notifyDataSetChanged();
		}
		
		public void checkAll(boolean value) {
			if (value) {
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
			// True when the set holds every listed word, repeated words counted once. With no
			// words this returns true.
			return checked.containsAll(words);
		}
	}
}
