/*
 * Declares reading the blocked commands from storage as BlockedCommand models.
 */
package nl.rensavik.networkmanager.api.storage.dao

import nl.rensavik.networkmanager.api.models.commandblocker.BlockedCommand

interface CommandBlockerDao {
    fun getBlockedCommands(): List<BlockedCommand>
}
