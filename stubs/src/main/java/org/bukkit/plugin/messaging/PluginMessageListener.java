// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Receives plugin messages that arrive on a channel, through the connection of a player. */
public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
