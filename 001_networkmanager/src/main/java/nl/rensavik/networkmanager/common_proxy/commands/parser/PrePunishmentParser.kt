/*
 * Turns the next command token into a PrePunishment taken from the cache held by the
 * NetworkManagerProvider instance, and offers the cached ids and names as suggestions. parse first
 * peeks at the token and consumes it only after a match. A failed lookup therefore leaves the
 * input in place and returns a PrePunishmentParseException that carries the raw text. The
 * companion functions wrap the parser in a descriptor or a component builder for command
 * registration.
 */
package nl.rensavik.networkmanager.common_proxy.commands.parser

import java.util.Objects
import nl.rensavik.networkmanager.api.NetworkManagerProvider
import nl.rensavik.networkmanager.api.models.punishments.PrePunishment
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

class PrePunishmentParser<C> : ArgumentParser<C, PrePunishment>, BlockingSuggestionProvider<C> {
    /**
     * The cache is fetched from the provider on every call, so parse always checks against its
     * current contents. For example, "3" is looked up as id 3, while "3d" is looked up as a name.
     */
    override fun parse(commandContext: CommandContext<C & Any>, commandInput: CommandInput): ArgumentParseResult<PrePunishment> {
        val input = commandInput.peekString()
        val cachedPunishments = NetworkManagerProvider.get().cacheManager.cachedPunishments
        // Numeric input is looked up as an id, anything else as a name
        val prePunishment = (if (input.toIntOrNull() == null) cachedPunishments.getPrePunishment(input) else cachedPunishments.getPrePunishment(input.toInt()))
            ?: return ArgumentParseResult.failure(PrePunishmentParseException(input, commandContext))
        // The token is consumed only here, after a successful lookup, so a failure leaves it
        // unread in the input.
        commandInput.readString()
        return ArgumentParseResult.success(prePunishment)
    }

    /**
     * The typed input is not used. Every key is suggested as text, followed by every
     * pre-punishment name, which matches the two forms parse accepts.
     */
    override fun suggestions(context: CommandContext<C>, input: CommandInput): Iterable<Suggestion> {
        val prePunishments = NetworkManagerProvider.get().cacheManager.cachedPunishments.prePunishments
        return prePunishments.keys.map { Suggestion.suggestion(it.toString()) } + prePunishments.values.map { Suggestion.suggestion(it.name) }
    }

    /**
     * The raw token is passed as the caption variable "input" for the
     * ARGUMENT_PARSE_FAILURE_PREPUNISHMENT message.
     */
    class PrePunishmentParseException(private val input: String, context: CommandContext<*>) : ParserException(
        PrePunishmentParser::class.java,
        context,
        NetworkManagerCaptionKeys.ARGUMENT_PARSE_FAILURE_PREPUNISHMENT,
        CaptionVariable.of("input", input)
    ) {
        /**
         * Two of these exceptions are equal when they have the same class and the same input text.
         * The command context plays no part in equality.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as PrePunishmentParseException
            return input == other.input
        }

        /**
         * Hashes only input, so it stays consistent with equals.
         */
        override fun hashCode(): Int {
            return Objects.hash(input)
        }
    }

    companion object {
        /**
         * Pairs a new parser with the PrePunishment class so the command framework knows the
         * parsed value type.
         */
        fun <C> nmPrePunishmentParser(): ParserDescriptor<C, PrePunishment> = ParserDescriptor.of(PrePunishmentParser<C>(), PrePunishment::class.java)

        /**
         * Returns an unnamed builder with this parser already set. Callers still add the name and
         * any other settings.
         */
        fun <C> nmPrePunishmentComponent(): CommandComponent.Builder<C, PrePunishment> = CommandComponent.builder<C, PrePunishment>().parser(nmPrePunishmentParser())
    }
}
