/*
 * Declares storage for announcements: loading them as Announcement models, inserting one from
 * type, text and server, and updating, removing or toggling one by id.
 */
package nl.rensavik.networkmanager.api.storage.dao

import nl.rensavik.networkmanager.api.models.announcements.Announcement

interface AnnouncementsDao {
    fun getAnnouncements(): List<Announcement>

    fun insertAnnouncement(type: Int, message: String, server: String): Boolean

    fun updateAnnouncement(announcement: Announcement): Boolean

    fun removeAnnouncement(id: Int): Boolean

    fun setAnnouncementActive(id: Int, active: Boolean): Boolean
}
