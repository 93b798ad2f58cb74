/*
 * Caches tickets by id from storage and serves reads from that map. The methods here call storage
 * directly on the caller's thread. Writes report their outcome as a Response with a success flag
 * and a message. Reload posts a CacheModuleReloadedEvent after filling or clearing the map.
 * Replies, priority changes and open/close go to storage first and change the cached ticket only
 * when storage reports success.
 */
package nl.rensavik.networkmanager.common.modules

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedTickets
import nl.rensavik.networkmanager.api.event.events.CacheModuleReloadedEvent
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.tickets.Ticket
import nl.rensavik.networkmanager.api.models.tickets.TicketMessage
import nl.rensavik.networkmanager.api.utils.Response
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.models.tickets.NMTicket

class NMCachedTickets(private val networkManager: NetworkManagerPlugin) : CacheModule(ModuleName.TICKETS), CachedTickets {
    override val tickets: MutableMap<Int, Ticket> = ConcurrentHashMap()

    override fun reload() {
        if (networkManager.cacheManager.cachedValues.getBoolean(Module.TICKETS)) {
            // putAll adds and replaces but never removes, so tickets deleted from storage stay
            // cached until caching is turned off and the map is cleared.
            networkManager.storage.dao.ticketsDao.getTickets().associateBy({ it.id }, { it }).also {
                tickets.putAll(it)
            }
        } else {
            tickets.clear()
        }

        // The event is posted in both branches, including right after the map was cleared.
        networkManager.eventBus.post(CacheModuleReloadedEvent(this, ModuleName.TICKETS))
    }

    override fun reload(id: Int) {
        // If storage returns null, any cached copy is left in place.
        networkManager.storage.dao.ticketsDao.getTicket(id)?.also {
            tickets[it.id] = it
        }
    }

    override fun createTicketBuilder(): Ticket.Builder {
        return NMTicket.Builder()
    }

    override fun createTicket(ticket: Ticket): Ticket {
        // The DAO returns a list of generated keys, and only its first element is used.
        val lastInsertId = networkManager.storage.dao.ticketsDao.createTicket(
                ticket.creator,
                ticket.title,
                ticket.message,
                ticket.creation,
                ticket.priority,
                ticket.lastAnswer,
                ticket.lastUpdate,
                ticket.active)

        if (lastInsertId.isNotEmpty()) {
            // The key is read as a Number and narrowed through Long to Int, so 42L becomes 42. A
            // key beyond the Int range would wrap.
            val id = (lastInsertId.first() as Number).toLong().toInt()
            val newTicket = ticket.toBuilder().id(id).build()

            tickets[id] = newTicket
            return newTicket
        }
        // If no key came back, the input ticket is returned unchanged and is not cached.
        return ticket
    }

    private fun getTicketMessagesByTicketId(id: Int): Set<TicketMessage> {
        return networkManager.storage.dao.ticketsDao.getMessagesById(id).toSet()
    }

    override fun getTicket(id: Int): Ticket? {
        return tickets[id]
    }

    override fun getTicketsByCreator(uuid: UUID): Set<Ticket> {
        return tickets.values.filter { it.creator == uuid }.toSet()
    }

    override fun writeTicketReply(ticketId: Int, player: Player, message: String): Response {
        // Only the cache is checked, so a ticket that is in storage but not cached is refused.
        getTicket(ticketId) ?: return Response(false, "Ticket does not exist")

        val result = networkManager.storage.dao.ticketsDao.writeReply(ticketId, player.uuid, message)
        return if (result) {
            // The ticket is fetched again so the cached copy matches what storage now holds after
            // the reply.
            reload(ticketId)
            Response(true, "Successfully replied to ticket #${ticketId}")
        } else {
            Response(false, "Failed to reply to ticket #${ticketId}")
        }
    }

    override fun setTicketPriority(ticketId: Int, priority: Ticket.Priority): Response {
        val ticket = getTicket(ticketId) ?: return Response(false, "Ticket does not exist")
        val result = networkManager.storage.dao.ticketsDao.setPriority(ticketId, priority.priority)
        return if (result) {
            ticket.priority = priority.priority
            Response(true, "Changed Ticked priority to ${priority.priorityName}")
        } else {
            Response(false, "Failed to change ticket priority to ${priority.priorityName}")
        }
    }

    override fun closeTicket(ticket: Ticket, closedBy: UUID): Response {
        // The cast throws ClassCastException for any Ticket that is not an NMTicket. The cached
        // object's active flag changes only if storage reports success, and openTicket below
        // follows the same pattern.
        ticket as NMTicket
        if (networkManager.storage.dao.ticketsDao.closeTicket(ticket.id, closedBy)) {
            ticket.active = false
            return Response(true, "Successfully closed ticket #${ticket.id}.")
        } else {
            return Response(false, "Failed to close ticket #${ticket.id}.")
        }
    }

    override fun openTicket(ticket: Ticket): Response {
        ticket as NMTicket
        if (networkManager.storage.dao.ticketsDao.openTicket(ticket.id)) {
            ticket.active = true
            return Response(true, "Successfully opened ticket #${ticket.id}.")
        } else {
            return Response(false, "Failed to open ticket #${ticket.id}.")
        }
    }
}
