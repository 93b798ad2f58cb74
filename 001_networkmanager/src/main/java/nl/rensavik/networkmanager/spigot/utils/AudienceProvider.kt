package nl.rensavik.networkmanager.spigot.utils

import net.kyori.adventure.audience.Audience
import org.bukkit.Bukkit
import org.bukkit.entity.Player

/**
 * The Adventure audiences of the console and of players (BukkitAudiences style). On Paper the
 * console and players are audiences themselves.
 */
class AudienceProvider {
    fun console(): Audience = Bukkit.getConsoleSender()

    fun player(player: Player): Audience = player
}
