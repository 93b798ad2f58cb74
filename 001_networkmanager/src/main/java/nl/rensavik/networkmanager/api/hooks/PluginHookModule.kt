package nl.rensavik.networkmanager.api.hooks

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.PluginHookModuleLoadedEvent

/**
 * A hook into another plugin on the same host, named after that plugin.
 */
abstract class PluginHookModule(private val plugin: NetworkManagerPlugin, val name: String) {
    /**
     * Whether the plugin this hook is for is enabled on the host, checked on every read.
     */
    open val isEnabled: Boolean
        get() = plugin.isPluginEnabled(name)

    /**
     * The version of the hooked plugin.
     */
    abstract fun getVersion(): String

    /**
     * Subclasses call this once their hook is set up; it announces the loaded hook with a
     * PluginHookModuleLoadedEvent.
     */
    open fun load() {
        plugin.eventBus.post(PluginHookModuleLoadedEvent(this))
    }
}
