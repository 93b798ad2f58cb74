/*
 * On proxy platforms, turns a received HelpOP request into a staff alert. The sender is looked up
 * in the player cache by UUID and their names, server and message go into a placeholder map. The
 * alert then goes to staff holding either listed permission, and other platforms drop the message.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.HelpOPAlertData
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

class HelpOPAlertHandler(private val plugin: NetworkManagerPluginBase) : MessagingHandler<HelpOPAlertData>() {
    override fun getResultType() = HelpOPAlertData::class.java

    override fun handle(data: HelpOPAlertData) {
        if (!plugin.platformType.isProxy) return

        val senderUUID = data.senderUUID
        val message = data.message

        val cachedPlayers = plugin.cacheManager.cachedPlayers
        val sender = cachedPlayers.getPlayer(senderUUID)
        // An unknown UUID produces no alert, only a warning in the log.
        if (sender == null) {
            plugin.logger.warning("Received HelpOPAlert but senderUUID($senderUUID) seems invalid (sender not found)")
            return
        }

        // Each player value is offered under two keys, such as playername and player_name, so
        // message templates may use either spelling; the server is turned into text through a
        // string template.
        val placeholders = mapOf(
            "playername" to sender.name,
            "displayname" to sender.displayName,
            "player_name" to sender.name,
            "player_displayname" to sender.displayName,
            "server_name" to "${sender.server}",
            "server_displayname" to sender.serverDisplay,
            "message" to message
        )

        plugin.universalUtils.sendTranslatableMessageToStaff(Message.HELPOP_ALERT,
            arrayOf("networkmanager.helpop.notify", "networkmanager.admin"), placeholders)
    }
}
