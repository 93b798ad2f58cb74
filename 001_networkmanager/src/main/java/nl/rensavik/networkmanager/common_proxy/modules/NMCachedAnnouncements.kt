/*
 * Keeps an in-memory list of announcements in step with storage and uses it to drive the
 * announcements manager. reload checks the module toggle in the cached values. When the toggle is
 * on, it refetches the stored rows, marks expired ones inactive in storage, swaps the stored
 * entries in the list, and starts or refreshes the manager. When the toggle is off, it stops the
 * manager. The add and remove helpers write to storage first and only then update the list, either
 * through reload or by direct removal.
 */
package nl.rensavik.networkmanager.common_proxy.modules

import java.util.ArrayList
import java.util.Collections
import java.util.function.Consumer
import java.util.stream.Collectors

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedAnnouncements
import nl.rensavik.networkmanager.api.models.announcements.Announcement
import nl.rensavik.networkmanager.api.utils.Response
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.manager.announcements.NMAnnouncementsManager
import nl.rensavik.networkmanager.common.models.announcements.NMAnnouncement

class NMCachedAnnouncements(private val networkManager: NetworkManagerPlugin) : CacheModule(ModuleName.ANNOUNCEMENTS), CachedAnnouncements {
    override val announcementsManager: NMAnnouncementsManager = NMAnnouncementsManager(networkManager)

    /**
     * reload, the getters and the add and remove helpers all share this list, and the wrapper
     * synchronizes each single call on it.
     */
    override val announcements: MutableList<Announcement> = Collections.synchronizedList(ArrayList())

    override fun createAnnouncementsBuilder(): Announcement.Builder {
        return NMAnnouncement.Builder()
    }

    override fun reload() {
        val cachedValues = networkManager.cacheManager.cachedValues
        if (cachedValues.getBoolean(Module.ANNOUNCEMENTS)) {
            // Only entries with id >= 0 are snapshotted and later removed, so negative-id entries
            // survive a reload. Example: the list holds ids -1, 3 and 5, so the snapshot is {3,
            // 5}; after the removal only -1 is left, and the fetched rows are then appended.
            val oldAnnouncements: MutableList<Announcement> = ArrayList(announcements.stream().filter { announcement -> announcement.id >= 0 }.collect(Collectors.toList()))
            val announcementsList = networkManager.storage.dao.announcementsDao.getAnnouncements()
            announcementsList.forEach(Consumer { announcement: Announcement ->
                if (announcement is NMAnnouncement) {
                    // The local flag and the log line change only when storage reports success. If
                    // the write fails, the announcement stays active and is tried again on the
                    // next reload.
                    if (announcement.active && announcement.hasExpired()) {
                        val result = networkManager.storage.dao.announcementsDao.setAnnouncementActive(announcement.id, false)
                        if (result) {
                            announcement.active = false
                            networkManager.logger.info("Announcement #" + announcement.id + " has expired!")
                        }
                    }
                }
            })
            // Removal matches entries by equals and hashCode against the snapshot.
            announcements.removeAll(HashSet(oldAnnouncements))
            announcements.addAll(announcementsList)
            networkManager.debug("&c|  &7There are &c" + announcements.size + " &7announcements loaded, " + announcements.stream().filter { obj: Announcement -> obj.active }.count() + " active announcements.")
            // If the manager is already running, it re-checks its settings; otherwise this does
            // the first load.
            start()
        } else {
            stop()
        }
    }

    private fun start() {
        if (announcementsManager.isStarted) {
            announcementsManager.checkForSettingChanges()
        } else {
            announcementsManager.loadReloadAnnouncements()
        }
    }

    private fun stop() {
        if (announcementsManager.isStarted) {
            // isStarted is cleared before stopAnnouncements is called, and nothing happens if the
            // manager was never started.
            announcementsManager.isStarted = false
            announcementsManager.stopAnnouncements()
        }
    }

    override fun getAnnouncement(id: Int): Announcement? {
        // Returns the first entry with this id, or null when there is none.
        return announcements.stream().filter { announcement -> announcement.id == id }.findFirst().orElse(null)
    }

    override fun addAnnouncement(announcement: Announcement): Boolean {
        // Returns false for an entry already present by equals; otherwise returns the result of
        // add.
        return if (announcements.contains(announcement)) {
            false
        } else announcements.add(announcement)
    }

    override fun getAnnouncements(type: Announcement.Type): List<Announcement> {
        // The type is compared by identity, not equals.
        return announcements.stream().filter { announcement -> announcement.type === type }.collect(Collectors.toList())
    }

    /**
     * Each of these three getters builds a new list on every access, holding the active entries
     * whose type reports that channel.
     */
    override val activeActionBarAnnouncements: List<Announcement> get() {
        return announcements.stream().filter { announcement -> announcement.type.isActionBar }.filter { announcement -> announcement.active }.collect(Collectors.toList())
    }

    override val activeChatAnnouncements: List<Announcement> get() {
        return announcements.stream().filter { announcement -> announcement.type.isChat }.filter { announcement -> announcement.active }.collect(Collectors.toList())
    }

    override val activeTitleAnnouncements: List<Announcement> get() {
        return announcements.stream().filter { announcement -> announcement.type.isTitle }.filter { announcement -> announcement.active }.collect(Collectors.toList())
    }

    fun addAnnouncementBase(type: Int, message: String, server: String): Response {
        val added = networkManager.storage.dao.announcementsDao.insertAnnouncement(type, message, server)
        return if (added) {
            // The cache picks up the new row through reload, with whatever id storage gave it. A
            // failed insert skips the reload.
            reload()
            Response(true, "Announcement Added!")
        } else {
            Response(false, "Could not add announcement. Check console for errors.")
        }
    }

    fun removeAnnouncementBase(id: Int): Response {
        // Only cached announcements can be removed, so a row that is stored but not cached gets
        // "does not exist".
        val announcement = getAnnouncement(id) ?: return Response(false, "Announcement does not exist")
        val removed = networkManager.storage.dao.announcementsDao.removeAnnouncement(id)
        return if (removed) {
            // The cache entry is dropped only after the storage delete succeeds, so on failure
            // both copies remain.
            announcements.remove(announcement)
            Response(true, "Announcement removed!")
        } else {
            Response(false, "Could not remove announcement. Check console for errors.")
        }
    }
}
