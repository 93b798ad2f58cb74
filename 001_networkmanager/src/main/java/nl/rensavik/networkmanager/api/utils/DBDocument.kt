/*
 * Wraps a row of values keyed by column name and reads them back through typed getters that cast,
 * widen, narrow or parse the stored value.
 */
package nl.rensavik.networkmanager.api.utils

import java.sql.Timestamp
import java.util.Calendar
import java.util.Date

data class DBDocument(private val data: Map<String, Any?>) {

    operator fun get(key: String): Any? {
        return data[key]
    }

    fun getString(key: String): String = data[key] as String

    fun getStringNullable(key: String): String? = data[key] as String?

    fun getInt(key: String): Int {
        val input = data[key]
        // A Long is narrowed with toInt, which keeps only its low 32 bits; any other value that is
        // not an Int, null included, makes the cast throw.
        return if (input is Long) input.toInt() else input as Int
    }

    fun getIntNullable(key: String): Int? {
        val input = data[key] ?: return null
        return if (input is Long) {
            (input).toInt()
        } else input as Int
    }

    fun getLong(key: String): Long {
        val input = data[key]
        return if (input is Long) {
            // Values that are not Long are parsed from their text, so an Int 7 or a String "7"
            // both give 7L; null becomes the text "null" and fails to parse.
            input
        } else input.toString().toLong()
    }

    fun getLongNullable(key: String): Long? {
        val input = data[key] ?: return null
        return if (input is Long) {
            input
        } else input.toString().toLong()
    }

    fun getBoolean(key: String): Boolean {
        val input = data[key]
        // Only Boolean and Int values count; an Int 1 is true and every other Int false, while any
        // other type or null gives false.
        return when (input) {
            is Boolean -> {
                input
            }
            is Int -> {
                input == 1
            }
            else -> {
                false
            }
        }
    }

    private fun getTimeStamp(key: String): Timestamp? {
        val value = data[key]
        return if (value is Timestamp) {
            data[key] as Timestamp
        } else null
    }

    fun getDate(key: String): Date? {
        val timeStamp = getTimeStamp(key)
        return if (timeStamp != null) {
            val timestamp = timeStamp
            val start = Calendar.getInstance()
            // Copies the timestamp's milliseconds into a Calendar, so the caller gets a plain Date
            // rather than the Timestamp object itself.
            start.timeInMillis = timestamp.time
            start.time
        } else null
    }
}
