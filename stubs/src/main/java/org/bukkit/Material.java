// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit;

/** The kinds of items and blocks; only those the plugin and its extensions name. */
public enum Material {
    AIR,
    ARROW,
    BARRIER,
    BOOK,
    NAME_TAG,
    RED_STAINED_GLASS_PANE,
    STONE;

    /** Ignores case; null for a name no constant has. */
    public static Material matchMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equalsIgnoreCase(name)) return material;
        }
        return null;
    }
}
