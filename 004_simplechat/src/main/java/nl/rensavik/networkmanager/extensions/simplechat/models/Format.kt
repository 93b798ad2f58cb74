package nl.rensavik.networkmanager.extensions.simplechat.models

/**
 * A chat format of settings.yml (`formats.<key>`): [format] is the MiniMessage line, with
 * `<message>` where the chat message goes; among the formats a player may use, the highest
 * [priority] wins.
 */
class Format(val format: String, val priority: Int) {
    companion object {
        /**
         * Throws IllegalStateException when the section has no `format` text.
         */
        @JvmStatic
        fun deserialize(map: Map<String, Any?>): Format {
            val format = map["format"] as? String ?: error("A format needs a 'format' text")
            return Format(format, (map["priority"] as? Number)?.toInt() ?: 0)
        }
    }
}
