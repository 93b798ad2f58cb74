/*
 * Holds the UUID of a sender together with an Announcement.
 */
package nl.rensavik.networkmanager.common.messaging.data

import java.util.UUID

import nl.rensavik.networkmanager.api.models.announcements.Announcement

class AnnouncementActionData(val sender: UUID, val announcement: Announcement)
