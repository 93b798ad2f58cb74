/*
 * Resolves one command token to a cached Language, reading it as a numeric id when it parses as an
 * integer and as a name otherwise, and suggests the names of all cached languages. A
 * LanguageNotFoundException from the cache becomes an NMLanguageParseException that carries the
 * token for the ARGUMENT_PARSE_FAILURE_LANGUAGE caption. The companion functions build the
 * descriptor and component builder used to put this argument on a command.
 */
package nl.rensavik.networkmanager.common.commands.cloud.parsers

import java.util.Objects

import nl.rensavik.networkmanager.api.NetworkManagerProvider
import nl.rensavik.networkmanager.api.exceptions.LanguageNotFoundException
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.common.commands.cloud.captions.NetworkManagerCaptionKeys
import nl.rensavik.networkmanager.lib.cloud.caption.CaptionVariable
import nl.rensavik.networkmanager.lib.cloud.component.CommandComponent
import nl.rensavik.networkmanager.lib.cloud.context.CommandContext
import nl.rensavik.networkmanager.lib.cloud.context.CommandInput
import nl.rensavik.networkmanager.lib.cloud.exception.parsing.ParserException
import nl.rensavik.networkmanager.lib.cloud.parser.ArgumentParseResult
import nl.rensavik.networkmanager.lib.cloud.parser.ArgumentParser
import nl.rensavik.networkmanager.lib.cloud.parser.ParserDescriptor
import nl.rensavik.networkmanager.lib.cloud.suggestion.BlockingSuggestionProvider
import nl.rensavik.networkmanager.lib.cloud.suggestion.Suggestion

class NMLanguageParser<C> : ArgumentParser<C, Language>, BlockingSuggestionProvider<C> {
    companion object {
        fun <C> nmLanguageParser(): ParserDescriptor<C, Language> {
            return ParserDescriptor.of(NMLanguageParser(), Language::class.java)
        }

        fun <C> nmLanguageComponent(): CommandComponent.Builder<C, Language> {
            return CommandComponent.builder<C, Language>().parser(nmLanguageParser())
        }
    }

    /**
     * The token is read only after a successful lookup, so on failure the input stays unconsumed.
     */
    override fun parse(commandContext: CommandContext<C & Any>, commandInput: CommandInput): ArgumentParseResult<Language> {
        val input = commandInput.peekString()
        return try {
            val language = getLanguage(input)
            commandInput.readString()
            ArgumentParseResult.success(language)
        } catch (ex: LanguageNotFoundException) {
            ArgumentParseResult.failure(NMLanguageParseException(input, commandContext))
        }
    }

    override fun suggestions(context: CommandContext<C>, input: CommandInput): Iterable<Suggestion> {
        // Offers names only, although parse also accepts numeric ids.
        return NetworkManagerProvider.get().cacheManager.cachedLanguages.languages.map { Suggestion.suggestion(it.name) }.toList()
    }

    // Numeric input is looked up as a language id, anything else by name
    @Throws(LanguageNotFoundException::class)
    private fun getLanguage(lang: String): Language {
        // For example, "3" gives 3 and is looked up as an id, "en" gives null and is looked up by
        // name, and " 3" with a space gives null, so it goes to the name lookup. A language whose
        // name is all digits cannot be reached by name.
        val langId = lang.toIntOrNull()
        return if (langId != null) {
            NetworkManagerProvider.get().cacheManager.cachedLanguages.getLanguage(langId)
        } else {
            NetworkManagerProvider.get().cacheManager.cachedLanguages.getLanguage(lang)
        }
    }

    /**
     * Equality and hashing depend only on the input token, not on the context.
     */
    class NMLanguageParseException(val input: String, context: CommandContext<*>) : ParserException(NMLanguageParser::class.java, context, NetworkManagerCaptionKeys.ARGUMENT_PARSE_FAILURE_LANGUAGE, CaptionVariable.of("input", input)) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            other as NMLanguageParseException
            return input == other.input
        }

        override fun hashCode(): Int {
            return Objects.hash(input)
        }
    }
}
