/*
 * Accepts a command token only if it names a player who is both cached and online, and completes
 * with player names from the network's utilities. parse peeks at the token, checks the cache and
 * then the online state, and consumes the token only when both checks pass. Either miss yields
 * NMPlayerParseException with the token as its caption variable. Completions come from a different
 * source than parsing, so a suggested name can still fail to parse if that player is not in the
 * cache.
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

/**
 * Resolves one token to an online Player already held in the cache.
 */
class OnlineNMPlayerParser<C> : ArgumentParser<C, Player>, BlockingSuggestionProvider<C> {
    override fun parse(commandContext: CommandContext<C & Any>, commandInput: CommandInput): ArgumentParseResult<Player> {
        // The token is inspected without being consumed, so a rejected name stays in the input.
        val input = commandInput.peekString()
        // getIfLoaded only looks in the cache and loads nothing, so a player absent from the cache
        // fails the parse, as does a cached player who is offline (in the whole network with
        // RedisBungee).
        val player = NetworkManagerProvider.get().cacheManager.cachedPlayers.getIfLoaded(input)
        // The null check comes first and short-circuits, so player.uuid is read only for a cached
        // player; both a missing and an offline player give the same failure.
        if (player == null || !NetworkManagerProvider.get().isPlayerOnline(player.uuid, true)) return ArgumentParseResult.failure(NMPlayerParseException(input, commandContext))
        // Reaching this line means the player is cached and online, and only then is the token
        // consumed.
        commandInput.readString()
        return ArgumentParseResult.success(player)
    }

    override fun suggestions(context: CommandContext<C>, input: CommandInput): Iterable<Suggestion> {
        // The cast requires the command sender to be a Sender, and throws otherwise; the names
        // returned for that sender are offered without filtering by the typed input.
        return NetworkManagerProvider.get().universalUtils.getPlayers(context.sender() as Sender, true).map {
            Suggestion.suggestion(it)
        }.toList()
    }

    class NMPlayerParseException(
        val input: String,
        context: CommandContext<*>
    ) : ParserException(
        OnlineNMPlayerParser::class.java,
        context,
        NetworkManagerCaptionKeys.ARGUMENT_PARSE_FAILURE_PLAYER,
        CaptionVariable.of("input", input)
    ) {
        /**
         * Two failures are equal when their input tokens match, whatever their contexts.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            val that = other as NMPlayerParseException
            return input == that.input
        }

        override fun hashCode(): Int {
            return Objects.hash(input)
        }
    }

    companion object {
        /**
         * Each call wraps a new OnlineNMPlayerParser together with Player's class;
         * onlineNMPlayerComponent below puts it into a component builder.
         */
        fun <C> onlineNMPlayerParser(): ParserDescriptor<C, Player> =
            ParserDescriptor.of(OnlineNMPlayerParser(), Player::class.java)

        fun <C> onlineNMPlayerComponent(): CommandComponent.Builder<C, Player> =
            CommandComponent.builder<C, Player>().parser(onlineNMPlayerParser())
    }
}
