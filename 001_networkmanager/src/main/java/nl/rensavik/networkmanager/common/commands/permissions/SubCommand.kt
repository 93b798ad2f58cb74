/*
 * Base for permission subcommands. It holds the plugin's permission manager in two typed views, a
 * usage list that subclasses fill in their init blocks, and helpers that check access and send
 * prefixed replies. Subclasses implement execute and may override tabComplete, which otherwise
 * suggests nothing.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.permissions.PermissionManager
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult
import nl.rensavik.networkmanager.common.models.permissions.PermissionManagerBase
import java.util.concurrent.ExecutionException

abstract class SubCommand(val plugin :NetworkManagerPlugin) {
    /**
     * The cast throws ClassCastException at construction unless the plugin's manager is a
     * PermissionManagerBase.
     */
    val permissionManager :PermissionManagerBase = plugin.permissionManager as PermissionManagerBase
    val _permissionManager :PermissionManager = plugin.permissionManager

    @Throws(InterruptedException::class, ExecutionException::class)
    abstract fun execute(sender :Sender, args :Array<String>) :CommandResult
    open fun tabComplete(sender :Sender, args :Array<String>) :List<String> {
        return emptyList()
    }

    val subCommands :MutableList<SubCommand> = ArrayList()
    open val usage :MutableList<String> = ArrayList()

    /**
     * Either general node grants access on its own; otherwise the specific permission decides, and
     * a null permission denies.
     */
    fun hasBasicPerms(sender :Sender, permission :String?) :Boolean {
        if (sender.anyPermission("networkmanager.admin", "networkmanager.permissions")) {
            return true
        }

        return permission?.let { sender.hasPermission(it) } ?: false
    }

    fun sendSender(sender :Sender, message :String) {
        sender.sendMessage("&cNMPerms &8» &7$message")
    }

    /**
     * Each line gets the same prefix and is sent as a separate message.
     */
    fun sendSender(sender :Sender, message :List<String>) {
        for (m in message) {
            sender.sendMessage("&cNMPerms &8» &7$m")
        }
    }

}
