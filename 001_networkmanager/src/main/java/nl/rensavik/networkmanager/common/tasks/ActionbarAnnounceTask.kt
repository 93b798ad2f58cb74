/*
 * Rotates through the active action-bar announcements and sends one each time the job runs.
 * start() registers run() as a repeating job with the configured interval. restart() and stop()
 * cancel that job and reset the rotation to the first entry.
 */
package nl.rensavik.networkmanager.common.tasks

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.SendAnnouncementEvent
import nl.rensavik.networkmanager.api.values.Setting

class ActionbarAnnounceTask(private val plugin: NetworkManagerPlugin) : Runnable {
    private var task = 0
    private var isRunning = false
    private var nextMessage = 0

    fun start() {
        if (isRunning) {
            plugin.debug { "<red>|  <gray>The ActionbarAnnounceTask is already running! Restarting task..." }
            // restart() sets isRunning to false before it calls start(), so this recursion ends
            // after one step.
            restart()
            return
        }
        val interval = plugin.cacheManager.cachedValues.getInteger(Setting.ACTIONBAR_ANNOUNCEMENTS_INTERVAL)
        task = plugin.scheduler.runRepeating(this, interval)
        plugin.debug { "<red>|  <gray>Started ActionbarAnnounceTask with an interval of $interval seconds." }
        isRunning = true
    }

    override fun run() {
        // With nobody online the run is skipped and nextMessage stays where it was.
        if (plugin.onlinePlayersCount == 0) return
        val cachedAnnouncements = plugin.cacheManager.cachedAnnouncements
        if (cachedAnnouncements.activeActionBarAnnouncements.isEmpty()) {
            plugin.debug { "<red>| <gray>There are no actionbar messages to announce." }
        } else {
            // Wraps the index, also when the list shrank between runs: with 3 entries, sends go 0,
            // 1, 2, then 3 resets to 0.
            if (cachedAnnouncements.activeActionBarAnnouncements.size <= nextMessage) {
                nextMessage = 0
            }
            val announcement = cachedAnnouncements.activeActionBarAnnouncements[nextMessage]
            val sendAnnouncementEvent = SendAnnouncementEvent(announcement)
            plugin.eventBus.post(sendAnnouncementEvent)
            // Sends the announcement the event holds after posting, so listeners see it first.
            cachedAnnouncements.announcementsManager.sendAnnouncement(sendAnnouncementEvent.announcement)
            nextMessage++
        }
    }

    fun restart() {
        if (isRunning) {
            nextMessage = 0
            plugin.scheduler.stopRepeating(task)
            isRunning = false
            start()
        }
    }

    fun stop() {
        plugin.scheduler.stopRepeating(task)
        nextMessage = 0
        isRunning = false
    }
}
