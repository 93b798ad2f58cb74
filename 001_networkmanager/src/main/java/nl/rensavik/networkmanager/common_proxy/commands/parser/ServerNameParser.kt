/*
 * Accepts the next command token as a server name only if the provider reports that a server with
 * that name exists, and suggests all known server names. parse peeks at the token and consumes it
 * only on success. A failure returns a ServerNameParseException holding the rejected text. The
 * companion functions build a descriptor and a component builder around a new parser for
 * registering commands.
 */
package nl.rensavik.networkmanager.common_proxy.commands.parser

import java.util.Objects
import nl.rensavik.networkmanager.api.NetworkManagerProvider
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

class ServerNameParser<C> : ArgumentParser<C, String>, BlockingSuggestionProvider<C> {
    /**
     * The result is the matched input string itself, not a server object, so later command code
     * receives the name as plain text.
     */
    override fun parse(commandContext: CommandContext<C & Any>, commandInput: CommandInput): ArgumentParseResult<String> {
        val input = commandInput.peekString()
        return if (NetworkManagerProvider.get().doesServerExist(input)) {
            // The token is read only after the existence check passes, so a rejected name stays in
            // the input.
            commandInput.readString()
            ArgumentParseResult.success(input)
        } else {
            // Nothing is consumed on this path.
            ArgumentParseResult.failure(ServerNameParseException(input, commandContext))
        }
    }

    /**
     * The typed input is ignored. Each call returns every name the provider lists, with no
     * filtering by prefix.
     */
    override fun suggestions(context: CommandContext<C>, input: CommandInput): Iterable<Suggestion> {
        return NetworkManagerProvider.get().allServerNames
            .map { Suggestion.suggestion(it) }
            .toList()
    }

    /**
     * Exposes the rejected token as the caption variable "input" in the
     * ARGUMENT_PARSE_FAILURE_SERVER message.
     */
    class ServerNameParseException(
        private val input: String,
        context: CommandContext<*>
    ) : ParserException(
        ServerNameParser::class.java,
        context,
        NetworkManagerCaptionKeys.ARGUMENT_PARSE_FAILURE_SERVER,
        CaptionVariable.of("input", input)
    ) {
        /**
         * Equality requires the same concrete class and the same input text. The context given to
         * the constructor is not compared.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            return if (javaClass != other?.javaClass) {
                false
            } else {
                other as ServerNameParseException
                this.input == other.input
            }
        }

        /**
         * Built from input alone, matching the field equals compares.
         */
        override fun hashCode(): Int {
            return Objects.hash(this.input)
        }
    }

    companion object {
        /**
         * Registers String as the value type, so any String-typed lookup of this argument returns
         * the validated name.
         */
        fun <C> serverNameParser(): ParserDescriptor<C, String> {
            return ParserDescriptor.of(ServerNameParser<C>(), String::class.java)
        }

        /**
         * Returns a builder with only the parser set. The caller supplies the component name and
         * the remaining options.
         */
        fun <C> serverNameComponent(): CommandComponent.Builder<C, String> {
            return CommandComponent.builder<C, String>().parser(serverNameParser())
        }
    }
}
