// Stand-in for the PlaceholderAPI plugin (not served by any registry): only what the code calls.
package me.clip.placeholderapi.expansion.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderHook;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

/** The registered hooks, keyed by lower-cased identifier. */
public final class LocalExpansionManager {

    private final Map<String, PlaceholderHook> hooks = new ConcurrentHashMap<>();

    /** The registered hooks that are expansions. */
    public Collection<PlaceholderExpansion> getExpansions() {
        Collection<PlaceholderExpansion> expansions = new ArrayList<>();
        for (PlaceholderHook hook : hooks.values()) {
            if (hook instanceof PlaceholderExpansion) expansions.add((PlaceholderExpansion) hook);
        }
        return expansions;
    }

    public boolean register(PlaceholderExpansion expansion) {
        return register(expansion.getIdentifier(), expansion);
    }

    /** False when the identifier is already taken. */
    public boolean register(String identifier, PlaceholderHook hook) {
        return hooks.putIfAbsent(identifier.toLowerCase(Locale.ROOT), hook) == null;
    }

    /** The hook under this identifier (any case), or null. */
    public PlaceholderHook getHook(String identifier) {
        return hooks.get(identifier.toLowerCase(Locale.ROOT));
    }
}
