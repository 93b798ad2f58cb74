/*
 * Keeps an in-memory map of languages keyed by ID, filled from the languages DAO, and answers
 * language and message lookups from that map. reload and reloadLanguage first fetch the messages
 * and then pass them to the DAO, which builds the Language objects that get stored. loadLanguage
 * only goes to storage for IDs that are not cached yet. Lookups that miss throw
 * LanguageNotFoundException or LanguageMessageNotFoundException, except getLanguageMessages, which
 * returns an empty list. The map is a ConcurrentHashMap, so it can be read while a reload writes
 * to it.
 */
package nl.rensavik.networkmanager.common.modules

import java.util.concurrent.ConcurrentHashMap

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedLanguages
import nl.rensavik.networkmanager.api.exceptions.LanguageMessageNotFoundException
import nl.rensavik.networkmanager.api.exceptions.LanguageNotFoundException
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.languages.LanguageMessage
import nl.rensavik.networkmanager.api.values.Setting

class NMCachedLanguages(private val networkManagerPlugin: NetworkManagerPlugin) : CacheModule(ModuleName.LANGUAGES), CachedLanguages {

    /**
     * Keyed by Language.id; entries are only added or replaced, so an ID that storage no longer
     * returns stays cached after reload.
     */
    val data: MutableMap<Int, Language> = ConcurrentHashMap()

    /**
     * associateBy keys the built languages by ID, and if two share an ID the later one wins;
     * putAll then overwrites matching cached keys.
     */
    override fun reload() {
        val languageMessages = networkManagerPlugin.storage.dao.languagesDao.getLanguageMessages()
        val languages = networkManagerPlugin.storage.dao.languagesDao.getLanguages(languageMessages)
        data.putAll(languages.associateBy { it.id })
    }

    /**
     * Returns false and leaves the cache untouched when the DAO finds no language for this ID;
     * otherwise it replaces the cached entry.
     */
    override fun reloadLanguage(languageId: Int): Boolean {
        val languageMessages = networkManagerPlugin.storage.dao.languagesDao.getLanguageMessages(languageId)
        val language = networkManagerPlugin.storage.dao.languagesDao.getLanguage(languageId, languageMessages)
        if (language != null) {
            data[language.id] = language
            return true
        }
        return false
    }

    // Only hits storage when the language is not cached yet.
    fun loadLanguage(languageId: Int): Boolean {
        // any scans the entries one by one, and a hit returns true without touching storage.
        if (data.any { it.key == languageId }) return true
        return reloadLanguage(languageId)
    }

    override fun getLanguage(name: String): Language {
        // The name match ignores case, so "english" finds "English"; if several names match, the
        // first in the map's iteration order is returned.
        return data.values.firstOrNull { it.name.equals(name, true) } ?: throw LanguageNotFoundException("The language with name: $name does not seem to exist")
    }

    override fun getLanguage(id: Int): Language {
        return data[id] ?: throw LanguageNotFoundException("The language with ID: $id does not seem to exist. ${data.keys}")
    }

    override fun getMessage(variable: String): String {
        // Reads the language stored under ID 1 rather than defaultLanguage; a missing language and
        // a missing key throw the same exception.
        return data[1]?.messages?.firstOrNull { it.key == variable }?.message ?: throw LanguageMessageNotFoundException("The message with key: $variable and LanguageId: 1 does not seem to exist")
    }

    override fun getMessage(language: Language, variable: String): String {
        // Only language.id is used, so the message comes from the cached copy and not from the
        // messages of the object passed in.
        return data[language.id]?.messages?.firstOrNull { it.key == variable }?.message ?: throw LanguageMessageNotFoundException("The message with key: $variable and LanguageId: ${language.id} does not seem to exist")
    }

    override fun getMessage(languageId: Int, variable: String): String {
        return data[languageId]?.messages?.firstOrNull { it.key == variable }?.message ?: throw LanguageMessageNotFoundException("The message with key: $variable and LanguageId: $languageId does not seem to exist")
    }

    override fun getMessage(plugin: String, variable: String): String {
        // Both key and plugin must match exactly, with case counted.
        return data[1]?.messages?.firstOrNull { it.key == variable && it.plugin == plugin }?.message ?: throw LanguageMessageNotFoundException("The message with plugin: $plugin, variable: $variable and LanguageId: 1 does not seem to exist")
    }

    override fun getMessage(plugin: String, languageId: Int, variable: String): String {
        return data[languageId]?.messages?.firstOrNull { it.key == variable && it.plugin == plugin }?.message ?: throw LanguageMessageNotFoundException("The message with plugin: $plugin, variable: $variable and LanguageId: $languageId does not seem to exist")
    }

    override val languages: Collection<Language> get() {
        // Copies the values into a list, so callers get a snapshot that later reloads do not
        // change.
        return data.values.toList()
    }

    override fun getLanguageMessages(languageId: Int): List<LanguageMessage> {
        // An unknown ID gives an empty list instead of an exception, and a known ID gives a copy
        // of its messages.
        return data[languageId]?.messages?.toList() ?: emptyList()
    }

    override val defaultLanguage: Language get() {
        // The setting is treated as a language name, so the lookup ignores case and throws
        // LanguageNotFoundException when no cached language has that name.
        val defaultLanguage = networkManagerPlugin.cacheManager.cachedValues.getString(Setting.LANGUAGE_DEFAULT)
        return getLanguage(defaultLanguage)
    }
}
