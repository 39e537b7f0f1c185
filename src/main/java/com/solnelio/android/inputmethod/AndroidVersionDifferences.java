/*
 * Isolates platform-specific calls behind small static helpers: a contacts iterator that reads
 * display names from the legacy People provider one per call and closes its cursor when the rows
 * run out, and a handler that forwards a motion event to the view as a single pointer.
 */
package com.solnelio.android.inputmethod;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.solnelio.android.widget.SwypeView;
import com.solnelio.android.widget.TouchEventType;

public class AndroidVersionDifferences
{
	public static class ContactsIteratorImpl implements PhonebookProcessor.ContactsInterator
	{
		private Cursor cursor;
		private boolean hasNext;
		private int nameIdx;
		
		public boolean init(Context ctx)
		{
			boolean result = true;

			cursor = ctx.getContentResolver().query(Contacts.People.CONTENT_URI, null, null, null,
					null);
			
			if (cursor != null) {
				nameIdx = cursor.getColumnIndex("display_name");

				hasNext = cursor.moveToFirst();
			} else {
				result = false;
			}
			
			return result;
		}

		/**
		 * Returns the current name and then advances; null marks the end, and the cursor is closed
		 * by the call that steps past the last row.
		 */
		public String getNext() {
			String result = null;

			if (hasNext) {
				result = cursor.getString(nameIdx);
			}

			if (cursor != null) {
				hasNext = cursor.moveToNext();

				if (!hasNext) {
					cursor.close();
					cursor = null;
				}
			}
			return result;
		}
		
		/**
		 * Returns null when the query gives no cursor, so callers must check before iterating.
		 */
		static final PhonebookProcessor.ContactsInterator getInstance(Context ctx)
		{
			ContactsIteratorImpl impl = new ContactsIteratorImpl();
			
			if (impl.init(ctx)) {
				return impl;
			} else {
				return null;
			}
		}
		
	}

	public static class MultitouchHandler
	{
		public static final void handleMT(MotionEvent event, SwypeView view)
		{
			float x = event.getX();
			float y = event.getY();

			TouchEventType evtType = TouchEventType.fromMotionEvent(event.getAction());

			// Unmapped actions are dropped; the view gets only the primary pointer, with
			// coordinates truncated to int and id 0.
			if (evtType != null)
				view.onMultitouchEvent(evtType, (int) x, (int) y, 0, event.getEventTime());
		}
	}
	
	public static boolean isLongPress(KeyEvent event)
	{
	        return false;
	}
}
