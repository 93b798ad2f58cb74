/*
 * Decides what happens when a player who had already connected is kicked from a backend server:
 * leave the kick alone, redirect them to a fallback server, or disconnect them. The handler reads
 * settings from the cached values, the loaded player from the cached players, and servers and
 * groups from the cached servers. It returns early at each gate that does not apply. Kicks whose
 * plain-text reason contains a configured exception, or equals the proxy-only kick message, keep
 * their default outcome. Otherwise a random eligible server from the fallback group becomes the
 * redirect target, and the player is disconnected when none qualifies.
 */
package nl.rensavik.networkmanager.velocity.listeners

import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.player.KickedFromServerEvent
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.models.servers.NMServerGroup
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.models.servers.NMServer
import kotlin.jvm.optionals.getOrNull

class KickListener(private val networkManager: NMVelocityPlugin) {

    @Subscribe
    fun onKickedFromServer(event: KickedFromServerEvent) {
        // Kicks that happen while the player is still connecting are left to the default outcome.
        if (event.kickedDuringServerConnect()) return

        val cachedValues = networkManager.cacheManager.cachedValues
        val cachedServers = networkManager.cacheManager.cachedServers

        if (!cachedValues.getBoolean(Setting.SERVERMANAGER_KICKMOVE)) return

        val proxiedPlayer = event.player
        networkManager.debug("&c|  &7ServerKickEvent ${proxiedPlayer.username}/${proxiedPlayer.uniqueId}. Cancelled: ${event.result.isAllowed.not()}")


        // A player whose cache entry is not loaded keeps the default kick outcome.
        val player = networkManager.cacheManager.cachedPlayers.getIfLoaded(proxiedPlayer.uniqueId) ?: return
        // The reason component is flattened to plain text so it can be matched by substring; when
        // the kick carries no reason, the exception and proxy-only checks are skipped.
        val kickReason = event.serverKickReason.map { PlainTextComponentSerializer.plainText().serialize(it) }.getOrNull()
        if (kickReason != null) {
            val exceptions = cachedValues.getString(Setting.SERVER_KICKREASON_EXCEPTIONS)
            // The exception setting is a single string split on ", ", so "Banned, Whitelist"
            // matches a reason containing either word, while "Banned,Whitelist" is treated as one
            // exception.
            if (exceptions.contains(", ")) {
                for (exception in exceptions.split(", ")) {
                    if (kickReason.contains(exception)) {
                        networkManager.debug("Real kick reason: $kickReason")
                        return
                    }
                }
            } else {
                // The emptiness check matters because every reason contains the empty string, so
                // an unset exception would otherwise swallow all kicks.
                if (exceptions.isNotEmpty() && kickReason.contains(exceptions)) {
                    networkManager.debug("Real kick reason: $kickReason")
                    return
                }
            }

            val proxyOnlyKick = PlainTextComponentSerializer.plainText().serialize(networkManager.getMessageComponent(player, Message.PROXY_ONLY_KICK))
            // The proxy-only message is compared only when the cached values contain a
            // "module_proxy_only" key.
            val ignoredKickReason = if (cachedValues.values.containsKey("module_proxy_only")) {
                proxyOnlyKick
            } else ""
            if (kickReason == ignoredKickReason) return
        }

        if (cachedValues.getBoolean(Module.SERVERMANAGER)) {
            // Kicks from a server that is not in the server cache are ignored.
            val kickedFromServer = cachedServers.getServer(event.server.serverInfo.name) ?: return

            val serverGroup = cachedServers.getServerGroup(cachedValues.getString(Setting.SERVERMANAGER_LOGINGROUP))
            if (serverGroup != null) {
                // A kick from a server in the login group is redirected only when the login and
                // fallback settings name the same group.
                if (serverGroup.serverIds.contains(kickedFromServer.id)) {
                    if (cachedValues.getString(Setting.SERVERMANAGER_LOGINGROUP) != cachedValues.getString(Setting.SERVERMANAGER_FALLBACKGROUP)) return
                }
            }

            val fallbackServerGroup = cachedServers.getServerGroup(cachedValues.getString(Setting.SERVERMANAGER_FALLBACKGROUP)) as NMServerGroup? ?: return
            // The group can list server ids yet resolve to no server objects, so the resolved list
            // is checked separately below.
            if (fallbackServerGroup.serverIds.isEmpty()) {
                networkManager.debug("No servers in servergroup ${fallbackServerGroup.groupName}")
                return
            }

            val fallbackServers = fallbackServerGroup.servers
            if (fallbackServers.isEmpty()) {
                networkManager.debug("No servers available in servergroup ${fallbackServerGroup.groupName}")
                return
            }

            // The kicked server is excluded, and each candidate must be online, registered,
            // accessible to the player and accept the player's version; one survivor is then
            // picked at random.
            val fallbackServer = fallbackServers.asSequence()
                .filterNot { it == kickedFromServer }
                .filter { it.online }
                .filter { it.registered }
                .filter { it.canAccess(player) }
                .filter { it.checkVersion(player) }
                .toHashSet().randomOrNull() as NMServer?

            if (fallbackServer == null) {
                // With no candidate, the kick becomes a disconnect using the login-servers-offline
                // message.
                event.result = KickedFromServerEvent.DisconnectPlayer.create(networkManager.getMessageComponent(player, Message.SERVER_LOGINSERVERS_OFFLINE))
                return
            }

            // When the player still has a current server and the chosen server's name equals the
            // kicking server's name, they are disconnected with the fallback-offline message,
            // which carries the server names and the reason.
            if (proxiedPlayer.currentServer.isPresent && event.server.serverInfo.name == fallbackServer.serverName) {
                proxiedPlayer.disconnect(
                    networkManager.getMessageComponent(
                        player,
                        Message.SERVER_FALLBACK_OFFLINE,
                        mapOf(
                            "server" to fallbackServer.displayName,
                            "servername" to fallbackServer.serverName,
                            "reason" to kickReason
                        )
                    )
                )
            } else {
                // The redirect is set only when the fallback server has a registered proxy server;
                // otherwise the event result is left unchanged.
                fallbackServer.serverInfo.ifPresent { registeredServer ->
                    event.result = KickedFromServerEvent.RedirectPlayer.create(registeredServer)
                    // The kick notice is sent only when the setting is enabled, and its reason may
                    // be null when the kick carried none.
                    if (cachedValues.getBoolean(Setting.SERVER_KICKMESSAGE)) {
                        Message.SERVER_KICK.send(
                            player,
                            mapOf(
                                "reason" to kickReason,
                                "kickedfrom" to event.server.serverInfo.name,
                                "fallbackserver" to registeredServer.serverInfo.name
                            )
                        )
                    }
                    networkManager.debug("\u00a7c|  \u00a7c${proxiedPlayer.username} &7Fellback to &c${registeredServer.serverInfo.name}")
                }
            }
        }
    }
}
