package nl.rensavik.networkmanager.common_proxy.listeners

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.utils.Methods
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase

/**
 * The parts of the proxy login handling that do not depend on the proxy platform. The platform
 * listener handles the login events and calls in here.
 */
abstract class AbstractLoginListener(private val plugin: NetworkManagerPluginProxyBase) {
    /**
     * Country code per IP address, so a returning IP is not looked up again. Entries are kept for
     * the lifetime of the listener.
     */
    val geoCache: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * Tells staff that a banned player tried to join. The console is told by the caller.
     */
    fun notifyStaffBannedJoin(player: Player, punishment: Punishment) {
        sendPunishmentNotify(Message.JOINBANNED_ALERT, punishment, emptyMap())
    }

    /**
     * Tells staff and the console that the player joined from the IP of another account that is
     * banned on the whole network. The player is not stopped.
     */
    fun notifyStaffDupeIPJoin(player: Player, duplicate: Punishment) {
        val playerPlaceholders = mapOf(
            "player_name" to player.name,
            "player_displayname" to player.displayName,
        )
        sendPunishmentNotify(Message.JOINDUPEIP_ALERT, duplicate, playerPlaceholders)

        val console = plugin.cacheManager.cachedPlayers.console
        console.sendMessage(Message.JOINDUPEIP_ALERT, Methods.getPunishmentPlaceholdersMapped(duplicate, console.language) + playerPlaceholders)
    }

    /**
     * Runs after the platform's post-login handling for a player that was loaded during login.
     * The server cache is refreshed a tick later, once the proxy counts the new player, the same
     * way it is after a disconnect.
     */
    fun onPostLoginLate(player: Player) {
        val cachedServers = plugin.cacheManager.cachedServers
        plugin.scheduler.runDelayed({
            cachedServers.updateServerCache()
        }, 1L)
    }

    /**
     * Staff get the message when they are online, have notifications on and may see alerts of that
     * punishment type (or are admin); silent punishments need the silent alert permission too.
     * Punishment placeholders are built in each receiver's language.
     */
    private fun sendPunishmentNotify(message: Message, punishment: Punishment, placeholders: Map<String, Any?>) {
        val punishType = punishment.type.toString().lowercase(Locale.ROOT)
        val alertPermission = "networkmanager.punishment.$punishType.alert"

        plugin.cacheManager.cachedPlayers.players.values
            .filter { it.isOnline && it.playerSettings.isNotify }
            .filter { it.anyPermission(alertPermission, "networkmanager.admin") }
            .filter { !punishment.isSilent || it.hasPermission("networkmanager.punishment.silent.alert") }
            .forEach { receiver ->
                receiver.sendMessage(message, Methods.getPunishmentPlaceholdersMapped(punishment, receiver.language) + placeholders)
            }
    }
}
