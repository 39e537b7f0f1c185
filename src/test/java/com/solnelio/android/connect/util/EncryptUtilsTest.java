/*
 * Checks EncryptUtils round trips and refusals: each value comes back unchanged, none shows in
 * plain text in its stored form, null maps to null both ways, an unrelated or altered string
 * decrypts to null, and md5 gives the lowercase hex digest.
 */
package com.solnelio.android.connect.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptUtilsTest {
    @Test
    public void storedValuesComeBackAsTheyWent() {
        StringBuilder large = new StringBuilder();
        // 5000 repetitions of at least 23 characters each build a value of over 115,000
        // characters.
        for (int i = 0; i < 5000; i++) {
            large.append("Words%Count:").append(i).append("*Time:1#$#");
        }
        for (String value : new String[] { "", "true", "Grüße, 日本語 ✓", large.toString() }) {
            String stored = EncryptUtils.encryptString(value);
            // The empty string is exempt, since every string contains it.
            assertFalse(value.length() > 0 && stored.contains(value));
            assertEquals(value, EncryptUtils.decryptString(stored));
        }
        assertNull(EncryptUtils.encryptString(null));
        assertNull(EncryptUtils.decryptString(null));
        assertNull(EncryptUtils.decryptString("not a stored value"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtils.md5("abc".getBytes()));
    }

    @Test
    public void aChangedValueIsRefused() {
        char[] stored = EncryptUtils.encryptString("device-1").toCharArray();
        int middle = stored.length / 2;
        // Replaces the middle character with A, or with B if it already was A, so the stored value
        // really changes.
        stored[middle] = stored[middle] == 'A' ? 'B' : 'A';
        assertNull(EncryptUtils.decryptString(new String(stored)));
    }
}
