/*
 * Turns a received announcement into an AnnounceEvent and, on a proxy only, broadcasts it unless
 * the event ends up cancelled. The event names the console as its source and copies the type,
 * servers and message from the announcement.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.AnnounceEvent
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.AnnouncementActionData

class AnnounceCommandHandler(private val networkManager: NetworkManagerPlugin) :
    MessagingHandler<AnnouncementActionData>() {

    override fun getResultType(): Class<AnnouncementActionData> = AnnouncementActionData::class.java

    override fun handle(data: AnnouncementActionData) {
        if (!networkManager.platformType.isProxy) return

        val announceEvent = AnnounceEvent(
            networkManager.console,
            data.announcement.type,
            data.announcement.servers,
            data.announcement.message
        )
        // Posting must come before the isCancelled check, so a cancellation made on the bus stops
        // the send.
        networkManager.eventBus.post(announceEvent)
        if (announceEvent.isCancelled) {
            return
        }

        networkManager.cacheManager.cachedAnnouncements.announcementsManager.sendAnnouncement(data.announcement)
    }
}
