/*
 * Pings every registered server on a repeating async schedule and keeps each server's online flag
 * in the cached server list in step with the ping result. On each change it posts a
 * ServerStatusChangeEvent and sends a chat alert to subscribed staff. The repeat interval is read
 * from the status-check setting only when start runs, so a changed setting takes effect only after
 * stop and then start.
 */
package nl.rensavik.networkmanager.common_proxy.tasks

import net.kyori.adventure.text.event.ClickEvent
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.ServerStatusChangeEvent
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.servers.NMServerPing
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.utils.toComponent
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.modules.NMCachedServersBase

class ServerTask(private val networkManager: NetworkManagerPlugin) : Runnable {
    private var taskId = -1

    /**
     * The getter is read on every access, so run always sees the cacheManager's current server
     * cache. The cast throws if the cache is of another type.
     */
    private val cachedServers: NMCachedServersBase
        get() = networkManager.cacheManager.cachedServers as NMCachedServersBase

    fun start() {
        if (taskId != -1) return
        taskId = networkManager.scheduler
            .runRepeatingAsync(this, 1, networkManager.cacheManager.cachedValues.getInteger(Setting.SERVERMANAGER_STATUS_CHECK_INTERVAL))
        networkManager.debug("Started ServerTask")
    }

    fun stop() {
        if (taskId != -1) {
            networkManager.scheduler.stopRepeating(taskId)
            taskId = -1
        }
    }

    override fun run() {
        // Nothing is pinged while the cache is reloading or holds no servers, and the Redis copy
        // is left untouched in that case too.
        if (cachedServers.isReloading || cachedServers.servers.isEmpty()) return
        cachedServers.getServers({ it.registered }).forEach { server ->
            val future = server.ping()
            // This callback runs when the ping finishes. cacheServersToRedis below is called right
            // after all pings are started and does not wait for these callbacks.
            future.whenComplete { serverPing: NMServerPing?, exception: Throwable? ->
                val status = serverPing != null && exception == null

                // The block runs only when the status changes. For example, a server marked online
                // whose ping throws gives status false. It is then set offline, the event is
                // posted and staff are notified once, and later failed pings change nothing.
                if ((status && !server.online) || (!status && server.online)) {
                    val response = cachedServers.setServerOnlineBase(server.serverName, status)
                    networkManager.debug(response.response)
                    networkManager.eventBus.post(ServerStatusChangeEvent(server, status))
                    notify(server, status)
                }

                // lastSeen is updated only on a successful ping. A null result without an
                // exception counts as offline but is never logged.
                if (status) {
                    server.lastSeen = System.currentTimeMillis()
                } else if (exception != null && cachedServers.debug) {
                    networkManager.logger.info("[ServerManager]: Ping result of " + server.serverName + " - " + exception.message)
                }
            }
        }
        cachedServers.cacheServersToRedis()
        networkManager.debug { "<red>|  <gray>Executed the ServerTask!" }
    }

    private fun notify(server: Server, online: Boolean) {
        var serverDisplayName = server.displayName()
        var serverName = server.serverName.toComponent()

        if (online) {
            // Only a server that has come online gets a click action, which runs /server with its
            // name.
            val clickCommand = ClickEvent.runCommand("/server " + server.serverName)

            serverDisplayName = serverDisplayName.clickEvent(clickCommand)
            serverName = serverName.clickEvent(clickCommand)
        }

        // Recipients must be online, must have notifications turned on and must hold at least one
        // of the two permissions.
        val players: List<Player> = networkManager.cacheManager.cachedPlayers.players.values
            .asSequence()
            .filter { it.isOnline }
            .filter { it.playerSettings.isNotify }
            .filter { it.anyPermission("networkmanager.serverstatus.notify", "networkmanager.admin") }
            .toList()

        players.forEach { player: Player ->
            val replacements = mapOf(
                "server" to serverDisplayName,
                "servername" to serverName,
                "status" to networkManager.getMessageComponent(player.language, if (online) Message.ONLINE else Message.OFFLINE)
            )

            player.sendMessage(Message.SERVER_STATUS_ALERT, replacements)
        }
    }
}
