/*
 * Keeps the loaded announcements and three lists of active ones, split by display type: chat,
 * action bar and title. Sending is handed to announcementsManager.
 */
package nl.rensavik.networkmanager.api.cache.modules

import nl.rensavik.networkmanager.api.manager.announcements.AnnouncementsManager
import nl.rensavik.networkmanager.api.models.announcements.Announcement

interface CachedAnnouncements {
    val announcementsManager: AnnouncementsManager
    val announcements: List<Announcement>
    val activeChatAnnouncements: List<Announcement>
    val activeActionBarAnnouncements: List<Announcement>
    val activeTitleAnnouncements: List<Announcement>
    fun reload()
    /**
     * Null when no cached announcement has this id.
     */
    fun getAnnouncement(id: Int): Announcement?
    fun getAnnouncements(type: Announcement.Type): List<Announcement>
    /**
     * False when an equal announcement is already cached.
     */
    fun addAnnouncement(announcement: Announcement): Boolean
    /**
     * Build an announcement here, then cache it with addAnnouncement.
     */
    fun createAnnouncementsBuilder(): Announcement.Builder
}
