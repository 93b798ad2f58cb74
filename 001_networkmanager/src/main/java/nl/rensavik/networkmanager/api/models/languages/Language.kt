package nl.rensavik.networkmanager.api.models.languages

/**
 * A language and its translated messages.
 */
interface Language {
    val id: Int
    val name: String
    val messages: List<LanguageMessage>
}
