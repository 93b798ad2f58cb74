/*
 * Defines the caption keys that report a command argument that failed to parse, and adds each one
 * to a shared list as it is created so the whole set can be fetched together.
 */
package nl.rensavik.networkmanager.common.commands.cloud.captions

import java.util.LinkedList

import nl.rensavik.networkmanager.lib.cloud.caption.Caption

object NetworkManagerCaptionKeys {
    /**
     * Must stay above the keys, because object properties initialize in declaration order and
     * every key's of() call adds to this list.
     */
    private val RECOGNIZED_CAPTIONS: MutableCollection<Caption> = LinkedList<Caption>()

    val ARGUMENT_PARSE_FAILURE_PLAYER = of("argument.parse.failure.player")

    val ARGUMENT_PARSE_FAILURE_SERVER = of("argument.parse.failure.server")

    val ARGUMENT_PARSE_FAILURE_SERVER_GROUP = of("argument.parse.failure.servergroup")

    val ARGUMENT_PARSE_FAILURE_LANGUAGE = of("argument.parse.failure.language")

    val ARGUMENT_PARSE_FAILURE_PREPUNISHMENT = of("argument.parse.failure.prepunishment")

    val ARGUMENT_PARSE_FAILURE_EXTENSION = of("argument.parse.failure.extension")

    private fun of(key: String): Caption {
        val caption = Caption.of(key)
        RECOGNIZED_CAPTIONS.add(caption)
        return caption
    }

    /**
     * Returns a copy, so callers cannot change the recorded set.
     */
    fun getBungeeCaptionKeys(): Collection<Caption> {
        return RECOGNIZED_CAPTIONS.toList()
    }
}
