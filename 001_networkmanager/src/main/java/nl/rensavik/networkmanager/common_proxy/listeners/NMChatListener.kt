/*
 * Applies the spam check to private messages posted on the event bus. A message flagged as spam is
 * announced as a FilterEvent. If a listener cancels that event, the message is allowed; otherwise
 * the PrivateMessageEvent is cancelled.
 */
package nl.rensavik.networkmanager.common_proxy.listeners

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.FilterEvent
import nl.rensavik.networkmanager.api.event.events.PrivateMessageEvent
import nl.rensavik.networkmanager.api.models.filter.FilterType

class NMChatListener(private val plugin: NetworkManagerPlugin) {
    init {
        plugin.eventBus.subscribe(PrivateMessageEvent::class.java) { onPrivateMessage(it) }
    }

    private fun onPrivateMessage(event: PrivateMessageEvent) {
        if (plugin.chatManager.checkSpam(event.sender, event.message)) {
            val filterEvent = FilterEvent(event.sender, FilterType.SPAM, event.message)
            plugin.eventBus.post(filterEvent)
            if (filterEvent.isCancelled) return
            event.isCancelled = true
        }
    }
}
