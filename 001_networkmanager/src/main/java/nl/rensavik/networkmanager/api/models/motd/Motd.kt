/*
 * Holds a server-list message entry, generic over the favicon type T, with an optional expiry date
 * and an optional condition that meetsCondition evaluates through TextUtils.compareValues.
 */
package nl.rensavik.networkmanager.api.models.motd

import nl.rensavik.networkmanager.api.utils.TextUtils
import java.util.Date

data class Motd<T>(
    val message: String,
    val description: String,
    val customVersion: String,
    val faviconUrl: String,
    var expires: Date? = null,
    var maintenanceMode: Boolean,
    var condition: String? = null,
    val enabled: Boolean
) {
    var favicon: T? = null

    fun willExpire(): Boolean = expires != null

    /**
     * An entry with no expiry date never counts as expired.
     */
    fun hasExpired(): Boolean = expires?.before(Date()) ?: false

    // A condition has the form "<placeholder> <operator> <value>".
    fun meetsCondition(playerVersion: String, hostName: String?): Boolean {
        if (condition == null) return true
        val args = condition!!.split(" ")
        // A value that contains spaces splits into more than three parts, so the condition fails.
        if (args.size != 3) {
            println("$condition is a invalid condition.")
            return false
        }
        val placeholder = args[0]
        val operator = args[1]
        val value = args[2]

        // A null host name is substituted as an empty string.
        val parsedPlaceholder = placeholder.replace("%player_version%", playerVersion)
            .replace("%host_name%", hostName ?: "")

        return TextUtils.compareValues(parsedPlaceholder, operator, value)
    }
}
