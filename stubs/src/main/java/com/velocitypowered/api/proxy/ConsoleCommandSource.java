// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

/**
 * The proxy console.
 */
public interface ConsoleCommandSource extends CommandSource {
}
