/*
 * Keeps an in-memory map of tags keyed by id, filled from storage by reload and read by the lookup
 * methods without touching storage. Creating, deleting or re-describing a single tag writes to
 * storage on the scheduler's async runner, updates the map and sends a TagsData message through
 * the TagsMessageHandler. A tag's server field scopes it: the exact server name, an empty string
 * or "all" in any case makes it visible on that server. Player tag changes update an already
 * loaded player object at once and persist afterwards.
 */
package nl.rensavik.networkmanager.common.modules

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedTags
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.tags.Tag
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.messaging.MessagingServiceManager
import nl.rensavik.networkmanager.common.messaging.data.DataAction
import nl.rensavik.networkmanager.common.messaging.data.TagsData
import nl.rensavik.networkmanager.common.messaging.handlers.TagsMessageHandler

class NMCachedTags(private val networkManager: NetworkManagerPlugin) : CacheModule(ModuleName.TAGS), CachedTags {
    /**
     * ConcurrentHashMap lets the async tasks and other callers use the map at the same time, and
     * its weakly consistent iterators let reload remove keys while iterating over them.
     */
    override val tags: MutableMap<Int, Tag> = ConcurrentHashMap()

    override fun reload() {
        // When the TAGS flag is off, nothing happens and the current map is kept.
        if (networkManager.cacheManager.cachedValues.getBoolean(Module.TAGS)) {
            networkManager.storage.dao.tagsDao.getTags().associateBy(
                { it.id },
                { it }).also { map ->
                // Drop cached tags that no longer exist in storage
                tags.keys.forEach { id ->
                    if (!map.containsKey(id)) {
                        tags.remove(id)
                    }
                }
                // Entries with the same id are replaced by the fresh objects from storage. For
                // example, cached ids {1,2,3} and stored ids {2,4} end as {2,4}.
                tags.putAll(map)
            }
        }
    }

    /**
     * This method and the one below only add or replace entries. If storage returns null, a stale
     * cached entry stays.
     */
    override fun reload(id: Int) {
        networkManager.storage.dao.tagsDao.getTag(id)?.also { tag ->
            tags[tag.id] = tag
        }
    }

    override fun reload(tagName: String) {
        networkManager.storage.dao.tagsDao.getTag(tagName)?.also { tag ->
            tags[tag.id] = tag
        }
    }

    override fun getTags(serverName: String): List<Tag> {
        // With serverName "lobby", tags whose server is "lobby", "" or "ALL" pass, and a tag for
        // "survival" does not.
        return tags.values.filter { tag -> tag.server == serverName || tag.server == "" || tag.server.equals("all", true) }
    }

    override fun getTag(id: Int): Tag? {
        return tags[id]
    }

    override fun getTag(tagName: String): Tag? {
        // Names are matched ignoring case, and the first match in map order is returned, so which
        // of two duplicate names wins is not fixed.
        return tags.values.find { it.name.equals(tagName, true) }
    }

    override fun getTag(tagName: String, serverName: String): Tag? {
        return tags.values.find { tag -> tag.name.equals(tagName, true) && (tag.server == serverName || tag.server == "" || tag.server.equals("all", true)) }
    }

    override fun getForcedTag(player: Player, serverName: String): Tag? {
        // Unlike getTags, this needs an exact server match, so tags with "" or "all" are never
        // returned here.
        return tags.values.find { tag -> tag.hasForceTagPermission(player) && tag.server == serverName }
    }

    override fun createTag(tagName: String, tag: String, description: String, serverName: String) {
        networkManager.scheduler.runAsync {
            // The tag is read back by name after the insert so the cached entry has the id that
            // storage assigned. If the insert or the lookup fails, nothing is cached or sent.
            if (networkManager.storage.dao.tagsDao.insertTag(tagName, tag, description, serverName)) {
                networkManager.storage.dao.tagsDao.getTag(tagName)?.also { newTag ->
                    tags[newTag.id] = newTag

                    val messagingHandler = MessagingServiceManager.getInstance().getHandler(TagsMessageHandler::class)
                    messagingHandler.send(TagsData(networkManager.serverName, DataAction.CREATE, newTag))
                }
            }
        }
    }

    /**
     * Only storage is written. The map stays unchanged until a reload, and no message is sent.
     */
    override fun createTags(tags: List<Tag>) {
        if (tags.isEmpty()) return
        networkManager.scheduler.runAsync {
            networkManager.storage.dao.tagsDao.insertTags(tags)
        }
    }

    override fun deleteTag(id: Int) {
        networkManager.scheduler.runAsync {
            if (networkManager.storage.dao.tagsDao.deleteTag(id)) {
                // resetPlayersTag queues its own async task, so the player reset may finish after
                // the cache removal. The DELETE message is sent only if the id was in the map.
                resetPlayersTag(id)

                tags.remove(id)?.also {
                    val messagingHandler = MessagingServiceManager.getInstance().getHandler(TagsMessageHandler::class)
                    messagingHandler.send(TagsData(networkManager.serverName, DataAction.DELETE, it))
                }
            }
        }
    }

    override fun deleteTag(tagName: String) {
        // The name is resolved through the cache, so a tag that is in storage but not cached is
        // not deleted.
        getTag(tagName)?.let { deleteTag(it.id) }
    }

    override fun setTagDescription(tagName: String, description: String) {
        getTag(tagName)?.also {
            // The cached object changes at once, before the storage write runs, and the UPDATE
            // message carries this same object.
            it.description = description
            networkManager.scheduler.runAsync {
                networkManager.storage.dao.tagsDao.setTagDescription(tagName, description)

                val messagingHandler = MessagingServiceManager.getInstance().getHandler(TagsMessageHandler::class)
                messagingHandler.send(TagsData(networkManager.serverName, DataAction.UPDATE, it))
            }
        }
    }

    override fun tagExists(id: Int): Boolean {
        return tags.containsKey(id)
    }

    override fun tagExists(tagName: String): Boolean {
        return tags.values.any { it.name.equals(tagName, true) }
    }

    override fun setPlayerTagId(uuid: UUID, tagId: Int) {
        networkManager.cacheManager.cachedPlayers.getIfLoaded(uuid)?.also {
            // An unknown tagId sets the loaded player's tag to null, while storage still receives
            // the id.
            it.tag = getTag(tagId)
        }

        networkManager.scheduler.runAsync {
            networkManager.storage.dao.playersDao.setPlayerTagId(uuid, tagId)
        }
    }

    override fun setPlayerTag(uuid: UUID, tag: Tag) {
        networkManager.cacheManager.cachedPlayers.getIfLoaded(uuid)?.also {
            it.tag = tag
        }

        networkManager.scheduler.runAsync {
            networkManager.storage.dao.playersDao.setPlayerTagId(uuid, tag.id)
        }
    }

    private fun resetPlayersTag(oldTagId: Int) {
        networkManager.scheduler.runAsync {
            networkManager.storage.dao.playersDao.resetPlayersTag(oldTagId)
        }
    }

    private fun setTagForAllPlayers(tagId: Int) {
        networkManager.scheduler.runAsync {
            networkManager.storage.dao.playersDao.setTagForAllPlayers(tagId)
        }
    }
}
