// Stand-in for the PremiumVanish plugin (not served by any registry): only what the code calls.
package de.myzelyam.premiumvanish.velocity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.velocitypowered.api.proxy.ProxyServer;

/** The PremiumVanish proxy plugin: which players are vanished, filled by a runner. */
public class PremiumVanishVelocity {

    private final Set<UUID> invisiblePlayers = ConcurrentHashMap.newKeySet();
    private final PlayerCountPlaceholderSupport playerCountPlaceholderSupport;

    public PremiumVanishVelocity(ProxyServer proxy) {
        this.playerCountPlaceholderSupport = new PlayerCountPlaceholderSupport(proxy, invisiblePlayers);
    }

    /** The live set of vanished players. */
    public Set<UUID> getInvisiblePlayers() {
        return invisiblePlayers;
    }

    public PlayerCountPlaceholderSupport getPlayerCountPlaceholderSupport() {
        return playerCountPlaceholderSupport;
    }
}
