package nl.rensavik.networkmanager.commands.social

import nl.rensavik.networkmanager.ProxyHarness
import org.junit.jupiter.api.Assertions.assertTrue
import java.util.UUID

/** Values every class here relies on: the plugin's own permissions, no server manager, no filters, no maintenance. */
internal val baseValues = mapOf(
    "module_permissions_bungee" to "1", "module_servermanager" to "0", "maintenance_enabled" to "0",
    "module_filter" to "0", "module_commandblocker" to "0", "module_antispam" to "0", "module_anticaps" to "0", "module_antiad" to "0"
)

/** The offline-mode UUID the stand-in proxy gives a player. */
internal fun uuid(name: String): String = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()).toString()

/** Drops what earlier runs stored of these players (settings, ignore list, nickname, playtime), so they join as new. */
internal fun forgetPlayers(vararg names: String) {
    ProxyHarness.connection().use { connection ->
        for (table in listOf("nm_player_settings", "nm_players_ignored", "nm_players")) {
            connection.prepareStatement("DELETE FROM $table WHERE uuid = ?").use { ps ->
                names.forEach { ps.setString(1, uuid(it)); ps.executeUpdate() }
            }
        }
    }
}

internal fun query(sql: String, vararg params: Any): List<String?> = ProxyHarness.connection().use { connection ->
    connection.prepareStatement(sql).use { ps ->
        params.forEachIndexed { i, p -> ps.setObject(i + 1, p) }
        ps.executeQuery().use { rs -> generateSequence { if (rs.next()) (1..rs.metaData.columnCount).map { rs.getString(it) } else null }.flatten().toList() }
    }
}

internal fun assertHas(lines: List<String>, vararg expected: String) =
    expected.forEach { assertTrue(it in lines, "missing \"$it\" in:\n" + lines.joinToString("\n")) }

internal fun assertLacks(lines: List<String>, vararg unexpected: String) =
    unexpected.forEach { assertTrue(it !in lines, "unexpected \"$it\" in:\n" + lines.joinToString("\n")) }

internal fun noPermission(name: String) = "[$name] I'm sorry, but you do not have permission to perform this command."
