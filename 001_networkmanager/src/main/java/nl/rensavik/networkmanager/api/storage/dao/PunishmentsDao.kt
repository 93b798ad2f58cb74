/*
 * Declares punishment storage. A punishment is inserted either field by field or, through the
 * deprecated overload, as a Punishment that yields no result. Reads come by id, nullable, or as a
 * list; expired rows are deactivated in bulk, a single punishment is undone from its model, and
 * PrePunishment records are inserted and listed on their own.
 */
package nl.rensavik.networkmanager.api.storage.dao

import java.util.UUID

import nl.rensavik.networkmanager.api.models.punishments.PrePunishment
import nl.rensavik.networkmanager.api.models.punishments.Punishment

interface PunishmentsDao {
    /**
     * Returns the generated ids of the inserted row.
     */
    fun insertPunishment(type: Int, uuid: UUID, punisher: UUID, time: Long, end: Long, reason: String, ip: String, server: String?, silent: Boolean, active: Boolean): List<Long>

    @Deprecated("use the insertPunishment overload above, which returns the generated ids")
    fun insertPunishment(punishment: Punishment)

    fun getIdsOfActivePunishments(uuid: UUID): List<Int>

    fun getPunishment(id: Int): Punishment?

    fun getPunishments(): List<Punishment>

    /**
     * Returns the number of punishments that were deactivated.
     */
    fun deactivateExpiredPunishments(): Int

    fun undoPunishment(punishment: Punishment): Boolean

    fun insertPrePunishment(prePunishment: PrePunishment)

    fun getPrePunishments(): List<PrePunishment>

    fun getLastPunishmentId(): Int
}
