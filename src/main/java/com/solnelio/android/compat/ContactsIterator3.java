/*
 * Reads display names from the older Contacts.People provider, selecting only the name column so
 * index 0 holds it.
 */
package com.solnelio.android.compat;

import android.content.Context;
import android.provider.Contacts;

class ContactsIterator3 extends ContactsIterator {
	private static final String[] PROJECTION = { "display_name" };
	private static final int NAME_INDEX = 0;
	
	protected boolean init(Context context) {
		cursor = context.getContentResolver(). query(Contacts.People.CONTENT_URI, PROJECTION, null, null, null);
		boolean ret = false;
		if (cursor != null) {
			nameIdx = NAME_INDEX;
			// An empty result still returns true, with hasNext false.
			hasNext = cursor.moveToFirst();
			ret = true;
		}
		return ret;
	}
}
