// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.permission;

/**
 * Answers the permission checks of one subject.
 */
@FunctionalInterface
public interface PermissionFunction {
    Tristate getPermissionValue(String permission);
}
