package nl.rensavik.networkmanager.api.manager.announcements

import nl.rensavik.networkmanager.api.models.announcements.Announcement

interface AnnouncementsManager {
    /**
     * Sends the announcement now to the players it is meant for.
     */
    fun sendAnnouncement(announcement: Announcement)
}
