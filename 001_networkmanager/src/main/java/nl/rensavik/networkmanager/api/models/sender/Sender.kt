package nl.rensavik.networkmanager.api.models.sender

import java.util.UUID
import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.utils.adventure.parse

/**
 * Anyone who can run commands and receive messages: the console or a player.
 */
interface Sender {
    val networkManagerPlugin: NetworkManagerPlugin
    val uuid: UUID
    val name: String
    /**
     * The language messages to this sender are translated into.
     */
    val language: Language
    val audience: Audience

    fun hasPermission(permission: String): Boolean

    /**
     * True as soon as one of the given permissions is held.
     */
    fun anyPermission(vararg permissions: String): Boolean = permissions.any { hasPermission(it) }

    /**
     * Legacy colour codes are parsed; null text is ignored.
     */
    fun sendMessage(message: String?)

    fun sendMessage(component: Component) {
        audience.sendMessage(component)
    }

    /**
     * The text is parsed as MiniMessage.
     */
    fun sendRichMessage(message: String) {
        sendMessage(message.parse())
    }

    fun sendMessage(translatableMessage: TranslatableMessage)

    fun sendMessage(translatableMessage: TranslatableMessage, replacements: Map<String, Any?>)

    fun sendMessage(translatableMessage: TranslatableMessage, tagResolver: TagResolver)
}
