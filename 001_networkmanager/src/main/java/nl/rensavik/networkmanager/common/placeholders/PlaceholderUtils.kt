/*
 * Builds MiniMessage tags for the plugin's placeholders: the shown player limit, countdowns, the
 * current date and time, language messages, and when permissions and group memberships expire.
 * Date patterns and fallback words such as the never text come from the plugin's messages in the
 * given language. The four public permission-expiry methods only choose a permission list and hand
 * it to one of two private helpers. An unmatched permission or group yields an empty tag.
 */
package nl.rensavik.networkmanager.common.placeholders

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.permissions.Group
import nl.rensavik.networkmanager.api.models.permissions.Permission
import nl.rensavik.networkmanager.api.models.permissions.PermissionPlayer
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.toComponent
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.api.exceptions.LanguageMessageNotFoundException

object PlaceholderUtils {

    fun maxPlayers(plugin: NetworkManagerPluginBase): Tag {
        val cachedValues = plugin.cacheManager.cachedValues
        // When the MAXPLAYERS module is enabled, the configured amount is shown; otherwise the
        // plugin's own limit is shown.
        return Tag.preProcessParsed(
            if (cachedValues.getBoolean(Module.MAXPLAYERS)) cachedValues.getString(Setting.MAXPLAYERS_AMOUNT)
            else plugin.maxPlayers.toString()
        )
    }

    /**
     * Counts down to time, read with format or, when format is null, with the language's date
     * format.
     */
    fun countdown(plugin: NetworkManagerPlugin, language: Language, time: String, format: String? = null): Tag {
        val simpleDateFormat: SimpleDateFormat
        // SimpleDateFormat throws IllegalArgumentException for an invalid pattern, which becomes a
        // fixed error text instead of an exception.
        try {
            val rawFormat = if (format == null) plugin.getMessage(language, Message.DATE_FORMAT) else format
            simpleDateFormat = SimpleDateFormat(rawFormat)
        } catch (ignored: IllegalArgumentException) {
            return Tag.preProcessParsed("Invalid date format (lang_date_format)!")
        }

        val then: Date
        try {
            then = simpleDateFormat.parse(time)
        } catch (ex: ParseException) {
            // An unparsable time is logged through debug and shown as the text null.
            plugin.debug("ParseException(format=$simpleDateFormat, time=$time)")
            return Tag.preProcessParsed("null")
        }

        val now = Date()

        val between = then.time - now.time
        // A moment now or already past shows 0 and the seconds word. Otherwise, for example,
        // 90,500 ms ahead is truncated by toSeconds to 90 and rendered by TimeUtils.getTimeString.
        return if (between <= 0) {
            Tag.preProcessParsed("0 " + plugin.getMessage(language, Message.TIME_SECONDS))
        } else {
            Tag.selfClosingInserting(
                TimeUtils.getTimeString(
                    language,
                    TimeUnit.MILLISECONDS.toSeconds(between)
                ).toComponent()
            )
        }
    }

    fun message(plugin: NetworkManagerPluginBase, language: Language, messageKey: String): Tag {
        // An unknown key is shown as the key itself, and the text is parsed as MiniMessage so that
        // its tags take effect.
        val message = plugin.cacheManager.cachedLanguages.let {
            return@let try {
                it.getMessage(language, messageKey)
            } catch (ex: LanguageMessageNotFoundException) {
                messageKey
            }
        }
        return Tag.inserting(message.parse())
    }

    fun date(plugin: NetworkManagerPluginBase, language: Language): Tag {
        val dateFormat = SimpleDateFormat(plugin.getMessage(language, Message.DATE_FORMAT))
        return Tag.selfClosingInserting(dateFormat.format(Date()).toComponent())
    }

    fun time(plugin: NetworkManagerPluginBase, language: Language): Tag {
        // Formats with the date-and-time pattern in the JVM default time zone, whereas date uses
        // the date-only pattern.
        val dateFormat = SimpleDateFormat(plugin.getMessage(language, Message.DATETIME_FORMAT)).apply {
            timeZone = TimeZone.getDefault()
        }
        return Tag.selfClosingInserting(dateFormat.format(Date()).toComponent())
    }

    fun groupPermissionExpireDate(plugin: NetworkManagerPluginBase, language: Language, group: Group, permission: String): Tag {
        return permissionExpireDate(plugin, language, group.permissions, permission)
    }

    fun groupPermissionExpireTime(plugin: NetworkManagerPluginBase, language: Language, group: Group, permission: String): Tag {
        return permissionExpireTime(plugin, language, group.permissions, permission)
    }

    /**
     * The player variants search permissionPlayer.allPermissions, while the group variants search
     * group.permissions.
     */
    fun playerPermissionExpireDate(plugin: NetworkManagerPluginBase, language: Language, permissionPlayer: PermissionPlayer, permission: String): Tag {
        return permissionExpireDate(plugin, language, permissionPlayer.allPermissions, permission)
    }

    fun playerPermissionExpireTime(plugin: NetworkManagerPluginBase, language: Language, permissionPlayer: PermissionPlayer, permission: String): Tag {
        return permissionExpireTime(plugin, language, permissionPlayer.allPermissions, permission)
    }

    private fun permissionExpireDate(plugin: NetworkManagerPluginBase, language: Language, permissions: List<Permission>, permissionString: String): Tag {
        // Takes the first permission whose string matches ignoring case, so among duplicates only
        // the first counts.
        val permission = permissions.firstOrNull { perm -> perm.permissionString.equals(permissionString, true) }
        if (permission == null) {
            return Tag.preProcessParsed("")
        }
        // A null expiration date is shown as the language's never text; otherwise the date is
        // formatted with the permissions date-time pattern.
        val result = permission.expirationDate?.let {
            val dateFormatString = plugin.getMessage(language, Message.PERMISSIONS_DATETIME_FORMAT)
            val dateFormat = SimpleDateFormat(dateFormatString)
            dateFormat.format(it)
        } ?: plugin.getMessage(language, Message.NEVER)
        return Tag.selfClosingInserting(result.parse())
    }

    private fun permissionExpireTime(plugin: NetworkManagerPluginBase, language: Language, permissions: List<Permission>, permissionString: String): Tag {
        // Same lookup as permissionExpireDate, but the expiry is rendered by
        // TimeUtils.getTimeString instead of as a formatted date.
        val permission = permissions.firstOrNull { perm -> perm.permissionString.equals(permissionString, true) }
        if (permission == null) {
            return Tag.preProcessParsed("")
        }
        val result = permission.expirationDate?.let { date ->
            return@let TimeUtils.getTimeString(language, date)
        } ?: plugin.getMessage(language, Message.NEVER)
        return Tag.selfClosingInserting(result.parse())
    }

    fun groupExpireDate(plugin: NetworkManagerPluginBase, language: Language, permissionPlayer: PermissionPlayer, group: Group): Tag {
        val dateFormat = SimpleDateFormat(plugin.getMessage(language, Message.PERMISSIONS_DATETIME_FORMAT))
        // Searches all lists in cachedGroups, flattened together, for the first entry with this
        // group's id; without a match the tag is empty.
        val cachedGroup = permissionPlayer.cachedGroups.values.flatten().firstOrNull { it.groupId == group.id }
        if (cachedGroup == null) {
            return Tag.preProcessParsed("")
        }
        return Tag.selfClosingInserting(
            (cachedGroup.expirationDate?.let { date ->
                dateFormat.format(date)
            } ?: plugin.getMessage(language, Message.NEVER)).parse()
        )
    }

    fun groupExpireTime(plugin: NetworkManagerPluginBase, language: Language, permissionPlayer: PermissionPlayer, group: Group): Tag {
        // Like groupExpireDate, but the expiry is rendered by TimeUtils.getTimeString.
        val cachedGroup = permissionPlayer.cachedGroups.values.flatten().firstOrNull { it.groupId == group.id }
        if (cachedGroup == null) {
            return Tag.preProcessParsed("")
        }
        return Tag.selfClosingInserting(
            (cachedGroup.expirationDate?.let { date ->
                return@let TimeUtils.getTimeString(language, date)
            } ?: plugin.getMessage(language, Message.NEVER)).parse()
        )
    }

    /**
     * Pops each remaining argument in order, so the queue is left exhausted after the call.
     */
    fun argumentsToList(argumentQueue: ArgumentQueue): List<String> {
        val arguments = mutableListOf<String>()
        while (argumentQueue.hasNext()) {
            arguments.add(argumentQueue.pop().value())
        }
        return arguments
    }
}
