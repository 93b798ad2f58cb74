package nl.rensavik.networkmanager.api.models.announcements

import java.util.Date
import nl.rensavik.networkmanager.api.utils.PlayerCondition

/**
 * A chat, action bar or title message sent out by the announcer. The servers hold server names,
 * or "global" for every server.
 */
interface Announcement {
    val id: Int
    val type: Type
    val message: String
    val sound: String?
    val servers: List<String>
    /**
     * Only players meeting the condition receive the announcement; null means everyone.
     */
    val condition: PlayerCondition?
    /**
     * The announcement is switched off after this date; null means it never expires.
     */
    val expirationDate: Date?
    /**
     * Whether receivers need the announcement's permission.
     */
    val permission: Boolean
    val active: Boolean

    fun toBuilder(): Builder

    interface Builder {
        fun id(id: Int): Builder
        fun type(type: Type): Builder
        fun message(message: String): Builder
        fun sound(sound: String?): Builder
        fun servers(servers: List<String>): Builder
        fun condition(condition: PlayerCondition?): Builder
        fun expirationDate(expirationDate: Date?): Builder
        fun permission(permission: Boolean): Builder
        fun active(active: Boolean): Builder
        fun build(): Announcement
    }

    enum class Type(val id: Int) {
        CHATALLSERVERS(1),
        CHATSERVERSONLY(2),
        ACTIONBARALLSERVERS(3),
        ACTIONBARSERVERSONLY(4),
        TITLEALLSERVERS(5),
        TITLESERVERSONLY(6);

        val isChat: Boolean get() = this == CHATALLSERVERS || this == CHATSERVERSONLY
        val isActionBar: Boolean get() = this == ACTIONBARALLSERVERS || this == ACTIONBARSERVERSONLY
        val isTitle: Boolean get() = this == TITLEALLSERVERS || this == TITLESERVERSONLY

        companion object {
            /**
             * The type with this id, or null for an unknown id.
             */
            fun getById(id: Int): Type? = entries.firstOrNull { it.id == id }
        }
    }
}
