/*
 * Enforces chat locks, network-wide or for the player's current server, on both chat and commands.
 * Both handlers skip events that are already cancelled and players holding either bypass
 * permission. While locked, chat is always cancelled with the locked message, but commands are
 * cancelled only when they match the configured disabled list.
 */
package nl.rensavik.networkmanager.common_proxy.listeners

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.PlayerChatEvent
import nl.rensavik.networkmanager.api.event.events.PlayerCommandExecuteEvent
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Setting

class NMChatLockListener(private val plugin: NetworkManagerPlugin) {
    init {
        plugin.eventBus.subscribe(PlayerChatEvent::class.java, {
            onChatBlock(it)
        }, -50)

        plugin.eventBus.subscribe(PlayerCommandExecuteEvent::class.java, {
            onPlayerCommandExecute(it)
        }, -50)
    }

    private fun onChatBlock(event: PlayerChatEvent) {
        if (event.isCancelled) return
        val player = event.player
        val chatManager = plugin.chatManager
        if (chatManager.isChatLocked() || chatManager.isChatLocked(player.server)) {
            if (player.anyPermission("networkmanager.chatlock.bypass", "networkmanager.admin")) return
            Message.CHATLOCK_ISLOCKED.send(player)
            event.isCancelled = true
        }
    }

    private fun onPlayerCommandExecute(event: PlayerCommandExecuteEvent) {
        if (event.isCancelled) return
        val player = event.player
        val chatManager = plugin.chatManager
        if (chatManager.isChatLocked() || chatManager.isChatLocked(player.server)) {
            if (player.anyPermission("networkmanager.chatlock.bypass", "networkmanager.admin")) return

            val string = plugin.cacheManager.cachedValues.getString(Setting.CHATLOCK_DISABLED_COMMANDS)

            // The setting is split on a comma followed by a space exactly, so "/msg,/r" stays a
            // single entry.
            val blockedCommands = string.split(", ")
            for (blockedCommand in blockedCommands) {
                // Prefix match against the command including its slash: the entry "/msg" blocks
                // "/msg bob hi" and also "/msgall". Empty entries from a blank setting are skipped
                // so they do not match every command.
                if (blockedCommand.isEmpty() || !event.commandWithSlash.startsWith(blockedCommand)) continue
                Message.CHATLOCK_ISLOCKED.send(player)
                event.isCancelled = true
                // Stops at the first match, so the locked message is sent only once.
                return
            }
        }

    }
}
