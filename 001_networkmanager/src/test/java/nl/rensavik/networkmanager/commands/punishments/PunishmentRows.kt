package nl.rensavik.networkmanager.commands.punishments

import nl.rensavik.networkmanager.ProxyHarness
import java.util.UUID

/** The UUID the stand-in proxy gives an offline player. */
fun uuidOf(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

/**
 * The nm_punishments rows of a player by type (the inserts run asynchronously, so ids come in any
 * order), as "type server seconds silent active reason"; seconds = (end - time) / 1000, or the end
 * itself when it is 0 or -1.
 */
fun punishmentRows(name: String): List<String> = ProxyHarness.connection().use { connection ->
    connection.prepareStatement(
        "SELECT type, server, IF(end > 0, ROUND((end - time) / 1000), end), silent, active, reason FROM nm_punishments WHERE uuid = ? ORDER BY type, id"
    ).use { ps ->
        ps.setString(1, uuidOf(name).toString())
        ps.executeQuery().use { rs -> buildList { while (rs.next()) add((1..6).joinToString(" ") { rs.getString(it) ?: "-" }) } }
    }
}

/** Removes the punishments of and by these players: a run starts and ends clean (IP bans hit every local player). */
fun deletePunishments(vararg names: String) {
    // a fresh database gets its tables at the first start
    val exists = ProxyHarness.connection("").use { connection ->
        connection.prepareStatement("SELECT 1 FROM information_schema.tables WHERE table_schema = ? AND table_name = 'nm_punishments'").use { ps ->
            ps.setString(1, ProxyHarness.database)
            ps.executeQuery().use { it.next() }
        }
    }
    if (!exists) return
    ProxyHarness.connection().use { connection ->
        connection.prepareStatement("DELETE FROM nm_punishments WHERE uuid = ? OR punisher = ?").use { ps ->
            for (name in names) {
                ps.setString(1, uuidOf(name).toString())
                ps.setString(2, uuidOf(name).toString())
                ps.addBatch()
            }
            ps.executeBatch()
        }
    }
}

/** The id of the newest punishment of this type on a player. */
fun lastPunishmentId(name: String, type: Int): Int = ProxyHarness.connection().use { connection ->
    connection.prepareStatement("SELECT MAX(id) FROM nm_punishments WHERE uuid = ? AND type = ?").use { ps ->
        ps.setString(1, uuidOf(name).toString())
        ps.setInt(2, type)
        ps.executeQuery().use { rs -> rs.next(); rs.getInt(1) }
    }
}
