package nl.rensavik.networkmanager.common.messaging.pluginmessaging

import nl.rensavik.networkmanager.common.messaging.MessagingService

/**
 * Messaging over the Minecraft plugin-message channel, which can also address one server by name.
 */
interface IPluginMessagingService : MessagingService {

    /**
     * Sends the JSON payload to the handler registered under route on the named server only.
     */
    fun sendMessage(server: String, route: String, message: String)
}
