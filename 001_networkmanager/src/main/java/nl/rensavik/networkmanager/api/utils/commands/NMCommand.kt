package nl.rensavik.networkmanager.api.utils.commands

import nl.rensavik.networkmanager.api.models.sender.Sender

/**
 * A plugin command, independent of the platform it is registered on.
 */
interface NMCommand {
    val commandName: String?
    val commandAliases: List<String>

    fun onExecute(sender: Sender, args: Array<String>)

    fun onTabComplete(sender: Sender, args: Array<String>): List<String>
}
