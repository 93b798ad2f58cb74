/*
 * Holds one message text of a language, linked by languageId, with its key, plugin and version.
 */
package nl.rensavik.networkmanager.common.models.languages

import nl.rensavik.networkmanager.api.models.languages.LanguageMessage

class NMLanguageMessage(
    override val languageId: Int,
    override val key: String,
    override val message: String,
    override val plugin: String,
    override val version: String
) : LanguageMessage {
    /**
     * Prints every field, the message text included.
     */
    override fun toString(): String =
        "NMLanguageMessage(languageId=$languageId, key='$key', message='$message', plugin='$plugin', version='$version')"
}
