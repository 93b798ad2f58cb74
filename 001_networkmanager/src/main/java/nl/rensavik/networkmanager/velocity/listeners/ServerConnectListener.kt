/*
 * Velocity proxy handlers that pick a player's first server at login, vet each server switch, and
 * set AFK state once a connection completes. The initial-server handler tries a forced-host group
 * or server first, then the login group when that is forced, and otherwise a random online server.
 * If none of these yields a server, the player is disconnected. The pre-connect handler checks
 * bans, then the server manager's online, version and access rules, then lockdown, and denies the
 * result where a check fails. Cached servers and values are fetched through the plugin's cache
 * manager on every access rather than held.
 */
package nl.rensavik.networkmanager.velocity.listeners

import com.velocitypowered.api.event.PostOrder
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent
import com.velocitypowered.api.event.player.ServerConnectedEvent
import com.velocitypowered.api.event.player.ServerPreConnectEvent
import com.velocitypowered.api.proxy.Player
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.modules.NMCachedValues
import kotlin.jvm.optionals.getOrNull
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.models.player.NMPlayer
import nl.rensavik.networkmanager.velocity.models.servers.NMCachedServers
import nl.rensavik.networkmanager.velocity.models.servers.NMServer

class ServerConnectListener(private val networkManager: NMVelocityPlugin) {

    /**
     * The getter reads the cache manager on each use, so a replaced cache object is seen at once.
     */
    private val cachedServers: NMCachedServers
        get() = networkManager.cacheManager.cachedServers

    private val cachedValues: NMCachedValues
        get() = networkManager.cacheManager.cachedValues

    @Subscribe
    fun onPlayerChooseInitialServer(event: PlayerChooseInitialServerEvent) {
        val proxiedPlayer = event.player
        // Players unknown to the plugin are left to Velocity's own initial-server choice, as are
        // all players when the module check below fails.
        val player = networkManager.getPlayer(proxiedPlayer.uniqueId) ?: return

        if (!cachedValues.getBoolean(Module.SERVERMANAGER)) return

        val loginGroup = cachedValues.getString(Setting.SERVERMANAGER_LOGINGROUP)
        val forcedHost = getForcedHost(proxiedPlayer)
        // A forced host takes precedence over the login group, so a host mapped to a group chooses
        // from that group even when FORCE_LOGINGROUP is on.
        val server = when {
            forcedHost is ServerGroup -> {
                networkManager.debug("forcedHost is ServerGroup")
                cachedServers.getServerFromGroup(player, forcedHost)
            }
            forcedHost is Server -> {
                networkManager.debug("forcedHost is Server")
                forcedHost
            }
            // If the login group name does not resolve, server stays null and the player is
            // disconnected below.
            cachedValues.getBoolean(Setting.SERVERMANAGER_FORCE_LOGINGROUP) ->
                cachedServers.getServerGroup(loginGroup)?.let {
                    cachedServers.getServerFromGroup(player, it)
                }
            else -> cachedServers.getRandomOnlineServer(player)
        }

        if (server == null) {
            // The initial server is cleared before the disconnect.
            event.setInitialServer(null)
            proxiedPlayer.disconnect(networkManager.getMessageComponent(player, Message.SERVER_LOGINSERVERS_OFFLINE))
            return
        }

        (server as NMServer).serverInfo.ifPresent { registeredServer ->
            networkManager.debug { "<red>|  <gray>Connecting ${proxiedPlayer.username} to ${server.serverName}..." }
            // Only runs when serverInfo is present; when it is empty, the event's initial server
            // is left as it was.
            event.setInitialServer(registeredServer)
            networkManager.debug { "<red>|  <gray>Connected ${proxiedPlayer.username} to ${server.serverName}" }
        }
    }

    @Subscribe
    fun onServerConnect(event: ServerPreConnectEvent) {
        val proxiedPlayer = event.player
        val player = networkManager.getPlayer(proxiedPlayer.uniqueId) ?: return

        val cachedAdditions = networkManager.cacheManager.cachedAdditions
        // Events whose result carries no target server are ignored entirely.
        val targetServer = event.result.server.getOrNull() ?: return

        val opPunishment = player.getServerActiveBan(targetServer.serverInfo.name)
        if (opPunishment.isPresent) {
            networkManager.debug { "<red>|  <gray>Player <red>${player.realName} <gray>tried to join ${targetServer.serverInfo.name} but has some type of Ban!" }
            val punishment = opPunishment.get()
            // A temporary ban that has passed its end is unbanned and the connection falls through
            // to the later checks. A permanent ban always denies.
            if (punishment.type.isTemp) {
                // Both sides are epoch milliseconds; an end equal to the current time still counts
                // as active.
                if (punishment.end >= System.currentTimeMillis()) {
                    player.sendMessage(player.generateBanMessage(punishment))
                    event.result = ServerPreConnectEvent.ServerResult.denied()
                    networkManager.debug { "<red>|  <gray>Player <red>${player.realName} <gray>tried to join ${targetServer.serverInfo.name} but has an Temporary Ban! ${!event.result.isAllowed}" }
                    return
                } else {
                    punishment.unban(null, null)
                }
            } else {
                player.sendMessage(player.generateBanMessage(punishment))
                event.result = ServerPreConnectEvent.ServerResult.denied()
                networkManager.debug { "<red>|  <gray>Player <red>${player.realName} <gray>tried to join ${targetServer.serverInfo.name} but has an Temporary Ban! ${!event.result.isAllowed}" }
                return
            }
        }

        if (cachedValues.getBoolean(Module.SERVERMANAGER)) {
            // A target not in the server cache returns from the whole method, so the lockdown
            // check below is also skipped for it.
            val server = cachedServers.getServer(targetServer.serverInfo.name) ?: return

            // The offline check applies only to players already on a server. A first connection
            // from login goes on to the version check.
            if (proxiedPlayer.currentServer.isPresent && !server.online) {
                Message.SERVER_OFFLINE.send(
                    player,
                    mapOf(
                        "server" to server.displayName,
                        "serverdisplayname" to server.displayName,
                        "servername" to server.serverName
                    )
                )
                event.result = ServerPreConnectEvent.ServerResult.denied()
                return
            }

            // A version mismatch denies without returning, so the access and lockdown checks still
            // run and can send a second message.
            if (!server.checkVersion(player)) {
                event.result = ServerPreConnectEvent.ServerResult.denied()
                Message.SERVER_INCORRECT_VERSION.send(
                    player,
                    mapOf(
                        "server" to server.displayName,
                        "serverdisplayname" to server.displayName,
                        "servername" to server.serverName,
                        "version" to server.allowedVersions.first()
                    )
                )
            }

            if (!server.canAccess(player)) {
                // A player already on a server gets a chat message. Otherwise the player is still
                // logging in and is disconnected with the same text.
                if (proxiedPlayer.currentServer.isPresent) {
                    Message.SERVER_RESTRICTED.send(
                        player,
                        mapOf(
                            "server" to server.displayName,
                            "serverdisplayname" to server.displayName,
                            "servername" to server.serverName
                        )
                    )
                } else {
                    proxiedPlayer.disconnect(
                        networkManager.getMessageComponent(player, Message.SERVER_RESTRICTED, mapOf(
                            "server" to server.displayName,
                            "serverdisplayname" to server.displayName,
                            "servername" to server.serverName
                        ))
                    )
                }
                event.result = ServerPreConnectEvent.ServerResult.denied()
                return
            }
        }

        // Lockdown entries are keyed by server name, and the value is cast to String for use as
        // the reason.
        if (cachedAdditions.lockdown.containsKey(targetServer.serverInfo.name)) {
            // Either permission is enough to pass a lockdown.
            if (!player.anyPermission("networkmanager.lockdown.bypass", "networkmanager.admin")) {
                event.result = ServerPreConnectEvent.ServerResult.denied()
                val reason = cachedAdditions.lockdown[targetServer.serverInfo.name] as String
                Message.LOCKDOWN_KICK.send(
                    player,
                    mapOf(
                        "servername" to targetServer.serverInfo.name,
                        "reason" to reason,
                    )
                )
                return
            }
        }
    }

    /**
     * PostOrder.LAST runs this after the other subscribers to the connected event.
     */
    @Subscribe(order = PostOrder.LAST)
    fun onServerConnectedLate(event: ServerConnectedEvent) {
        if (cachedValues.getBoolean(Module.SERVERMANAGER)) {
            // Only NMPlayer instances are handled, since the AFK calls live there.
            val player = networkManager.getPlayer(event.player.uniqueId) as? NMPlayer ?: return
            val server = cachedServers.getServer(event.server.serverInfo.name) ?: return
            // The group is looked up by the literal name "afkservers". Without it, AFK state is
            // not touched. Joining a member server calls joinAFK, and joining any other server
            // calls leaveAFK.
            val afkServerGroup = cachedServers.getServerGroup("afkservers")
            afkServerGroup?.let {
                if (it.serverIds.contains(server.id)) {
                    player.joinAFK()
                } else {
                    player.leaveAFK()
                }
            }
        }
    }

    // Returns the first ServerGroup or Server configured for the player's forced host, or null.
    private fun getForcedHost(proxiedPlayer: Player): Any? {
        // Velocity's forced-hosts config maps a host string to an ordered list of server names.
        val forcedHosts = networkManager.bootstrap.proxy.configuration.forcedHosts
        // Without a virtual host there is nothing to match, so no forced host applies.
        val hostString = proxiedPlayer.virtualHost.getOrNull()?.hostString ?: return null
        if (forcedHosts.containsKey(hostString)) {
            val forcedHostServers = forcedHosts[hostString] ?: return null
            // Names are tried in list order, each first as a group and then as a server, and the
            // first match returns. For a list of "lobby" and then "hub", where "lobby" matches
            // nothing, the result is hub's group or server.
            forcedHostServers.forEach {
                cachedServers.getServerGroup(it)?.let { serverGroup ->
                    return serverGroup
                }
                cachedServers.getServer(it)?.let { server ->
                    return server
                }
            }
        }
        return null
    }
}
