/*
 * Adds a player-only command that toggles whether the sender is in SimpleChat's localChatPlayers
 * set. Being in that set means global chat is off for that player, and every run flips the state
 * and reports the new state.
 */
package nl.rensavik.networkmanager.extensions.simplechat.commands

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.extensions.simplechat.SimpleChat
import nl.rensavik.networkmanager.extensions.simplechat.data.SimpleChatMessage
import nl.rensavik.networkmanager.lib.cloud.CommandManager

class GlobalChatToggleCommand(private val simpleChat: SimpleChat) {
    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .senderType(Player::class.java)
            .permission("simplechat.globalchat.toggle")
            .handler { context ->
                val sender = context.sender() as Player
                // If the UUID is already present, it is removed and global chat is reported as
                // enabled; otherwise it is added and reported as disabled.
                if (simpleChat.localChatPlayers.contains(sender.uuid)) {
                    simpleChat.localChatPlayers.remove(sender.uuid)
                    sender.sendMessage(SimpleChatMessage.GLOBAL_CHAT_ENABLED)
                } else {
                    simpleChat.localChatPlayers.add(sender.uuid)
                    sender.sendMessage(SimpleChatMessage.GLOBAL_CHAT_DISABLED)
                }
            })
    }
}
