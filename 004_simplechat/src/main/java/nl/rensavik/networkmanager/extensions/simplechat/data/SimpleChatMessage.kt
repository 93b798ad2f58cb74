package nl.rensavik.networkmanager.extensions.simplechat.data

import nl.rensavik.networkmanager.api.models.message.TranslatableMessage

/**
 * The extension's messages: [key] is looked up in the language messages (nm_language_messages),
 * [message] is the MiniMessage text used while a language lacks it.
 */
enum class SimpleChatMessage(override val key: String, override val message: String) : TranslatableMessage {
    CANNOT_CHAT_UNTIL_MOVED("lang_simplechat_cannot_chat_until_moved", "<red>You have to move before you can chat."),
    GLOBAL_CHAT_ENABLED("lang_simplechat_global_chat_enabled", "<green>Global chat enabled: your messages reach every server."),
    GLOBAL_CHAT_DISABLED("lang_simplechat_global_chat_disabled", "<red>Global chat disabled: your messages stay on this server."),
}
