/*
 * Relays a global chat message from a proxy to each other server that has players, serialized to
 * JSON with the shared Gson instance and sent on this handler's route.
 */
package nl.rensavik.networkmanager.common_proxy.messaging

import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.MessagingServiceManager
import nl.rensavik.networkmanager.common.messaging.data.MessageData
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase

class GlobalChatMessageHandler(private val networkManager: NetworkManagerPluginProxyBase) : MessagingHandler<MessageData>() {
    override fun getResultType() = MessageData::class.java

    override fun handle(data: MessageData) {
        if (!networkManager.platformType.isProxy) return

        // Send to other server
        for (serverName in networkManager.allServerNames) {
            // The origin server is compared ignoring case and skipped, so it does not receive the
            // message back.
            if (serverName.equals(data.server, ignoreCase = true)) continue
            if (networkManager.getPlayersOnServer(serverName).isNotEmpty()) {
                this.route.let {
                    val pluginMessagingService = networkManager.pluginMessagingService
                    // With no plugin messaging service the message is dropped for every server,
                    // without an error.
                    if (pluginMessagingService != null) {
                        pluginMessagingService.sendMessage(serverName, it, MessagingServiceManager.gson.toJson(data))
                    }
                }
            }
        }
    }
}
