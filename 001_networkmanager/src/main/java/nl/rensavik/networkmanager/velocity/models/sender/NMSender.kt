/*
 * Adapts Velocity's console command source to the plugin's console sender type, with the fixed
 * name Console and a language looked up once at construction. In plain strings, %pluginprefix% and
 * %newline% are substituted before the text is turned into a component. Translatable messages are
 * rendered by the plugin for this sender. Both paths end in the component overload of sendMessage
 * inherited from NMConsoleSender.
 */
package nl.rensavik.networkmanager.velocity.models.sender

import com.velocitypowered.api.proxy.ConsoleCommandSource
import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.utils.toComponent
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.models.console.NMConsoleSender
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin

class NMSender(
    override val networkManagerPlugin: NMVelocityPlugin,
    private val sender: ConsoleCommandSource
) : NMConsoleSender() {
    override val name: String = "Console"
    /**
     * The language is evaluated once when the sender is built, so later changes to the language
     * cache are not seen here.
     */
    override val language: Language = networkManagerPlugin.cacheManager.cachedLanguages.getLanguage(1)

    override fun hasPermission(permission: String): Boolean {
        return sender.hasPermission(permission)
    }

    override fun sendMessage(message: String?) {
        // Null or empty strings are dropped. Both replacements are case-sensitive, and %newline%
        // becomes a real line break before conversion.
        if (message.isNullOrEmpty()) return
        sendMessage(
            message
                .replace(
                    "%pluginprefix%",
                    networkManagerPlugin.getMessage(language, Message.PLUGIN_PREFIX),
                    false
                )
                .replace("%newline%", "\n", false)
                .toComponent(true)
        )
    }

    override fun sendMessage(translatableMessage: TranslatableMessage) {
        sendMessage(this.networkManagerPlugin.getMessageComponent(this, translatableMessage))
    }

    override fun sendMessage(translatableMessage: TranslatableMessage, replacements: Map<String, Any?>) {
        sendMessage(this.networkManagerPlugin.getMessageComponent(this, translatableMessage, replacements))
    }

    override fun sendMessage(translatableMessage: TranslatableMessage, tagResolver: TagResolver) {
        sendMessage(this.networkManagerPlugin.getMessageComponent(this, translatableMessage, tagResolver))
    }

    /**
     * Velocity's CommandSource extends Adventure's Audience, so this cast always succeeds.
     */
    override val audience: Audience get() = sender as Audience
}
