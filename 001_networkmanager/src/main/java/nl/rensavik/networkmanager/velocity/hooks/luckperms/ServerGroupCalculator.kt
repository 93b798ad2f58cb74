/*
 * Adds LuckPerms "server-group" contexts from the cached server data. calculate finds the backend
 * server the player is on and emits one value for each group that server belongs to.
 * estimatePotentialContexts offers every group name in the cache. Both read
 * cacheManager.cachedServers on every call, so results follow the cache as it is at that moment.
 */
package nl.rensavik.networkmanager.velocity.hooks.luckperms

import com.velocitypowered.api.proxy.Player

import net.luckperms.api.context.ContextCalculator
import net.luckperms.api.context.ContextConsumer
import net.luckperms.api.context.ContextSet
import net.luckperms.api.context.ImmutableContextSet

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import kotlin.jvm.optionals.getOrNull

class ServerGroupCalculator(private val networkManager: NetworkManagerPlugin) : ContextCalculator<Player> {
    private val serverGroupKey = "server-group"

    override fun calculate(target: Player, consumer: ContextConsumer) {
        val cachedServers = networkManager.cacheManager.cachedServers
        val currentServer = target.currentServer
        // A player not connected to any backend yet gets no server-group context.
        val serverName = currentServer.map { it.serverInfo.name }.getOrNull() ?: return
        val server = cachedServers.getServer(serverName)
        val targetServerGroups = server?.serverGroups
        // A server missing from the cache adds nothing.
        if (targetServerGroups != null) {
            val builder = ImmutableContextSet.builder()
            targetServerGroups.forEach { builder.add(serverGroupKey, it.groupName) }
            consumer.accept(builder.build())
        }
    }

    override fun estimatePotentialContexts(): ContextSet {
        val builder = ImmutableContextSet.builder()
        val cachedServers = networkManager.cacheManager.cachedServers
        cachedServers.serverGroups.keys.forEach { builder.add(serverGroupKey, it) }
        return builder.build()
    }
}
