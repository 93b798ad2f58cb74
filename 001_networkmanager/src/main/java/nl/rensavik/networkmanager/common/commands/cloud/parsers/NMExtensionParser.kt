/*
 * Resolves one command token to a loaded NMExtension by looking it up by name in the extension
 * manager, and offers the names of the loaded extensions as suggestions. When no extension
 * matches, parsing fails with an NMExtensionParseException that carries the raw token as the
 * "input" variable of the ARGUMENT_PARSE_FAILURE_EXTENSION caption. The companion functions wrap a
 * new parser in a descriptor or a component builder, which is how a command gets this argument.
 */
package nl.rensavik.networkmanager.common.commands.cloud.parsers

import java.util.Objects

import nl.rensavik.networkmanager.api.NetworkManagerProvider
import nl.rensavik.networkmanager.api.extensions.NMExtension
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

class NMExtensionParser<C> : ArgumentParser<C, NMExtension>, BlockingSuggestionProvider<C> {

    override fun parse(commandContext: CommandContext<C & Any>, commandInput: CommandInput): ArgumentParseResult<NMExtension> {
        // Peeks first, so the raw token is kept for the failure message before readString moves
        // past it.
        val input = commandInput.peekString()
        val extension = NetworkManagerProvider.get().extensionManager.getExtensionByName(input)
        // The token is consumed whether or not the extension exists
        commandInput.readString()
        return if (extension == null) {
            ArgumentParseResult.failure(NMExtensionParseException(input, commandContext))
        } else {
            ArgumentParseResult.success(extension)
        }
    }

    /**
     * Suggests every key of the extensions map, whatever has been typed so far.
     */
    override fun suggestions(context: CommandContext<C>, input: CommandInput): Iterable<Suggestion> {
        return NetworkManagerProvider.get().extensionManager.extensions.keys.map { Suggestion.suggestion(it) }.toList()
    }

    /**
     * Only the input takes part in equality and hashing, so two failures on the same token compare
     * equal even when their contexts differ.
     */
    class NMExtensionParseException(val input: String, context: CommandContext<*>) : ParserException(NMExtensionParser::class.java, context, NetworkManagerCaptionKeys.ARGUMENT_PARSE_FAILURE_EXTENSION, CaptionVariable.of("input", input)) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            other as NMExtensionParseException
            return input == other.input
        }

        override fun hashCode(): Int {
            return Objects.hash(input)
        }
    }

    companion object {
        fun <C> nmExtensionParser(): ParserDescriptor<C, NMExtension> {
            // Pairs a fresh parser instance with the NMExtension class, which declares the type
            // the argument produces.
            return ParserDescriptor.of(NMExtensionParser(), NMExtension::class.java)
        }

        fun <C> nmExtensionComponent(): CommandComponent.Builder<C, NMExtension> {
            // Starts a component builder that already has the extension parser set.
            return CommandComponent.builder<C, NMExtension>().parser(nmExtensionParser())
        }
    }
}
