/*
 * Turns network events into notification text and adds each one to a shared notification cache.
 * The constructor subscribes one handler per event type on the plugin's event bus. Every handler
 * first checks the notifications module flag in the cached values, so turning it off suppresses
 * all five. Four handlers load a configured message template and fill its placeholders; the server
 * status handler builds its text inline with the current time.
 */
package nl.rensavik.networkmanager.common_proxy.listeners

import java.util.Date
import java.util.Locale
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.modules.CachedNotifications
import nl.rensavik.networkmanager.api.cache.modules.CachedValues
import nl.rensavik.networkmanager.api.event.events.HelpOPRequestEvent
import nl.rensavik.networkmanager.api.event.events.PunishmentEvent
import nl.rensavik.networkmanager.api.event.events.ServerStatusChangeEvent
import nl.rensavik.networkmanager.api.event.events.ticket.TicketCreateEvent
import nl.rensavik.networkmanager.api.event.events.ticket.TicketRespondEvent
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module

class NotificationListener(private val networkManager: NetworkManagerPlugin) {
    /**
     * Both caches are fetched once at construction, so the handlers always use these same cache
     * objects.
     */
    private val cachedNotifications: CachedNotifications = networkManager.cacheManager.cachedNotifications
    private val cachedValues: CachedValues = networkManager.cacheManager.cachedValues

    init {
        networkManager.eventBus.apply {
            subscribe(TicketCreateEvent::class.java) { event -> onTicketCreate(event) }
            subscribe(TicketRespondEvent::class.java) { event -> onTicketRespond(event) }
            subscribe(HelpOPRequestEvent::class.java) { event -> onHelpOPSend(event) }
            subscribe(ServerStatusChangeEvent::class.java) { event -> onServerStatusChange(event) }
            subscribe(PunishmentEvent::class.java) { event -> onPunishmentSend(event) }
        }
    }

    private fun onPunishmentSend(event: PunishmentEvent) {
        // Inactive punishments never produce a notification, even when the module is enabled.
        if (cachedValues.getBoolean(Module.NOTIFICATIONS) && event.punishment.isActive) {
            val cachedPlayers = networkManager.cacheManager.cachedPlayers

            val punishment = event.punishment

            // Only a lowercase first letter is title-cased and the rest is kept, so "ban" becomes
            // "Ban" while "BAN" stays "BAN".
            val type = punishment.type.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
            // The name comes from the punishment first, then from the cached player lookup, and
            // falls back to "Unknown" if both are null.
            val playerName = punishment.username ?: cachedPlayers.getName(punishment.uuid) ?: "Unknown"
            val punisher = punishment.punisherName ?: cachedPlayers.getName(punishment.punisher) ?: "Unknown"

            val message = networkManager.getMessage(Message.NOTIFICATION_PUNISHMENT)
                .replace("%type%", type)
                .replace("%playername%", playerName)
                .replace("%punisher%", punisher)
                .replace("%reason%", punishment.reason)

            cachedNotifications.addNotification(message)
        }
    }

    private fun onHelpOPSend(event: HelpOPRequestEvent) {
        // Cancelled requests are dropped before the module flag is even read.
        if (event.isCancelled) return

        if (cachedValues.getBoolean(Module.NOTIFICATIONS)) {
            // Both "%newline%" and "<br>" become line breaks before the player's text is inserted,
            // so a "<br>" typed by the sender stays literal. A null server is replaced with an
            // empty string.
            val message = networkManager.getMessage(Message.NOTIFICATION_HELPOP)
                .replace("%newline%", "\n")
                .replace("<br>", "\n")
                .replace("%playername%", event.sender.realName)
                .replace("%message%", event.message)
                .replace("%server%", event.sender.server ?: "")

            cachedNotifications.addNotification(message)
        }
    }

    private fun onTicketCreate(event: TicketCreateEvent) {
        if (cachedValues.getBoolean(Module.NOTIFICATIONS)) {
            val ticket = event.ticket
            // If the creator can't be resolved to a player, the handler returns and nothing is
            // added.
            val creator = networkManager.getPlayer(ticket.creator) ?: return
            val message = networkManager.getMessage(Message.NOTIFICATION_TICKET_CREATE)
                .replace("%newline%", "\n")
                .replace("<br>", "\n")
                .replace("%id%", ticket.id.toString())
                .replace("%title%", ticket.title)
                .replace("%creator%", creator.name)

            cachedNotifications.addNotification(message)
        }
    }

    private fun onTicketRespond(event: TicketRespondEvent) {
        if (cachedValues.getBoolean(Module.NOTIFICATIONS)) {
            val ticket = event.ticket
            // The creator lookup runs before the last-answer check, so an unresolved creator skips
            // the notification even when they answered last.
            val creator = networkManager.getPlayer(ticket.creator) ?: return
            // Only notify when the last answer came from the ticket creator
            if (ticket.creator == ticket.lastAnswer) {
                // This template fills "%creator%" from realName, whereas the ticket-create
                // template uses name.
                val message = networkManager.getMessage(Message.NOTIFICATION_TICKET_RESPOND)
                    .replace("%newline%", "\n")
                    .replace("<br>", "\n")
                    .replace("%id%", ticket.id.toString())
                    .replace("%title%", ticket.title)
                    .replace("%creator%", creator.realName)

                cachedNotifications.addNotification(message)
            }
        }
    }

    private fun onServerStatusChange(event: ServerStatusChangeEvent) {
        if (cachedValues.getBoolean(Module.NOTIFICATIONS)) {
            if (event.isOnline) {
                // Date() is rendered with its default toString format, in the JVM's default time
                // zone.
                cachedNotifications.addNotification(event.server.serverName + " is now online at " + Date() + "!")
            } else {
                cachedNotifications.addNotification(event.server.serverName + " just went offline at " + Date() + "!")
            }
        }
    }
}
