/*
 * Defines storage of tags keyed by numeric id, with lookup, creation, deletion and description by
 * id or name, and assignment of a tag to a player's UUID.
 */
package nl.rensavik.networkmanager.api.cache.modules

import java.util.UUID
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.tags.Tag

interface CachedTags {
    fun reload()
    fun reload(id: Int)
    fun reload(name: String)
    val tags: Map<Int, Tag>
    fun getTags(name: String): List<Tag>
    fun getTag(id: Int): Tag?
    fun getTag(name: String): Tag?
    fun getTag(name: String, key: String): Tag?
    fun getForcedTag(player: Player, name: String): Tag?
    fun createTag(name: String, prefix: String, suffix: String = "", color: String)
    fun createTags(tags: List<Tag>)
    fun deleteTag(id: Int)
    fun deleteTag(name: String)
    fun setTagDescription(name: String, description: String)
    fun tagExists(id: Int): Boolean
    fun tagExists(name: String): Boolean
    fun setPlayerTagId(uuid: UUID, tagId: Int)
    fun setPlayerTag(uuid: UUID, tag: Tag)
}
