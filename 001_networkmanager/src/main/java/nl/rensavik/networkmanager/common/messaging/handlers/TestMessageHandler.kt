/*
 * Reacts to test messages from other servers. A message addressed to this server is shown to its
 * named sender. Any other message is logged to the console, and a "ping!" gets a "pong!" reply.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.TestData

class TestMessageHandler(private val plugin: NetworkManagerPlugin) : MessagingHandler<TestData>() {

    override fun getResultType(): Class<TestData> = TestData::class.java

    override fun handle(data: TestData) {
        if (data.sentFrom == plugin.serverName) return
        if (data.sendTo == plugin.serverName) {
            // The name "console", in any case, means the console; any other name resolves only to
            // a player already in the cache.
            val sender = if (data.senderName.equals("console", true)) plugin.console else plugin.cacheManager.cachedPlayers.getIfLoaded(data.senderName) as Sender?
            if (sender == null) {
                plugin.logger.warning("Received test message with unknown sender name!")
                return
            }
            sender.sendRichMessage("<green>Received messaging test data from ${data.sentFrom}!")
            return
        }

        plugin.console.sendRichMessage("<green>Received messaging test data from ${data.sentFrom} by ${data.senderName}!")

        if (data.message == "ping!") {
            // The reply carries this server's name, the original sender name and the server the
            // ping came from.
            send(TestData(plugin.serverName, data.senderName, data.sentFrom, "pong!"))
        }
    }
}
