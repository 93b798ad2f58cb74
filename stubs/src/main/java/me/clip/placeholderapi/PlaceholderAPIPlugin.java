// Stand-in for the PlaceholderAPI plugin (not served by any registry): only what the code calls.
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.manager.LocalExpansionManager;

/** The PlaceholderAPI plugin: holds the registry of expansions. */
public final class PlaceholderAPIPlugin {

    private static final PlaceholderAPIPlugin INSTANCE = new PlaceholderAPIPlugin();

    private final LocalExpansionManager localExpansionManager = new LocalExpansionManager();

    private PlaceholderAPIPlugin() {
    }

    public static PlaceholderAPIPlugin getInstance() {
        return INSTANCE;
    }

    public LocalExpansionManager getLocalExpansionManager() {
        return localExpansionManager;
    }
}
