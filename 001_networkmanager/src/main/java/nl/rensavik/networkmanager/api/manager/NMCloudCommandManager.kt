package nl.rensavik.networkmanager.api.manager

import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.lib.cloud.CommandManager

/**
 * Gives access to the cloud command manager the plugin registers its commands on.
 */
interface NMCloudCommandManager {
    val commandManager: CommandManager<Sender>
}
