/*
 * Registers and unregisters NMCommand objects with the plugin and records which source string each
 * command came from, so all of a source's commands can be dropped at once. Every public path
 * lowercases the source before using it as a map key, so "Foo" and "foo" name the same group. Each
 * registration first updates the bookkeeping map, then passes the command to the plugin. Calls
 * that take no source use the fixed source "networkmanager".
 */
package nl.rensavik.networkmanager.common.commands

import nl.rensavik.networkmanager.api.manager.CommandManager
import nl.rensavik.networkmanager.api.utils.commands.NMCommand
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import java.util.concurrent.ConcurrentHashMap

class NMCommandManager(private val plugin: NetworkManagerPluginBase) : CommandManager<NMCommand> {
    /**
     * Lists stored here are never changed in place; each change copies the list, edits the copy
     * and puts it back, so a list already read out stays the same.
     */
    private val commandsBySource: MutableMap<String, List<NMCommand>> = ConcurrentHashMap()

    override fun registerCommand(source: String, command: NMCommand) {
        registerToMap(source, command)
        plugin.registerCommand(command)
    }

    override fun unregisterCommand(source: String, command: NMCommand) {
        unregisterFromMap(source, command)
        plugin.unregisterCommand(command)
    }

    /**
     * The loop walks the list read before it starts, so the copies that unregisterCommand puts
     * back do not disturb it; afterwards the emptied key is removed entirely.
     */
    override fun unregisterAllBySource(source: String) {
        if (!commandsBySource.containsKey(source.lowercase())) {
            return
        }

        val commands = commandsBySource[source.lowercase()]!!
        for (command in commands) {
            unregisterCommand(source.lowercase(), command)
        }
        commandsBySource.remove(source.lowercase())
    }

    override fun registerCommands(source: String, vararg commands: NMCommand) {
        for (command in commands) {
            registerCommand(source, command)
        }
    }

    override fun registerCommand(command: NMCommand) {
        registerCommand("networkmanager", command)
    }

    override fun unregisterCommand(command: NMCommand) {
        unregisterCommand("networkmanager", command)
    }

    /**
     * Appends without checking for duplicates, so registering the same command twice under one
     * source stores it twice.
     */
    private fun registerToMap(source: String, command: NMCommand) {
        if (commandsBySource.containsKey(source.lowercase())) {
            val commands: MutableList<NMCommand> = if (commandsBySource[source.lowercase()] == null) {
                ArrayList()
            } else {
                commandsBySource[source.lowercase()]!!.toMutableList()
            }
            commands.add(command)
            commandsBySource.replace(source.lowercase(), commands)
        } else {
            commandsBySource[source.lowercase()] = listOf(command)
        }
    }

    /**
     * For a source that is not in the map nothing is stored. Otherwise `remove` drops only the
     * first equal entry, and when the last command is removed an empty list stays under the key
     * until unregisterAllBySource clears it.
     */
    private fun unregisterFromMap(source: String, command: NMCommand) {
        if (commandsBySource.containsKey(source.lowercase())) {
            val commands: MutableList<NMCommand> = if (commandsBySource[source.lowercase()] == null) {
                ArrayList()
            } else {
                commandsBySource[source.lowercase()]!!.toMutableList()
            }
            commands.remove(command)
            commandsBySource.replace(source.lowercase(), commands)
        }
    }
}
