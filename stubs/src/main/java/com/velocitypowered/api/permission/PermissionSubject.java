// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.permission;

/**
 * Something that has permissions: a player or the console.
 */
public interface PermissionSubject {

    Tristate getPermissionValue(String permission);

    default boolean hasPermission(String permission) {
        return getPermissionValue(permission).asBoolean();
    }
}
