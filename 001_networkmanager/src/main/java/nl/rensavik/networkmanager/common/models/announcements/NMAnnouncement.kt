/*
 * Holds an announcement and a builder for it: toBuilder copies every current value into a Builder,
 * the caller changes some, and build makes a new NMAnnouncement. The condition is kept twice, as
 * text that serializes and as an object that is rebuilt from that text when missing.
 */
package nl.rensavik.networkmanager.common.models.announcements

import java.util.Date
import nl.rensavik.networkmanager.api.models.announcements.Announcement
import nl.rensavik.networkmanager.api.utils.PlayerCondition
import nl.rensavik.networkmanager.common.utils.PlaceholderPlayerCondition

/**
 * Only [active] changes after construction. The condition travels through messaging as its text
 * and is rebuilt as a PlaceholderPlayerCondition on the receiving side.
 */
class NMAnnouncement(
    override val id: Int,
    override val type: Announcement.Type,
    override val message: String,
    override val sound: String?,
    override val servers: List<String>,
    condition: PlayerCondition?,
    override val expirationDate: Date?,
    override val permission: Boolean,
    override var active: Boolean
) : Announcement {
    /**
     * Read once from the passed condition; this text, not the object, is what the announcement
     * carries when serialized.
     */
    private val conditionText: String? = condition?.condition

    /**
     * Transient, so serialization skips it; after deserialization it can be null while
     * conditionText still holds the condition.
     */
    @Transient
    private var conditionObject: PlayerCondition? = condition

    override val condition: PlayerCondition?
        get() {
            // Rebuilt only when the object is missing but text exists, as on the receiving side;
            // with no text the result stays null.
            if (conditionObject == null && conditionText != null) {
                // Cached, so later reads return this same instance.
                conditionObject = PlaceholderPlayerCondition(conditionText)
            }
            return conditionObject
        }

    /**
     * True once the expiration date lies in the past; never for an announcement without one.
     */
    fun hasExpired(): Boolean = expirationDate?.before(Date()) ?: false

    /**
     * Goes through the condition getter, so a deserialized announcement still hands the builder a
     * condition object.
     */
    override fun toBuilder(): Builder = Builder()
        .id(id)
        .type(type)
        .message(message)
        .sound(sound)
        .servers(servers)
        .condition(condition)
        .expirationDate(expirationDate)
        .permission(permission)
        .active(active)

    /**
     * Prints the condition text, so the output is the same whether or not the object has been
     * rebuilt.
     */
    override fun toString(): String =
        "NMAnnouncement(id=$id, type=$type, message='$message', sound=$sound, servers=$servers, condition=$conditionText, expirationDate=$expirationDate, permission=$permission, active=$active)"

    /**
     * Defaults: id -1 (not stored yet), chat on all servers, no servers, no sound, no condition,
     * no expiry, no permission needed, active.
     */
    class Builder : Announcement.Builder {
        private var id: Int = -1
        private var type: Announcement.Type = Announcement.Type.CHATALLSERVERS
        private var message: String = ""
        private var sound: String? = null
        private var servers: List<String> = listOf()
        private var condition: PlayerCondition? = null
        private var expirationDate: Date? = null
        private var permission: Boolean = false
        private var active: Boolean = true

        /**
         * Each setter returns this same builder through apply, so calls chain and a later call for
         * a field overrides an earlier one.
         */
        override fun id(id: Int): Builder = apply { this.id = id }
        override fun type(type: Announcement.Type): Builder = apply { this.type = type }
        override fun message(message: String): Builder = apply { this.message = message }
        override fun sound(sound: String?): Builder = apply { this.sound = sound }
        override fun servers(servers: List<String>): Builder = apply { this.servers = servers }
        override fun condition(condition: PlayerCondition?): Builder = apply { this.condition = condition }
        override fun expirationDate(expirationDate: Date?): Builder = apply { this.expirationDate = expirationDate }
        override fun permission(permission: Boolean): Builder = apply { this.permission = permission }
        override fun active(active: Boolean): Builder = apply { this.active = active }

        /**
         * Each call makes a new announcement from the current values; the servers list is passed
         * on as given, not copied.
         */
        override fun build(): NMAnnouncement =
            NMAnnouncement(id, type, message, sound, servers, condition, expirationDate, permission, active)
    }
}
