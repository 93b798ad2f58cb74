/*
 * Registers and unregisters commands of type T, one at a time, in batches under one name, or all
 * at once by source.
 */
package nl.rensavik.networkmanager.api.manager

interface CommandManager<T> {
    fun registerCommand(name: String, command: T)
    fun unregisterCommand(name: String, command: T)
    fun unregisterAllBySource(source: String)
    fun registerCommands(name: String, vararg commands: T)
    fun registerCommand(command: T)
    fun unregisterCommand(command: T)
}
