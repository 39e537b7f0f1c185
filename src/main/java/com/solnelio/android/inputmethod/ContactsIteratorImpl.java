/*
 * Hands out contact display names one by one: getInstance runs init, which queries the contacts
 * provider and moves to the first row, then each getNext returns the current name and advances,
 * closing the cursor after the last row.
 */
package com.solnelio.android.inputmethod;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

public class ContactsIteratorImpl  implements PhonebookProcessor.ContactsInterator
{

    private Cursor cursor;
    private int    nameIdx;
    /**
     * True while the cursor sits on a row that getNext has not yet returned.
     */
    private boolean hasNext;
    
    public boolean init(Context ctx)
    {
        boolean initialized = false;
        ContentResolver cr = ctx.getContentResolver();

        cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null/*sortOrder*/);

        if( cursor != null )
        {
            initialized = true;
            nameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            hasNext = cursor.moveToFirst();
        }

        return initialized;
    }
    

    public String getNext()
    {
        String result = null;

        if( hasNext ) result = cursor.getString(nameIdx);

        if (cursor != null)
        {
            hasNext = cursor.moveToNext();

            // Once past the last row the cursor is released, so later calls return null.
            if( hasNext == false ) { cursor.close(); cursor = null; }
        }

        return result;
    }
    
    static final PhonebookProcessor.ContactsInterator getInstance(Context ctx)
    {
		ContactsIteratorImpl instance = new ContactsIteratorImpl();
		
		return instance.init(ctx) ? instance : null;
	}
}
