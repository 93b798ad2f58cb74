package nl.rensavik.networkmanager.api.storage.dao

import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.languages.LanguageMessage

interface LanguagesDao {
    /**
     * Each language gets the messages of the given list that carry its id.
     */
    fun getLanguages(languageMessages: List<LanguageMessage>): List<Language>

    fun getLanguageMessages(): List<LanguageMessage>

    fun getLanguageMessages(languageId: Int): List<LanguageMessage>

    fun getLanguage(languageId: Int, languageMessages: List<LanguageMessage>): Language?

    /**
     * Without messages the language is returned with an empty message list.
     */
    fun getLanguage(languageName: String, languageMessages: List<LanguageMessage> = emptyList()): Language?

    fun insertLanguage(name: String): Boolean

    fun insertLanguageMessage(key: String, message: String, version: String, pluginName: String): Boolean

    fun insertLanguageMessages(language: Language, languageMessages: List<LanguageMessage>, overwriteExistingMessages: Boolean)

    fun deleteLanguageMessage(key: String, pluginName: String): Boolean
}
