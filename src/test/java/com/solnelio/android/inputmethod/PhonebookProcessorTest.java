/*
 * Checks that finishing input starts the phonebook import only once, and that the import adds
 * contact names and user dictionary words to the engine's user words. One test content provider is
 * registered for both the contacts and the user dictionary authorities, and it answers each query
 * with fixed rows. The test starts the keyboard, lets main-looper time pass, and finishes input
 * twice to see a single import start. It then runs the import service with that intent and polls
 * the engine until the dictionary word shows up.
 */
package com.solnelio.android.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.UserDictionary;

import com.solnelio.android.jni.SwypeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhonebookProcessorTest {
    /** The phone's contacts and user dictionary, as their providers answer the import's queries. */
    public static class Phonebook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection as its columns, so each row below must
            // match the columns the import asks for, in number and order; any other URI gets an
            // empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                // Contact 2 is listed here but has no name row in the data below.
                cursor.addRow(new Object[] {1, "Ada Lovelace"});
                cursor.addRow(new Object[] {2, "No Name Row"});
                cursor.addRow(new Object[] {3, "Alan Turing"});
            } else if (uri.equals(ContactsContract.Data.CONTENT_URI)) {
                // Name rows sorted by contact id; contact 0 is not visible, contact 3 has no family name.
                cursor.addRow(new Object[] {10, 0, "Hidden", "Person"});
                cursor.addRow(new Object[] {11, 1, "Ada", "Lovelace"});
                cursor.addRow(new Object[] {12, 3, "Alan", null});
            } else if (uri.equals(UserDictionary.Words.CONTENT_URI)) {
                // The polling loop below waits for this word to appear.
                cursor.addRow(new Object[] {"solneliofy"});
            }
            return cursor;
        }

        /**
         * Reports the provider as loaded; inserts, updates, deletes and types do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The next start of the import service, passing over the other services started (Connect). */
    private static Intent nextImport(KeyboardStart start) {
        Intent started;
        // Each call pops the next started service from the application's queue, so other services
        // are taken and dropped while searching; null means the queue is empty.
        while ((started = shadowOf(start.app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && PhonebookProcessor.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void importAddsContactNamesAndDictionaryWordsOnceADay() throws Exception {
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Phonebook.class, UserDictionary.AUTHORITY);
        KeyboardStart start = KeyboardStart.start();
        // Runs main-looper work that falls due within 1.5 seconds of the start, before input is
        // finished.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        start.ime.onFinishInput();
        Intent started = nextImport(start);
        assertNotNull(started);
        // A second finish right after must start no import, which is the once-a-day rule in the
        // test's name.
        start.ime.onFinishInput();
        assertNull(nextImport(start));

        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        Robolectric.buildService(PhonebookProcessor.class, started).create().startCommand(0, 1);
        SwypeCore core = start.app.getSwypeCore();
        final List<String> found = new ArrayList<String>();
        // The callback collects the words the engine reports from findUserWords; the other two
        // events are ignored.
        core.registerUserDictionaryCallback(new SwypeCore.UserDictionaryCallback() {
            public void onFoundUserWords(String[] words) { found.addAll(Arrays.asList(words)); }
            public void onUserWordsAdded(String[] words) {}
            public void onUserWordDeleted(String word) {}
        });
        // The engine is asked up to 200 times, 25 ms apart (about five seconds in all), and the
        // list is cleared each round so only the latest answer counts.
        for (int i = 0; i < 200 && !found.contains("solneliofy"); i++) {
            Thread.sleep(25);
            found.clear();
            core.findUserWords("");
        }
        assertTrue(found.toString(), found.containsAll(Arrays.asList("Ada", "Lovelace", "Alan", "solneliofy")));
        // Contact 0's name row must not be imported, because the contacts query does not list
        // contact 0.
        assertFalse(found.contains("Hidden"));
        assertFalse(found.contains("Person"));
        core.deleteAllUserWords(); // the engine's dictionary outlives the test
    }
}
