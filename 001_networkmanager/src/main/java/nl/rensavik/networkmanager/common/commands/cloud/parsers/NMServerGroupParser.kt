/*
 * Turns one command token into a ServerGroup from the network manager's server cache, and offers
 * the cached server group keys as completions. parse peeks at the token, asks the cache for a
 * matching group, and reads the token only once a group is found. If no group matches, it returns
 * a failure carrying NMServerGroupParseException, whose caption shows the token. The companion
 * functions wrap a new parser in a descriptor or a component builder so commands can declare this
 * argument.
 */
package nl.rensavik.networkmanager.common.commands.cloud.parsers

import java.util.Objects

import nl.rensavik.networkmanager.api.NetworkManagerProvider
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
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

class NMServerGroupParser<C> : ArgumentParser<C, ServerGroup>, BlockingSuggestionProvider<C> {
    override fun parse(commandContext: CommandContext<C & Any>, commandInput: CommandInput): ArgumentParseResult<ServerGroup> {
        // peekString leaves the token in the input, so a failed lookup returns without consuming
        // anything.
        val input = commandInput.peekString()
        val serverGroup = NetworkManagerProvider.get().cacheManager.cachedServers.getServerGroup(input)
        // A null from the cache becomes a parse failure instead of an exception thrown out of
        // parse; the token itself is passed along for the message.
        if (serverGroup == null) return ArgumentParseResult.failure(NMServerGroupParseException(input, commandContext))
        // The token is consumed only here, after the lookup has succeeded; moving this above the
        // null check would swallow the token on failure.
        commandInput.readString()
        return ArgumentParseResult.success(serverGroup)
    }

    override fun suggestions(context: CommandContext<C>, input: CommandInput): Iterable<Suggestion> {
        // Every key of the cached serverGroups map is offered, whatever has been typed, as the
        // cache stands at the moment of the call.
        return NetworkManagerProvider.get().cacheManager.cachedServers.serverGroups.keys.map {
            Suggestion.suggestion(it)
        }.toList()
    }

    class NMServerGroupParseException(
        val input: String,
        context: CommandContext<*>
    ) : ParserException(
        NMServerGroupParser::class.java,
        context,
        NetworkManagerCaptionKeys.ARGUMENT_PARSE_FAILURE_SERVER_GROUP,
        CaptionVariable.of("input", input)
    ) {
        /**
         * Only input decides equality, so two failures for the same token compare equal even when
         * their contexts differ.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            val that = other as NMServerGroupParseException
            return input == that.input
        }

        override fun hashCode(): Int {
            return Objects.hash(input)
        }
    }

    companion object {
        fun <C> nmServerGroupParser(): ParserDescriptor<C, ServerGroup> =
            ParserDescriptor.of(NMServerGroupParser(), ServerGroup::class.java)

        fun <C> nmServerGroupComponent(): CommandComponent.Builder<C, ServerGroup> =
            CommandComponent.builder<C, ServerGroup>().parser(nmServerGroupParser())
    }
}
