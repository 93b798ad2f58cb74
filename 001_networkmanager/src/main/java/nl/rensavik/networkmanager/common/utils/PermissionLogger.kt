/*
 * Appends permission-check results to permissions.log in the plugin data folder, one line per
 * check, but only while the permissions log setting is on. The file is created at construction if
 * it is missing, and each entry is written on the scheduler's async runner, which reopens the file
 * in append mode.
 */
package nl.rensavik.networkmanager.common.utils

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date

import net.kyori.adventure.util.TriState

import nl.rensavik.networkmanager.api.NetworkManagerPlugin

class PermissionLogger(private val networkManagerPlugin: NetworkManagerPlugin) {
    private val logFile: File = File(networkManagerPlugin.dataFolder.toString() + File.separator + "permissions.log")
    /**
     * SimpleDateFormat is not thread-safe, so each use below is synchronized on this instance,
     * since writes run on async threads.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("[dd-MM-yyyy HH:mm:ss]")

    fun log(userName: String, permission: String, result: TriState, comment: String? = null) {
        if (!networkManagerPlugin.configSettings.permissionsLog) {
            return
        }

        // Read before the async hop, so the line names the thread that made the check, not the
        // worker thread.
        val threadName = Thread.currentThread().name
        networkManagerPlugin.scheduler.runAsync(Runnable {
            try {
                PrintWriter(FileWriter(logFile, true), true).use { writer ->
                    writer.write(synchronized(dateFormat) { dateFormat.format(Date()) } + "[" + threadName + "] " + userName + " " + permission + " " + result + (if (comment != null) " " + comment else ""))
                    writer.write(System.lineSeparator())
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        })
    }

    init {
        try {
            if (!logFile.exists()) {
                logFile.createNewFile()
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }
}
