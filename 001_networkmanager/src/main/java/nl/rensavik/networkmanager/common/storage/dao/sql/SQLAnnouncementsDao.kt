/*
 * Reads and writes rows of the nm_announcements table, and each method opens and closes its own
 * connection from plugin.storage. Reads turn rows into NMAnnouncement objects, and updates write
 * an Announcement's fields back column by column. SQLExceptions never escape: the read logs the
 * error and returns what it collected, and the write methods return false.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.Date
import java.sql.SQLException
import java.sql.Types
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.announcements.Announcement
import nl.rensavik.networkmanager.api.storage.dao.AnnouncementsDao
import nl.rensavik.networkmanager.common.models.announcements.NMAnnouncement
import nl.rensavik.networkmanager.common.utils.PlaceholderPlayerCondition

class SQLAnnouncementsDao(private val plugin: NetworkManagerPlugin) : AnnouncementsDao {
    /**
     * Returns each row whose type id Announcement.Type.getById recognises, and if the query fails
     * part way, the rows added before the failure are still returned.
     */
    override fun getAnnouncements(): List<Announcement> {
        val result: MutableList<Announcement> = ArrayList()
        try {
            // use closes the connection once the rows are read, so each call takes a fresh one
            // from plugin.storage.
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `id`, `type`, `message`, `sound`, `server`, `condition`, `expires`, `permission`, `active` FROM nm_announcements;")
                    .use { preparedStatement ->
                        preparedStatement.executeQuery().use { resultSet ->
                            while (resultSet.next()) {
                                val id = resultSet.getInt("id")
                                val type = Announcement.Type.getById(resultSet.getInt("type"))
                                // An unknown type id is logged as severe and its row is skipped,
                                // so one bad row does not stop the rest from loading.
                                if (type == null) {
                                    plugin.logger.severe(
                                        "Announcement #$id has an invalid type ${
                                            resultSet.getInt(
                                                "type"
                                            )
                                        }."
                                    )
                                    continue
                                }
                                val conditionString = resultSet.getString("condition")
                                // Only a condition string that starts with '%' becomes a
                                // PlaceholderPlayerCondition, and any other text or NULL leaves
                                // the announcement with no condition.
                                val condition = if (conditionString != null && conditionString.startsWith("%")) {
                                    PlaceholderPlayerCondition(conditionString)
                                } else null
                                // The server column holds names joined by ", ", so "lobby,
                                // survival" becomes ["lobby", "survival"] and NULL becomes an
                                // empty list. updateAnnouncement writes the list back with the
                                // same separator.
                                result.add(
                                    NMAnnouncement.Builder()
                                        .id(resultSet.getInt("id"))
                                        .type(type)
                                        .message(resultSet.getString("message"))
                                        .sound(resultSet.getString("sound"))
                                        .servers(resultSet.getString("server")?.split(", ") ?: listOf())
                                        .expirationDate(resultSet.getDate("expires"))
                                        .condition(condition)
                                        .permission(resultSet.getBoolean("permission"))
                                        .active(resultSet.getBoolean("active"))
                                        .build()
                                )
                            }
                        }
                    }
            }
        } catch (ex: SQLException) {
            plugin.logger.severe("Could not load announcements: ${ex.message}")
        }
        return result
    }

    /**
     * Inserts a new active announcement with only type, message and server set, so the other
     * columns get whatever the table defines for them, and the new id is not returned.
     */
    override fun insertAnnouncement(type: Int, message: String, server: String): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_announcements(`type`, `message`, `server`, `active`) VALUES (?, ?, ?, ?);")
                    .use { preparedStatement ->
                        preparedStatement.setInt(1, type)
                        preparedStatement.setString(2, message)
                        preparedStatement.setString(3, server)
                        preparedStatement.setBoolean(4, true)
                        preparedStatement.execute()
                    }
            }
        } catch (ex: SQLException) {
            success = false
        }
        return success
    }

    /**
     * Overwrites every stored column of the row that matches the announcement's id. True only
     * means no SQLException was thrown, so an id that matches no row still returns true.
     */
    override fun updateAnnouncement(announcement: Announcement): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_announcements SET `type`=?, `message`=?, `sound`=?, `server`=?, `condition`=?, `expires`=?, `permission`=?, `active`=? WHERE `id`=?;")
                    .use { preparedStatement ->
                        preparedStatement.setInt(1, announcement.type.id)
                        preparedStatement.setString(2, announcement.message)
                        if (announcement.sound != null) {
                            preparedStatement.setString(3, announcement.sound)
                        } else {
                            preparedStatement.setNull(3, Types.VARCHAR)
                        }
                        // An empty server list is stored as NULL, which getAnnouncements reads
                        // back as an empty list, so the list stays empty through a save and load.
                        if (announcement.servers.isNotEmpty()) {
                            preparedStatement.setString(4, announcement.servers.joinToString())
                        } else {
                            preparedStatement.setNull(4, Types.VARCHAR)
                        }
                        if (announcement.condition != null) {
                            preparedStatement.setString(5, announcement.condition?.condition)
                        } else {
                            preparedStatement.setNull(5, Types.VARCHAR)
                        }
                        if (announcement.expirationDate != null) {
                            // The expiration date is rebuilt as a java.sql.Date from its epoch
                            // milliseconds, because setDate takes only that type.
                            preparedStatement.setDate(6, Date(announcement.expirationDate!!.time))
                        } else {
                            preparedStatement.setNull(6, Types.DATE)
                        }
                        preparedStatement.setBoolean(7, announcement.permission)
                        preparedStatement.setBoolean(8, announcement.active)
                        preparedStatement.setInt(9, announcement.id)
                        preparedStatement.execute()
                    }
            }
        } catch (ex: SQLException) {
            success = false
        }
        return success
    }

    /**
     * Deletes the row with this id, and as with the updates, an id that matches no row still
     * returns true.
     */
    override fun removeAnnouncement(id: Int): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("DELETE FROM nm_announcements WHERE `id`=?;")
                    .use { preparedStatement ->
                        preparedStatement.setInt(1, id)
                        preparedStatement.execute()
                    }
            }
        } catch (ex: SQLException) {
            success = false
        }
        return success
    }

    override fun setAnnouncementActive(id: Int, active: Boolean): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_announcements SET `active`=? WHERE `id`=?;")
                    .use { preparedStatement ->
                        preparedStatement.setBoolean(1, active)
                        preparedStatement.setInt(2, id)
                        // The count of changed rows from executeUpdate is discarded, so the result
                        // cannot tell a changed row from an unknown id.
                        preparedStatement.executeUpdate()
                    }
            }
        } catch (ex: SQLException) {
            success = false
        }
        return success
    }
}
