/*
 * Runs database housekeeping on an async repeating job. run() purges chat messages, logged
 * commands, server analytics and advanced analytics that are older than their configured day
 * counts. It then marks as offline the players the database lists as online but the plugin does
 * not. taskId is -1 when no job is scheduled, so repeated calls to start() or stop() neither
 * schedule nor cancel a job twice.
 */
package nl.rensavik.networkmanager.common.tasks

import java.sql.SQLException
import java.util.UUID
import java.util.logging.Level
import java.util.stream.Collectors

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.storage.dao.sql.SQLPlayersDao

class DatabaseCleanupTask(private val networkManager: NetworkManagerPlugin) : Runnable {
    private var taskId = -1

    fun start() {
        if (taskId != -1) return
        // 60 * 60 * 6 = 21600 is the period passed to the scheduler.
        taskId = networkManager.scheduler.runRepeatingAsync(this, 60 * 60 * 6)
    }

    fun stop() {
        if (taskId != -1) {
            networkManager.scheduler.stopRepeating(taskId)
            taskId = -1
        }
    }

    val isRunning: Boolean
        get() = taskId != -1

    override fun run() {
        val cachedValues = networkManager.cacheManager.cachedValues
        val dao = networkManager.storage.dao

        try {
            // Each purge has its own try block, so an SQLException in one is logged and the
            // remaining purges still run.
            val chatDeleteAfterDays = cachedValues.getInteger(Setting.CHAT_DELETE_AFTER_DAYS)
            // A value of 0 or below turns this purge off; the same rule holds for the three purges
            // below.
            if (chatDeleteAfterDays > 0) {
                dao.chatDao.deleteMessagesOlderThenDays(chatDeleteAfterDays)
            }
        } catch (ex: SQLException) {
            networkManager.logger.log(Level.SEVERE, "Something went wrong trying to delete old chat messages", ex)
        }

        try {
            val commandLogDeleteAfterDays = cachedValues.getInteger(Setting.COMMAND_LOG_DELETE_AFTER_DAYS)
            if (commandLogDeleteAfterDays > 0) {
                dao.commandLogDao.deleteCommandsOlderThenDays(commandLogDeleteAfterDays)
            }
        } catch (ex: SQLException) {
            networkManager.logger.log(Level.SEVERE, "Something went wrong trying to delete old logged commands", ex)
        }

        try {
            val serverAnalyticsDeleteAfterDays = cachedValues.getInteger(Setting.SERVER_ANALYTICS_DELETE_AFTER_DAYS)
            if (serverAnalyticsDeleteAfterDays > 0) {
                dao.analyticsDao.deleteServerAnalyticsOlderThenDays(serverAnalyticsDeleteAfterDays)
            }
        } catch (ex: SQLException) {
            networkManager.logger.log(Level.SEVERE, "Something went wrong trying to delete old server analytics data", ex)
        }

        try {
            val advancedAnalyticsDeleteAfterDays = cachedValues.getInteger(Setting.ADVANCED_ANALYTICS_DELETE_AFTER_DAYS)
            if (advancedAnalyticsDeleteAfterDays > 0) {
                dao.analyticsDao.deleteAdvancedAnalyticsOlderThenDays(advancedAnalyticsDeleteAfterDays)
            }
        } catch (ex: SQLException) {
            networkManager.logger.log(Level.SEVERE, "Something went wrong trying to delete old advanced analytics data", ex)
        }

        // Players still marked online in the database but no longer connected get marked offline.
        val sqlPlayersDao = dao.playersDao as SQLPlayersDao
        // The cast above requires playersDao to be an SQLPlayersDao; otherwise it throws
        // ClassCastException before any player is updated.
        val onlinePlayersFromDatabase: Set<UUID> = sqlPlayersDao.getOnlinePlayers()
        // Only IDs for which isPlayerOnline(playerId, true) is false are passed on. This step is
        // outside any try block, so its exceptions leave run().
        sqlPlayersDao.setPlayersOffline(
            onlinePlayersFromDatabase.stream()
                    .filter { playerId -> !networkManager.isPlayerOnline(playerId, true) }
                    .collect(Collectors.toSet())
        )
    }
}
