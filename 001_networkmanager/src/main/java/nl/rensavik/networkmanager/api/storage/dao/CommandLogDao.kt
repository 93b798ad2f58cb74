/*
 * Declares a batch insert of ExecutedCommand records and a deletion that takes a number of days.
 */
package nl.rensavik.networkmanager.api.storage.dao

import nl.rensavik.networkmanager.api.models.commandlog.ExecutedCommand

interface CommandLogDao {
    fun insertExecutedCommands(executedCommands: Collection<ExecutedCommand>): Boolean

    fun deleteCommandsOlderThenDays(days: Int)
}
