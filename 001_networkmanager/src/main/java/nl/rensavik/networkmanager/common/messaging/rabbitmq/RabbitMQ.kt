package nl.rensavik.networkmanager.common.messaging.rabbitmq

import java.nio.charset.StandardCharsets

import com.google.gson.JsonSyntaxException
import com.rabbitmq.client.BuiltinExchangeType
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.Delivery

import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.MessagingService
import nl.rensavik.networkmanager.common.messaging.MessagingServiceManager
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

/**
 * The RabbitMQ counterpart of Redis: every server publishes "<route>_<json>" to the fanout
 * exchange nm:main and receives all messages through a queue of its own bound to it.
 */
class RabbitMQ(private val networkManager: NetworkManagerPluginBase) : MessagingService {
    private lateinit var connection: Connection
    private lateinit var channel: Channel

    override fun init() {
        val factory = ConnectionFactory()
        factory.host = networkManager.configSettings.rabbitMQHost
        factory.port = networkManager.configSettings.rabbitMQPort
        factory.username = networkManager.configSettings.rabbitMQUsername
        factory.password = networkManager.configSettings.rabbitMQPassword
        // The timeout is 2000 ms, as for Redis.
        factory.connectionTimeout = 2000

        // A failed connection is printed, as Redis does, so the plugin still starts; nothing is
        // sent or received then.
        try {
            connection = factory.newConnection()
            channel = connection.createChannel()
            channel.exchangeDeclare(EXCHANGE, BuiltinExchangeType.FANOUT)
            // A server-named, exclusive queue that is deleted when this connection closes, so each
            // server gets its own copy of every message, its own ones included.
            val queue = channel.queueDeclare().queue
            channel.queueBind(queue, EXCHANGE, "")
            channel.basicConsume(queue, true, { _, delivery -> onMessage(delivery) }, { _ -> })
            networkManager.logger.info("Subscribed RabbitMQ exchange $EXCHANGE")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun close() {
        if (!isClosed()) {
            // Closing the connection also closes its channel and deletes the exclusive queue.
            connection.close()
        }
    }

    private fun isClosed(): Boolean {
        return !::connection.isInitialized || !connection.isOpen
    }

    override fun sendMessage(route: String, message: String) {
        networkManager.scheduler.runAsync {
            try {
                // For example, route "test" with payload {"a":1} is published as test_{"a":1}.
                val body = "${route}_${message}".toByteArray(StandardCharsets.UTF_8)
                // A channel must not be used for two publishes at once.
                synchronized(channel) {
                    channel.basicPublish(EXCHANGE, "", null, body)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun onMessage(delivery: Delivery) {
        val message = String(delivery.body, StandardCharsets.UTF_8)
        val messagingServiceManager = MessagingServiceManager.getInstance()
        // Messages are published as "<route>_<json>"
        val (route, json) = message.split("_", limit = 2)
        // Unknown routes are ignored.
        if (!messagingServiceManager.routeExists(route)) return

        @Suppress("UNCHECKED_CAST")
        val messagingHandler = messagingServiceManager.getHandler(route) as? MessagingHandler<Any>
        // On a JSON parse failure the route, payload and stack trace are printed and the message is skipped.
        try {
            messagingHandler?.doHandle(json)
        } catch (ex: JsonSyntaxException) {
            println("route=$route")
            println("json=$json")
            ex.printStackTrace()
        }
    }

    companion object {
        private const val EXCHANGE = "nm:main"
    }
}
