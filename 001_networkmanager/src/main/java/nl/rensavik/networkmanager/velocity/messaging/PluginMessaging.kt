/*
 * Carries the plugin messaging service over the "nm:main" channel on the Velocity proxy. init
 * registers the channel and the nested Subscription listener with the proxy, and close undoes
 * both, so close needs init to have run first or the lateinit subscription is unset. Outgoing
 * messages are encoded as route, underscore and message, then handed to Utils with a target server
 * name or "all". Incoming channel messages from backend servers are read as one UTF string, split
 * at the first underscore and dispatched to that route's handler from MessagingServiceManager,
 * while player-sent messages are dropped.
 */
package nl.rensavik.networkmanager.velocity.messaging

import com.velocitypowered.api.event.EventTask
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.connection.PluginMessageEvent
import com.velocitypowered.api.proxy.Player
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException
import nl.rensavik.networkmanager.common.messaging.pluginmessaging.IPluginMessagingService
import nl.rensavik.networkmanager.common.messaging.MessagingServiceManager
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.utils.Utils

class PluginMessaging(private val networkManager: NMVelocityPlugin) : IPluginMessagingService {
    private lateinit var subscription: Subscription
    private val namespace = "nm:main".split(":")[0]
    private val channelName = "nm:main".split(":")[1]
    private val channelIdentifier = MinecraftChannelIdentifier.create(namespace, channelName)

    override fun init() {
        subscription = Subscription()
        networkManager.bootstrap.proxy.channelRegistrar.register(channelIdentifier)
        networkManager.registerListeners(subscription)
    }

    override fun sendMessage(route: String, message: String) {
        Utils.sendPluginMessageToServer("nm:main", "all", "${route}_$message")
    }

    override fun sendMessage(server: String, route: String, message: String) {
        Utils.sendPluginMessageToServer("nm:main", server, "${route}_$message")
    }

    override fun close() {
        networkManager.bootstrap.proxy.channelRegistrar.unregister(channelIdentifier)
        networkManager.bootstrap.proxy.eventManager.unregisterListener(networkManager.bootstrap, subscription)
    }

    class Subscription {
        @Subscribe
        fun onPluginMessage(event: PluginMessageEvent): EventTask {
            return EventTask.async {
                if (!event.result.isAllowed) return@async
                if (event.identifier.id != "nm:main") return@async
                if (event.source is Player) {
                    // Marking player-sourced messages as handled keeps the proxy from forwarding
                    // them on to the connected server.
                    event.result = PluginMessageEvent.ForwardResult.handled()
                    return@async
                }
                try {
                    DataInputStream(ByteArrayInputStream(event.data)).use { `in` ->
                        val messageReceived = `in`.readUTF()
                        val messageServiceManager = MessagingServiceManager.getInstance()
                        // Only the first underscore splits, so "party_{"a_b":1}" gives route
                        // "party" and json "{"a_b":1}", leaving underscores in the payload intact.
                        val (route, json) = messageReceived.split("_", limit = 2).toTypedArray()
                        if (!messageServiceManager.routeExists(route)) return@async
                        val messagingHandler = messageServiceManager.getHandler(route)
                        messagingHandler?.doHandle(json)
                    }
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }
        }
    }
}
