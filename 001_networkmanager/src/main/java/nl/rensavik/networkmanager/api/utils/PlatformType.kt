/*
 * Lists the supported server platforms; isBukkitBased is true only for BUKKIT and PAPER.
 */
package nl.rensavik.networkmanager.api.utils

enum class PlatformType(val friendlyName: String, val isProxy: Boolean) {
    BUKKIT("Bukkit", false),
    PAPER("PAPER", false),
    BUNGEECORD("BungeeCord", true),
    VELOCITY("Velocity", true);

    val isBukkitBased: Boolean
        get() = this == BUKKIT || this == PAPER
}
