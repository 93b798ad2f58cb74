/*
 * Rewrites the proxy's server-list ping reply. When the cached MOTD is enabled and returns an MOTD
 * for the player's version and host, the description, hover sample lines, favicon and version
 * label are replaced. The description prefers an MOTD from the forced-host server, or from a
 * random eligible server of a forced-host group. The maximum-player figure may then be overridden.
 * A single builder made from the original ping carries every change, and the event's ping is
 * rebuilt after each stage.
 */
package nl.rensavik.networkmanager.velocity.listeners

import com.velocitypowered.api.event.EventTask
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.proxy.ProxyPingEvent
import com.velocitypowered.api.proxy.InboundConnection
import com.velocitypowered.api.proxy.server.ServerPing
import com.velocitypowered.api.util.Favicon

import java.util.UUID

import kotlin.jvm.optionals.getOrNull

import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
import nl.rensavik.networkmanager.api.utils.ProtocolVersion
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.toLegacy
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.models.motd.CachedMotd

class PingListener(private val networkManager: NMVelocityPlugin) {
    /**
     * Characters accepted after an '&' for conversion by getColoredString; upper and lower case
     * letters are both listed, and the letter is lowercased when converted.
     */
    private val allCodes = "0123456789AaBbCcDdEeFfKkLlMmNnOoRr"

    @Subscribe
    fun onPing(event: ProxyPingEvent): EventTask = EventTask.async { handle(event) }

    private fun handle(event: ProxyPingEvent) {
        val connection = event.connection
        val ping = event.ping
        val builder = ping.asBuilder()

        // Null when the client sent no virtual host; then no forced host can match and getMotd
        // receives null.
        val hostName = connection.virtualHost.getOrNull()?.hostString
        val playerVersion = connection.protocolVersion.versionIntroducedIn

        val cachedMotd = networkManager.cacheManager.cachedMotd as CachedMotd
        val cachedValues = networkManager.cacheManager.cachedValues

        if (cachedMotd.isEnabled) {
            cachedMotd.getMotd(playerVersion, hostName)?.let { motd ->
                val serverObject = connection.getForcedHost()
                val serverMotd = getServerMotd(connection, serverObject)
                // A server or group MOTD wins over the cached message; a null or empty one falls
                // back to motd.message.
                val motdString = if (serverMotd.isNullOrEmpty()) motd.message else serverMotd
                val placeholders = mapOf(
                    "player_version" to playerVersion,
                    "host_name" to hostName
                )
                val motdComponent = motdString.parse(placeholders)
                builder.description(motdComponent)

                val playerHover = motd.description
                // The hover list is replaced only when the original ping reports players.
                if (ping.players.isPresent && playerHover.isNotEmpty()) {
                    // The first separator found wins, so a text that mixes separators is split on
                    // only one of them; for example "A<br>B" gives two sample lines, "A" and "B".
                    val lineSeparator = when {
                        playerHover.contains("%newline%") -> "%newline%"
                        playerHover.contains("{newline}") -> "{newline}"
                        playerHover.contains("<br>") -> "<br>"
                        else -> null
                    }

                    // Without a separator, the whole hover text becomes a single sample entry.
                    if (lineSeparator == null) {
                        val players = arrayOf(
                            ServerPing.SamplePlayer(
                                playerHover.parse(null, placeholders).toLegacy().getColoredString(),
                                UUID.fromString("0-0-0-0-0")
                            )
                        )
                        builder.samplePlayers(*players)
                    } else {
                        val playerInfo = ArrayList<ServerPing.SamplePlayer>()
                        for (line in playerHover.split(lineSeparator)) {
                            playerInfo.add(
                                ServerPing.SamplePlayer(
                                    line.parse(null, placeholders).toLegacy().getColoredString(),
                                    UUID.fromString("0-0-0-0-0")
                                )
                            )
                        }
                        val players = playerInfo.toTypedArray()
                        builder.samplePlayers(*players)
                    }
                }

                if (motd.favicon != null) {
                    builder.favicon(motd.favicon as Favicon)
                }

                if (motd.customVersion.isNotEmpty()) {
                    val versionString = motd.customVersion.parse(null, placeholders).toLegacy().getColoredString()
                    builder.version(
                        ServerPing.Version(
                            0,
                            versionString
                        )
                    )
                }

                // Built here so the MOTD is applied even when the max-player stage below is
                // skipped.
                event.ping = builder.build()
            }
        }

        // This stage uses the same builder, so the rebuild that follows also keeps the MOTD
        // changes made above.
        if (cachedValues.getBoolean(Module.MAXPLAYERS)) {
            if (cachedValues.getBoolean(Setting.MAXPLAYERS_ONEMORE_PLAYER)) {
                val premiumVanishHook = networkManager.pluginHookManager.premiumVanishHook.getOrNull()
                if (premiumVanishHook != null && premiumVanishHook.isEnabled) {
                    // The vanish hook's count is used when the hook is enabled; for example, 42
                    // counted players gives a shown maximum of 43, one above the current count.
                    builder.maximumPlayers(premiumVanishHook.getBungeePlayerCount() + 1)
                } else {
                    builder.maximumPlayers(networkManager.onlinePlayersCount + 1)
                }
            } else {
                builder.maximumPlayers(cachedValues.getInteger(Setting.MAXPLAYERS_AMOUNT))
            }
            event.ping = builder.build()
        }
    }

    private fun InboundConnection.getForcedHost(): Any? {
        if (virtualHost.isPresent) {
            val forcedHosts = networkManager.bootstrap.proxy.configuration.forcedHosts
            // Forced hosts map a host name to a list of names. Only the first entry is looked up,
            // first as a server group and then as a server.
            val groupName = forcedHosts[virtualHost.get().hostString] ?: return null
            val cachedData = networkManager.cacheManager.cachedServers
            return cachedData.getServerGroup(groupName[0]) ?: cachedData.getServer(groupName[0])
        }
        return null
    }

    private fun getServerMotd(connection: InboundConnection, serverObject: Any?): String? {
        return when (serverObject) {
            is Server -> serverObject.motd
            is ServerGroup -> {
                val cachedData = networkManager.cacheManager.cachedServers
                // Server ids with no cached server are dropped without notice.
                val servers = serverObject.serverIds.mapNotNull { serverId -> cachedData.getServer(serverId) }
                if (servers.isEmpty()) {
                    networkManager.debug("No servers available in servergroup " + serverObject.groupName)
                    return null
                }
                val onlineServers = servers.asSequence()
                    .filter { it.online }
                    .filter { it.registered }
                    .filter { server ->
                        val allowedVersions = server.allowedVersions
                        if (allowedVersions.isEmpty()) {
                            true
                        } else {
                            // A server with no allowed versions accepts every client; otherwise
                            // one of its listed versions must map to the client's protocol number.
                            allowedVersions.any { version -> ProtocolVersion.getProtocolVersion(version) == connection.protocolVersion.protocol }
                        }
                    }
                    .toList()
                // Null when no server passes the filters, which makes handle use the cached
                // message instead.
                onlineServers.randomOrNull()?.motd
            }
            else -> null
        }
    }

    // Turns '&' colour codes into section-sign colour codes.
    private fun String.getColoredString(): String {
        val b = this.toCharArray()
        // The loop stops one before the end so that b[i + 1] stays in range; a trailing '&' is
        // left unchanged, and an empty string gives an empty range.
        for (i in 0 until b.size - 1) {
            if (b[i].code == '&'.code && allCodes.indexOf(b[i + 1]) > -1) {
                b[i] = 167.toChar()
                // For example, "&AHi" becomes the character with code 167 followed by "aHi".
                b[i + 1] = b[i + 1].lowercaseChar()
            }
        }
        return String(b)
    }
}
