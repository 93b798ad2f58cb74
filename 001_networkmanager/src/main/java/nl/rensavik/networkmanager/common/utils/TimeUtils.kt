package nl.rensavik.networkmanager.common.utils

import nl.rensavik.networkmanager.api.NetworkManagerProvider

/**
 * Time formatting for callers that only know a language by its id (the server-side placeholder
 * expansion).
 */
object TimeUtils {
    /**
     * A number of seconds written out in the language with this id, e.g. "1 hours 5 seconds". An
     * unknown id throws LanguageNotFoundException.
     */
    @JvmStatic
    fun getTimeString(language: Int, seconds: Long): String {
        val cachedLanguages = NetworkManagerProvider.get().cacheManager.cachedLanguages
        return nl.rensavik.networkmanager.api.utils.TimeUtils.getTimeString(cachedLanguages.getLanguage(language), seconds)
    }
}
