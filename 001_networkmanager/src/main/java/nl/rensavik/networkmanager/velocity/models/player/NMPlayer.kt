/*
 * Wraps a network player for the Velocity proxy: messages, sounds, connections and punishments go
 * through the live proxy Player, which getSourcePlayer looks up by UUID on every call. When the
 * player is not on this proxy, that lookup gives null and most actions quietly do nothing. Server
 * moves build a Velocity connection request, and callers learn the result through callbacks that
 * turn any reason component into a Throwable. openSession must run before closeSession, which only
 * stamps an end time on the session openSession created. Punishments are dispatched by type: each
 * one either disconnects the player, moves them to another server or only sends them a message.
 */
package nl.rensavik.networkmanager.velocity.models.player

import com.velocitypowered.api.proxy.Player
import com.velocitypowered.api.proxy.ServerConnection
import com.velocitypowered.api.proxy.server.RegisteredServer
import java.util.Optional
import java.util.UUID
import java.util.logging.Level
import kotlin.jvm.optionals.getOrNull
import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethodType
import nl.rensavik.networkmanager.api.utils.Sound
import nl.rensavik.networkmanager.api.utils.toComponent
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.toComponent
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.messaging.data.PlayerPlaySoundData
import nl.rensavik.networkmanager.common.messaging.handlers.PlaySoundMessageHandler
import nl.rensavik.networkmanager.common.models.player.PlayerBase
import nl.rensavik.networkmanager.common.models.sessions.NMPlayerSession
import nl.rensavik.networkmanager.common.utils.Methods
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.models.servers.NMServer

class NMPlayer(networkManager: NMVelocityPlugin, uuid: UUID, name: String) : PlayerBase(networkManager, uuid, name) {
    /**
     * Typed as NMVelocityPlugin; bootstrap, scheduler, cacheManager and the messaging service
     * manager are all reached through it.
     */
    val networkManager = networkManager

    /**
     * Set only by openSession; closeSession checks isInitialized because a session may never have
     * been opened.
     */
    private lateinit var playerSession: NMPlayerSession

    /**
     * Empty when the player is not connected to this proxy: with RedisBungee a player online on
     * another proxy counts as online, and what is sent to it here goes nowhere.
     */
    override val audience: Audience
        get() = getSourcePlayer() ?: Audience.empty()

    /**
     * A null message is ignored, and %newline% and %pluginprefix% are replaced after the string
     * becomes a component.
     */
    override fun sendMessage(message: String?) {
        if (message == null) return
        getSourcePlayer()?.sendMessage(message.toComponent(true)
                .replaceText { it.matchLiteral("%newline%").replacement(Component.newline()) }
                .replaceText { it.matchLiteral("%pluginprefix%").replacement(networkManagerPlugin.getMessageComponent(language, Message.PLUGIN_PREFIX)) })
    }

    /**
     * Shows the bar now, schedules a clear after duration, and schedules re-sends every 2 units
     * before that. For example, duration 7 schedules the clear at 7 and re-sends at 5, 3 and 1. A
     * negative duration schedules nothing, so the bar is neither cleared nor refreshed here.
     */
    override fun sendActionBar(message: String, duration: Int) {
        var uDuration = duration
        sendActionBar(message)
        if (uDuration >= 0) {
            networkManager.scheduler.runDelayed({ sendActionBar("") }, uDuration.toLong())
        }

        while (uDuration > 2) {
            uDuration -= 2
            networkManager.scheduler.runDelayed({ sendActionBar(message) }, uDuration.toLong())
        }
    }

    override fun sendActionBar(translatableMessage: TranslatableMessage) {
        sendActionBar(networkManagerPlugin.getMessageComponent(language, translatableMessage))
    }

    /**
     * Computed once, when the object is built, from the nickname component if there is one, else
     * from the plain name.
     */
    override var displayName: Component = nickNameComponent ?: name.toComponent()


    override val ping: Int get() {
        // Gives 0 when the player is not on this proxy.
        return getSourcePlayer()?.ping?.toInt() ?: 0
    }

    override fun isOnlineMode(): Boolean {
        return getSourcePlayer()?.isOnlineMode ?: false
    }

    /**
     * The sound is not played locally: it is published through the messaging service as
     * PlayerPlaySoundData, and nothing is sent when no service is present or the player is
     * offline.
     */
    override fun playSound(sound: Sound) {
        if (!isPlayerOnline()) return
        if (networkManager.messagingServiceManager.hasService()) {
            val handler = networkManager.messagingServiceManager.getHandler(PlaySoundMessageHandler::class)
            handler.send(PlayerPlaySoundData(uuid, sound.name))
        }
    }

    override fun playSound(sound: String) {
        if (!isPlayerOnline()) return
        if (networkManager.messagingServiceManager.hasService()) {
            val handler = networkManager.messagingServiceManager.getHandler(PlaySoundMessageHandler::class)
            handler.send(PlayerPlaySoundData(uuid, sound))
        }
    }

    /**
     * Only NMServer targets with a present serverInfo are connected; anything else is ignored, and
     * no result is reported.
     */
    override fun connect(server: Server) {
        if (server is NMServer) {
            val serverInfo = server.serverInfo
            if (serverInfo.isPresent) {
                val serverData = serverInfo.get()
                getSourcePlayer()?.createConnectionRequest(serverData)?.connect()
            }
        }
    }

    /**
     * An unknown server name reports (false, null) at once. If the player is not on this proxy,
     * the callback is never called.
     */
    override fun connectToServer(serverName: String, callback: (Boolean, Throwable?) -> Unit) {
        val optionalRegisteredServer = networkManager.bootstrap.proxy.getServer(serverName)
        if (optionalRegisteredServer.isEmpty) {
            callback(false, null)
            return
        }

        val registeredServer = optionalRegisteredServer.get()
        getSourcePlayer()?.createConnectionRequest(registeredServer)?.connect()?.thenAccept { result ->
            val throwable = if (result.reasonComponent.isPresent) {
                val reasonComponent = result.reasonComponent.get()
                Throwable((reasonComponent as? TextComponent)?.content() ?: reasonComponent.toString())
            } else null
            callback(result.isSuccessful, throwable)
        }
    }

    /**
     * Same as connect(server) but reports the result. The callback runs only when an NMServer with
     * serverInfo gets a connection attempt.
     */
    fun connect(server: Server, callback: (Boolean, Throwable?) -> Unit) {
        if (server is NMServer) {
            val serverInfo = server.serverInfo
            if (serverInfo.isPresent) {
                val serverData = serverInfo.get()
                getSourcePlayer()?.createConnectionRequest(serverData)?.connect()?.thenAccept { result ->
                    val throwable = if (result.reasonComponent.isPresent) {
                        val reasonComponent = result.reasonComponent.get()
                        Throwable((reasonComponent as? TextComponent)?.content() ?: reasonComponent.toString())
                    } else null
                    callback(result.isSuccessful, throwable)
                }
            }
        }
    }

    override fun connect(serverGroup: ServerGroup, callback: (Boolean, Server, Throwable?) -> Unit) {
        this.connect(serverGroup, serverGroup.balanceMethodType, callback)
    }

    override fun connect(serverGroup: ServerGroup, balanceMethodType: BalanceMethodType, callback: (Boolean, Server, Throwable?) -> Unit) {
        // The cached server list picks a target in the group using the given balance method; null
        // means no server fits.
        val server: Server? = networkManager.cacheManager.cachedServers.getServerFromGroup(this, serverGroup, balanceMethodType)

        if (server == null) {
            // This message is a literal parsed string, not a translatable Message key.
            sendMessage(("<gray>Could not find a suitable server in the server group " + serverGroup.groupName + "!").parse())
            networkManager.debug("Attempted to send $name to server group ${serverGroup.groupName} but there are no available servers.")
            return
        }

        // Four keys are registered so message templates can use any of these placeholder
        // spellings; three of them map to the same display name.
        val serverPlaceholders = mapOf(
                "servername" to server.serverName,
                "serverdisplayname" to server.displayName(),
                "server" to server.displayName(),
                "server_display_name" to server.displayName()
        )

        // Compared by name: if the player is already on the chosen server, no connection is made
        // and the callback is not called.
        if (this.server == server.serverName) {
            sendMessage(Message.SERVER_ALREADY_CONNECTED, serverPlaceholders)
            return
        } else {
            sendMessage(Message.SERVER_CONNECTING, serverPlaceholders)
        }

        // If the server is not an NMServer, or has no serverInfo, the callback is never called,
        // although the connecting message was already sent.
        if (server is NMServer) {
            val serverInfo = server.serverInfo
            serverInfo.ifPresent { registeredServer: RegisteredServer ->
                getSourcePlayer()
                        ?.createConnectionRequest(registeredServer)
                        ?.connect()
                        ?.thenAccept { result ->
                            val throwable = if (result.reasonComponent.isPresent) {
                                val reasonComponent = result.reasonComponent.get()
                                Throwable((reasonComponent as? TextComponent)?.content() ?: reasonComponent.toString())
                            } else null
                            callback(result.isSuccessful, server, throwable)
                        }
            }
        }
    }

    /**
     * Records the UUID, start time, protocol and IP. The live player's protocol is preferred, with
     * the stored protocolVersion used when the player is not on this proxy. The session is then
     * added to the shared session cache.
     */
    fun openSession() {
        playerSession = NMPlayerSession(
                uuid, System.currentTimeMillis(), getSourcePlayer()?.protocolVersion?.protocol ?: protocolVersion.protocol, ip
        )
        networkManager.debug("&c|  &7Opening player session for: $name $playerSession")
        val cachedSessions = networkManager.cacheManager.cachedSessions
        cachedSessions.addSession(playerSession)
        networkManager.debug("&c|  &7Amount of sessions: " + cachedSessions.sessions.size)
    }

    /**
     * Only the end time is set; this method does not remove the session from cachedSessions.
     */
    fun closeSession() {
        if (!::playerSession.isInitialized) {
            networkManager.debug("Could not close player session of $name. Reason: null")
            return
        }

        networkManager.debug("playerSession is $playerSession")
        playerSession.setEnd(System.currentTimeMillis())
        networkManager.debug("&c|  &7Closing player session for: $realName $playerSession")
    }

    @Deprecated("Use Components instead of Strings.")
    override fun disconnect(reason: String?) {
        // A null reason still disconnects, with the literal text "null" as the reason.
        if (reason == null) {
            getSourcePlayer()?.disconnect(Component.text("null"))
            return
        }
        getSourcePlayer()?.disconnect(reason.toComponent())
    }

    override fun disconnect(reason: Component?) {
        if (reason == null) {
            getSourcePlayer()?.disconnect(Component.text("null"))
            return
        }
        getSourcePlayer()?.disconnect(reason)
    }

    override fun disconnect(reason: TranslatableMessage) {
        disconnect(networkManagerPlugin.getMessageComponent(language, reason))
    }

    /**
     * Builds the message key from the punishment type, so BAN gives "lang_ban_response". A type
     * with no such message throws IllegalArgumentException.
     */
    override fun generateBanMessage(punishment: Punishment): Component {
        val key = "lang_" + punishment.type.name.lowercase() + "_response"
        val disconnectMessage = Message.getMessageByKey(key) ?: throw IllegalArgumentException("Could not find $key message")
        return networkManager.getMessageComponent(this, disconnectMessage, Methods.getPunishmentPlaceholdersMapped(punishment, this))
    }

    override fun updateTabHeaderAndFooter() {
        // Returns at once when the player is not on this proxy; failures while building the header
        // or footer are logged, not thrown.
        val proxiedPlayer = getSourcePlayer() ?: return

        try {
            val header = networkManager.getMessageComponent(this, Message.TABHEADER)
            val footer = networkManager.getMessageComponent(this, Message.TABFOOTER)

            proxiedPlayer.sendPlayerListHeaderAndFooter(header, footer)
        } catch (ex: Exception) {
            networkManager.logger.log(Level.WARNING, "&c|  &7Could not set tab_header for &c$name.", ex)
        }
    }

    override fun executePunishmentActions(punishment: Punishment) {
        val type = punishment.type
        // A player who is not on this proxy gets nothing at all. generateBanMessage runs before
        // the type checks, so every type needs its response message to exist.
        val proxiedPlayer = getSourcePlayer() ?: return
        val disconnectMessage = generateBanMessage(punishment)
        // Global types (names starting with G) always remove the player from the whole proxy.
        if (type == Punishment.Type.GBAN || type == Punishment.Type.GTEMPBAN || type == Punishment.Type.GIPBAN || type == Punishment.Type.GTEMPIPBAN || type == Punishment.Type.GKICK) {
            disconnect(disconnectMessage)
            return
        }
        // Server-level types try to move the player off their current server and disconnect only
        // when no move is possible.
        if (type == Punishment.Type.BAN || type == Punishment.Type.TEMPBAN || type == Punishment.Type.IPBAN || type == Punishment.Type.TEMPIPBAN || type == Punishment.Type.KICK) {
            val server: Optional<ServerConnection> = proxiedPlayer.currentServer
            // The first entry of allServers is treated as the default server here.
            val defaultServer = networkManager.bootstrap.proxy.allServers.firstOrNull()
            // A player with no current server, or one already on the default server, has nowhere
            // to be moved and is disconnected.
            if (server.isEmpty) {
                disconnect(disconnectMessage)
                return
            }
            if (server.get().serverInfo.name.equals(defaultServer?.serverInfo?.name, true)) {
                disconnect(disconnectMessage)
                return
            }

            // With the server manager module on, group settings decide the target; otherwise the
            // player is sent to the default server.
            if (networkManager.cacheManager.cachedValues.getBoolean(Module.SERVERMANAGER)) {
                val cachedServers = networkManager.cacheManager.cachedServers
                val cachedValues = networkManager.cacheManager.cachedValues
                val kickedServerName = server.get().serverInfo.name
                // A current server missing from the cache ends the handling with no further
                // action.
                val kickedFrom = cachedServers.getServer(kickedServerName) ?: return
                val loginGroup = cachedServers.getServerGroup(cachedValues.getString(Setting.SERVERMANAGER_LOGINGROUP))
                // Being punished on a login-group server means no fallback is tried, and the
                // player is disconnected.
                if (loginGroup != null && loginGroup.serverIds.contains(kickedFrom.id)) {
                    disconnect(disconnectMessage)
                    return
                }

                // If the fallback-group setting names no known group, nothing further happens and
                // the player stays connected.
                if (cachedServers.serverGroups.containsKey(cachedValues.getString(Setting.SERVERMANAGER_FALLBACKGROUP))) {
                    val serverGroup = cachedServers.getServerGroup(cachedValues.getString(Setting.SERVERMANAGER_FALLBACKGROUP)) ?: return
                    // Keeps only servers that are online, registered and accessible to this
                    // player. The version check applies only when the server lists allowed
                    // versions.
                    val availableServers = serverGroup.serverIds.mapNotNull { cachedServers.getServer(it) }.filter { it.online && it.registered && it.canAccess(this) && if (it.allowedVersions.isNotEmpty()) it.checkVersion(this) else true }
                    if (availableServers.isEmpty()) {
                        disconnect(disconnectMessage)
                        return
                    }

                    // The target is picked at random, so it may be the server the player was
                    // punished on; in that case the player is disconnected instead.
                    val moveTo = availableServers.random()
                    if (kickedServerName == moveTo.serverName) {
                        disconnect(disconnectMessage)
                        return
                    }

                    // The punishment message is shown only after a successful move; a failed move
                    // leaves the player where they are, with no message.
                    connect(moveTo) { success: Boolean, throwable: Throwable? ->
                        if (success) {
                            sendMessage(disconnectMessage)
                        }
                    }
                }
                return
            } else {
                defaultServer?.let {
                    // The message is sent whatever the connection result is.
                    proxiedPlayer.createConnectionRequest(it).connect().thenAccept { result -> sendMessage(disconnectMessage) }
                } ?: run {
                    networkManager.logger.warning("Player got kicked from the network because we couldn't move him to the default server because the default server is invalid!")
                    disconnect(disconnectMessage)
                }
            }
            return
        }
        // REPORT does nothing; any other type, such as a warning or mute, is only shown to the
        // player as a message.
        if (type == Punishment.Type.REPORT) {
            return
        } else {
            sendMessage(disconnectMessage)
        }
    }

    override fun isPlayerOnline(): Boolean {
        // The second argument is true; its meaning is defined by the plugin's isPlayerOnline.
        return networkManager.isPlayerOnline(uuid, true)
    }

    override fun hasPermission(permission: String): Boolean {
        return getSourcePlayer()?.hasPermission(permission) ?: false
    }

    override val server: String? get() {
        // Under RedisBungee the server is read from the shared API, so it can name a server behind
        // another proxy; otherwise it is read from this proxy's live player.
        return if (networkManager.isRedisBungee) {
            networkManager.redisBungeeAPI.getServerNameFor(uuid)
        } else {
            val player = getSourcePlayer()
            player?.currentServer?.getOrNull()?.serverInfo?.name
        }
    }

    /**
     * Tries the server manager's display name first, then the raw server name, then the translated
     * OFFLINE message when no server is known.
     */
    override val serverDisplay: Component get() {
        val serverName = server
        if (serverName != null) {
            if (networkManager.cacheManager.cachedValues.getBoolean(Module.SERVERMANAGER)) {
                val cachedServers = networkManager.cacheManager.cachedServers
                val server = cachedServers.getServer(serverName)
                if (server != null) {
                    return server.displayName.parse()
                }
            }
        }

        serverName?.toComponent()?.let { return it }

        return networkManager.getMessageComponent(language, Message.OFFLINE)
    }

    /**
     * Looked up on every call rather than cached, so it follows the player's current presence on
     * this proxy and is null when they are absent.
     */
    fun getSourcePlayer(): Player? = networkManager.bootstrap.proxy.getPlayer(uuid).getOrNull()
}
