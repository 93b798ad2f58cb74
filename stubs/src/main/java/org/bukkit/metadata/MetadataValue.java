// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A value some plugin attached to a player under a key. */
public class MetadataValue {

    private final Plugin owningPlugin;
    private final Object value;

    public MetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    public Plugin getOwningPlugin() {
        return owningPlugin;
    }

    public Object value() {
        return value;
    }

    /** Booleans as they are, numbers as non-zero, strings parsed; anything else is false. */
    public boolean asBoolean() {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        return false;
    }
}
