// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player who may or may not be online. */
public interface OfflinePlayer {

    UUID getUniqueId();

    /** Null when the server has never seen this player. */
    String getName();

    boolean isOnline();

    /** The online player, or null when offline. */
    Player getPlayer();
}
