/*
 * Gives the console a sender's behaviour. Permission checks and audience output go to the Bukkit
 * console sender, and messages use a language fixed when the object is created. Plain strings have
 * their markers replaced before conversion; translatable messages are built with this sender
 * passed along.
 */
package nl.rensavik.networkmanager.spigot.models.sender

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.utils.toComponent
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.models.console.NMConsoleSender
import nl.rensavik.networkmanager.spigot.NetworkManager
import org.bukkit.Bukkit

/**
 * The server console as a Sender.
 */
class NMSender(override val networkManagerPlugin: NetworkManager) : NMConsoleSender() {
    override val name: String = "Console"

    /**
     * Looked up once, at construction.
     */
    override val language: Language = networkManagerPlugin.cacheManager.cachedLanguages.getLanguage(1)

    override fun hasPermission(permission: String): Boolean = Bukkit.getConsoleSender().hasPermission(permission)

    override fun sendMessage(message: String?) {
        // Null or empty strings send nothing.
        if (message.isNullOrEmpty()) return
        // The prefix is inserted before %newline% is replaced, so a %newline% inside the prefix
        // also becomes a line break.
        sendMessage(
            message
                .replace("%pluginprefix%", networkManagerPlugin.getMessage(language, Message.PLUGIN_PREFIX), false)
                .replace("%newline%", "\n", false)
                .toComponent(true)
        )
    }

    override fun sendMessage(translatableMessage: TranslatableMessage) {
        // Passes this sender, so the component is built for the console.
        sendMessage(networkManagerPlugin.getMessageComponent(this, translatableMessage))
    }

    override fun sendMessage(translatableMessage: TranslatableMessage, replacements: Map<String, Any?>) {
        sendMessage(networkManagerPlugin.getMessageComponent(this, translatableMessage, replacements))
    }

    override fun sendMessage(translatableMessage: TranslatableMessage, tagResolver: TagResolver) {
        sendMessage(networkManagerPlugin.getMessageComponent(this, translatableMessage, tagResolver))
    }

    /**
     * Looked up again on each access.
     */
    override val audience: Audience
        get() = Bukkit.getConsoleSender()
}
