package nl.rensavik.networkmanager.spigot.messaging

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import nl.rensavik.networkmanager.common.messaging.MessagingServiceManager
import nl.rensavik.networkmanager.common.messaging.pluginmessaging.IPluginMessagingService
import nl.rensavik.networkmanager.spigot.NetworkManager
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.plugin.messaging.PluginMessageListener

/**
 * Messaging over the "nm:main" plugin-message channel to the proxy, in the proxy's format: one
 * UTF string "<route>_<json>". A server can only reach the proxy through the connection of a
 * player on it, so without players nothing is sent.
 */
class PluginMessaging(private val networkManager: NetworkManager) : IPluginMessagingService, PluginMessageListener {
    private val channel = "nm:main"

    override fun init() {
        val messenger = Bukkit.getServer().messenger
        messenger.registerOutgoingPluginChannel(networkManager, channel)
        messenger.registerIncomingPluginChannel(networkManager, channel, this)
    }

    override fun close() {
        val messenger = Bukkit.getServer().messenger
        messenger.unregisterOutgoingPluginChannel(networkManager, channel)
        messenger.unregisterIncomingPluginChannel(networkManager, channel)
    }

    override fun sendMessage(route: String, message: String) {
        val player = Bukkit.getOnlinePlayers().firstOrNull() ?: return
        try {
            ByteArrayOutputStream().use { bytes ->
                DataOutputStream(bytes).use { out -> out.writeUTF("${route}_$message") }
                player.sendPluginMessage(networkManager, channel, bytes.toByteArray())
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    /**
     * The proxy decides where a message goes, so it is sent as to every server.
     */
    override fun sendMessage(server: String, route: String, message: String) {
        sendMessage(route, message)
    }

    /**
     * Splits at the first "_" into route and JSON; unknown routes are ignored.
     */
    override fun onPluginMessageReceived(channel: String, player: Player, message: ByteArray) {
        if (channel != this.channel) return
        try {
            DataInputStream(ByteArrayInputStream(message)).use { input ->
                val (route, json) = input.readUTF().split("_", limit = 2)
                val messagingServiceManager = MessagingServiceManager.getInstance()
                if (!messagingServiceManager.routeExists(route)) return
                messagingServiceManager.getHandler(route)?.doHandle(json)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }
}
