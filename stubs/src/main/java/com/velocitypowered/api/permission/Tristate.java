// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.permission;

/**
 * A permission that is granted, denied or not set at all.
 */
public enum Tristate {
    TRUE, FALSE, UNDEFINED;

    /**
     * Only TRUE counts as having the permission.
     */
    public boolean asBoolean() {
        return this == TRUE;
    }
}
