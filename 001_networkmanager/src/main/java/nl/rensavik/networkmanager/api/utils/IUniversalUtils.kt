package nl.rensavik.networkmanager.api.utils

import net.kyori.adventure.text.Component
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.models.sender.Sender

interface IUniversalUtils {
    /**
     * Names of the online players the sender may see, across the network when tryRedisBungee is
     * set and RedisBungee is hooked.
     */
    fun getPlayers(sender: Sender, tryRedisBungee: Boolean): MutableList<String>

    /**
     * Sends the message to staff with notifications on and one of the permissions, on the server or
     * on every server for "all".
     */
    @Deprecated("No longer being used")
    fun sendMessageToStaff(s: String, server: String, vararg permissions: String)

    @Deprecated("No longer being used")
    fun sendMessageToStaff(message: String, server: String, permissions: Array<String>, replacements: Map<String, String>)

    fun sendComponentMessageToStaff(message: Component, server: String, vararg permissions: String)

    /**
     * Each staff member gets the message in their own language; the console always gets it.
     */
    fun sendTranslatableMessageToStaff(translatableMessage: TranslatableMessage, permissions: Array<String>, replacements: Map<String, Any>)
}
