package nl.rensavik.networkmanager.api.utils

import java.text.DateFormat
import java.text.ParseException
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import nl.rensavik.networkmanager.api.NetworkManagerProvider
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message

object TimeUtils {
    /**
     * Stands for "any expiration date" where a date is expected, e.g. when removing a permission
     * whatever its expiry.
     */
    @JvmStatic
    val anyDate: Date = Date(Long.MIN_VALUE)

    /**
     * Duration units as written after a number, longest first so "mo" is not read as "m".
     */
    private val units: List<Pair<String, Long>> = listOf(
        "years" to TimeUnit.DAYS.toMillis(365),
        "year" to TimeUnit.DAYS.toMillis(365),
        "y" to TimeUnit.DAYS.toMillis(365),
        "months" to TimeUnit.DAYS.toMillis(30),
        "month" to TimeUnit.DAYS.toMillis(30),
        "mo" to TimeUnit.DAYS.toMillis(30),
        "weeks" to TimeUnit.DAYS.toMillis(7),
        "week" to TimeUnit.DAYS.toMillis(7),
        "w" to TimeUnit.DAYS.toMillis(7),
        "days" to TimeUnit.DAYS.toMillis(1),
        "day" to TimeUnit.DAYS.toMillis(1),
        "d" to TimeUnit.DAYS.toMillis(1),
        "hours" to TimeUnit.HOURS.toMillis(1),
        "hour" to TimeUnit.HOURS.toMillis(1),
        "h" to TimeUnit.HOURS.toMillis(1),
        "minutes" to TimeUnit.MINUTES.toMillis(1),
        "minute" to TimeUnit.MINUTES.toMillis(1),
        "min" to TimeUnit.MINUTES.toMillis(1),
        "m" to TimeUnit.MINUTES.toMillis(1),
        "seconds" to TimeUnit.SECONDS.toMillis(1),
        "second" to TimeUnit.SECONDS.toMillis(1),
        "sec" to TimeUnit.SECONDS.toMillis(1),
        "s" to TimeUnit.SECONDS.toMillis(1),
    )

    private val durationPartRegex = Regex("(\\d+)(${units.joinToString("|") { it.first }})")
    private val durationRegex = Regex("(?:${durationPartRegex.pattern})+")

    /**
     * Reads a duration such as "30s", "10m", "2h", "7d", "1w", "3mo", "1y" or a combination like
     * "1d12h", in milliseconds. Units ignore case.
     *
     * @throws IllegalArgumentException when the text is not such a duration
     */
    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun toMilliSec(input: String): Long {
        val text = input.trim().lowercase(Locale.ROOT)
        require(durationRegex.matches(text)) { "Invalid duration: $input" }
        var millis = 0L
        for (part in durationPartRegex.findAll(text)) {
            val amount = part.groupValues[1].toLong()
            val unit = units.first { it.first == part.groupValues[2] }.second
            millis = try {
                Math.addExact(millis, Math.multiplyExact(amount, unit))
            } catch (ex: ArithmeticException) {
                throw IllegalArgumentException("Duration too long: $input", ex)
            }
        }
        return millis
    }

    /**
     * Like toMilliSec, but null when the text is not a duration.
     */
    @JvmStatic
    fun toMilliSecNullable(input: String): Long? {
        return try {
            toMilliSec(input)
        } catch (ex: IllegalArgumentException) {
            null
        }
    }

    /**
     * A number of seconds written out in the sender's language.
     */
    @JvmStatic
    fun getTimeString(sender: Sender, seconds: Long): String = getTimeString(sender.language, seconds)

    /**
     * A number of seconds written out in the language, e.g. "1 days 2 hours 5 seconds". Units that
     * are zero are left out; zero or less gives "0 seconds".
     */
    @JvmStatic
    fun getTimeString(language: Language, seconds: Long): String {
        val plugin = NetworkManagerProvider.get()
        if (seconds <= 0) return "0 " + plugin.getMessage(language, Message.TIME_SECONDS)
        val days = TimeUnit.SECONDS.toDays(seconds)
        val hours = TimeUnit.SECONDS.toHours(seconds) % 24
        val minutes = TimeUnit.SECONDS.toMinutes(seconds) % 60
        val rest = seconds % 60
        val parts = ArrayList<String>()
        if (days > 0) parts.add("$days " + plugin.getMessage(language, TimeUnitMessage.DAYS))
        if (hours > 0) parts.add("$hours " + plugin.getMessage(language, TimeUnitMessage.HOURS))
        if (minutes > 0) parts.add("$minutes " + plugin.getMessage(language, TimeUnitMessage.MINUTES))
        if (rest > 0) parts.add("$rest " + plugin.getMessage(language, Message.TIME_SECONDS))
        return parts.joinToString(" ")
    }

    /**
     * The time left until the date, written out in the language; "0 seconds" once it has passed.
     */
    @JvmStatic
    fun getTimeString(language: Language, date: Date): String {
        return getTimeString(language, TimeUnit.MILLISECONDS.toSeconds(date.time - System.currentTimeMillis()))
    }

    /**
     * The time between now and the moment (epoch milliseconds), in the past or in the future,
     * written out in the language.
     */
    @JvmStatic
    fun formatDateDiff(language: Language, date: Long): String {
        return getTimeString(language, TimeUnit.MILLISECONDS.toSeconds(abs(System.currentTimeMillis() - date)))
    }

    @JvmStatic
    fun millisecondsToDate(milliseconds: Long, format: DateFormat): String = format.format(Date(milliseconds))

    /**
     * Reads a date in the format, or null when the text does not match it.
     */
    @JvmStatic
    fun getDate(input: String, format: DateFormat): Date? {
        return try {
            format.parse(input)
        } catch (ex: ParseException) {
            null
        }
    }

    /**
     * Unit names for getTimeString next to Message.TIME_SECONDS; the message is the text used when
     * a language has no entry for the key.
     */
    private enum class TimeUnitMessage(override val key: String, override val message: String) : TranslatableMessage {
        DAYS("lang_time_days", "days"),
        HOURS("lang_time_hours", "hours"),
        MINUTES("lang_time_minutes", "minutes")
    }
}
