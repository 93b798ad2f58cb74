/*
 * Clears chat for players on a proxy, either for one server or for everyone. The display name in
 * the notice comes from the server cache when the SERVERMANAGER flag is true; otherwise the raw
 * server id is used. Chat is cleared by sending reset lines before the notice.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.ClearChatActionData

class ClearChatMessageHandler(private val networkManager: NetworkManagerPlugin) : MessagingHandler<ClearChatActionData>() {
    override fun getResultType(): Class<ClearChatActionData> = ClearChatActionData::class.java

    override fun handle(data: ClearChatActionData) {
        if (!networkManager.platformType.isProxy) return
        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        val (executor, server) = data
        var serverDisplayName: String = server
        if (networkManager.cacheManager.cachedValues.getBoolean(Module.SERVERMANAGER)) {
            // If the server is not cached, the elvis operator falls back to the raw id.
            serverDisplayName =
                networkManager.cacheManager.cachedServers.getServer(server)?.displayName ?: server
        }
        // An empty id, or 'global'/'g' in any case (e.g. 'G'), takes the global branch; any other
        // id is matched case-insensitively against each player's server.
        if (server.isNotEmpty() && !server.equals("global", ignoreCase = true) && !server.equals("g", ignoreCase = true)) {
            cachedPlayers.players.values.asSequence()
                .filter { p -> p.server.equals(data.server, ignoreCase = true) }
                .filterNot { it.hasPermission("networkmanager.clearchat.bypass") }
                .forEach {
                    // 0..99 is inclusive, so each player receives 100 lines.
                    for (i in 0..99) {
                        it.sendMessage("&r")
                    }
                    Message.CLEARCHAT_SERVER.send(
                        it, mapOf(
                            "playername" to executor,
                            "server" to parse(serverDisplayName),
                            "servername" to server,
                            "server_display_name" to parse(serverDisplayName)
                        )
                    )
                }
        } else {
            cachedPlayers.players.values.forEach { player ->
                if (!player.hasPermission("networkmanager.clearchat.bypass")) {
                    for (i in 0..99) {
                        player.sendMessage("&r")
                    }
                }
                // Here bypass holders still get the global notice; only their blank lines are
                // skipped.
                Message.CLEARCHAT_GLOBAL.send(player, mapOf("playername" to executor))
            }
        }
    }
}
