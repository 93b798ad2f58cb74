/*
 * Sends the active chat announcements one at a time in a repeating cycle. start() schedules run()
 * with the chat interval setting and stores the job id, which restart() and stop() use to cancel
 * the job. Both of those also reset the cycle to the first announcement.
 */
package nl.rensavik.networkmanager.common.tasks

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.SendAnnouncementEvent
import nl.rensavik.networkmanager.api.values.Setting

class ChatAnnounceTask(private val plugin: NetworkManagerPlugin) : Runnable {
    private var task = 0
    private var isRunning = false
    private var nextMessage = 0

    fun start() {
        if (isRunning) {
            plugin.debug { "<red>|  <gray>The ChatAnnounceTask is already running! Restarting task..." }
            // Delegates to restart(), which clears isRunning and calls back into start() to
            // reschedule with the current interval.
            restart()
            return
        }
        val interval: Int = plugin.cacheManager.cachedValues.getInteger(Setting.CHAT_ANNOUNCEMENTS_INTERVAL)
        task = plugin.scheduler.runRepeating(this, interval)
        plugin.debug { "<red>|  <gray>Started ChatAnnounceTask with an interval of $interval seconds." }
        isRunning = true
    }

    override fun run() {
        if (plugin.onlinePlayersCount == 0) return
        val cachedAnnouncements = plugin.cacheManager.cachedAnnouncements
        if (cachedAnnouncements.activeChatAnnouncements.isEmpty()) {
            plugin.debug { "<red> | <gray>There are no chat messages to announce." }
            return
        }
        // Resets an out-of-range index, for example after the list shrank: with 2 entries, index 2
        // goes back to 0.
        if (cachedAnnouncements.activeChatAnnouncements.size <= nextMessage) nextMessage = 0
        val announcement = cachedAnnouncements.activeChatAnnouncements[nextMessage]
        val sendAnnouncementEvent = SendAnnouncementEvent(announcement)
        // The event is posted before sending, and the announcement is read back from it
        // afterwards.
        plugin.eventBus.post(sendAnnouncementEvent)
        cachedAnnouncements.announcementsManager.sendAnnouncement(sendAnnouncementEvent.announcement)
        nextMessage++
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
