package nl.rensavik.networkmanager.common.messaging.data

import java.util.UUID

/**
 * One changed player value, sent so other servers can update their cached copy of the player.
 * serverId names the server that made the change.
 *
 * The value is a Boolean, Int, Long or String. After a trip through JSON a number comes back as a
 * Double, so the number checks and conversions go by the numeric value, not the boxed class.
 */
class PlayerUpdateData(val uuid: UUID, val type: Type, val value: Any, val serverId: String) {

    val isValueABoolean: Boolean
        get() = value is Boolean

    val isValueAString: Boolean
        get() = value is String

    val isValueAInteger: Boolean
        get() = isWholeNumber() && (value as Number).toDouble() in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()

    val isValueALong: Boolean
        get() = isWholeNumber() && (value as Number).toDouble() in Long.MIN_VALUE.toDouble()..Long.MAX_VALUE.toDouble()

    val valueAsBoolean: Boolean
        get() = value as Boolean

    val valueAsString: String
        get() = value as String

    val valueAsInt: Int
        get() = (value as Number).toInt()

    val valueAsLong: Long
        get() = (value as Number).toLong()

    private fun isWholeNumber(): Boolean = when (value) {
        is Int, is Long, is Short, is Byte -> true
        is Double -> !value.isNaN() && !value.isInfinite() && value % 1.0 == 0.0
        is Float -> !value.isNaN() && !value.isInfinite() && value % 1.0f == 0.0f
        else -> false
    }

    enum class Type {
        MSG_TOGGLE,
        NICKNAME,
        TAG,
        LANGUAGE,
        LASTLOGIN,
        IGNORE,
        SOCIALSPY,
        COMMANDSPY,
        AFK
    }
}
