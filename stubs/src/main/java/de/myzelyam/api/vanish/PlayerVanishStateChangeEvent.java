// Stand-in for the PremiumVanish plugin (not served by any registry): only what the code calls.
package de.myzelyam.api.vanish;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Bukkit side: a player is about to vanish or reappear; cancelling stops the change. */
public class PlayerVanishStateChangeEvent extends Event implements Cancellable {

    private final UUID uuid;
    private final boolean vanishing;
    private boolean cancelled;

    public PlayerVanishStateChangeEvent(UUID uuid, boolean vanishing) {
        this.uuid = uuid;
        this.vanishing = vanishing;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** True when the player is vanishing, false when reappearing. */
    public boolean isVanishing() {
        return vanishing;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
