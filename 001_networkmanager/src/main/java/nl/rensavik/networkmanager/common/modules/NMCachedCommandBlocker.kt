/*
 * Caches blocked-command records keyed by command text and matches player input against them.
 * reload syncs the shared concurrent map from storage. containsCommand and filterBlockedCommands
 * both read that map under the same rules: the entry is enabled, its command is non-blank, it has
 * a pattern, the player has no bypass permission, and any server restriction is met.
 */
package nl.rensavik.networkmanager.common.modules

import java.util.concurrent.ConcurrentHashMap
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedCommandBlocker
import nl.rensavik.networkmanager.api.models.commandblocker.BlockedCommand
import nl.rensavik.networkmanager.api.models.player.Player

class NMCachedCommandBlocker(private val networkManager: NetworkManagerPlugin) : CacheModule(ModuleName.COMMANDBLOCKER), CachedCommandBlocker {
    override val blockedCommands: MutableMap<String, BlockedCommand> = ConcurrentHashMap()

    override fun reload() {
        // associateBy keeps the last record when a command string repeats.
        val newBlockedCommands = networkManager.storage.dao.commandBlockerDao.getBlockedCommands().associateBy { it.command }.toMutableMap()

        // Stale keys are removed and the rest overwritten instead of swapping the map, so readers
        // never see it empty partway through a reload.
        for (cmd in blockedCommands.keys) {
            if (newBlockedCommands.containsKey(cmd)) continue
            blockedCommands.remove(cmd)
        }
        blockedCommands.putAll(newBlockedCommands)

        networkManager.debug { "<red>|  <gray>Loaded <red>${blockedCommands.size} <gray>from database." }
    }

    override fun containsCommand(player: Player, input: String): BlockedCommand? {
        if (blockedCommands.isEmpty()) return null

        val playerServer = player.server
        val cachedServers = networkManager.cacheManager.cachedServers

        blockedCommands.values.forEach { blockedCommand ->
            if (!blockedCommand.enabled) return@forEach

            val cmd = blockedCommand.command
            val server = blockedCommand.server
            val pattern = blockedCommand.commandPattern
            if (cmd.isEmpty() || cmd.isBlank() || pattern == null || blockedCommand.hasBypassPermission(player)) return@forEach
            // An entry bound to server "lobby" still applies to a player on "survival" if the
            // server group named "lobby" lists the player's name; a missing group or name skips
            // the entry.
            if (!server.isNullOrEmpty() && server.isNotBlank() && server != playerServer) {
                val serverGroup = cachedServers.getServerGroup(server)
                if (serverGroup?.playerList?.contains(player.name) != true) return@forEach
            }

            val matcher = pattern.matcher(input)
            // lookingAt anchors at the start of the input but need not consume all of it, so a
            // pattern "pl" matches "plugins".
            if (matcher.lookingAt()) {
                // Map iteration order is not fixed, so when several entries match, any one of them
                // may be returned.
                return blockedCommand
            }
        }

        return null
    }

    /**
     * Returns the inputs to hide, not the ones to keep; the set is empty when nothing matches.
     */
    override fun filterBlockedCommands(player: Player, commands: Collection<String>): Set<String> {
        if (blockedCommands.isEmpty()) return emptySet()

        val playerServer = player.server
        val cachedServers = networkManager.cacheManager.cachedServers
        val toRemove = HashSet<String>()

        blockedCommands.values.forEach { blockedCommand ->
            if (!blockedCommand.enabled) return@forEach

            val cmd = blockedCommand.command
            val server = blockedCommand.server
            val pattern = blockedCommand.commandPattern
            if (cmd.isEmpty() || cmd.isBlank() || pattern == null) return@forEach
            if (!server.isNullOrEmpty() && server.isNotBlank() && server != playerServer) {
                val serverGroup = cachedServers.getServerGroup(server)
                if (serverGroup?.playerList?.contains(player.name) != true) return@forEach
            }

            if (blockedCommand.hasBypassPermission(player)) return@forEach
            commands.forEach forEachInputs@{ input: String ->
                if (toRemove.contains(input)) return@forEachInputs

                val matcher = pattern.matcher(input)
                if (matcher.lookingAt()) {
                    toRemove.add(input)
                }
            }
        }

        return toRemove
    }
}
