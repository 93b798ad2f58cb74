package nl.rensavik.networkmanager.common_proxy.listeners

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.modules.CachedValues
import nl.rensavik.networkmanager.api.event.events.FilterEvent
import nl.rensavik.networkmanager.api.event.events.PlayerChatEvent
import nl.rensavik.networkmanager.api.models.filter.FilterType
import nl.rensavik.networkmanager.api.values.Module

/**
 * The filters of public chat: swear words, caps, spam and advertising, each switched by its
 * module. Chat already cancelled by an earlier listener (mute, chat lock, party, staff or admin
 * chat) is not filtered here.
 */
class NMFilterListener(private val plugin: NetworkManagerPlugin) {
    init {
        plugin.eventBus.subscribe(PlayerChatEvent::class.java, ::onPlayerChat)
    }

    /**
     * Read on each use, so a cache reload takes effect without re-creating the listener.
     */
    private val cachedValues: CachedValues
        get() = plugin.cacheManager.cachedValues

    /**
     * Filters run swear, caps, spam, then advertising, and later ones see text rewritten by
     * earlier ones. A FilterEvent is posted only when a filter would act; cancelling it lets the
     * message through as it is now and skips the remaining filters.
     */
    private fun onPlayerChat(event: PlayerChatEvent) {
        if (event.isCancelled) return
        val player = event.player
        val chatManager = plugin.chatManager

        if (cachedValues.getBoolean(Module.FILTER)) {
            val result = chatManager.filterSwearWords(player, event.message)
            if (result.blocked || result.replacement != null) {
                val filterEvent = FilterEvent(player, FilterType.SWEAR, event.message)
                plugin.eventBus.post(filterEvent)
                if (filterEvent.isCancelled) return
            }

            if (result.blocked) {
                event.isCancelled = true
                return
            }
            result.replacement?.let { event.message = it }
        }

        if (cachedValues.getBoolean(Module.ANTICAPS)) {
            val result = chatManager.filterCaps(player, event.message)
            if (result.blocked || result.replacement != null) {
                val filterEvent = FilterEvent(player, FilterType.CAPS, event.message)
                plugin.eventBus.post(filterEvent)
                if (filterEvent.isCancelled) return
            }

            if (result.blocked) {
                event.isCancelled = true
                return
            }
            result.replacement?.let { event.message = it }
        }

        if (cachedValues.getBoolean(Module.ANTISPAM)) {
            // Flooded characters are cut down first, so the spam check sees the shortened text.
            event.message = chatManager.applyAntiFlood(player, event.message)

            if (chatManager.checkSpam(player, event.message)) {
                val filterEvent = FilterEvent(player, FilterType.SPAM, event.message)
                plugin.eventBus.post(filterEvent)
                if (filterEvent.isCancelled) return

                // Spam and advertising have no replacement; a hit always drops the message.
                event.isCancelled = true
                return
            }
        }

        if (cachedValues.getBoolean(Module.ANTIAD) && chatManager.checkAdvertisement(player, event.message)) {
            val filterEvent = FilterEvent(player, FilterType.ADVERTISE, event.message)
            plugin.eventBus.post(filterEvent)
            if (filterEvent.isCancelled) return

            event.isCancelled = true
        }
    }
}
