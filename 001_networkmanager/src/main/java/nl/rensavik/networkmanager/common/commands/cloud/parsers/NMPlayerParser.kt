/*
 * Resolves one command token to a cached Player and fails with an NMPlayerParseException carrying
 * the token when the cache has no match. Suggestions are player names that the network utilities
 * list for the command's sender. The companion functions supply the descriptor and component
 * builder through which commands use this parser.
 */
package nl.rensavik.networkmanager.common.commands.cloud.parsers

import java.util.Objects

import nl.rensavik.networkmanager.api.NetworkManagerProvider
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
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

class NMPlayerParser<C> : ArgumentParser<C, Player>, BlockingSuggestionProvider<C> {
    companion object {
        fun <C> nmPlayerParser(): ParserDescriptor<C, Player> {
            // Wraps a new parser instance together with the Player class as the produced type.
            return ParserDescriptor.of(NMPlayerParser(), Player::class.java)
        }

        fun <C> nmPlayerComponent(): CommandComponent.Builder<C, Player> {
            return CommandComponent.builder<C, Player>().parser(nmPlayerParser())
        }
    }

    override fun parse(commandContext: CommandContext<C & Any>, commandInput: CommandInput): ArgumentParseResult<Player> {
        val input = commandInput.peekString()
        // A null result from getPlayer ends parsing here, before readString, so a failed token is
        // not consumed.
        val player = NetworkManagerProvider.get().cacheManager.cachedPlayers.getPlayer(input) ?: return ArgumentParseResult.failure(NMPlayerParseException(input, commandContext))
        commandInput.readString()
        return ArgumentParseResult.success(player)
    }

    override fun suggestions(context: CommandContext<C>, input: CommandInput): Iterable<Suggestion> {
        // Requires the context's sender to be a Sender, because the cast throws ClassCastException
        // for any other sender type. The listed names are offered whatever has been typed.
        return NetworkManagerProvider.get().universalUtils.getPlayers(context.sender() as Sender, true).map { Suggestion.suggestion(it) }.toList()
    }

    /**
     * Two exceptions are equal when their input strings match, and the context is ignored in both
     * equals and hashCode.
     */
    class NMPlayerParseException(val input: String, context: CommandContext<*>) : ParserException(NMPlayerParser::class.java, context, NetworkManagerCaptionKeys.ARGUMENT_PARSE_FAILURE_PLAYER, CaptionVariable.of("input", input)) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            other as NMPlayerParseException
            return input == other.input
        }

        override fun hashCode(): Int {
            return Objects.hash(input)
        }
    }
}
