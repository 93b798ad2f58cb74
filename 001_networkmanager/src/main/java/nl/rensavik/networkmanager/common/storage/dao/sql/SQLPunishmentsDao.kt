/*
 * Moves punishment and pre-punishment records between the nm_punishments and nm_pre_punishments
 * SQL tables and the plugin's model objects over JDBC. Each method takes a connection from
 * plugin.storage and runs one prepared statement inside nested use blocks, so the result set,
 * statement and connection are closed even when the method returns early from inside them. An
 * SQLException is caught, its stack trace printed, and the method returns a fallback: an empty or
 * partly filled list, null, 0 or false. Both punishment readers share the SELECT in the query
 * field, which joins nm_players to attach usernames, and they log and skip rows whose type code
 * has no Punishment.Type. getPunishments checks the cached module toggles to decide which
 * punishment types to load.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import java.sql.Statement
import java.sql.Types
import java.util.UUID

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.punishments.PrePunishment
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.storage.dao.PunishmentsDao
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.models.punishments.NMPrePunishment
import nl.rensavik.networkmanager.common.models.punishments.NMPunishment
import nl.rensavik.networkmanager.common.utils.Methods

/**
 * Holds no state besides plugin, so every call opens and closes its own connection and calls share
 * nothing.
 */
class SQLPunishmentsDao(private val plugin: NetworkManagerPlugin) : PunishmentsDao {
    /**
     * Base SELECT for getPunishment and getPunishments, which append their own WHERE clause, so it
     * has no trailing semicolon. The inner JOIN on players1 drops any punishment whose uuid has no
     * nm_players row. The LEFT JOINs keep rows whose punisher or unbanner has no player row,
     * leaving that name column null, and the IF turns the fixed console UUID into the literal
     * CONSOLE.
     */
    private val query: String = "SELECT nm_punishments.id,nm_punishments.type,nm_punishments.uuid,nm_punishments.punisher,nm_punishments.unbanner,nm_punishments.time,nm_punishments.end,nm_punishments.server,nm_punishments.ip,nm_punishments.reason,nm_punishments.unbanreason,nm_punishments.silent,nm_punishments.active," +
            "players1.username as username," +
            "IF(nm_punishments.punisher = 'f78a4d8d-d51b-4b39-98a3-230f2de0c670', 'CONSOLE', players2.username) as punisherName," +
            "IF(nm_punishments.unbanner = 'f78a4d8d-d51b-4b39-98a3-230f2de0c670', 'CONSOLE', players3.username) as unbannerName" +
            " FROM nm_punishments JOIN nm_players players1 ON players1.uuid = nm_punishments.uuid " +
            "LEFT JOIN nm_players players2 ON players2.uuid = nm_punishments.punisher " +
            "LEFT JOIN nm_players players3 ON players3.uuid = nm_punishments.unbanner"

    /**
     * Inserts one row and returns the list that Methods.generatedKeys reads from the statement,
     * which is prepared with RETURN_GENERATED_KEYS so the driver can expose the new row's key. The
     * method returns an empty list when an SQLException occurs.
     */
    override fun insertPunishment(type: Int, uuid: UUID, punisher: UUID, time: Long, end: Long, reason: String, ip: String, server: String?, silent: Boolean, active: Boolean): List<Long> {
        val query = "INSERT INTO nm_punishments (`type`, `uuid`, `punisher`, `time`, `end`, `reason`, `ip`, `server`, `unbanner`, `silent`, `active`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS).use { preparedStatement ->
                    preparedStatement.setInt(1, type)
                    preparedStatement.setString(2, uuid.toString())
                    preparedStatement.setString(3, punisher.toString())
                    preparedStatement.setLong(4, time)
                    preparedStatement.setLong(5, end)
                    // Every section sign in the reason is stored as an ampersand, so formatting
                    // codes are saved in their ampersand form.
                    preparedStatement.setString(6, reason.replace("\u00a7", "&"))
                    preparedStatement.setString(7, ip)
                    // server may be null, and passing null to setString stores SQL NULL.
                    preparedStatement.setString(8, server)
                    // A new row starts with no unbanner; undoPunishment fills this column later.
                    preparedStatement.setString(9, null)
                    preparedStatement.setBoolean(10, silent)
                    preparedStatement.setBoolean(11, active)
                    preparedStatement.executeUpdate()
                    // Returning from inside use still closes the statement and the connection
                    // before the value leaves the method.
                    return Methods.generatedKeys(preparedStatement)
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        // Reached only after an SQLException was caught above.
        return emptyList()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    @Deprecated("use new insertPunishment method above")
    override fun insertPunishment(punishment: Punishment) {
        val query = "INSERT INTO nm_punishments (`type`, `uuid`, `punisher`, `time`, `end`, `reason`, `ip`, `server`, `unbanner`, `silent`, `active`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(query).use { preparedStatement ->
                    preparedStatement.setInt(1, punishment.type.id)
                    preparedStatement.setString(2, punishment.uuid.toString())
                    preparedStatement.setString(3, punishment.punisher.toString())
                    preparedStatement.setLong(4, punishment.time)
                    preparedStatement.setLong(5, punishment.end)
                    // Applies the same section-sign-to-ampersand change as the other insert.
                    preparedStatement.setString(6, punishment.reason.replace("\u00a7", "&"))
                    preparedStatement.setString(7, punishment.ip)
                    preparedStatement.setString(8, punishment.server)
                    preparedStatement.setString(9, null)
                    preparedStatement.setBoolean(10, punishment.isSilent)
                    preparedStatement.setBoolean(11, punishment.isActive)
                    preparedStatement.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
    }

    /**
     * Collects the ids of every row for this player whose active flag is true. The list is filled
     * row by row, so a failure partway through returns the ids read so far, and a player with no
     * active rows gets an empty list.
     */
    override fun getIdsOfActivePunishments(uuid: UUID): List<Int> {
        val result: MutableList<Int> = mutableListOf()
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "SELECT `id` FROM nm_punishments WHERE `uuid`=? AND `active`=?;"
                ).use { preparedStatement ->
                    preparedStatement.setString(1, uuid.toString())
                    preparedStatement.setBoolean(2, true)
                    preparedStatement.executeQuery().use { resultSet ->
                        while (resultSet.next()) {
                            result.add(resultSet.getInt("id"))
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return result
    }

    /**
     * Loads one punishment by id. It returns null when no row matches, when the row's type code is
     * unknown, or when an SQLException occurs.
     */
    override fun getPunishment(id: Int): Punishment? {
        var result: Punishment? = null
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("$query WHERE nm_punishments.id=?;").use { preparedStatement ->
                    preparedStatement.setInt(1, id)
                    preparedStatement.executeQuery().use { resultSet ->
                        if (resultSet.next()) {
                            val punishmentId = resultSet.getInt("id")
                            // getType yields null for a code with no matching Punishment.Type.
                            // Such a row is logged and the result stays null.
                            val type = Punishment.Type.getType(resultSet.getInt("type"))
                            if (type == null) {
                                plugin.logger.warning("Failed to load PrePunishment with id: $punishmentId. Invalid punishment type!")
                                result = null
                            } else {
                                // A punisher column equal to the fixed console UUID is named
                                // CONSOLE. Any other punisher takes the joined username, which is
                                // null when the LEFT JOIN found no player.
                                val punisherName = if (resultSet.getString("punisher") == "f78a4d8d-d51b-4b39-98a3-230f2de0c670") {
                                    "CONSOLE"
                                } else resultSet.getString("punisherName")
                                // unbanner is null until undoPunishment stores one. A non-null
                                // value must parse as a UUID, and a parse failure throws
                                // IllegalArgumentException, which the SQLException catch does not
                                // handle.
                                val unbanner =
                                    if (resultSet.getString("unbanner") != null) UUID.fromString(resultSet.getString("unbanner")) else null
                                result = NMPunishment.Builder(plugin).id(punishmentId).type(type)
                                    .uuid(UUID.fromString(resultSet.getString("uuid")))
                                    .username(resultSet.getString("username"))
                                    .punisher(UUID.fromString(resultSet.getString("punisher"))).punisherName(punisherName)
                                    .unbanner(unbanner).unbannerName(resultSet.getString("unbannerName"))
                                    .time(resultSet.getLong("time")).end(resultSet.getLong("end"))
                                    .ip(resultSet.getString("ip")).server(resultSet.getString("server"))
                                    .reason(resultSet.getString("reason"))
                                    .unbanReason(resultSet.getString("unbanreason"))
                                    .silent(resultSet.getBoolean("silent")).active(resultSet.getBoolean("active"))
                                    .build()
                            }
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return result
    }

    /**
     * Loads punishments filtered by the PUNISHMENTS and REPORTS module toggles. With both on,
     * every row is read. With only PUNISHMENTS on, rows of type REPORT are excluded. With only
     * REPORTS on, only REPORT rows are read. With neither on, query stays null and an empty list
     * comes back without opening a connection.
     */
    override fun getPunishments(): List<Punishment> {
        val result = mutableListOf<Punishment>()
        val cachedValues = plugin.cacheManager.cachedValues
        var needsReportId = false
        // The local query shadows the query field, so the field is reached through this.query.
        var query: String? = null
        // Example: PUNISHMENTS true and REPORTS false skips this branch, then takes the first
        // else-branch, and the statement later binds REPORT's id to its single placeholder.
        if (cachedValues.getBoolean(Module.PUNISHMENTS) && cachedValues.getBoolean(Module.REPORTS)) {
            query = this.query
        } else {
            if (cachedValues.getBoolean(Module.PUNISHMENTS)) {
                query = "${this.query} WHERE nm_punishments.type != ?;" // Exclude Type.REPORT punishments
                needsReportId = true
            } else if (cachedValues.getBoolean(Module.REPORTS)) {
                query = "${this.query} WHERE nm_punishments.type = ?;"
                needsReportId = true
            }
        }
        // Copied into a val so that Kotlin can smart-cast it to non-null inside the use lambda,
        // which it cannot do for a captured var.
        val finalQuery = query
        if (finalQuery != null) {
            try {
                plugin.storage.connection.use { connection ->
                    connection.prepareStatement(finalQuery).use { preparedStatement ->
                        if (needsReportId) {
                            // Both filtered variants have exactly one placeholder, so this single
                            // bind serves either filter, and the unfiltered query needs none.
                            preparedStatement.setInt(1, Punishment.Type.REPORT.id)
                        }
                        preparedStatement.executeQuery().use { resultSet ->
                            while (resultSet.next()) {
                                val punishmentId = resultSet.getInt("id")
                                val type = Punishment.Type.getType(resultSet.getInt("type"))
                                // A row with an unknown type is logged and skipped, and the loop
                                // goes on to the next row.
                                if (type == null) {
                                    plugin.logger.warning("Failed to load PrePunishment with id: $punishmentId. Invalid punishment type!")
                                } else {
                                    // Same console-name rule as in getPunishment.
                                    val punisherName = if (resultSet.getString("punisher") == "f78a4d8d-d51b-4b39-98a3-230f2de0c670") {
                                        "CONSOLE"
                                    } else resultSet.getString("punisherName")
                                    // A null unbanner column stays null. Otherwise the column must
                                    // parse as a UUID.
                                    val unbanner = if (resultSet.getString("unbanner") != null) UUID.fromString(resultSet.getString("unbanner")) else null
                                    result.add(
                                        NMPunishment.Builder(plugin).id(punishmentId).type(type)
                                            .uuid(UUID.fromString(resultSet.getString("uuid")))
                                            .username(resultSet.getString("username"))
                                            .punisher(UUID.fromString(resultSet.getString("punisher"))).punisherName(punisherName)
                                            .unbanner(unbanner).unbannerName(resultSet.getString("unbannerName"))
                                            .time(resultSet.getLong("time")).end(resultSet.getLong("end"))
                                            .ip(resultSet.getString("ip")).server(resultSet.getString("server"))
                                            .reason(resultSet.getString("reason"))
                                            .unbanReason(resultSet.getString("unbanreason"))
                                            .silent(resultSet.getBoolean("silent")).active(resultSet.getBoolean("active"))
                                            .build()
                                    )
                                }
                            }
                        }
                    }
                }
            } catch (ex: SQLException) {
                ex.printStackTrace()
            }
        }
        return result
    }

    /**
     * Sets active to false on every active row whose end is neither -1 nor 0 and is earlier than
     * the current time in milliseconds. For example, with now at 2000, a row with end 1000 is
     * deactivated, while rows with end 3000, 0 or -1 are left alone. It returns the number of rows
     * changed, or 0 after an SQLException.
     */
    override fun deactivateExpiredPunishments(): Int {
        var rowsChanged = 0
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_punishments SET active=? WHERE active=? AND ((end !=? AND end !=?) AND end < ?);")
                    .use { ps ->
                        ps.setBoolean(1, false)
                        ps.setBoolean(2, true)
                        ps.setLong(3, -1)
                        ps.setLong(4, 0)
                        // end is compared against epoch milliseconds, so the stored end values
                        // must use the same unit.
                        ps.setLong(5, System.currentTimeMillis())
                        rowsChanged = ps.executeUpdate()
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return rowsChanged
    }

    /**
     * Marks the row with punishment.id inactive and stores the unbanner and unban reason taken
     * from the given object, so the caller sets those fields before calling. It returns true only
     * if at least one row matched the id, and false when none matched or an SQLException occurred.
     */
    override fun undoPunishment(punishment: Punishment): Boolean {
        var success = false
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_punishments SET `active`=?, `unbanner`=?, `unbanreason`=? WHERE `id`=?;")
                    .use { preparedStatement ->
                        preparedStatement.setBoolean(1, false)
                        // A null unbanner or unban reason is written as SQL NULL through setNull
                        // instead of a string.
                        if (punishment.unbanner == null) {
                            preparedStatement.setNull(2, Types.NULL)
                        } else {
                            preparedStatement.setString(2, punishment.unbanner.toString())
                        }
                        if (punishment.unbanReason == null) {
                            preparedStatement.setNull(3, Types.NULL)
                        } else {
                            preparedStatement.setString(3, punishment.unbanReason)
                        }
                        preparedStatement.setInt(4, punishment.id)
                        // A result of zero rows updated means no punishment had this id.
                        success = preparedStatement.executeUpdate() > 0
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return success
    }

    /**
     * Stores a pre-punishment template. The id is not bound here and nothing is returned, so the
     * caller gets no key for the new row.
     */
    override fun insertPrePunishment(prePunishment: PrePunishment) {
        val query = "INSERT INTO nm_pre_punishments (`name`, `type`, `duration`, `server`, `reason`) VALUES (?, ?, ?, ?, ?);"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(query).use { preparedStatement ->
                    preparedStatement.setString(1, prePunishment.name)
                    preparedStatement.setInt(2, prePunishment.type.id)
                    preparedStatement.setLong(3, prePunishment.duration)
                    // Both null and an empty string are stored as NULL, so either one reads back
                    // as a null server in getPrePunishments.
                    if (prePunishment.server.isNullOrEmpty()) {
                        preparedStatement.setNull(4, Types.NULL)
                    }
                    else {
                        preparedStatement.setString(4, prePunishment.server)
                    }
                    // The reason is stored as given, with no section-sign replacement.
                    preparedStatement.setString(5, prePunishment.reason)
                    preparedStatement.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
    }

    /**
     * On an SQLException, the rows read before the failure are returned and the exception is logged.
     */
    override fun getPrePunishments(): List<PrePunishment> {
        // Reads every template row without a filter, and the id column read here is handed to
        // NMPrePunishment.
        val query = "SELECT `id`, `name`, `type`, `duration`, `server`, `reason` FROM nm_pre_punishments;"
        val result: MutableList<PrePunishment> = mutableListOf()
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(query).use { preparedStatement ->
                    preparedStatement.executeQuery().use { resultSet ->
                        while (resultSet.next()) {
                            val id = resultSet.getInt("id")
                            val type = Punishment.Type.getType(resultSet.getInt("type"))
                            // Rows with an unknown type code are logged and skipped, so the
                            // returned list can be shorter than the table.
                            if (type == null) {
                                plugin.logger.warning("Failed to load PrePunishment with id: $id. Invalid punishment type!")
                            } else {
                                // The constructor receives the columns in this order: id, name,
                                // type, duration, server, reason. server is null for rows saved
                                // with an empty or null server.
                                val prePunishment = NMPrePunishment(id, resultSet.getString("name"), type, resultSet.getLong("duration"), resultSet.getString("server"), resultSet.getString("reason"))
                                result.add(prePunishment)
                            }
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return result
    }

    /**
     * Returns the highest id in nm_punishments, found by sorting descending and taking one row. It
     * returns 0 both when the table is empty and after an SQLException, so a result of 0 does not
     * tell those two cases apart.
     */
    override fun getLastPunishmentId(): Int {
        val query = "SELECT `id` FROM nm_punishments ORDER BY `id` DESC LIMIT 1;"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(query).use { preparedStatement ->
                    preparedStatement.executeQuery().use { resultSet ->
                        return if (resultSet.next()) {
                            resultSet.getInt("id")
                        } else 0
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        // Reached only when an SQLException interrupted the query.
        return 0
    }
}
