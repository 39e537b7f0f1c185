/*
 * Picks a contacts-cursor subclass by platform version, loads it by class name, and lets callers
 * pull display names one at a time until the cursor runs out. Each subclass's init must set
 * cursor, nameIdx and hasNext, because getNext reads all three.
 */
package com.solnelio.android.compat;

import android.content.Context;
import android.database.Cursor;

import com.solnelio.android.inputmethod.ConfigSetting;

public abstract class ContactsIterator {
	protected Cursor cursor;
	protected boolean hasNext;
	protected int nameIdx = -1;
	private static final String CONTACTS_ITERATOR_3 = "com.solnelio.android.compat.ContactsIterator3";
	private static final String CONTACTS_ITERATOR_5 = "com.solnelio.android.compat.ContactsIterator5";
	
	/**
	 * Returns null when the subclass init reports no cursor, and wraps any loading or
	 * instantiation failure in IllegalStateException.
	 */
	public static ContactsIterator getInstance(Context context) {
		String className;
		if (ConfigSetting.getAndroidVersion() < 5)
			className = CONTACTS_ITERATOR_3;
		else
			className = CONTACTS_ITERATOR_5;
		
		try {
			// The class is loaded by name, so the subclass that does not match the running version
			// is never referenced directly.
			Class<? extends ContactsIterator> clazz = (Class<? extends ContactsIterator>)Class.forName(className).asSubclass(ContactsIterator.class);
			ContactsIterator iter = clazz.newInstance();
			return (iter.init(context) ? iter : null);

		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * Returns the current row's name, then advances. The cursor is closed once no row remains, so
	 * after that it returns null.
	 */
	public final String getNext() {
		String name = null;
		if (hasNext) {
			name = cursor.getString(nameIdx);
			hasNext = cursor.moveToNext();
		}
		if (!hasNext)
			cursor.close();
		return name;
	}
	
	protected abstract boolean init(Context context);
}
