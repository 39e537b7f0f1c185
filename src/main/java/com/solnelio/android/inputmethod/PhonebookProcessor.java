package com.solnelio.android.inputmethod;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.UserDictionary;
import android.util.Log;

import com.solnelio.android.jni.SwypeCore;

public class PhonebookProcessor extends PeriodicTaskRunner.RunnableTask
{
	// If we have more than PROCESS_BATCH_SIZE contacts to process we should
	// allow Swype to do something else for a while.
	private static final int PROCESS_BATCH_SIZE = 20;
	private static final int BATCH_WAIT_PERIOD = 5000;
	// Don't store super long words.
	private static final int MAX_TEXT_LENGTH = 80;
	
	// Cursor column constants for visible contacts.
	private static final int VISIBLE_ID_INDEX = 0;
	// Cursor column constants for structured names.
	private static final int CONTACT_ID_INDEX = 1;
	private static final int GIVEN_NAME_INDEX = 2;
	private static final int FAMILY_NAME_INDEX = 3;
	
	/**
	 * Counted in seconds (86,400); getRunPeriodMsec scales it to 86,400,000 ms.
	 */
	private static final long EVERY_DAY = 24 * 60 * 60;
	public static final long PHONEBOOK_PROCESSING_TIMEOUT_SECONDS = EVERY_DAY;
	
	/**
	 * Reads contact display names one at a time; init is false when there is no cursor.
	 */
	public interface ContactsInterator
	{
		public boolean init(android.content.Context ctx);
		public String getNext();
	}
	
	@Override
	public String getTaskName() { return "PhonebookProcessor"; }
	@Override
	public long getRunPeriodMsec() { return EVERY_DAY * 1000; }
	
	@Override
	public void run()
	{
		Log.i("Swype", "PhonebookProcessor: start");
		try
		{
			SwypeCore swypeCore = ((SwypeApplication)getApplication()).getSwypeCore();
			// Paired with onDestroy in the finally block, so the core is torn down even when an
			// import throws.
			swypeCore.onCreateDefault();
			try
			{
				// Note that the total here is not an exact count because
				// duplicate and incomplete contacts are skipped.
				final int totalContacts = addContacts(swypeCore);
				Log.i("Swype", "PhonebookProcessor: contacts processed " + totalContacts);
				final int totalWords = addDictionaryWords(swypeCore);
				Log.i("Swype", "PhonebookProcessor: dictionary words processed " + totalWords);
				// Reached only when both imports finish without throwing.
				swypeCore.flushUserDatabase();
			}
			finally
			{
				swypeCore.onDestroy();
			}
		}
		catch (Throwable t)
		{
			Log.e("Swype", "PhonebookProcessor: error: ", t);
		}
		Log.i("Swype", "PhonebookProcessor: end");
	}

	private static final String[] VISIBLE_PROJECTION = new String[] {
	    ContactsContract.Contacts._ID,
	    ContactsContract.Contacts.DISPLAY_NAME,
	};
	private Cursor getVisibleContacts()
	{
		Cursor cursor = getContentResolver().query(
			ContactsContract.Contacts.CONTENT_URI,
			VISIBLE_PROJECTION,
			null,
			null,
			ContactsContract.Contacts._ID + " ASC");
		return cursor;
	}

	private static final String[] NAME_PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.StructuredName._ID,
	    ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
	    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
	    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
	};
	/**
	 * Either name part may still be empty, so callers check the length too.
	 */
	private static final String NAME_SELECTION = ContactsContract.Data.MIMETYPE + "=? AND (" +
		ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + " NOTNULL OR " +
		ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + " NOTNULL)";
	private static final String[] NAME_SELECTION_ARGS = {
		ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
	private Cursor getStructuredNames()
	{
		Cursor cursor = getContentResolver().query(
			ContactsContract.Data.CONTENT_URI,
			NAME_PROJECTION,
			NAME_SELECTION,
			NAME_SELECTION_ARGS,
			ContactsContract.Data.CONTACT_ID + " ASC");
		return cursor;
	}
	
	/**
	 * Pauses 5000 ms after every 20th item. For example, 45 contacts give two pauses, 10 seconds
	 * in all. Contacts and words keep separate counts. An interrupt only cuts the pause short.
	 */
	private void handleSleep(final int contactsProcessed)
	{
		// Check if we should give Swype a rest.
		if (0 == contactsProcessed % PROCESS_BATCH_SIZE)
		{
			try
			{
				Thread.sleep(BATCH_WAIT_PERIOD);
			}
			catch (InterruptedException e) {}
		}
	}
	
	private int addContacts(final SwypeCore swypeCore)
	{
		int totalContacts = 0;
		final Cursor visible = getVisibleContacts();
		if (null != visible)
		{
			try
			{
				final Cursor name = getStructuredNames();
				if (null != name)
				{
					try
					{
						// Move the pointer into position.
						name.moveToNext();
						// Both cursors are sorted by contact ID, so they are walked in step.
						whileContacts:
						while (visible.moveToNext())
						{
							// Both cursors are in ascending contact ID order, so names are merged
							// in one pass. Once the name cursor is exhausted, later contacts
							// cannot match.
							if (!name.isAfterLast())
							{
								final long visibleId = visible.getLong(VISIBLE_ID_INDEX);
								long nameId;
								// Skip names to find the current contact.
								do
								{
									nameId = name.getLong(CONTACT_ID_INDEX);
									// Lower IDs have no visible contact and are skipped. A higher
									// ID means this contact has no name row, so the row is kept
									// for a later contact.
									if (nameId >= visibleId)
										break;
								} while (name.moveToNext());
								// Contacts without a name row are skipped.
								if (nameId == visibleId)
								{
									final String givenName = getSafeString(name, GIVEN_NAME_INDEX);
									if (null != givenName && givenName.length() > 0)
										swypeCore.importGivenName(givenName);
									final String familyName = getSafeString(name, FAMILY_NAME_INDEX);
									if (null != familyName && familyName.length() > 0)
										swypeCore.importFamilyName(familyName);
									// Only the first name row of a contact is imported; any extra
									// rows are skipped on the next pass.
									totalContacts++;
									handleSleep(totalContacts);
								}
							}
							else
								// Ran out of names, no point in checking
								// contact IDs.
								break whileContacts;
						}
					}
					finally
					{
						name.close();
					}
				}
			}
			finally
			{
				visible.close();
			}
		}
		return totalContacts;
	}
	
	private int addDictionaryWords(SwypeCore swypeCore)
	{
		// Load user dictionary words
		final String[] projection = new String[] {
		    UserDictionary.Words.WORD
		};
		
		final Cursor cursor = getContentResolver().query(
	    	UserDictionary.Words.CONTENT_URI,
	    	projection,
	    	null,
	    	null,
	    	UserDictionary.Words.WORD + " COLLATE LOCALIZED ASC");
		int totalWords = 0;
		if (null != cursor)
		{
			try
			{
				while (cursor.moveToNext())
				{
					// Create the dictionary word.
					final String word = getSafeString(cursor, 0);
					swypeCore.importDictionaryWord(word);
					totalWords++;
					handleSleep(totalWords);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return totalWords;
	}
	
	/**
	 * Nulls pass through. Longer text is cut to 80 characters, so a 100-character name keeps its
	 * first 80.
	 */
	private static String getSafeString(Cursor cursor, int index)
	{
		String aString = cursor.getString(index);
		if (null != aString && aString.length() > MAX_TEXT_LENGTH)
			aString = aString.substring(0, MAX_TEXT_LENGTH);
		return aString;
	}
}
