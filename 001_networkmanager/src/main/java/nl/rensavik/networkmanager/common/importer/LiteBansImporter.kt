package nl.rensavik.networkmanager.common.importer

import java.sql.SQLException
import java.util.UUID
import java.util.logging.Level

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.common.models.punishments.NMPunishment

/**
 * Copies LiteBans' bans, mutes, warnings and kicks into nm_punishments. LiteBans' tables are read
 * from the plugin's own database, so both plugins must share it. LiteBans punishments are
 * network-wide, so they become the G-types; rows without a player UUID (IP-only entries) are
 * skipped. Running the import twice inserts everything twice.
 */
class LiteBansImporter(private val plugin: NetworkManagerPlugin) : Importer {
    override fun getName(): String = "LiteBans"

    override fun runImport(): Boolean {
        return try {
            var imported = 0
            for (table in listOf("bans", "mutes", "warnings", "kicks")) {
                val count = importTable(table)
                plugin.logger.info("Imported $count rows from litebans_$table.")
                imported += count
            }
            plugin.cacheManager.cachedPunishments.reload()
            plugin.logger.info("Imported $imported punishments from LiteBans.")
            true
        } catch (ex: SQLException) {
            plugin.logger.log(Level.SEVERE, "Failed to import LiteBans data", ex)
            false
        }
    }

    /**
     * Reads the whole table first and inserts afterwards, so the read connection is closed before
     * the DAO takes its own ones.
     */
    private fun importTable(table: String): Int {
        val rows = ArrayList<Pair<NMPunishment.Builder, Boolean>>()
        plugin.storage.connection.use { connection ->
            connection.prepareStatement(
                "SELECT `uuid`, `ip`, `reason`, `banned_by_uuid`, `banned_by_name`, `removed_by_uuid`, `removed_by_name`, " +
                        "`removed_by_reason`, `time`, `until`, `silent`, `ipban`, `active` FROM litebans_$table ORDER BY `id`;"
            ).use { preparedStatement ->
                preparedStatement.executeQuery().use { resultSet ->
                    while (resultSet.next()) {
                        val playerUuid = toUUID(resultSet.getString("uuid")) ?: continue
                        val until = resultSet.getLong("until")
                        val punishmentType = getType(table, resultSet.getBoolean("ipban"), until > 0)
                        val isActive = resultSet.getBoolean("active")
                        val removedBy = resultSet.getString("removed_by_uuid")
                        val builder = NMPunishment.Builder(plugin).apply {
                            type(punishmentType)
                            uuid(playerUuid)
                            // LiteBans writes "CONSOLE" where no player punished.
                            punisher(toUUID(resultSet.getString("banned_by_uuid")) ?: CONSOLE_UUID)
                            punisherName(resultSet.getString("banned_by_name"))
                            time(resultSet.getLong("time"))
                            // LiteBans' -1 for "never" is also a no-end value here.
                            end(until)
                            ip(resultSet.getString("ip") ?: "")
                            server(null)
                            reason(resultSet.getString("reason") ?: "")
                            silent(resultSet.getBoolean("silent"))
                            active(isActive)
                            if (removedBy != null) {
                                unbanner(toUUID(removedBy) ?: CONSOLE_UUID)
                                unbannerName(resultSet.getString("removed_by_name"))
                                unbanReason(resultSet.getString("removed_by_reason"))
                            }
                        }
                        // Lifted punishments get their unbanner recorded after the insert.
                        rows.add(builder to (!isActive && removedBy != null))
                    }
                }
            }
        }

        val punishmentsDao = plugin.storage.dao.punishmentsDao
        var count = 0
        for ((builder, removed) in rows) {
            val punishment = builder.build()
            val ids = punishmentsDao.insertPunishment(
                punishment.type.id,
                punishment.uuid,
                punishment.punisher,
                punishment.time,
                punishment.end,
                punishment.reason,
                punishment.ip,
                punishment.server,
                punishment.isSilent,
                punishment.isActive
            )
            if (ids.isEmpty()) continue
            count++
            if (removed) {
                builder.id(ids.first().toInt())
                punishmentsDao.undoPunishment(builder.build())
            }
        }
        return count
    }

    private fun getType(table: String, ipBan: Boolean, temporary: Boolean): Punishment.Type = when (table) {
        "bans" -> if (ipBan) {
            if (temporary) Punishment.Type.GTEMPIPBAN else Punishment.Type.GIPBAN
        } else {
            if (temporary) Punishment.Type.GTEMPBAN else Punishment.Type.GBAN
        }
        "mutes" -> if (ipBan) {
            if (temporary) Punishment.Type.GTEMPIPMUTE else Punishment.Type.GIPMUTE
        } else {
            if (temporary) Punishment.Type.GTEMPMUTE else Punishment.Type.GMUTE
        }
        "warnings" -> Punishment.Type.WARN
        else -> Punishment.Type.GKICK
    }

    /**
     * Null for a missing value or anything that is not a UUID, such as "CONSOLE" or "#".
     */
    private fun toUUID(value: String?): UUID? {
        if (value == null) return null
        return try {
            UUID.fromString(value)
        } catch (ex: IllegalArgumentException) {
            null
        }
    }

    companion object {
        /**
         * The punisher UUID that nm_punishments uses for the console.
         */
        private val CONSOLE_UUID: UUID = UUID.fromString("f78a4d8d-d51b-4b39-98a3-230f2de0c670")
    }
}
