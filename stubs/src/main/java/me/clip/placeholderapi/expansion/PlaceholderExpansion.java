// Stand-in for the PlaceholderAPI plugin (not served by any registry): only what the code calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.clip.placeholderapi.PlaceholderHook;

/** A placeholder hook that describes itself and registers itself under its identifier. */
public abstract class PlaceholderExpansion extends PlaceholderHook {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether {@link #register()} may register this expansion; true by default. */
    public boolean canRegister() {
        return true;
    }

    /** Registers under {@link #getIdentifier()}; false when not allowed or the identifier is taken. */
    public boolean register() {
        return canRegister() && PlaceholderAPIPlugin.getInstance().getLocalExpansionManager().register(this);
    }
}
