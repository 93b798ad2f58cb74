/*
 * Resolves a command token to a Server held in the server cache and completes with the cache's
 * server keys. parse reads the token without consuming it and asks the cache for a match. On a
 * miss it reports NMServerParseException with the token in its caption and leaves the input
 * unchanged; on a hit it consumes the token and returns the Server. Each call to the companion
 * functions builds a new parser inside a descriptor or component builder.
 */
package nl.rensavik.networkmanager.common.commands.cloud.parsers

import java.util.Objects

import nl.rensavik.networkmanager.api.NetworkManagerProvider
import nl.rensavik.networkmanager.api.models.servers.Server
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

class NMServerParser<C> : ArgumentParser<C, Server>, BlockingSuggestionProvider<C> {
    override fun parse(commandContext: CommandContext<C & Any>, commandInput: CommandInput): ArgumentParseResult<Server> {
        // Peeking first keeps the token in place if no server matches.
        val input = commandInput.peekString()
        val server = NetworkManagerProvider.get().cacheManager.cachedServers.getServer(input)
        // When getServer finds nothing, the parse ends here with a failure that names the
        // unmatched token.
        if (server == null) return ArgumentParseResult.failure(NMServerParseException(input, commandContext))
        // Reading the token only after a server was found means input is consumed exactly when the
        // parse succeeds.
        commandInput.readString()
        return ArgumentParseResult.success(server)
    }

    override fun suggestions(context: CommandContext<C>, input: CommandInput): Iterable<Suggestion> {
        // The suggestions are the keys of the cached servers map, and the typed input is not used
        // to narrow them.
        return NetworkManagerProvider.get().cacheManager.cachedServers.servers.keys.map {
            Suggestion.suggestion(it)
        }.toList()
    }

    class NMServerParseException(
        val input: String,
        context: CommandContext<*>
    ) : ParserException(
        NMServerParser::class.java,
        context,
        NetworkManagerCaptionKeys.ARGUMENT_PARSE_FAILURE_SERVER,
        CaptionVariable.of("input", input)
    ) {
        /**
         * Equality ignores the context and compares the input token alone; hashCode below hashes
         * the same field so the two stay consistent.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            val that = other as NMServerParseException
            return input == that.input
        }

        override fun hashCode(): Int {
            return Objects.hash(input)
        }
    }

    companion object {
        /**
         * Pairs a new NMServerParser with Server's class so the command system knows what type the
         * argument yields.
         */
        fun <C> nmServerParser(): ParserDescriptor<C, Server> =
            ParserDescriptor.of(NMServerParser(), Server::class.java)

        fun <C> nmServerComponent(): CommandComponent.Builder<C, Server> =
            CommandComponent.builder<C, Server>().parser(nmServerParser())
    }
}
