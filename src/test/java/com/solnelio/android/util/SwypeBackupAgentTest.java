/*
 * Checks that the manifest names SwypeBackupAgent as the app's backup agent, and that the created
 * agent registers one shared-preferences helper under "SwypeConnect" that covers exactly the
 * "ConnectPrefs" group. The test uses reflection to read the dispatcher's private helper map and
 * the helper's private group array, because neither class exposes them.
 */
package com.solnelio.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupHelperDispatcher;
import android.app.backup.SharedPreferencesBackupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SwypeBackupAgentTest {
    /** The framework's helpers do the copying natively; what the agent decides is which helper. */
    @Test
    public void backsUpTheConnectPreferencesUnderSwypeConnect() throws Exception {
        assertEquals(SwypeBackupAgent.class.getName(),
                RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName);
        SwypeBackupAgent agent = Robolectric.buildBackupAgent(SwypeBackupAgent.class).create().get();
        Field helpers = BackupHelperDispatcher.class.getDeclaredField("mHelpers");
        helpers.setAccessible(true);
        // The map is keyed by the name each helper was added under, so a different key yields null
        // here.
        Object helper = ((Map<?, ?>) helpers.get(agent.getDispatcher())).get("SwypeConnect");
        Field groups = SharedPreferencesBackupHelper.class.getDeclaredField("mPrefGroups");
        groups.setAccessible(true);
        // An exact one-element match, so an added or renamed preference group fails the test.
        assertArrayEquals(new String[] {"ConnectPrefs"}, (String[]) groups.get(helper));
    }
}
