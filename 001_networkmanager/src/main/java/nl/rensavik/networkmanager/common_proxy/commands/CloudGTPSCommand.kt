/*
 * Registers a permission-guarded command whose name and aliases are read from a cached setting. It
 * reports the current JVM's memory figures and uptime through a fixed series of messages, from
 * header to footer. All values are read fresh each time the command runs.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import java.lang.management.ManagementFactory
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.api.values.Command
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager

class CloudGTPSCommand(private val networkManager: NetworkManagerPluginProxyBase) {

    fun registerCommands(commandManager: CommandManager<Sender>) {
        val cachedValues = networkManager.cacheManager.cachedValues
        // The first configured entry is the command name, the rest are aliases
        val commands = cachedValues.getString(Command.GTPS).split(", ").toMutableList()
        val name = commands[0]
        // remove deletes the first element equal to the name, which is the entry at index 0.
        commands.remove(name)
        val aliases = commands

        commandManager.command(commandManager.commandBuilder(name, *aliases.toTypedArray())
            .permission("networkmanager.command.gtps")
            .handler { context ->
                val sender = context.sender()

                val runtime = Runtime.getRuntime()
                // Used memory is heap allocated so far minus its free part.
                val usedMemoryInBytes = runtime.totalMemory() - runtime.freeMemory()
                // startTime is the JVM start time in epoch milliseconds.
                val bungeeuptime = ManagementFactory.getRuntimeMXBean().startTime

                // Two integer divisions by 1024 give whole MiB, rounded down. For example,
                // 1,610,612,736 bytes becomes "1536".
                val maxmemory = (runtime.maxMemory() / 1024 / 1024).toString()
                val freememory = (runtime.freeMemory() / 1024 / 1024).toString()
                val totalmemory = (runtime.totalMemory() / 1024 / 1024).toString()
                val usedmemory = (usedMemoryInBytes / 1024 / 1024).toString()

                Message.GTPS_HEADER.send(sender, mapOf("proxy_type" to networkManager.platformType.friendlyName))
                Message.GTPS_MAX_MEMORY.send(sender, mapOf("maxmemory" to maxmemory))
                Message.GTPS_FREE_MEMORY.send(sender, mapOf("freememory" to freememory))
                Message.GTPS_TOTAL_MEMORY.send(sender, mapOf("totalmemory" to totalmemory))
                Message.GTPS_USED_MEMORY.send(sender, mapOf("usedmemory" to usedmemory))
                // The elapsed milliseconds divided by 1000 give whole seconds. A JVM started
                // 90,500 ms ago yields 90.
                Message.GTPS_UP_TIME.send(sender, mapOf("uptime" to TimeUtils.getTimeString(sender, (System.currentTimeMillis() - bungeeuptime) / 1000)))
                Message.GTPS_FOOTER.send(sender)
            }
        )
    }
}
