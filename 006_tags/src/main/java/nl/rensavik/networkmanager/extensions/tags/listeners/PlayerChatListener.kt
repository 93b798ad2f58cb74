package nl.rensavik.networkmanager.extensions.tags.listeners

import nl.rensavik.networkmanager.extensions.tags.Tags
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent

class PlayerChatListener(private val tags: Tags) : Listener {

    /**
     * LOWEST runs before every other priority, so chat handlers at later priorities see the forced
     * tag already applied.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onAsyncPlayerChat(e: AsyncPlayerChatEvent) {
        // Operators are never forced onto a tag.
        if (e.player.isOp) {
            return
        }

        // Overwrite the player's tag with the forced tag for the current server, if there is one
        val cachedPlayers = tags.networkManager.cacheManager.cachedPlayers
        val cachedTags = tags.networkManager.cacheManager.cachedTags
        cachedPlayers.getIfLoaded(e.player.uniqueId)?.let { player ->
            cachedTags.getForcedTag(player, tags.networkManager.serverName)?.let { tag ->
                if (player.tag != tag) { // If the forced tag is different from the player their tag
                    // Only written when it differs, so repeated messages don't resend the update
                    // every time.
                    cachedTags.setPlayerTag(player.uuid, tag)
                    cachedPlayers.sendUpdatePlayerTagMessage(player)
                }
            }
        }
    }
}
