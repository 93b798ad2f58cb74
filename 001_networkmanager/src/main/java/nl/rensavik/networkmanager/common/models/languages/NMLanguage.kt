/*
 * Holds a language's id, name and messages as a model that does not change.
 */
package nl.rensavik.networkmanager.common.models.languages

import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.languages.LanguageMessage

class NMLanguage(
    override val id: Int,
    override val name: String,
    override val messages: List<LanguageMessage>
) : Language {
    /**
     * Prints the number of messages rather than the messages themselves.
     */
    override fun toString(): String = "NMLanguage(id=$id, name='$name', messages=${messages.size})"
}
