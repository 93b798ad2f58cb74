package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.utils.adventure.parseLegacy
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.MessageData

/**
 * The plain-text counterpart of NotifyStaffTranslatableMessageHandler: a ready message, with legacy
 * colour codes, for the staff on the given server ("all" for every server).
 */
class NotifyStaffMessageHandler(private val networkManager: NetworkManagerPlugin) : MessagingHandler<MessageData>() {
    override fun getResultType() = MessageData::class.java

    override fun handle(data: MessageData) {
        // Only a proxy delivers staff notifications; other platforms ignore them.
        if (!networkManager.platformType.isProxy) return

        // The same default permissions as translatable staff messages without permissions.
        networkManager.universalUtils.sendComponentMessageToStaff(
            data.message.parseLegacy(), data.server, "networkmanager.staff", "networkmanager.admin"
        )
        networkManager.debug(" §c|  §7Received Notify Staff message send to server ${data.server}.")
    }
}
