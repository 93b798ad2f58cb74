/*
 * Stores, looks up, deletes and edits tag rows in the nm_tags table, one SQL statement per call.
 * Every method takes its own connection from plugin.storage and closes it, along with the
 * statement and result set, through use. No state is kept between calls, so methods can be called
 * in any order. Writes report success as a Boolean that only reflects whether an SQLException was
 * thrown. Reads fall back to null or to the rows gathered so far. The Tag overloads only unpack
 * fields and forward to the name or id variants.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.tags.Tag
import nl.rensavik.networkmanager.api.storage.dao.TagsDao
import nl.rensavik.networkmanager.common.models.tags.NMTag

class SQLTagsDao(private val plugin: NetworkManagerPlugin) : TagsDao {
    override fun insertTag(name: String, tag: String, description: String, serverName: String): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_tags(`name`, `tag`, `description`, `server`) VALUES (?, ?, ?, ?);").use { ps ->
                    ps.setString(1, name)
                    ps.setString(2, tag)
                    ps.setString(3, description)
                    ps.setString(4, serverName)
                    // The affected row count is discarded, so success means only that no
                    // SQLException was raised.
                    ps.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            // The exception is printed and turned into false rather than being propagated to the
            // caller.
            return false
        }
        return true
    }

    override fun insertTag(tag: Tag): Boolean {
        // Only name, tag, description and server are forwarded, so any id carried by the Tag is
        // not written.
        return insertTag(tag.name, tag.tag, tag.description, tag.server)
    }

    override fun insertTags(tags: List<Tag>): Boolean {
        // One prepared statement is reused for the whole list, with its four parameters rebound
        // for each tag before addBatch.
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_tags(`name`, `tag`, `description`, `server`) VALUES (?, ?, ?, ?);").use { ps ->
                    for (tag in tags) {
                        ps.setString(1, tag.name)
                        ps.setString(2, tag.tag)
                        ps.setString(3, tag.description)
                        ps.setString(4, tag.server)
                        ps.addBatch()
                    }
                    // All queued inserts are sent together; one SQLException makes the whole call
                    // return false, whatever rows it reached.
                    ps.executeBatch()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            return false
        }
        return true
    }

    override fun getTag(id: Int): Tag? {
        var result: Tag? = null
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `id`, `name`, `tag`, `description`, `server` FROM nm_tags WHERE `id`=?;").use { ps ->
                    ps.setInt(1, id)
                    ps.executeQuery().use { rs ->
                        if (rs.next()) {
                            result = NMTag(
                                    rs.getInt("id"),
                                    rs.getString("name"),
                                    rs.getString("tag"),
                                    rs.getString("description"),
                                    rs.getString("server"))
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            // A database error also yields null, so callers cannot tell a failed query from a
            // missing tag.
            ex.printStackTrace()
        }
        return result
    }

    override fun getTag(name: String): Tag? {
        var result: Tag? = null
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `id`, `name`, `tag`, `description`, `server` FROM nm_tags WHERE `name`=?;").use { ps ->
                    ps.setString(1, name)
                    ps.executeQuery().use { rs ->
                        if (rs.next()) {
                            result = NMTag(
                                    rs.getInt("id"),
                                    rs.getString("name"),
                                    rs.getString("tag"),
                                    rs.getString("description"),
                                    rs.getString("server"))
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return result
    }

    override fun getTags(): List<Tag> {
        val result = ArrayList<Tag>()
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `id`, `name`, `tag`, `description`, `server` FROM nm_tags;").use { ps ->
                    ps.executeQuery().use { rs ->
                        while (rs.next()) {
                            // Rows are mapped to NMTag in the same way as the single lookups.
                            result.add(NMTag(
                                    rs.getInt("id"),
                                    rs.getString("name"),
                                    rs.getString("tag"),
                                    rs.getString("description"),
                                    rs.getString("server"))
                            )
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            // Rows added before the failure stay in the list that is returned.
            ex.printStackTrace()
        }
        return result
    }

    override fun deleteTag(tag: Tag): Boolean {
        // Only the tag's id selects the row; its other fields are ignored.
        return deleteTag(tag.id)
    }

    override fun deleteTag(id: Int): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("DELETE FROM nm_tags WHERE `id`=?;").use { ps ->
                    ps.setInt(1, id)
                    // Deleting an id that does not exist still returns true, because the row count
                    // is not checked.
                    ps.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            return false
        }
        return true
    }

    override fun deleteTag(name: String): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("DELETE FROM nm_tags WHERE `name`=?;").use { ps ->
                    ps.setString(1, name)
                    ps.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            return false
        }
        return true
    }

    override fun setTagDescription(name: String, description: String): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_tags SET `description`=? WHERE `name`=?;").use { ps ->
                    ps.setString(1, description)
                    ps.setString(2, name)
                    ps.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            return false
        }
        return true
    }
}
