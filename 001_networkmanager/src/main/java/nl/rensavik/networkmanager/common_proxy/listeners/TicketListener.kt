/*
 * Subscribes to ticket create and respond events on the plugin's event bus as soon as the listener
 * is constructed, and turns each event into a chat notification. A new ticket is announced to
 * staff with its id, title, creator and first message. A response is routed by who wrote it: a
 * reply from the creator goes to the assigned staff member, and any other reply goes to the
 * creator. In every case the recipient is notified only if they are online and can be found in the
 * player cache; otherwise nothing is sent.
 */
package nl.rensavik.networkmanager.common_proxy.listeners

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.ticket.TicketCreateEvent
import nl.rensavik.networkmanager.api.event.events.ticket.TicketRespondEvent
import nl.rensavik.networkmanager.api.values.Message

/**
 * Registering in init means the handlers are active once the object exists, with no separate
 * register call.
 */
class TicketListener(private val networkManager: NetworkManagerPlugin) {
    init {
        networkManager.eventBus.subscribe(TicketCreateEvent::class.java) { event ->
            onTicketCreate(event)
        }
        networkManager.eventBus.subscribe(TicketRespondEvent::class.java) { event ->
            onTicketRespond(event)
        }
    }

    private fun onTicketCreate(event: TicketCreateEvent) {
        val ticket = event.ticket

        // The string array and the map supply the translation key and the placeholder values that
        // fill the staff message.
        networkManager.universalUtils.sendTranslatableMessageToStaff(Message.TICKET_NOTIFY_NEW, arrayOf("networkmanager.notify.ticket.new"), mapOf(
            "id" to ticket.id.toString(),
            "title" to ticket.title,
            "creator" to ticket.creatorName,
            "message" to ticket.message
        ))
    }

    private fun onTicketRespond(event: TicketRespondEvent) {
        val ticket = event.ticket

        val cachedPlayers = networkManager.cacheManager.cachedPlayers

        // Equal values mean the creator wrote the latest reply, so staff are notified; any other
        // responder means the creator is notified.
        if (ticket.creator == ticket.lastAnswer) {
            // An unassigned ticket notifies nobody when its creator replies.
            val assigned = ticket.assignedTo ?: return
            if (!networkManager.isPlayerOnline(assigned)) return

            // A player who is online but missing from the cache is skipped silently.
            val target = cachedPlayers.getPlayer(assigned) ?: return
            val response = ticket.ticketMessages.last()
            Message.TICKET_NOTIFY_REPLY_STAFF.send(target, mapOf(
                "id" to ticket.id.toString(),
                "title" to ticket.title,
                "creator" to ticket.creatorName,
                "responder" to response.senderName,
                "response" to response.message
            ))
        } else {
            if (ticket.ticketMessages.isNotEmpty()) {
                if (networkManager.isPlayerOnline(ticket.creator, false)) {
                    // getIfLoaded yields null when the creator is not cached, and then no message
                    // is sent.
                    val creator = cachedPlayers.getIfLoaded(ticket.creator) ?: return

                    val response = ticket.ticketMessages.last()
                    Message.TICKET_NOTIFY_REPLY_CREATOR.send(creator, mapOf(
                        "id" to ticket.id.toString(),
                        "title" to ticket.title,
                        "creator" to creator.realName,
                        "responder" to response.senderName,
                        "response" to response.message
                    ))
                }
            }
        }
    }
}
