/*
 * Builds server-list favicons from images fetched through ProxyUtils, and sends plugin messages to
 * registered backend servers. Message sends target either every server (when the name is "all", in
 * any letter case) or the servers whose name matches exactly. Each payload is one string, encoded
 * by DataOutputStream.writeUTF. Failures are reported instead of thrown: favicon errors are logged
 * and give null, and I/O errors are printed.
 */
package nl.rensavik.networkmanager.velocity.utils

import com.velocitypowered.api.proxy.server.RegisteredServer
import com.velocitypowered.api.util.Favicon
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.logging.Level
import nl.rensavik.networkmanager.common_proxy.utils.ProxyUtils
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin

object Utils {
    fun getFavicon(imageUrl: String, iconsFolder: File, cache: Boolean): Favicon? {
        val image = ProxyUtils.getFaviconImage(imageUrl, iconsFolder, cache)
        if (image != null) {
            try {
                return Favicon.create(image)
            } catch (ex: IllegalArgumentException) {
                NMVelocityPlugin.INSTANCE.logger.log(Level.SEVERE, "Something went wrong trying to create favicon from url $imageUrl", ex)
            }
        }
        return null
    }

    fun sendPluginMessageToServer(channel: String, server: String, message: String) {
        val servers: Collection<RegisteredServer> = NMVelocityPlugin.INSTANCE.bootstrap.proxy.allServers
        if (server.equals("all", ignoreCase = true)) {
            for (registeredServer in servers) {
                sendPluginMessage(registeredServer, channel, message)
            }
        } else {
            // The name match is case-sensitive. A name that matches no server sends nothing, and
            // no error is reported.
            for (registeredServer in servers.filter { it.serverInfo.name == server }) {
                sendPluginMessage(registeredServer, channel, message)
            }
        }
    }

    private fun sendPluginMessage(registeredServer: RegisteredServer, channel: String, message: String) {
        try {
            ByteArrayOutputStream().use { bb ->
                DataOutputStream(bb).use { out ->
                    out.writeUTF(message)
                    // DataOutputStream writes straight through to bb, so bb.toByteArray() already
                    // holds the payload. That payload is a two-byte length followed by modified
                    // UTF-8. The lambda acts as the channel identifier and returns channel.
                    registeredServer.sendPluginMessage({ channel }, bb.toByteArray())
                }
            }
        } catch (ex: IOException) {
            // This catch also covers writeUTF failing with UTFDataFormatException when the encoded
            // message is over 65535 bytes. In that case the message is not sent.
            ex.printStackTrace()
        }
    }
}
