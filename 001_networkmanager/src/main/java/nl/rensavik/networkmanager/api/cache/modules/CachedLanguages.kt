/*
 * Defines lookups of languages and their translated messages, addressed by language object,
 * numeric id or name, along with a default language. Lookups that cannot find a language or a
 * message throw the declared exceptions rather than returning null.
 */
package nl.rensavik.networkmanager.api.cache.modules

import nl.rensavik.networkmanager.api.exceptions.LanguageMessageNotFoundException
import nl.rensavik.networkmanager.api.exceptions.LanguageNotFoundException
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.languages.LanguageMessage

interface CachedLanguages {
    fun reload()
    fun reloadLanguage(id: Int): Boolean
    @Throws(LanguageNotFoundException::class)
    fun getLanguage(name: String): Language
    @Throws(LanguageNotFoundException::class)
    fun getLanguage(id: Int): Language
    /**
     * This overload takes only a key, so the implementation decides which language the message
     * comes from.
     */
    @Throws(LanguageMessageNotFoundException::class)
    fun getMessage(key: String): String
    @Throws(LanguageMessageNotFoundException::class)
    fun getMessage(language: Language, key: String): String
    @Throws(LanguageMessageNotFoundException::class)
    fun getMessage(languageId: Int, key: String): String
    @Throws(LanguageMessageNotFoundException::class)
    fun getMessage(language: String, key: String): String
    @Throws(LanguageMessageNotFoundException::class)
    fun getMessage(language: String, id: Int, key: String): String
    val languages: Collection<Language>
    fun getLanguageMessages(languageId: Int): List<LanguageMessage>
    @get:Throws(LanguageNotFoundException::class)
    val defaultLanguage: Language
}
