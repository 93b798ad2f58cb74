// Stand-in for the PlaceholderAPI plugin (not served by any registry): only what the code calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.entity.Player;

/** Implemented by hooks that answer {@code %rel_identifier_params%} about a pair of players. */
public interface Relational {

    String onPlaceholderRequest(Player one, Player two, String identifier);
}
