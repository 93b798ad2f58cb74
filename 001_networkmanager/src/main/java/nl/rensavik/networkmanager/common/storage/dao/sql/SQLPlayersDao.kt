/*
 * Stores and loads players over JDBC: a main row in nm_players, a settings row in
 * nm_player_settings keyed by the same uuid string, and ignore pairs in nm_players_ignored.
 * Querying methods take a connection from plugin.storage.connection and close it, the statement
 * and any result set through use blocks; the private exists and existsSettings overloads instead
 * borrow the caller's open connection. Most methods catch SQLException, print or log it, and fall
 * back to false, null, zero or an empty collection, so a failure can look like a missing row.
 * updatePlayers writes only players whose isUpdate flags are set and clears those flags once each
 * batch has run.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.Connection
import java.sql.SQLException
import java.sql.Types
import java.util.UUID
import java.util.logging.Level

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.storage.dao.PlayersDao
import nl.rensavik.networkmanager.api.utils.DBResult
import kotlin.Pair

/**
 * Keeps no state besides the plugin reference, and every query asks plugin.storage for its
 * connection inside the method that runs it.
 */
class SQLPlayersDao(private val plugin: NetworkManagerPlugin) : PlayersDao {
    // No-op.
    fun insertPlayer(uuid: UUID, username: String, languageId: Int, ip: String, protocolVersion: Int, firstLogin: Long) {
    }

    /**
     * Writes a new player row and its settings row on one connection, skipping each that already
     * exists, so repeating the call for a uuid found in both tables adds nothing. The existence
     * checks run on this same connection through the private overloads. SQLException is not caught
     * here and passes to the caller.
     */
    override fun insertPlayer(player: Player) {
        val sqlPlayer =
            "INSERT INTO nm_players(uuid, username, nickname, language, ip, country, version, firstlogin, lastlogin, lastlogout, online, playtime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        val sqlPlayerSettings =
            "INSERT INTO nm_player_settings(uuid) VALUES (?);"
        // The use block closes this connection only after both inserts, which is why the private
        // checks below must leave it open.
        plugin.storage.connection.use { connection ->
            if (!exists(connection, player.uuid)) {
                connection.prepareStatement(sqlPlayer).use { ps ->
                    ps.setString(1, player.uuid.toString())
                    // The username column takes realName here, while updatePlayer and
                    // updatePlayers write player.name into it.
                    ps.setString(2, player.realName)
                    ps.setString(3, player.nickName)
                    ps.setInt(4, player.language.id)
                    ps.setString(5, player.ip)
                    ps.setString(6, player.country)
                    ps.setInt(7, player.protocolVersion.protocol)
                    ps.setLong(8, player.firstlogin)
                    ps.setLong(9, player.lastlogin)
                    ps.setLong(10, player.lastlogout)
                    ps.setBoolean(11, player.isOnline)
                    // Playtime starts at 0 whatever player.playtime holds; the update methods
                    // write the real value later.
                    ps.setLong(12, 0)
                    ps.executeUpdate()
                }
            }
            if (!existsSettings(connection, player.uuid)) {
                // Only uuid is given, so the other settings columns take the table's defaults
                // until an update writes them.
                connection.prepareStatement(sqlPlayerSettings).use { ps ->
                    ps.setString(1, player.uuid.toString())
                    ps.executeUpdate()
                }
            }
        }
    }

    /**
     * Opens its own connection for one lookup. Any row for the uuid gives true; no row, or an
     * SQLException, gives false, so a database failure reads as an unknown player.
     */
    fun exists(uuid: UUID): Boolean {
        val selectPlayerByUUID = "SELECT 1 FROM nm_players WHERE `uuid`=?;"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(selectPlayerByUUID).use { ps ->
                    ps.setString(1, uuid.toString())
                    // Returning from inside the nested use blocks still closes the result set,
                    // statement and connection, because use closes its resource in a finally step.
                    ps.executeQuery().use { rs ->
                        return rs.next()
                    }
                }
            }
        } catch (ex: SQLException) {
        }
        return false
    }

    /**
     * Same lookup on a connection the caller owns and closes; only the statement and result set
     * are closed here.
     */
    private fun exists(connection: Connection, uuid: UUID): Boolean {
        val selectPlayerByUUID = "SELECT 1 FROM nm_players WHERE `uuid`=?;"
        try {
            connection.prepareStatement(selectPlayerByUUID).use { ps ->
                ps.setString(1, uuid.toString())
                ps.executeQuery().use { rs ->
                    return rs.next()
                }
            }
        } catch (ex: SQLException) {
        }
        return false
    }

    /**
     * Like exists, but checks nm_player_settings; getPlayer uses it to decide whether a settings
     * row must be made before its JOIN.
     */
    fun existsSettings(uuid: UUID): Boolean {
        val selectPlayerSettingsByUUID = "SELECT 1 FROM nm_player_settings WHERE `uuid`=?;"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(selectPlayerSettingsByUUID).use { ps ->
                    ps.setString(1, uuid.toString())
                    ps.executeQuery().use { rs ->
                        return rs.next()
                    }
                }
            }
        } catch (ex: SQLException) {
        }
        return false
    }

    /**
     * Connection-borrowing twin of existsSettings for insertPlayer; the connection stays open for
     * the caller.
     */
    private fun existsSettings(connection: Connection, uuid: UUID): Boolean {
        val selectPlayerSettingsByUUID = "SELECT 1 FROM nm_player_settings WHERE `uuid`=?;"
        try {
            connection.prepareStatement(selectPlayerSettingsByUUID).use { ps ->
                ps.setString(1, uuid.toString())
                ps.executeQuery().use { rs ->
                    return rs.next()
                }
            }
        } catch (ex: SQLException) {
        }
        return false
    }

    /**
     * Adds a settings row holding only the uuid. A failure is printed and not reported, so
     * getPlayer goes on to its SELECT either way.
     */
    fun insertPlayerSettings(uuid: UUID) {
        val insertPlayerSettings = "INSERT INTO nm_player_settings(uuid) VALUES (?);"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(insertPlayerSettings).use { ps ->
                    ps.setString(1, uuid.toString())
                    ps.execute()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
    }

    /**
     * Saves one player whether or not its isUpdate flags are set, and leaves those flags
     * unchanged. Both UPDATEs share one connection; if the first throws, the settings UPDATE never
     * runs and false is returned. True means both statements ran, even when no row matched the
     * uuid, since update counts are not checked. Neither statement creates a missing row.
     */
    override fun updatePlayer(player: Player): Boolean {
        val playerSql =
            "UPDATE nm_players SET username=?, nickname=?, language=?, ip=?, country=?, version=?, firstlogin=?, lastlogin=?, lastlogout=?, online=?, playtime=? WHERE uuid=?;"
        val playerSettingsSql =
            "UPDATE nm_player_settings SET notify=?, msg=?, staffchat=?, adminchat=?, socialspy=?, commandspy=?, hide_from_playtime_top=? WHERE uuid=?;"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(playerSql).use { ps ->
                    ps.setString(1, player.name)
                    // A null nickname is stored as SQL NULL, clearing any earlier value.
                    if (player.nickName == null) {
                        ps.setNull(2, Types.VARCHAR)
                    } else {
                        ps.setString(2, player.nickName)
                    }
                    ps.setInt(3, player.language.id)
                    ps.setString(4, player.ip)
                    ps.setString(5, player.country)
                    ps.setInt(6, player.protocolVersion.protocol)
                    ps.setLong(7, player.firstlogin)
                    ps.setLong(8, player.lastlogin)
                    ps.setLong(9, player.lastlogout)
                    ps.setBoolean(10, player.isOnline)
                    ps.setLong(11, player.playtime)
                    // The uuid is bound last because it fills the WHERE clause after the eleven
                    // SET columns.
                    ps.setString(12, player.uuid.toString())
                    ps.executeUpdate()
                }
                connection.prepareStatement(playerSettingsSql).use { ps ->
                    ps.setBoolean(1, player.playerSettings.isNotify)
                    ps.setBoolean(2, player.playerSettings.isMsg)
                    ps.setBoolean(3, player.playerSettings.isStaffChat)
                    ps.setBoolean(4, player.playerSettings.isAdminChat)
                    ps.setBoolean(5, player.playerSettings.isSocialSpy)
                    ps.setBoolean(6, player.playerSettings.isCommandSpy)
                    ps.setBoolean(7, player.playerSettings.hideFromPlaytimeTop)
                    ps.setString(8, player.uuid.toString())
                    ps.executeUpdate()
                }
            }
            return true
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Splits the players into two lists before writing: those with Player.isUpdate go to
     * nm_players, those with playerSettings.isUpdate go to nm_player_settings. With three players
     * where two have isUpdate and one has dirty settings, the first batch holds two UPDATEs and
     * the second holds one. An empty list skips its statement entirely.
     */
    override fun updatePlayers(players: Collection<Player>) {
        val playerUpdate = players.filter { it.isUpdate }
        val playerSettingsUpdate = players.filter { it.playerSettings.isUpdate }
        try {
            plugin.storage.connection.use { connection ->
                if (playerUpdate.isNotEmpty()) {
                    val sql =
                        "UPDATE nm_players SET username=?, nickname=?, language=?, ip=?, country=?, version=?, firstlogin=?, lastlogin=?, lastlogout=?, online=?, playtime=? WHERE uuid=?"
                    connection.prepareStatement(sql).use { ps ->
                        for (player in playerUpdate) {
                            ps.setString(1, player.name)
                            if (player.nickName == null) {
                                ps.setNull(2, Types.VARCHAR)
                            } else {
                                ps.setString(2, player.nickName)
                            }
                            ps.setInt(3, player.language.id)
                            ps.setString(4, player.ip)
                            ps.setString(5, player.country)
                            ps.setInt(6, player.protocolVersion.protocol)
                            ps.setLong(7, player.firstlogin)
                            ps.setLong(8, player.lastlogin)
                            ps.setLong(9, player.lastlogout)
                            ps.setBoolean(10, player.isOnline)
                            ps.setLong(11, player.playtime)
                            ps.setString(12, player.uuid.toString())
                            ps.addBatch()
                        }
                        // Sends every queued UPDATE together; a uuid without a row just matches
                        // nothing and raises no error.
                        ps.executeBatch()
                        // The flags are cleared only after executeBatch returns. If the batch
                        // throws, these players stay marked for the next save.
                        for (player in playerUpdate) player.isUpdate = false
                    }
                }
                // Runs even when the player list was empty, but not when the player batch threw:
                // the SQLException leaves the use block for the catch below, so no settings are
                // written and both sets of flags stay raised.
                if (playerSettingsUpdate.isNotEmpty()) {
                    val sql =
                        "UPDATE nm_player_settings SET notify=?, msg=?, staffchat=?, adminchat=?, socialspy=?, commandspy=?, hide_from_playtime_top=? WHERE uuid=?;"
                    connection.prepareStatement(sql).use { ps ->
                        for (player in playerSettingsUpdate) {
                            ps.setBoolean(1, player.playerSettings.isNotify)
                            ps.setBoolean(2, player.playerSettings.isMsg)
                            ps.setBoolean(3, player.playerSettings.isStaffChat)
                            ps.setBoolean(4, player.playerSettings.isAdminChat)
                            ps.setBoolean(5, player.playerSettings.isSocialSpy)
                            ps.setBoolean(6, player.playerSettings.isCommandSpy)
                            ps.setBoolean(7, player.playerSettings.hideFromPlaytimeTop)
                            ps.setString(8, player.uuid.toString())
                            ps.addBatch()
                        }
                        ps.executeBatch()
                        // Same ordering as above: the settings flags are cleared after the batch
                        // succeeds.
                        for (player in playerSettingsUpdate) player.playerSettings.isUpdate = false
                    }
                }
            }
        } catch (ex: SQLException) {
            // A failure is only printed. Flags that were not cleared make the next call try those
            // players again.
            ex.printStackTrace()
        }
    }

    /**
     * Loads a player joined with its settings, in steps that each take their own connection. The
     * nm_players check runs first, so an unknown uuid returns DBResult(false) without touching
     * settings. A missing settings row is then created, because the inner JOIN below would
     * otherwise return nothing for a player who does exist. The result set goes unread to
     * plugin.storage.fromResultSet, which turns it into the DBResult. The row also carries tagid,
     * which only the tag methods write.
     */
    override fun getPlayer(uuid: UUID): DBResult {
        val sql =
            "SELECT nm_players.uuid, username, nickname, language, tagid, ip, country, version, firstlogin, lastlogin, lastlogout, online, playtime, notify, msg, staffchat, adminchat, socialspy, commandspy, hide_from_playtime_top FROM nm_players JOIN nm_player_settings ON nm_players.uuid = nm_player_settings.uuid WHERE nm_players.uuid = ?;"
        if (!exists(uuid)) {
            return DBResult(false)
        }
        if (!existsSettings(uuid)) {
            plugin.logger
                .warning("Could not find $uuid's player settings in the database. Creating them now...")
            insertPlayerSettings(uuid)
        }
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { ps ->
                    ps.setString(1, uuid.toString())
                    ps.executeQuery().use { rs ->
                        return plugin.storage.fromResultSet(rs)
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return DBResult(false)
    }

    /**
     * Returns true whenever the UPDATE runs, including when no row has this uuid. Tag id 0 (no
     * tag) is stored as NULL, as tagid must name a row of nm_tags.
     */
    override fun setPlayerTagId(uuid: UUID, tagId: Int): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_players SET `tagid`=? WHERE `uuid`=?;").use { ps ->
                    if (tagId == 0) ps.setNull(1, Types.INTEGER) else ps.setInt(1, tagId)
                    ps.setString(2, uuid.toString())
                    ps.executeUpdate()
                    return true
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Clears the tag from every player holding oldTagId by writing NULL. True whenever the UPDATE
     * runs, also when no player had that tag.
     */
    override fun resetPlayersTag(oldTagId: Int): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_players SET `tagid`=? WHERE `tagid`=?;").use { ps ->
                    ps.setNull(1, Types.INTEGER)
                    ps.setInt(2, oldTagId)
                    ps.executeUpdate()
                    return true
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Overwrites the tag of every row in nm_players, as the statement has no WHERE clause. True
     * once the UPDATE runs.
     */
    override fun setTagForAllPlayers(tagId: Int): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_players SET `tagid`=?;").use { ps ->
                    ps.setInt(1, tagId)
                    ps.executeUpdate()
                    return true
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Sets one player's nickname, or clears it when nickname is null. True once the UPDATE runs,
     * whether or not a row had this uuid.
     */
    override fun setPlayerNickname(uuid: UUID, nickname: String?): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_players SET `nickname`=? WHERE `uuid`=?;").use { ps ->
                    if (nickname == null) {
                        ps.setNull(1, Types.VARCHAR)
                    } else {
                        ps.setString(1, nickname)
                    }
                    ps.setString(2, uuid.toString())
                    ps.executeUpdate()
                    return true
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Sets the language id on every row of nm_players; there is no WHERE clause.
     */
    override fun setLanguageForAllPlayers(languageId: Int): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_players SET `language`=?;").use { ps ->
                    ps.setInt(1, languageId)
                    ps.executeUpdate()
                    return true
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Counts the rows in nm_players, one per stored player. COUNT(*) yields a row even for an
     * empty table, so the else branch is only a guard; a failure gives 0.
     */
    override fun getUniquePlayerJoins(): Int {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT COUNT(*) FROM nm_players;").use { ps ->
                    ps.executeQuery().use {
                        return if (it.next()) {
                            it.getInt(1)
                        } else 0
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return 0
    }

    /**
     * Ten highest playtimes keyed by username. The inner JOIN leaves out players flagged
     * hide_from_playtime_top and any player without a settings row. The CAST sorts playtime as a
     * number, and the LinkedHashMap keeps that descending order. If two rows share a username, the
     * later put overwrites the value but keeps the first position: rows (alice, 900), (bob, 500),
     * (alice, 300) give {alice=300, bob=500}.
     */
    override fun getTopPlayTimesUsername(): LinkedHashMap<String, Long> {
        val playtime = LinkedHashMap<String, Long>()
        val sql =
            "SELECT nm_players.`username`, `playtime` FROM nm_players JOIN nm_player_settings ON nm_players.uuid = nm_player_settings.uuid WHERE hide_from_playtime_top=0 ORDER BY CAST(`playtime` AS SIGNED INT) DESC LIMIT 10;"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { ps ->
                    ps.executeQuery().use { rs ->
                        while (rs.next()) playtime[rs.getString("username")] = rs.getLong("playtime")
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return playtime
    }

    /**
     * Same ranking as getTopPlayTimesUsername, but limit is bound as a parameter and the keys are
     * uuids. A uuid string that UUID.fromString rejects is logged and skipped, so the map can hold
     * fewer than limit entries: with limit 5 and one bad row among the five returned, four remain.
     */
    override fun getTopPlaytimeUUID(limit: Int): LinkedHashMap<UUID, Long> {
        val playtime = LinkedHashMap<UUID, Long>()
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT nm_players.`uuid`, `playtime` FROM nm_players JOIN nm_player_settings ON nm_players.uuid = nm_player_settings.uuid WHERE hide_from_playtime_top=0 ORDER BY CAST(`playtime` AS SIGNED INT) DESC LIMIT ?;")
                    .use { ps ->
                        ps.setInt(1, limit)
                        ps.executeQuery().use { rs ->
                            while (rs.next()) {
                                try {
                                    val uuid = UUID.fromString(rs.getString("uuid"))
                                    playtime[uuid] = rs.getLong("playtime")
                                } catch (ex: IllegalArgumentException) {
                                    plugin.logger
                                        .warning("Error while loading top playtime. " + ex.localizedMessage)
                                }
                            }
                        }
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return playtime
    }

    /**
     * Username-keyed form of getTopPlaytimeUUID. Repeated usernames merge into one entry at the
     * first one's position, holding the later row's playtime, so the map can be shorter than
     * limit.
     */
    override fun getTopPlaytimeUsername(limit: Int): LinkedHashMap<String, Long> {
        val playtime = LinkedHashMap<String, Long>()
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT nm_players.`username`, `playtime` FROM nm_players JOIN nm_player_settings ON nm_players.uuid = nm_player_settings.uuid WHERE hide_from_playtime_top=0 ORDER BY CAST(`playtime` AS SIGNED INT) DESC LIMIT ?;")
                    .use { ps ->
                        ps.setInt(1, limit)
                        ps.executeQuery().use { rs ->
                            while (rs.next()) {
                                try {
                                    playtime[rs.getString("username")] = rs.getLong("playtime")
                                } catch (ex: IllegalArgumentException) {
                                    plugin.logger
                                        .warning("Error while loading top playtime. " + ex.localizedMessage)
                                }
                            }
                        }
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return playtime
    }


    /**
     * Ten highest playtimes read from nm_players alone. Without the JOIN, hide_from_playtime_top
     * is not consulted here, and players without a settings row are included.
     */
    override fun getTopPlayTimesUUID(): LinkedHashMap<UUID, Long> {
        val playtime = LinkedHashMap<UUID, Long>()
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `uuid`, `playtime` FROM nm_players ORDER BY CAST(`playtime` AS SIGNED INT) DESC LIMIT 10;")
                    .use { ps ->
                        ps.executeQuery().use { rs ->
                            while (rs.next()) {
                                try {
                                    val uuid = UUID.fromString(rs.getString("uuid"))
                                    playtime[uuid] = rs.getLong("playtime")
                                } catch (ex: IllegalArgumentException) {
                                    plugin.logger
                                        .warning("Error while loading top playtime. " + ex.localizedMessage)
                                }
                            }
                        }
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return playtime
    }

    /**
     * Lists the username of every row whose ip equals the given string exactly, in the order the
     * database returns them. No match or a failure gives an empty list.
     */
    override fun getPlayerNamesByIP(ip: String): List<String> {
        val list = ArrayList<String>()
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `username` FROM nm_players WHERE `ip`=?;").use { ps ->
                    ps.setString(1, ip)
                    ps.executeQuery().use { rs ->
                        while (rs.next()) list.add(rs.getString("username"))
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return list
    }

    /**
     * Maps each uuid this player ignores to that player's current username. The JOIN drops ignore
     * entries whose ignored_uuid has no nm_players row, and the HashMap keeps no order. A failure
     * returns the entries read before it, often none.
     */
    override fun getIgnoredPlayers(uuid: UUID): Map<UUID, String> {
        val result = HashMap<UUID, String>()
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT ignored_uuid, username FROM nm_players_ignored JOIN nm_players on nm_players_ignored.ignored_uuid = nm_players.uuid WHERE nm_players_ignored.uuid=?")
                    .use { ps ->
                        ps.setString(1, uuid.toString())
                        ps.executeQuery().use { rs ->
                            while (rs.next()) {
                                val ignoredUUID = UUID.fromString(rs.getString("ignored_uuid"))
                                val ignoredName = rs.getString("username")
                                result[ignoredUUID] = ignoredName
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
     * Stores one ignore pair. True once the INSERT runs; if the database rejects it, the
     * SQLException is printed and false is returned.
     */
    override fun addIgnoredPlayer(uuid: UUID, ignoredUUID: UUID): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT nm_players_ignored (uuid, ignored_uuid) VALUES (?, ?);")
                    .use { ps ->
                        ps.setString(1, uuid.toString())
                        ps.setString(2, ignoredUUID.toString())
                        ps.executeUpdate()
                        return true
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Deletes one ignore pair. True whenever the DELETE runs, including when the pair was not
     * stored.
     */
    override fun removeIgnoredPlayer(uuid: UUID, ignoredUUID: UUID): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("DELETE FROM nm_players_ignored WHERE uuid=? AND ignored_uuid=?;")
                    .use { ps ->
                        ps.setString(1, uuid.toString())
                        ps.setString(2, ignoredUUID.toString())
                        ps.executeUpdate()
                        return true
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Updates only the country column of one player. True once the UPDATE runs, even with no
     * matching row.
     */
    fun setPlayerCountry(uuid: UUID, country: String): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_players SET `country`=? WHERE `uuid`=?;").use { ps ->
                    ps.setString(1, country)
                    ps.setString(2, uuid.toString())
                    ps.executeUpdate()
                    return true
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * BINARY compares byte by byte, so the username must match with exact case. Only the first
     * matching row is used; no match or a failure gives null.
     */
    override fun getPlayerUuidByName(name: String): UUID? {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `uuid` FROM nm_players WHERE BINARY `username`=?;")
                    .use { ps ->
                        ps.setString(1, name)
                        ps.executeQuery().use { rs ->
                            if (rs.next()) return UUID.fromString(rs.getString("uuid"))
                        }
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Same lookup without BINARY, so whether case matters depends on the column's collation. When
     * several rows match, the first one returned wins.
     */
    override fun getPlayerUuidByNameCaseInsensitive(name: String): UUID? {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `uuid` FROM nm_players WHERE `username`=?;")
                    .use { ps ->
                        ps.setString(1, name)
                        ps.executeQuery().use { rs ->
                            if (rs.next()) return UUID.fromString(rs.getString("uuid"))
                        }
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Finds a player by nickname. Rows whose nickname is NULL never match, and the first matching
     * row wins when nicknames repeat.
     */
    override fun getPlayerUuidByNickName(nickname: String): UUID? {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `uuid` FROM nm_players WHERE `nickname`=?;")
                    .use { ps ->
                        ps.setString(1, nickname)
                        ps.executeQuery().use { rs ->
                            if (rs.next()) return UUID.fromString(rs.getString("uuid"))
                        }
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Starts from ("", 0) and replaces it only when a row is found, so an unknown uuid and a
     * failed query both return that default.
     */
    override fun getPlayerNameAndPlaytime(uuid: UUID): Pair<String, Long> {
        var pair = Pair("", 0L)
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `username`, `playtime` FROM nm_players WHERE `uuid`=?;")
                    .use { ps ->
                        ps.setString(1, uuid.toString())

                        ps.executeQuery().use { rs ->
                            if (rs.next()) {
                                val username = rs.getString("username")
                                val playtime = rs.getLong("playtime")
                                pair = Pair(username, playtime)
                            }
                        }
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return pair
    }

    /**
     * True when the player's row was reset.
     */
    override fun resetPlayerPlaytime(uuid: UUID): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_players SET `playtime`=? WHERE `uuid`=?").use { ps ->
                    ps.setLong(1, 0)
                    ps.setString(2, uuid.toString())

                    // executeUpdate returns the affected row count, so an unknown uuid gives 0 and
                    // therefore false.
                    return ps.executeUpdate() > 0
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Only rows above zero are touched. True unless the update fails.
     */
    override fun resetAllPlayersPlaytime(): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_players SET playtime=? WHERE playtime > 0;")
                    .use { ps ->
                        ps.setLong(1, 0)
                        ps.executeUpdate()
                        return true
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Writes the premium column for one player. Nothing is returned, so a failure shows only in
     * the printed stack trace.
     */
    override fun setPlayerPremium(uuid: UUID, premium: Boolean) {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_players SET `premium`=? WHERE `uuid`=?;")
                    .use { ps ->
                        ps.setBoolean(1, premium)
                        ps.setString(2, uuid.toString())
                        ps.executeUpdate()
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
    }

    /**
     * Collects the uuid of every row whose online flag is true. On SQLException the error is
     * logged at SEVERE and the set read so far is returned, which may be partial.
     */
    fun getOnlinePlayers(): Set<UUID> {
        val onlinePLayers = HashSet<UUID>()
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT uuid FROM nm_players WHERE online=?").use { ps ->
                    ps.setBoolean(1, true)
                    ps.executeQuery().use { rs ->
                        while (rs.next()) {
                            onlinePLayers.add(UUID.fromString(rs.getString("uuid")))
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            plugin.logger
                .log(Level.SEVERE, "Something went wrong trying to get online players from database", ex)
        }
        return onlinePLayers
    }

    /**
     * Marks each given uuid offline through one batch of single-row UPDATEs, for example on a set
     * returned by getOnlinePlayers. A uuid without a row matches nothing, and failures are logged
     * at SEVERE without reaching the caller.
     */
    fun setPlayersOffline(players: Set<UUID>) {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_players SET online=? WHERE uuid=?").use { ps ->
                    for (uuid in players) {
                        ps.setBoolean(1, false)
                        ps.setString(2, uuid.toString())
                        ps.addBatch()
                    }
                    ps.executeBatch()
                }
            }
        } catch (ex: SQLException) {
            plugin.logger.log(Level.SEVERE, "Something went wrong trying to set players offline", ex)
        }
    }
}
