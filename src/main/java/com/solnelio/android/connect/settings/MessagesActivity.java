package com.solnelio.android.connect.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solnelio.android.connect.R;
import com.solnelio.android.connect.manager.MessageManager;
import com.solnelio.android.connect.util.Logger;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Shows stored system messages in a list below a header row, opens a detail dialog for each
 * message, and deletes messages on request. loadMessages rebuilds the shared messageList from
 * MessageManager data in "ConnectPrefs" and notifies the SimpleAdapter showing it. It runs on
 * create, after a delete, on a header tap, and on each "ReceivedMessage" broadcast that arrives
 * between onResume and onPause. Header taps go through MessageHandler, which holds the activity
 * weakly and is stopped in onDestroy.
 */
public class MessagesActivity extends ListActivity {
	private static final int EDIT_MESSAGE_DIALOG = 1;
	/**
	 * stop() clears every code from 0 up to this value, so it must stay the highest message code.
	 */
	private static final int MESSAGE_REFRESH_LIST = 0;

	private SimpleAdapter adapter;
	/**
	 * This is the adapter's backing list. loadMessages clears and refills this same instance,
	 * because the adapter keeps the reference it was given.
	 */
	private ArrayList<HashMap<String, String>> messageList = new ArrayList<HashMap<String, String>>();
	private MessageHandler handler = new MessageHandler(this);

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
        	loadMessages();
        }
    };

    private IntentFilter filter = new IntentFilter("com.solnelio.android.connect.ReceivedMessage");

    private static class MessageHandler extends Handler{
		/**
		 * The weak reference keeps queued messages from holding the activity alive.
		 */
		private WeakReference<MessagesActivity> activity;

		public MessageHandler(MessagesActivity ref){
			activity = new WeakReference<MessagesActivity>(ref);
		}

		public void stop(){
			// Both steps run on the handler's thread: the reference is cleared and the queued
			// codes removed together, so no queued message is delivered afterwards.
			activity.clear();
			for(int what = 0; what <= MESSAGE_REFRESH_LIST; ++what){
				this.removeMessages(what);
			}
		}

		@Override
		public void handleMessage(Message msg){
			activity.get().handleMessage(msg);
		}

	}

	public void handleMessage(Message msg){
		Logger.d("handleMessage()" + msg.what);
		switch(msg.what){
			case MESSAGE_REFRESH_LIST:
				Logger.d("case MESSAGE_REFRESH_LIST");
				// The refresh service is started, and the list is then reloaded from what is
				// stored at this moment, not from the refresh's result.
				startService(new Intent("com.solnelio.android.connect.RefreshConnect"));
				this.loadMessages();
				break;
		}
	}

	@Override
	protected void onPause(){
		// Registering in onResume and unregistering here must stay paired. Unregistering a
		// receiver that isn't registered throws IllegalArgumentException.
		unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy(){
		handler.stop();
		super.onDestroy();
	}

	@Override
	protected void onResume(){
		registerReceiver(mMessageReceiver, filter);
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This first load runs while adapter is still null, so only the list is filled; the
		// adapter reads it when created below.
		loadMessages();

		setTitle(R.string.pref_messages_title);

		// add in header
		View v = getLayoutInflater().inflate(R.layout.message_list_header, null);
		// The header is added before setListAdapter. It shifts every message down one position, so
		// position 0 is the header.
		getListView().addHeaderView(v);
		// create adapter for list
		adapter = new SimpleAdapter(getApplicationContext(), messageList, R.layout.message_list_item,
			new String[] {"subject","timestamp"}, new int[] { R.id.subject, R.id.timestamp });
		setListAdapter(adapter);

		getListView().setOnItemClickListener(listener);
	}

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Logger.d("onItemClick() " + id + " : " + R.id.message_search);
			if (position == 0) {
				// header row: refresh the message list
				Logger.d("position 0");
				handler.sendMessage(handler.obtainMessage(MESSAGE_REFRESH_LIST));
			} else {
				// getItemAtPosition allows for the header, so position 3 returns the map at
				// messageList index 2.
				HashMap<String, String> hashMap = (HashMap<String, String>)parent.getItemAtPosition(position);
				String messageId = hashMap.get("messageId");
				Bundle bundle = new Bundle();
				bundle.putString("messageId", messageId);
				bundle.putString("subject", hashMap.get("subject"));
				bundle.putString("body", hashMap.get("body"));
				bundle.putString("timestamp", hashMap.get("timestamp"));
				// The cached dialog is discarded so onCreateDialog runs again with this bundle.
				// Without this, showDialog would reuse the dialog built for the first message
				// opened.
				removeDialog(EDIT_MESSAGE_DIALOG);
				showDialog(EDIT_MESSAGE_DIALOG, bundle);
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id, final Bundle args) {
		AlertDialog dialog;
		switch (id) {
			case EDIT_MESSAGE_DIALOG:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				View messageView = getLayoutInflater().inflate(R.layout.message_view, null);
				WebView messageBody = (WebView)messageView.findViewById(R.id.message_body);
				// A missing or empty body hides the WebView, leaving only the subject and time.
				if ((args.getString("body") == null) || ("".equals(args.getString("body")))) {
					messageBody.setVisibility(View.GONE);
				} else {
					messageBody.setBackgroundResource(R.drawable.message_body_background);
					messageBody.loadDataWithBaseURL(null, args.getString("body"), "text/html", "utf-8", null);
				}
				TextView messageSubject = (TextView)messageView.findViewById(R.id.message_subject);
				TextView messageTime = (TextView)messageView.findViewById(R.id.message_time);
				messageSubject.setText(args.getString("subject"));
				messageTime.setText(args.getString("timestamp"));
				dialog = builder.setView(messageView)
					.setTitle(R.string.pref_messages_dlg_title)
					.setPositiveButton(R.string.pref_messages_dlg_delete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The message is deleted from storage first, then reloaded, so the
								// list drops the entry.
								deleteMessage(args.getString("messageId"));
								loadMessages();
							}
						})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					})
					.create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	private void loadMessages() {
		SharedPreferences prefs = getSharedPreferences("ConnectPrefs", MODE_PRIVATE);
		// reload messages
		LinkedHashMap<String, MessageManager.Message> messages = MessageManager.loadSystemMessages(prefs);
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		messageList.clear();
		for (String key : messages.keySet()) {
			MessageManager.Message message = messages.get(key);
			// If converting message.time throws, the timestamp stays Long.MIN_VALUE and the row
			// still appears with that value formatted as a date.
			Long timestamp = Long.MIN_VALUE;
			try {
				timestamp = new Long(message.time);
			} catch (Exception e) {
				Logger.d("loadMessages() -- invalid timestamp " + e.getMessage());
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("subject", message.subject);
			// DateFormat.format accepts a Number and treats it as milliseconds since the epoch.
			map.put("timestamp", dateFormat.format(timestamp));
			map.put("messageId", message.messageId);
			map.put("body", message.body);
			messageList.add(map);
		}
		// adapter is null only during the first call from onCreate.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void deleteMessage(String messageId) {
		SharedPreferences prefs = getSharedPreferences("ConnectPrefs", MODE_PRIVATE);
		LinkedHashMap<String, MessageManager.Message> messages = MessageManager.loadSystemMessages(prefs);
		// Removes the entry whose key equals messageId. If none matches, the map is saved back
		// unchanged.
		messages.remove(messageId);
		MessageManager.saveSystemMessages(prefs, messages);
	}
}
