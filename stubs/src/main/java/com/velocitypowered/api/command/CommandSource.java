// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.command;

import com.velocitypowered.api.permission.PermissionSubject;
import net.kyori.adventure.audience.Audience;

/**
 * Anything that can run a command: a player or the console. It receives messages as an Adventure
 * audience and answers permission checks.
 */
public interface CommandSource extends Audience, PermissionSubject {
}
