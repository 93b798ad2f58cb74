package nl.rensavik.networkmanager.api.models.punishments

import java.util.Locale
import java.util.UUID
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * A ban, mute, kick, warning, note or report against a player. Times are epoch milliseconds; an
 * end of -1 or 0 means no end.
 */
interface Punishment {
    val id: Int
    val type: Type
    val uuid: UUID
    /**
     * Name of the punished player, null when unknown.
     */
    val username: String?
    val punisher: UUID
    val punisherName: String?
    val unbanner: UUID?
    val unbannerName: String?
    val time: Long
    val end: Long
    val ip: String
    /**
     * Server or server group the punishment applies to, null for network-wide punishments.
     */
    val server: String?
    val reason: String
    val unbanReason: String?
    val isSilent: Boolean
    val isActive: Boolean

    /**
     * Carries out the punishment: stores it, alerts staff and applies it to the player.
     */
    fun punish()

    /**
     * Lifts the punishment, recording who lifted it and why.
     */
    fun unban(unbanner: UUID?, reason: String?)

    fun toBuilder(): Builder

    interface Builder {
        fun id(id: Int): Builder
        fun type(type: Type): Builder
        fun uuid(uuid: UUID): Builder
        fun username(username: String?): Builder
        fun punisher(punisher: UUID): Builder
        fun punisherName(punisherName: String?): Builder
        fun unbanner(unbanner: UUID?): Builder
        fun unbannerName(unbannerName: String?): Builder
        fun time(time: Long): Builder
        fun end(end: Long): Builder
        fun ip(ip: String): Builder
        fun server(server: String?): Builder
        fun reason(reason: String): Builder
        fun unbanReason(unbanReason: String?): Builder
        fun silent(silent: Boolean): Builder
        fun active(active: Boolean): Builder
        fun build(): Punishment
    }

    /**
     * G-prefixed types apply network-wide, IP types also hit players sharing the IP.
     */
    enum class Type(val id: Int, val isTemp: Boolean, val isServer: Boolean) {
        GBAN(1, false, false),
        GTEMPBAN(2, true, false),
        BAN(3, false, true),
        TEMPBAN(4, true, true),
        GIPBAN(5, false, false),
        GTEMPIPBAN(6, true, false),
        IPBAN(7, false, true),
        TEMPIPBAN(8, true, true),
        GMUTE(9, false, false),
        GTEMPMUTE(10, true, false),
        MUTE(11, false, true),
        TEMPMUTE(12, true, true),
        GIPMUTE(13, false, false),
        GTEMPIPMUTE(14, true, false),
        IPMUTE(15, false, true),
        TEMPIPMUTE(16, true, true),
        KICK(17, false, true),
        WARN(18, false, false),
        REPORT(19, false, false),
        NOTE(20, false, false),
        GKICK(21, false, false);

        /**
         * A player holding networkmanager.punishment.<type>.exempt cannot get this type.
         */
        fun isExemptedFrom(player: Player): Boolean {
            return player.hasPermission("networkmanager.punishment." + name.lowercase(Locale.ROOT) + ".exempt")
        }

        companion object {
            /**
             * The type with this id, or null for an unknown id.
             */
            fun getType(id: Int): Type? = entries.firstOrNull { it.id == id }
        }
    }
}
