/*
 * Broadcasts the active title announcements in turn on a repeating schedule. start() reads the
 * title interval setting and schedules run(). restart() and stop() cancel the stored job and set
 * the cycle back to the first title.
 */
package nl.rensavik.networkmanager.common.tasks

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.SendAnnouncementEvent
import nl.rensavik.networkmanager.api.values.Setting

class TitleAnnounceTask(private val plugin: NetworkManagerPlugin) : Runnable {
    private var task = 0
    private var isRunning = false
    private var nextMessage = 0

    fun start() {
        if (isRunning) {
            plugin.debug { "<red>|  <gray>The TitleAnnounceTask is already running! Restarting task..." }
            // restart() clears isRunning first, so the nested start() schedules a new job instead
            // of looping.
            restart()
            return
        }
        val interval = plugin.cacheManager.cachedValues.getInteger(Setting.TITLE_ANNOUNCEMENTS_INTERVAL)
        task = plugin.scheduler.runRepeating(this, interval)
        plugin.debug { "<red>|  <gray>Started TitleAnnounceTask with an interval of $interval seconds." }
        isRunning = true
    }

    override fun run() {
        // Nothing is sent and the index does not change while nobody is online.
        if (plugin.onlinePlayersCount == 0) return
        val cachedAnnouncements = plugin.cacheManager.cachedAnnouncements
        if (cachedAnnouncements.activeTitleAnnouncements.isEmpty()) {
            plugin.debug("&c | &7There are no title messages to announce.")
        } else {
            // An index past the end restarts the cycle: with 4 titles, index 4 becomes 0. This
            // also covers a list that shrank.
            if (cachedAnnouncements.activeTitleAnnouncements.size <= nextMessage) {
                nextMessage = 0
            }
            val announcement = cachedAnnouncements.activeTitleAnnouncements[nextMessage]
            val sendAnnouncementEvent = SendAnnouncementEvent(announcement)
            plugin.eventBus.post(sendAnnouncementEvent)
            // Uses the event's announcement after listeners have handled the post.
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
