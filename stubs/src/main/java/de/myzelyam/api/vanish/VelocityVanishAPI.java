// Stand-in for the PremiumVanish plugin (not served by any registry): only what the code calls.
package de.myzelyam.api.vanish;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import de.myzelyam.premiumvanish.velocity.PremiumVanishVelocity;

/** Static access to the running PremiumVanish proxy plugin, which a runner sets. */
public final class VelocityVanishAPI {

    private static volatile PremiumVanishVelocity plugin;

    private VelocityVanishAPI() {
    }

    /** The plugin, or null when it is not running. */
    public static PremiumVanishVelocity getPlugin() {
        return plugin;
    }

    public static void setPlugin(PremiumVanishVelocity plugin) {
        VelocityVanishAPI.plugin = plugin;
    }

    /** The vanished players; none while the plugin is not running. */
    public static Collection<UUID> getInvisiblePlayers() {
        PremiumVanishVelocity current = plugin;
        return current == null ? List.of() : List.copyOf(current.getInvisiblePlayers());
    }
}
