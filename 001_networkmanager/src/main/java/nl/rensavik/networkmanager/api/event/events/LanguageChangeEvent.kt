/*
 * Describes a player switching to a Language, and implements Cancellable so that a listener can
 * mark the event as cancelled.
 */
package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.player.Player

class LanguageChangeEvent(
    val sender: Player,
    val language: Language
) : Event(), Cancellable {
    /**
     * Starts as false for every new instance.
     */
    override var isCancelled: Boolean = false
}
