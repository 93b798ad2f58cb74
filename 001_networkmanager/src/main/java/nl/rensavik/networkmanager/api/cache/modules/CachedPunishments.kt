package nl.rensavik.networkmanager.api.cache.modules

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.punishments.PrePunishment
import nl.rensavik.networkmanager.api.models.punishments.Punishment

interface CachedPunishments {
    /**
     * Keyed by punishment id.
     */
    val punishments: Map<Int, Punishment>
    /**
     * Keyed by pre-punishment id.
     */
    val prePunishments: Map<Int, PrePunishment>
    fun reload()
    /**
     * Reloads one punishment from storage; false when it could not be loaded.
     */
    fun reload(id: Int): Boolean
    fun getPunishment(id: Int): Punishment?
    fun getPunishment(type: Punishment.Type): List<Punishment>
    /**
     * The first punishment matching the predicate, or null.
     */
    fun getPunishment(predicate: (Punishment) -> Boolean): Punishment?
    fun getPunishments(predicate: (Punishment) -> Boolean): List<Punishment>
    fun getPrePunishment(id: Int): PrePunishment?
    fun getPrePunishment(name: String): PrePunishment?
    fun getPrePunishment(predicate: (PrePunishment) -> Boolean): PrePunishment?
    fun createPunishmentBuilder(): Punishment.Builder
    fun executePunishment(punishment: Punishment)
    fun updatePlayerPunishmentData(player: Player)
    fun sendPunishmentAlert(punishment: Punishment)
}
