package nl.rensavik.networkmanager.common.messaging

/**
 * A transport that carries "<route>_<json>" messages between the servers of the network.
 * MessagingServiceManager picks one (RabbitMQ, Redis or plugin messaging) and starts it with init.
 */
interface MessagingService {

    fun init()

    fun close()

    /**
     * Sends the JSON payload to the handler registered under route on every receiving server.
     */
    fun sendMessage(route: String, message: String)
}
