/*
 * Event type that wraps an NMExtension, kept as a private constructor property.
 */
package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.extensions.NMExtension

class ExtensionEnabledEvent(
    private val extension: NMExtension
) : Event()
