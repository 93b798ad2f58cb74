package nl.rensavik.networkmanager.common.commands.permissions

import java.util.concurrent.ExecutionException

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.CommandResult

/**
 * Root of the /nmperms tree. Every argument, including the first keyword ("user", "group",
 * "verbose"), is handed to each child unchanged.
 */
class BaseCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    // Combined usage lines of all children, in registration order.
    override val usage: MutableList<String>
        get() = subCommands.flatMap { it.usage }.toMutableList()

    init {
        subCommands.add(UserBaseCommand(plugin))
        subCommands.add(GroupBaseCommand(plugin))
        subCommands.add(VerboseCommand(plugin))
    }

    /**
     * The first child returning SUCCESS ends the dispatch. If none matched but at least one
     * permitted the sender, the usage is shown; if every child refused, the sender gets the
     * no-permission message.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        var hasSomePermission = false
        for (subCommand in subCommands) {
            val result = subCommand.execute(sender, args)
            if (result == CommandResult.SUCCESS) return CommandResult.SUCCESS
            if (result == CommandResult.NO_MATCH) hasSomePermission = true
        }
        if (hasSomePermission) {
            sendSender(sender, usage)
            return CommandResult.SUCCESS
        }
        Message.NO_PERMISSION.send(sender)
        return CommandResult.NO_PERMISSION
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        val output = ArrayList<String>()
        for (subCommand in subCommands) {
            output.addAll(subCommand.tabComplete(sender, args))
        }
        return output
    }

    companion object {
        /**
         * Arguments for tab completion. The proxy hands no arguments at all while the first word is
         * still empty; that case becomes one empty argument, so every child sees its first word
         * being typed (VerboseCommand only completes at exactly one argument).
         */
        @JvmStatic
        fun resolveArgs(args: Array<String>): Array<String> {
            return if (args.isEmpty()) arrayOf("") else args
        }
    }
}
