package nl.rensavik.networkmanager.api.models.message

/**
 * A message that is translated per language: [key] is looked up in the language messages
 * (nm_language_messages), [message] is the default text used when a language lacks the key.
 */
interface TranslatableMessage {
    val key: String
    val message: String
}
