// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.command;

/**
 * Marker for every command the command manager can register.
 */
public interface Command {
}
