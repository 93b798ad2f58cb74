/*
 * Shows a translatable notice to staff, handled only on the side opposite to where it was sent. A
 * notice from the proxy is acted on by other servers, and one not from the proxy is acted on only
 * by the proxy. The message key is resolved to a Message, and the server and displayname
 * replacements are rewritten in place. sendTranslatableMessageToStaff then delivers the result to
 * matching players and, in every case, to the console.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.toTagResolver
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.TranslatableMessageData

class NotifyStaffTranslatableMessageHandler(private val networkManager: NetworkManagerPlugin) : MessagingHandler<TranslatableMessageData>() {
    override fun getResultType() = TranslatableMessageData::class.java

    override fun handle(data: TranslatableMessageData) {
        if (data.fromProxy && networkManager.platformType.isProxy) return
        if (!data.fromProxy && !networkManager.platformType.isProxy) return

        val cachedValues = networkManager.cacheManager.cachedValues
        val cachedServers = networkManager.cacheManager.cachedServers

        val server = data.server
        val permissions = data.permissions
        // An unknown message key drops the notice without logging.
        val translatableMessage = Message.getMessageByKey(data.translatableMessageKey) ?: return
        val replacements = data.replacements

        // With the SERVERMANAGER module on, a String server name is swapped for that server's
        // display name when the server is cached and kept as-is otherwise; non-String values pass
        // through unchanged.
        replacements.computeIfPresent("server") { _, value ->
            if (value is String) {
                val serverDisplayName = value
                if (cachedValues.getBoolean(Module.SERVERMANAGER)) cachedServers.getServer(serverDisplayName)?.displayName() ?: serverDisplayName else
                    serverDisplayName
            } else {
                value
            }
        }?.let { replacements.put("server", it) }

        // A String displayname is parsed into formatted text before it becomes a tag.
        replacements.computeIfPresent("displayname") { _, value ->
            if (value is String) value.parse()
            else value
        }

        // An empty permission list falls back to networkmanager.staff and networkmanager.admin.
        if (permissions.isNotEmpty()) {
            sendTranslatableMessageToStaff(translatableMessage, server, *permissions.toTypedArray(), replacements = replacements)
            networkManager.debug(" §c|  §7Received Notify Staff TranslatableMessage send to server $server.")
        } else {
            sendTranslatableMessageToStaff(translatableMessage, server, "networkmanager.staff", "networkmanager.admin", replacements = replacements)
            networkManager.debug(" §c|  §7Received Notify Staff message send to server $server.")
        }
    }

    private fun sendTranslatableMessageToStaff(
        translatableMessage: TranslatableMessage,
        server: String,
        vararg permissions: String,
        replacements: Map<String, Any?>
    ) {
        val tagResolver: TagResolver = replacements.toTagResolver(true)

        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        // A player qualifies when they are online, have notify enabled, are on the named server
        // and hold any listed permission. The server comparison ignores case, so Lobby matches
        // lobby, and the value all matches every server. Holding networkmanager.admin also
        // qualifies on its own, whatever the other checks say.
        cachedPlayers.players.values
            .filter {
                (it.isOnline && it.playerSettings.isNotify && (server.equals("all", true) || it.server.equals(server, true)) && it.anyPermission(*permissions)) ||
                        it.hasPermission("networkmanager.admin")
            }
            .forEach { it.sendMessage(translatableMessage, tagResolver) }

        cachedPlayers.console.sendMessage(translatableMessage, tagResolver)
    }
}
