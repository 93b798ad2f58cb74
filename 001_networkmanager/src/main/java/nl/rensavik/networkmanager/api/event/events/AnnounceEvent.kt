/*
 * Carries an announcement's sender, type, target server names and text, and implements Cancellable
 * so that a listener can set isCancelled.
 */
package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.announcements.Announcement
import nl.rensavik.networkmanager.api.models.sender.Sender

class AnnounceEvent(
    val sender: Sender,
    val type: Announcement.Type,
    val servers: List<String>,
    val message: String
) : Event(), Cancellable {
    /**
     * Starts as false for every new event, and any listener may set it to true.
     */
    override var isCancelled: Boolean = false
}
