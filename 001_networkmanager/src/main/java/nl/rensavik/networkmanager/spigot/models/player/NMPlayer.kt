/*
 * Represents a player on the server side. Chat, action bars, sounds, the tab list and kicks go to
 * the Bukkit player, looked up by UUID on every access, so they do nothing when the player is not
 * on this server; the audience property throws instead. Moves to a server or server group become
 * connect messages for the messaging service. Punishments are turned into a message from a
 * language key built from the punishment type, which then either kicks the player or is shown in
 * chat.
 */
package nl.rensavik.networkmanager.spigot.models.player

import java.util.UUID
import java.util.logging.Level
import net.kyori.adventure.audience.Audience
import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethodType
import nl.rensavik.networkmanager.api.utils.Sound
import nl.rensavik.networkmanager.api.utils.adventure.toComponent
import nl.rensavik.networkmanager.api.utils.toComponent
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.messaging.data.PlayerConnectServerData
import nl.rensavik.networkmanager.common.messaging.data.PlayerConnectServerGroupData
import nl.rensavik.networkmanager.common.messaging.handlers.PlayerConnectServerGroupMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.PlayerConnectServerMessageHandler
import nl.rensavik.networkmanager.common.models.player.PlayerBase
import nl.rensavik.networkmanager.common.utils.Methods
import nl.rensavik.networkmanager.spigot.NetworkManager
import org.bukkit.Bukkit
import net.kyori.adventure.sound.Sound as AdventureSound
import org.bukkit.entity.Player as BukkitPlayer

/**
 * A player as the server sees it. Moving to another server is the proxy's work: the player is
 * sent there through the messaging service, and no answer comes back to a callback.
 */
class NMPlayer(val networkManager: NetworkManager, uuid: UUID, name: String) : PlayerBase(networkManager, uuid, name) {

    /**
     * The player on this server; null when not online here.
     */
    val sourcePlayer: BukkitPlayer?
        get() = Bukkit.getPlayer(uuid)

    /**
     * Throws NullPointerException when the player is not online here.
     */
    override val audience: Audience
        get() = sourcePlayer!!

    /**
     * A null message is dropped. For a player not on this server the safe call sends nothing. The
     * %newline% marker becomes a real component newline. The %pluginprefix% marker becomes the
     * prefix component in the player's language.
     */
    override fun sendMessage(message: String?) {
        if (message == null) return
        sourcePlayer?.sendMessage(message.toComponent(true)
            .replaceText { it.matchLiteral("%newline%").replacement(Component.newline()) }
            .replaceText { it.matchLiteral("%pluginprefix%").replacement(networkManagerPlugin.getMessageComponent(language, Message.PLUGIN_PREFIX)) })
    }

    /**
     * Shown again every 2 seconds until the duration (in seconds) runs out, then cleared.
     */
    override fun sendActionBar(message: String, duration: Int) {
        // Trace for duration 7: shown now, then scheduled again at 5, 3 and 1 seconds, and cleared
        // at 7. For duration 6 it is shown at 0, 2 and 4 and cleared at 6. A negative duration
        // shows the bar once and never clears it.
        var remaining = duration
        sendActionBar(message)
        while (remaining > 2) {
            remaining -= 2
            networkManager.scheduler.runDelayed({ sendActionBar(message) }, remaining.toLong())
        }
        if (duration >= 0) {
            networkManager.scheduler.runDelayed({ sendActionBar("") }, duration.toLong())
        }
    }

    /**
     * Resolved in this player's language before it is shown.
     */
    override fun sendActionBar(translatableMessage: TranslatableMessage) {
        sendActionBar(networkManagerPlugin.getMessageComponent(language, translatableMessage))
    }

    /**
     * Evaluated once, when the object is built: the nickname component if there is one, else the
     * plain name. Later nickname changes only show if this is assigned again.
     */
    override var displayName: Component = nickNameComponent ?: name.toComponent()

    /**
     * 0 when the player is not on this server.
     */
    override val ping: Int
        get() = sourcePlayer?.ping ?: 0

    /**
     * Behind a proxy the server runs in offline mode; the proxy checks the accounts.
     */
    override fun isOnlineMode(): Boolean = false

    /**
     * Passes the constant's name to the string overload, which lowercases it into a key.
     */
    override fun playSound(sound: Sound) {
        playSound(sound.name)
    }

    /**
     * The name is read as a sound key, e.g. "entity.experience_orb.pickup".
     */
    override fun playSound(sound: String) {
        if (!isPlayerOnline()) return
        // Played at volume 1 and pitch 1 on the master source.
        audience.playSound(AdventureSound.sound(Key.key(sound.lowercase()), AdventureSound.Source.MASTER, 1f, 1f))
    }

    override fun connect(server: Server) {
        // Sent by server name through the same path as connectToServer.
        sendToServer(server.serverName)
    }

    override fun connectToServer(serverName: String, callback: (Boolean, Throwable?) -> Unit) {
        // The callback is not invoked here.
        sendToServer(serverName)
    }

    override fun connect(serverGroup: ServerGroup, callback: (Boolean, Server, Throwable?) -> Unit) {
        // Uses the group's own balance method.
        connect(serverGroup, serverGroup.balanceMethodType, callback)
    }

    override fun connect(serverGroup: ServerGroup, balanceMethodType: BalanceMethodType, callback: (Boolean, Server, Throwable?) -> Unit) {
        // Without a messaging service nothing is sent and the caller is not told. The given
        // balance method overrides the group's, and the group travels by name only.
        if (!networkManager.messagingServiceManager.hasService()) return
        networkManager.messagingServiceManager.getHandler(PlayerConnectServerGroupMessageHandler::class)
            .send(PlayerConnectServerGroupData(uuid, serverGroup.groupName, balanceMethodType))
    }

    private fun sendToServer(serverName: String) {
        // Returns silently when no messaging service is available.
        if (!networkManager.messagingServiceManager.hasService()) return
        networkManager.messagingServiceManager.getHandler(PlayerConnectServerMessageHandler::class)
            .send(PlayerConnectServerData(uuid, serverName))
    }

    @Deprecated("Use Components instead of Strings.")
    override fun disconnect(reason: String?) {
        // The string is converted to a component and handled by the component overload.
        disconnect(reason?.toComponent())
    }

    override fun disconnect(reason: Component?) {
        // A null reason kicks with the literal text "null". A player not on this server is not
        // kicked.
        sourcePlayer?.kick(reason ?: Component.text("null"))
    }

    override fun disconnect(reason: TranslatableMessage) {
        // The message is resolved in this player's language first.
        disconnect(networkManagerPlugin.getMessageComponent(language, reason))
    }

    override fun generateBanMessage(punishment: Punishment): Component {
        // The key comes from the punishment type, so TEMPBAN looks up "lang_tempban_response".
        val key = "lang_" + punishment.type.name.lowercase() + "_response"
        // A punishment type without a matching message key throws IllegalArgumentException, which
        // reaches the callers above.
        val disconnectMessage = Message.getMessageByKey(key) ?: throw IllegalArgumentException("Could not find $key message")
        // Placeholders are filled from the punishment's details for this player.
        return networkManager.getMessageComponent(this, disconnectMessage, Methods.getPunishmentPlaceholdersMapped(punishment, this))
    }

    override fun updateTabHeaderAndFooter() {
        // Nothing is sent when the player is not on this server.
        val bukkitPlayer = sourcePlayer ?: return
        try {
            val header = networkManager.getMessageComponent(this, Message.TABHEADER)
            val footer = networkManager.getMessageComponent(this, Message.TABFOOTER)
            bukkitPlayer.sendPlayerListHeaderAndFooter(header, footer)
        } catch (ex: Exception) {
            networkManager.logger.log(Level.WARNING, "&c|  &7Could not set tab_header for &c$name.", ex)
        }
    }

    /**
     * Bans and kicks send the player off this server; a report does nothing; anything else is
     * only told.
     */
    override fun executePunishmentActions(punishment: Punishment) {
        // Players not on this server are skipped entirely.
        if (sourcePlayer == null) return
        when (punishment.type) {
            // Network-wide (G-prefixed) and local bans and kicks are treated alike: the player is
            // kicked with the generated message.
            Punishment.Type.GBAN, Punishment.Type.GTEMPBAN, Punishment.Type.GIPBAN, Punishment.Type.GTEMPIPBAN, Punishment.Type.GKICK,
            Punishment.Type.BAN, Punishment.Type.TEMPBAN, Punishment.Type.IPBAN, Punishment.Type.TEMPIPBAN, Punishment.Type.KICK ->
                disconnect(generateBanMessage(punishment))
            Punishment.Type.REPORT -> return
            else -> sendMessage(generateBanMessage(punishment))
        }
    }

    /**
     * Delegates to the plugin's check, with its flag set to true.
     */
    override fun isPlayerOnline(): Boolean = networkManager.isPlayerOnline(uuid, true)

    /**
     * False when the player is not on this server.
     */
    override fun hasPermission(permission: String): Boolean = sourcePlayer?.hasPermission(permission) ?: false

    /**
     * This server's name while the player is on it.
     */
    override val server: String?
        get() = if (sourcePlayer != null) networkManager.serverName else null

    /**
     * The server name as plain text, or the OFFLINE message in the player's language.
     */
    override val serverDisplay: Component
        get() = server?.toComponent() ?: networkManager.getMessageComponent(language, Message.OFFLINE)
}
