// Stand-in for the PlaceholderAPI plugin (not served by any registry): only what the code calls.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Answers the placeholders of one identifier. */
public abstract class PlaceholderHook {

    /**
     * The value for {@code params}, or null when this hook does not know it. By default asks
     * {@link #onPlaceholderRequest(Player, String)} with the online player (null when offline or
     * absent).
     */
    public String onRequest(OfflinePlayer player, String params) {
        Player online = player != null && player.isOnline() ? player.getPlayer() : null;
        return onPlaceholderRequest(online, params);
    }

    /** The value for {@code params}; null (the default) when unknown. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
