/*
 * Carries the PluginHookModule that has finished loading, as a read-only property.
 */
package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.hooks.PluginHookModule

class PluginHookModuleLoadedEvent(
    val pluginHookModule: PluginHookModule
) : Event()
