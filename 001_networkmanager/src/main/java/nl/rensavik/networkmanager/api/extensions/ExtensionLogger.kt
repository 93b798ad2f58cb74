/*
 * Creates a java.util.logging logger named after the extension that passes records of every level
 * to the plugin's logger.
 */
package nl.rensavik.networkmanager.api.extensions

import java.util.logging.Level
import java.util.logging.Logger

class ExtensionLogger(context: NMExtension) : Logger(context.info.name, null) {
    init {
        parent = context.networkManager.logger
        level = Level.ALL
    }
}
