/*
 * Checks a player against a condition string made of a placeholder, an operator and a value. The
 * placeholder is parsed, expanded for the player and stripped of colour codes. A result that reads
 * as a number is compared numerically, and any other result goes to TextUtils.compareValues. A
 * comma-separated value matches when any one of its items does.
 */
package nl.rensavik.networkmanager.common.utils

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.Placeholders
import nl.rensavik.networkmanager.api.utils.PlayerCondition
import nl.rensavik.networkmanager.api.utils.TextUtils
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.toPlainText

class PlaceholderPlayerCondition(override val condition: String) : PlayerCondition() {

    override fun checkCondition(player: Player): Boolean {
        // The string is split on single spaces, so args[2] is only the first value token, and
        // fewer than three tokens throws IndexOutOfBoundsException.
        val args = condition.split(" ")
        val placeholder = args[0]
        val operator = args[1]
        val value = args[2]
        var parsedPlaceholders = parse(placeholder, player).toPlainText()
        parsedPlaceholders = Placeholders.setPlaceholders(player, parsedPlaceholders)
        parsedPlaceholders = TextUtils.stripColorCodeAndHex(parsedPlaceholders)
        val placeholderAsDouble: Double? = parsedPlaceholders.toDoubleOrNull()

        val isNumber = placeholderAsDouble != null
        if (value.contains(",")) {
            return if (isNumber) {
                value.split(",").any { compareValues(placeholderAsDouble!!, operator, it.toDouble()) }
            } else {
                value.split(",").any { TextUtils.compareValues(parsedPlaceholders, operator, it) }
            }
        }
        return if (isNumber) {
            compareValues(placeholderAsDouble!!, operator, value.toDouble())
        } else {
            TextUtils.compareValues(parsedPlaceholders, operator, value)
        }
    }

    private fun compareValues(value1: Double, operator: String, value2: Double): Boolean {
        return when (operator) {
            "<" -> value1 < value2
            ">" -> value1 > value2
            "<=" -> value1 <= value2
            ">=" -> value1 >= value2
            "==" -> value1 == value2
            "!=" -> value1 != value2
            else -> false
        }
    }
}
