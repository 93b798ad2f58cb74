package nl.rensavik.networkmanager.api.models.languages

/**
 * One translated message. The plugin is the name of the plugin or extension that owns the key.
 */
interface LanguageMessage {
    val languageId: Int
    val key: String
    val message: String
    val plugin: String
    val version: String
}
