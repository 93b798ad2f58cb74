/*
 * Polls stored ticket data on a repeating async schedule and turns changes into events. Each run
 * compares every stored ticket's last-update time and active flag with the cached ticket, reloads
 * that cache entry, then posts a create, respond or close event. taskId is the only state: -1
 * means nothing is scheduled, so start and stop can each be called repeatedly without
 * double-scheduling or stopping an unknown task.
 */
package nl.rensavik.networkmanager.common_proxy.tasks

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.ticket.TicketCloseEvent
import nl.rensavik.networkmanager.api.event.events.ticket.TicketCreateEvent
import nl.rensavik.networkmanager.api.event.events.ticket.TicketRespondEvent

class TicketTask(private val networkManager: NetworkManagerPlugin) : Runnable {
    private var taskId = -1

    fun start() {
        // Returning early keeps a second start from registering another repeating run.
        if (taskId != -1) return
        taskId = networkManager.scheduler.runRepeatingAsync(this, 10, 10)
    }

    fun stop() {
        if (taskId == -1) return
        networkManager.scheduler.stopRepeating(taskId)
        // Resetting to -1 lets a later start schedule again.
        taskId = -1
    }

    fun isRunning(): Boolean {
        return taskId != -1
    }

    override fun run() {
        val cachedTickets = networkManager.cacheManager.cachedTickets
        val result = networkManager.storage.dao.ticketsDao.getTicketTaskData()
        for ((id, pair) in result) {
            val lastUpdate = pair.first
            val active = pair.second

            // Fetched before reload, so the comparisons below use the state seen on the previous
            // run.
            val ticket = cachedTickets.tickets[id]
            if (ticket == null) { // Ticket was not in the cache
                cachedTickets.reload(id)
                networkManager.debug { "<red>| <gray>Found new ticket #$id" }
                // Read again after reload; if the reload finds nothing, the ticket is skipped
                // without an event.
                val newTicket = cachedTickets.tickets[id]
                if (newTicket == null) {
                    networkManager.debug { "<red>| <gray>Ticket #$id was null even tho it was new!" }
                    continue
                }
                val ticketCreateEvent = TicketCreateEvent(newTicket, true)
                networkManager.eventBus.post(ticketCreateEvent)
            } else {
                cachedTickets.reload(id)
                // A newer update wins over a close: cached lastUpdate 100 and stored 150 gives a
                // respond event even if the ticket was also deactivated. Equal times with cached
                // active true and stored false give a close event. Otherwise nothing is posted.
                // getValue throws if the reload removed the entry.
                if (ticket.lastUpdate < lastUpdate) { // Ticket found new respond!
                    val ticketRespondEvent = TicketRespondEvent(cachedTickets.tickets.getValue(id), true)
                    networkManager.eventBus.post(ticketRespondEvent)
                } else if (ticket.active && !active) { // Ticket was closed!
                    val ticketCloseEvent = TicketCloseEvent(cachedTickets.tickets.getValue(id), true)
                    networkManager.eventBus.post(ticketCloseEvent)
                }
            }
        }
        networkManager.debug { "<red>|  <gray>Executed the TicketTask!" }
    }
}
