/*
 * Declares tag storage: inserting from fields, from one Tag or from a list; nullable lookup by id
 * or name; listing; deleting by Tag, id or name; and editing a description by name.
 */
package nl.rensavik.networkmanager.api.storage.dao

import nl.rensavik.networkmanager.api.models.tags.Tag

interface TagsDao {
    fun insertTag(name: String, tag: String, description: String, serverName: String): Boolean

    fun insertTag(tag: Tag): Boolean

    fun insertTags(tags: List<Tag>): Boolean

    fun getTag(id: Int): Tag?

    fun getTag(name: String): Tag?

    fun getTags(): List<Tag>

    fun deleteTag(tag: Tag): Boolean

    fun deleteTag(id: Int): Boolean

    fun deleteTag(name: String): Boolean

    fun setTagDescription(name: String, description: String): Boolean
}
