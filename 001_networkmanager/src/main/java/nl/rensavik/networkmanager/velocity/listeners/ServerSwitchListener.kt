/*
 * Reacts to players moving between backend servers on the proxy. The early handler works only for
 * players already in the player cache: it refreshes their tab header and footer when that module
 * is on, turns off party chat for players lacking the partychat permission, then reposts the move
 * on the plugin's own event bus with cached server objects. A second, late, asynchronous handler
 * asks the scheduler to refresh the server cache after a delay of 1.
 */
package nl.rensavik.networkmanager.velocity.listeners

import com.velocitypowered.api.event.PostOrder
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.player.ServerConnectedEvent
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import kotlin.jvm.optionals.getOrNull
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin

class ServerSwitchListener(private val networkManager: NMVelocityPlugin) {
    @Subscribe
    fun onServerConnected(event: ServerConnectedEvent) {
        val cacheManager = networkManager.cacheManager
        val cachedPlayers = cacheManager.cachedPlayers
        val cachedServers = cacheManager.cachedServers

        val nmPlayer = cachedPlayers.getIfLoaded(event.player.uniqueId) ?: return
        if (cacheManager.cachedValues.getBoolean(Module.TABHEADER)) nmPlayer.updateTabHeaderAndFooter()

        // The message is sent only when party chat was actually on, so a player without the
        // permission is not told again on every switch.
        if (!nmPlayer.hasPermission("networkmanager.command.partychat")) {
            if (nmPlayer.playerSettings.partyChat) {
                nmPlayer.playerSettings.partyChat = false
                Message.PARTY_CHAT_DISABLED.send(nmPlayer)
            }
        }

        // The bus event is posted only when the new server is in the server cache; a previous
        // server missing from the cache becomes null rather than stopping the post.
        val server = cachedServers.getServer(event.server.serverInfo.name) ?: return
        val previousServer = event.previousServer.getOrNull()?.let {
            cachedServers.getServer(it.serverInfo.name)
        }
        networkManager.eventBus.post(
            nl.rensavik.networkmanager.api.event.events.player.ServerConnectedEvent(nmPlayer, server, previousServer, true)
        )
    }

    @Subscribe(order = PostOrder.LATE, async = true)
    fun onServerConnectedLate(event: ServerConnectedEvent) {
        val cacheManager = networkManager.cacheManager
        val cachedServers = cacheManager.cachedServers
        networkManager.scheduler.runDelayed({
            cachedServers.updateServerCache()
        }, 1L)
    }
}
