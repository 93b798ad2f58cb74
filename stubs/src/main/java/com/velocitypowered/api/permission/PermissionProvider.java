// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.permission;

/**
 * Creates the permission function of a subject, e.g. a player that just connected.
 */
@FunctionalInterface
public interface PermissionProvider {
    PermissionFunction createFunction(PermissionSubject subject);
}
