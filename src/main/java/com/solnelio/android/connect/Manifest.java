/*
 * Exposes the private-commands permission name as a constant for code to reference.
 */
package com.solnelio.android.connect;

public final class Manifest {
    public static final class permission {
        public static final String PRIVATE_COMMANDS =
                "com.solnelio.android.inputmethod.PRIVATE_COMMANDS";
    }
}
