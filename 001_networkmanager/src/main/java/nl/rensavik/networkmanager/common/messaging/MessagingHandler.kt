/*
 * Base for one message type: send serializes data with the shared Gson and publishes it on the
 * route assigned at registration. doHandle parses incoming JSON into getResultType() and passes it
 * to handle.
 */
package nl.rensavik.networkmanager.common.messaging

abstract class MessagingHandler<T> {

    lateinit var route: String

    protected abstract fun handle(data: T)

    protected abstract fun getResultType(): Class<T>

    fun send(data: T) {
        val service = MessagingServiceManager.getInstance().service
        service.sendMessage(route, MessagingServiceManager.gson.toJson(data))
    }

    fun doHandle(json: String) {
        handle(MessagingServiceManager.gson.fromJson(json, getResultType()))
    }
}
