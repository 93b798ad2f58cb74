package nl.rensavik.networkmanager.common.manager.announcements

import net.kyori.adventure.text.Component

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.manager.announcements.AnnouncementsManager
import nl.rensavik.networkmanager.api.models.announcements.Announcement
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.models.title.ComponentTitle
import nl.rensavik.networkmanager.common.tasks.ActionbarAnnounceTask
import nl.rensavik.networkmanager.common.tasks.ChatAnnounceTask
import nl.rensavik.networkmanager.common.tasks.TitleAnnounceTask

/**
 * Runs the three announcement rotations (chat, action bar, title) and delivers announcements to
 * the players of this proxy. NMCachedAnnouncements starts it on reload while the announcements
 * module is on; [isStarted] then stays true until that module is switched off.
 */
class NMAnnouncementsManager(private val networkManager: NetworkManagerPlugin) : AnnouncementsManager {
    var isStarted = false

    private val chatAnnounceTask = ChatAnnounceTask(networkManager)
    private val actionbarAnnounceTask = ActionbarAnnounceTask(networkManager)
    private val titleAnnounceTask = TitleAnnounceTask(networkManager)

    /**
     * Whether the three tasks are scheduled; they are only stopped when they are, so no foreign
     * task id is cancelled.
     */
    private var tasksRunning = false

    // The intervals the running tasks were started with, compared by checkForSettingChanges.
    private var chatInterval = 0
    private var actionbarInterval = 0
    private var titleInterval = 0

    /**
     * Starts the rotations with the current interval settings.
     */
    fun loadReloadAnnouncements() {
        val cachedValues = networkManager.cacheManager.cachedValues
        chatInterval = cachedValues.getInteger(Setting.CHAT_ANNOUNCEMENTS_INTERVAL)
        actionbarInterval = cachedValues.getInteger(Setting.ACTIONBAR_ANNOUNCEMENTS_INTERVAL)
        titleInterval = cachedValues.getInteger(Setting.TITLE_ANNOUNCEMENTS_INTERVAL)
        chatAnnounceTask.start()
        actionbarAnnounceTask.start()
        titleAnnounceTask.start()
        tasksRunning = true
        isStarted = true
    }

    /**
     * Restarts each running rotation whose interval setting changed since it was started.
     */
    fun checkForSettingChanges() {
        if (!tasksRunning) return
        val cachedValues = networkManager.cacheManager.cachedValues
        val newChatInterval = cachedValues.getInteger(Setting.CHAT_ANNOUNCEMENTS_INTERVAL)
        if (newChatInterval != chatInterval) {
            chatInterval = newChatInterval
            chatAnnounceTask.restart()
        }
        val newActionbarInterval = cachedValues.getInteger(Setting.ACTIONBAR_ANNOUNCEMENTS_INTERVAL)
        if (newActionbarInterval != actionbarInterval) {
            actionbarInterval = newActionbarInterval
            actionbarAnnounceTask.restart()
        }
        val newTitleInterval = cachedValues.getInteger(Setting.TITLE_ANNOUNCEMENTS_INTERVAL)
        if (newTitleInterval != titleInterval) {
            titleInterval = newTitleInterval
            titleAnnounceTask.restart()
        }
    }

    /**
     * Starts the rotations afresh, from the first announcement of each list.
     */
    fun restartAnnouncements() {
        stopAnnouncements()
        loadReloadAnnouncements()
    }

    /**
     * Stops the rotations. [isStarted] is left as it is, so a cache reload does not start them
     * again; restartAnnouncements does.
     */
    fun stopAnnouncements() {
        if (!tasksRunning) return
        chatAnnounceTask.stop()
        actionbarAnnounceTask.stop()
        titleAnnounceTask.stop()
        tasksRunning = false
    }

    /**
     * Delivers the announcement to the online players of this proxy it is meant for: every player
     * for the *ALLSERVERS types, otherwise the players on one of its servers. With permission set
     * a player needs networkmanager.announcement.<id>, and a condition must be met. Title messages
     * are split into title and subtitle at the first line break.
     */
    override fun sendAnnouncement(announcement: Announcement) {
        val receivers = networkManager.cacheManager.cachedPlayers.players.values.filter { player ->
            player.isOnline && isReceiver(announcement, player)
        }
        for (player in receivers) {
            when {
                announcement.type.isChat -> player.sendMessage(announcement.message.parse(player))
                announcement.type.isActionBar -> player.sendActionBar(announcement.message.parse(player))
                announcement.type.isTitle -> {
                    val parts = announcement.message.split(lineBreak, 2)
                    val title = parts[0].parse(player)
                    val subtitle = if (parts.size > 1) parts[1].parse(player) else Component.empty()
                    player.sendTitle(ComponentTitle(title, subtitle))
                }
            }
            val sound = announcement.sound
            if (!sound.isNullOrBlank()) {
                player.playSound(sound)
            }
        }
    }

    private fun isReceiver(announcement: Announcement, player: Player): Boolean {
        val allServers = when (announcement.type) {
            Announcement.Type.CHATALLSERVERS, Announcement.Type.ACTIONBARALLSERVERS, Announcement.Type.TITLEALLSERVERS -> true
            else -> false
        }
        if (!allServers) {
            val server = player.server ?: return false
            if (announcement.servers.none { it.equals(server, ignoreCase = true) }) return false
        }
        if (announcement.permission && !player.hasPermission("networkmanager.announcement.${announcement.id}")) return false
        val condition = announcement.condition
        return condition == null || condition.checkCondition(player)
    }

    private companion object {
        val lineBreak = Regex("<br>|<newline>|\n", RegexOption.IGNORE_CASE)
    }
}
