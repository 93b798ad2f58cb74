/*
 * Buffers executed commands in memory and flushes them to the command log DAO when reload runs.
 */
package nl.rensavik.networkmanager.common_proxy.modules

import java.util.ArrayList
import java.util.Collections

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.models.commandlog.ExecutedCommand

class CachedCommand(private val networkManager: NetworkManagerPlugin) : CacheModule(ModuleName.COMMAND_LOG) {
    private val commands: MutableList<ExecutedCommand> = Collections.synchronizedList(ArrayList())

    override fun reload() {
        if (commands.isEmpty()) return
        // Copying first lets addExecutedCommand keep appending during the insert; a false result
        // leaves every buffered command for the next reload.
        val executedCommands = ArrayList(commands)
        val result = networkManager.storage.dao.commandLogDao.insertExecutedCommands(executedCommands)
        if (result) {
            // removeAll with the snapshot's set drops every entry equal to one that was written.
            commands.removeAll(executedCommands.toSet())
        }
    }

    fun addExecutedCommand(executedCommand: ExecutedCommand) {
        commands.add(executedCommand)
    }
}
