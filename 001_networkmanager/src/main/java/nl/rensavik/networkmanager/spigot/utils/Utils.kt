package nl.rensavik.networkmanager.spigot.utils

import java.text.SimpleDateFormat
import java.util.Date
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.utils.Methods
import nl.rensavik.networkmanager.spigot.NetworkManager

object Utils {
    /**
     * Milliseconds of play time as hours, minutes and seconds, e.g. 3723000 gives "1h 2m 3s".
     */
    @JvmStatic
    fun parseOnlineTimeToTimeFormat(millis: Long): String {
        return "${Methods.parseOnlineTimeHours(millis)}h ${Methods.parseOnlineTimeMinutes(millis)}m ${Methods.parseOnlineTimeSeconds(millis)}s"
    }

    /**
     * Epoch milliseconds, given as text, in the date-time format of the default language.
     */
    @JvmStatic
    fun ConvertMilliSecondsToFormattedDate(milliseconds: String): String =
        SimpleDateFormat(NetworkManager.INSTANCE.getMessage(Message.DATETIME_FORMAT)).format(Date(milliseconds.toLong()))
}
