/*
 * Sends the data management activity requests as another app would, each as extras on the starting
 * intent, and reads the result code it sets. The requests install a file into the engine's data
 * folder, check that a file exists, and ask for the version; names that reach outside the folder
 * are refused. Each request builds and creates a fresh activity, and its result is read right
 * after creation.
 */
package com.solnelio.android.inputmethod;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SwypeDataManagementTest {
    /** Another app's startActivityForResult with the request in the extras. */
    private static ShadowActivity request(Intent extras) {
        // The component is set by package and class name, so the intent is explicit, as an outside
        // caller would address it.
        Intent intent = new Intent().setClassName("com.solnelio.android.inputmethod", SwypeDataManagement.class.getName())
                .putExtras(extras);
        return shadowOf(Robolectric.buildActivity(SwypeDataManagement.class, intent).create().get());
    }

    private static Intent install(String name, byte[] content) {
        // The name and the bytes go in separate extras; the file is written under that name in the
        // native data folder.
        return new Intent().putExtra("INSTALL_FILE_NAME", name).putExtra("INTENT_PARAM_INSTALL_FILE_CONTENT", content);
    }

    @Test
    public void installsChecksAndTellsTheVersion() throws Exception {
        byte[] content = {1, 2, 3};
        assertEquals(RESULT_OK, request(install("extra.dat", content)).getResultCode());
        // The bytes read back from the data folder must match exactly.
        assertArrayEquals(content, Files.readAllBytes(new File(SwypeApplication.NATIVE_DATA_FILE_DIR, "extra.dat").toPath()));
        assertEquals(RESULT_OK, request(new Intent().putExtra("CHECK_FILE_NAME", "extra.dat")).getResultCode());
        // A missing file answers RESULT_CANCELED.
        assertEquals(RESULT_CANCELED, request(new Intent().putExtra("CHECK_FILE_NAME", "missing.dat")).getResultCode());

        ShadowActivity version = request(new Intent().putExtra("GET_VERSION", true));
        assertEquals(RESULT_OK, version.getResultCode());
        // The version reply carries its answers as extras of the result intent.
        assertEquals("1.0", version.getResultIntent().getStringExtra("INTENT_RESPONSE_VERSION"));
        assertTrue(version.getResultIntent().getBooleanExtra("INTENT_RESPONSE_CONNECT", false));
    }

    @Test
    public void refusesNamesOutsideTheDataFolder() throws Exception {
        // The data folder's sibling is where "../outside.dat" would resolve to.
        File outside = new File(new File(SwypeApplication.NATIVE_DATA_FILE_DIR).getParentFile(), "outside.dat");
        assertEquals(RESULT_CANCELED, request(install("../outside.dat", new byte[] {1})).getResultCode());
        assertFalse(outside.exists());
        // The file is then created, so the check below can fail only because of the name, not
        // because the file is absent.
        assertTrue(outside.createNewFile());
        assertEquals(RESULT_CANCELED, request(new Intent().putExtra("CHECK_FILE_NAME", "../outside.dat")).getResultCode());
    }
}
