/*
 * Wraps one Announcement that is being sent, and unlike AnnounceEvent it cannot be cancelled.
 */
package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.announcements.Announcement

class SendAnnouncementEvent(
    val announcement: Announcement
) : Event()
