/*
 * Resolves permission placeholders in two forms: MiniMessage tag resolvers for Adventure text, and
 * plain strings keyed by a parameter such as "prefix" or "group_admin_rank". globalPlaceholders
 * builds tags that need only a group name. playerPlaceholders adds tags bound to one player's
 * permission record. onPlaceholderRequest parses a parameter string by matching exact keys first
 * and then prefixes in a fixed order, and hands group keys to parseGroupPermissionPlaceholder.
 * Each public method reads networkManager.permissionManager at call time and gives an empty
 * resolver or null when it is absent.
 */
package nl.rensavik.networkmanager.common.placeholders

import java.text.SimpleDateFormat
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.Context
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import nl.rensavik.networkmanager.api.models.permissions.Group
import nl.rensavik.networkmanager.api.models.permissions.Permission
import nl.rensavik.networkmanager.api.models.permissions.PermissionPlayer
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.TextUtils
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.api.utils.adventure.convertLegacyToMiniMessage
import nl.rensavik.networkmanager.api.utils.adventure.parsePossibleLegacy
import nl.rensavik.networkmanager.api.utils.adventure.toComponent
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.models.permissions.NMGroup
import nl.rensavik.networkmanager.common.models.permissions.PermissionManagerBase
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

/**
 * Holds no state besides the plugin reference, so each call builds its resolvers or answers anew
 * from the permission data at that moment.
 */
class NMPermissionPlaceholders(private val networkManager: NetworkManagerPluginBase) {
    /**
     * Builds tags that take the group name as their first argument and need no player, so expiry
     * text uses the default language. A missing argument makes popOr throw with the given message,
     * which MiniMessage reports as a parse error. An unknown group inserts the error text instead.
     */
    fun globalPlaceholders(): TagResolver {
        // A null manager passes this nullable cast and is handled by the check below; a manager of
        // another type would make the cast throw.
        val permissionManager = networkManager.permissionManager as PermissionManagerBase?
        if (permissionManager == null || !permissionManager.isEnabled()) {
            return TagResolver.empty()
        }
        // Read once here and captured by the two expiry tags, which take its defaultLanguage when
        // they resolve.
        val cachedLanguages = networkManager.cacheManager.cachedLanguages
        val resolvers: MutableList<TagResolver> = ArrayList()
        // Resolver lambdas run when a message containing the tag is parsed, not when this list is
        // built, so the group is looked up at parse time. For example, <group_id:admin> inserts
        // the id of the group found by getGroup("admin").
        resolvers.add(TagResolver.resolver("group_id") { argumentQueue: ArgumentQueue, context: Context? ->
            val groupName = argumentQueue.popOr("group name argument required!").value()
            // preProcessParsed feeds the text back into the parser, so the error message itself is
            // read as MiniMessage input.
            val group = permissionManager.getGroup(groupName) ?: return@resolver Tag.preProcessParsed("Error: Group not found")
            Tag.selfClosingInserting(group.id.toComponent())
        })
        resolvers.add(TagResolver.resolver("group_name") { argumentQueue: ArgumentQueue, context: Context? ->
            val groupName = argumentQueue.popOr("group name argument required!").value()
            val group = permissionManager.getGroup(groupName) ?: return@resolver Tag.preProcessParsed("Error: Group not found")
            Tag.selfClosingInserting(group.name.toComponent())
        })
        resolvers.add(TagResolver.resolver("group_ladder") { argumentQueue: ArgumentQueue, context: Context? ->
            val groupName = argumentQueue.popOr("group name argument required!").value()
            val group = permissionManager.getGroup(groupName) ?: return@resolver Tag.preProcessParsed("Error: Group not found")
            Tag.selfClosingInserting(group.ladder.toComponent())
        })
        resolvers.add(TagResolver.resolver("group_rank") { argumentQueue: ArgumentQueue, context: Context? ->
            val groupName = argumentQueue.popOr("group name argument required!").value()
            val group = permissionManager.getGroup(groupName) ?: return@resolver Tag.preProcessParsed("Error: Group not found")
            Tag.selfClosingInserting(group.rank.toComponent())
        })
        resolvers.add(TagResolver.resolver("group_prefix") { argumentQueue: ArgumentQueue, context: Context? ->
            val groupName = argumentQueue.popOr("group name argument required!").value()
            // The server argument is optional. <group_prefix:admin> reads the prefix for "all",
            // and <group_prefix:admin:lobby> reads the prefix for "lobby".
            val server = if (argumentQueue.hasNext()) argumentQueue.pop().value() else "all"
            val group = permissionManager.getGroup(groupName) ?: return@resolver Tag.preProcessParsed("Error: Group not found")
            // A group without a prefix for that server inserts nothing rather than an error.
            val prefix = group.getPrefix(server) ?: return@resolver Tag.preProcessParsed("")
            Tag.selfClosingInserting(prefix.parsePossibleLegacy())
        })
        resolvers.add(TagResolver.resolver("group_suffix") { argumentQueue: ArgumentQueue, context: Context? ->
            val groupName = argumentQueue.popOr("group name argument required!").value()
            // Same optional server argument and "all" default as group_prefix.
            val server = if (argumentQueue.hasNext()) argumentQueue.pop().value() else "all"
            val group = permissionManager.getGroup(groupName) ?: return@resolver Tag.preProcessParsed("Error: Group not found")
            val suffix = group.getSuffix(server) ?: return@resolver Tag.preProcessParsed("")
            Tag.selfClosingInserting(suffix.parsePossibleLegacy())
        })
        resolvers.add(TagResolver.resolver("group_next_group") { argumentQueue: ArgumentQueue, context: Context? ->
            val groupName = argumentQueue.popOr("group name argument required!").value()
            val group = permissionManager.getGroup(groupName) ?: return@resolver Tag.preProcessParsed("Error: Group not found")
            // A null from getHigherGroup is treated as the top of the group's ladder. The tag then
            // shows a sentence naming that ladder instead of a group.
            val higherGroup = permissionManager.getHigherGroup(group)
                ?: return@resolver Tag.preProcessParsed("This is the highest group in the " + group.ladder + " ladder!")
            Tag.selfClosingInserting(higherGroup.name.toComponent())
        })
        resolvers.add(TagResolver.resolver("group_previous_group") { argumentQueue: ArgumentQueue, context: Context? ->
            val groupName = argumentQueue.popOr("group name argument required!").value()
            val group = permissionManager.getGroup(groupName) ?: return@resolver Tag.preProcessParsed("Error: Group not found")
            // A null from getLowerGroup is treated as the bottom of the ladder, mirroring
            // group_next_group.
            val lowerGroup = permissionManager.getLowerGroup(group)
                ?: return@resolver Tag.preProcessParsed("This is the lowest group in the " + group.ladder + " ladder!")
            Tag.selfClosingInserting(lowerGroup.name.toComponent())
        })
        resolvers.add(TagResolver.resolver("group_permission_expire_time") { argumentQueue: ArgumentQueue, context: Context? ->
            val groupName = argumentQueue.popOr("group name argument required!").value()
            // Both arguments are popped before the group is checked, so a missing permission
            // argument fails even for an unknown group.
            val permission = argumentQueue.popOr("permission argument required!").value()
            val group = permissionManager.getGroup(groupName) ?: return@resolver Tag.preProcessParsed("Error: Group not found")
            val language = cachedLanguages.defaultLanguage
            // PlaceholderUtils builds the returned tag itself, including how the permission is
            // matched and how a permanent one is shown.
            PlaceholderUtils.groupPermissionExpireTime(networkManager, language, group, permission)
        })
        resolvers.add(TagResolver.resolver("group_permission_expire_date") { argumentQueue: ArgumentQueue, context: Context? ->
            val groupName = argumentQueue.popOr("group name argument required!").value()
            val permission = argumentQueue.popOr("permission argument required!").value()
            val group = permissionManager.getGroup(groupName) ?: return@resolver Tag.preProcessParsed("Error: Group not found")
            val language = cachedLanguages.defaultLanguage
            PlaceholderUtils.groupPermissionExpireDate(networkManager, language, group, permission)
        })
        // Combines all tags into one resolver that the caller passes to MiniMessage.
        return TagResolver.resolver(resolvers)
    }

    /**
     * Adds tags bound to one player. Some values are fixed now; others are closures over
     * permissionPlayer that run at parse time. Returns an empty resolver when the player has no
     * permission record or there is no permission manager.
     */
    fun playerPlaceholders(player: Player): TagResolver {
        val permissionPlayer = permissionPlayer(player) ?: return TagResolver.empty()
        val permissionManager = networkManager.permissionManager as PermissionManagerBase?
        if (permissionManager == null) {
            return TagResolver.empty()
        }
        val resolvers: MutableList<TagResolver> = ArrayList()
        // Prefix, suffix and own values are computed here at build time, so this resolver does not
        // see a later change to them. The prefix goes in as MiniMessage text after legacy
        // conversion, while the suffix and own values go in as finished components. A null value
        // gives empty output.
        resolvers.add(Placeholder.parsed("player_prefix", permissionPlayer.prefix?.convertLegacyToMiniMessage() ?: ""))
        resolvers.add(Placeholder.component("player_suffix", permissionPlayer.suffix?.parsePossibleLegacy() ?: Component.empty()))
        resolvers.add(Placeholder.component("player_own_prefix", permissionPlayer.ownPrefix?.parsePossibleLegacy() ?: Component.empty()))
        resolvers.add(Placeholder.component("player_own_suffix", permissionPlayer.ownSuffix?.parsePossibleLegacy() ?: Component.empty()))
        // unparsed inserts the group name as literal text, so tag syntax inside a name is not
        // interpreted.
        resolvers.add(Placeholder.unparsed("player_primary_group", if (permissionPlayer.primaryGroup != null) permissionPlayer.primaryGroup!!.name else ""))
        // Gives the highest rank among the player's groups on the player's current server. It is 0
        // when getGroups returns null or an empty collection. For ranks 10, 40 and 25 it gives
        // "40". getGroups is called twice, once to test for null and once to read.
        resolvers.add(Placeholder.unparsed("player_highest_group_rank",
            if (permissionPlayer.getGroups(player.server) != null)
                permissionPlayer.getGroups(player.server)!!.stream().mapToInt { obj: Group -> obj.rank }.max().orElse(0)
                    .toString() else "0"))
        resolvers.add(TagResolver.resolver("player_highest_group_name") { argumentQueue: ArgumentQueue, context: Context? ->
            val ladder = argumentQueue.popOr("ladder argument is required!").value()
            // The ladder argument is passed to getGroup, and a missing group inserts nothing.
            val group = permissionPlayer.getGroup(ladder) ?: return@resolver Tag.preProcessParsed("")
            Tag.selfClosingInserting(group.name.toComponent())
        })
        resolvers.add(TagResolver.resolver("player_has_groups_on_ladder") { argumentQueue: ArgumentQueue, context: Context? ->
            val ladder = argumentQueue.popOr("ladder argument is required!").value()
            // The ladder is compared with case here, unlike the in_group_ and inherits_group_ name
            // checks in onPlaceholderRequest, which ignore case. The boolean is inserted through
            // toComponent.
            Tag.selfClosingInserting(permissionPlayer.groups.stream().anyMatch { g: Group -> g.ladder.equals(ladder) }.toComponent())
        })
        resolvers.add(TagResolver.resolver("player_next_group_on_ladder") { argumentQueue: ArgumentQueue, context: Context? ->
            val ladder = argumentQueue.popOr("ladder argument is required!").value()
            // Takes the first of the player's groups on that ladder, in the order groups yields
            // them. If the player is in several groups on one ladder, only that first one decides
            // the next group. No group on the ladder inserts nothing.
            val group = permissionPlayer.groups.stream().filter { g: Group -> g.ladder.equals(ladder) }
                .findFirst().orElse(null)
                ?: return@resolver Tag.preProcessParsed("")
            val higherGroup = permissionManager.getHigherGroup(group)
                ?: return@resolver Tag.preProcessParsed("This is the highest group in the " + ladder + " ladder!")
            Tag.selfClosingInserting(higherGroup.name.toComponent())
        })
        resolvers.add(TagResolver.resolver("player_previous_group_on_ladder") { argumentQueue: ArgumentQueue, context: Context? ->
            val ladder = argumentQueue.popOr("ladder argument is required!").value()
            val group = permissionPlayer.groups.stream().filter { g: Group -> g.ladder.equals(ladder) }
                .findFirst().orElse(null)
                ?: return@resolver Tag.preProcessParsed("")
            val lowerGroup = permissionManager.getLowerGroup(group)
                ?: return@resolver Tag.preProcessParsed("This is the lowest group in the " + ladder + " ladder!")
            Tag.selfClosingInserting(lowerGroup.name.toComponent())
        })
        resolvers.add(TagResolver.resolver("player_first_prefix") { argumentQueue: ArgumentQueue, context: Context? ->
            val ladders = PlaceholderUtils.argumentsToList(argumentQueue)
            val firstPrefix = ladders.map { ladder: String -> permissionPlayer.getPrefix(ladder) }
                .filterNot { it.isNullOrEmpty() }.firstOrNull() ?: ""
            Tag.selfClosingInserting(firstPrefix.parsePossibleLegacy())
        })
        resolvers.add(TagResolver.resolver("player_first_suffix") { argumentQueue: ArgumentQueue, context: Context? ->
            val ladders = PlaceholderUtils.argumentsToList(argumentQueue)
            val firstSuffix = ladders.map { ladder: String -> permissionPlayer.getSuffix(ladder) }
                .filterNot { it.isNullOrEmpty() }.firstOrNull() ?: ""
            Tag.selfClosingInserting(firstSuffix.parsePossibleLegacy())
        })
        resolvers.add(TagResolver.resolver("player_prefixes") { argumentQueue: ArgumentQueue, context: Context? ->
            val ladders = PlaceholderUtils.argumentsToList(argumentQueue)
            // Every prefix of every listed ladder is concatenated with no separator, in ladder
            // order. The joined string is then passed to parsePossibleLegacy once, rather than
            // once per prefix.
            val prefixes = ladders.map { ladder: String -> permissionPlayer.getPrefixes(ladder) }
                .joinToString("") { it.joinToString("") }.parsePossibleLegacy()
            Tag.selfClosingInserting(prefixes)
        })
        resolvers.add(TagResolver.resolver("player_suffixes") { argumentQueue: ArgumentQueue, context: Context? ->
            val ladders = PlaceholderUtils.argumentsToList(argumentQueue)
            val suffixes = ladders.map { ladder: String -> permissionPlayer.getSuffixes(ladder) }
                .joinToString("") { it.joinToString("") }.parsePossibleLegacy()
            Tag.selfClosingInserting(suffixes)
        })
        resolvers.add(TagResolver.resolver("player_first_group") { argumentQueue: ArgumentQueue, context: Context? ->
            val ladders = PlaceholderUtils.argumentsToList(argumentQueue)
            // filterNot on the null-safe name drops both missing groups and groups with an empty
            // name. firstOrNull therefore yields a non-null group, or null when none remain, and
            // null inserts nothing.
            val group = ladders.map { ladder: String -> permissionPlayer.getGroup(ladder) }
                .filterNot { it?.name.isNullOrEmpty() }.firstOrNull()
                ?: return@resolver Tag.preProcessParsed("")
            Tag.selfClosingInserting(group.name.toComponent())
        })
        resolvers.add(TagResolver.resolver("player_permission_expire_time") { argumentQueue: ArgumentQueue, context: Context? ->
            val permission = argumentQueue.popOr("permission argument required!").value()
            // Expiry text uses the player's own language. The permission is matched inside
            // PlaceholderUtils.
            PlaceholderUtils.playerPermissionExpireTime(networkManager, player.language, permissionPlayer, permission)
        })
        resolvers.add(TagResolver.resolver("player_permission_expire_date") { argumentQueue: ArgumentQueue, context: Context? ->
            val permission = argumentQueue.popOr("permission argument required!").value()
            PlaceholderUtils.playerPermissionExpireDate(networkManager, player.language, permissionPlayer, permission)
        })
        resolvers.add(TagResolver.resolver("player_group_expire_time") { argumentQueue: ArgumentQueue, context: Context? ->
            val groupName = argumentQueue.popOr("group argument required!").value()
            // An unknown group inserts a message naming the requested group, rather than the
            // generic group error used by the other tags.
            val group = permissionManager.getGroup(groupName)
                ?: return@resolver Tag.preProcessParsed("$groupName does not exist!")
            PlaceholderUtils.groupExpireTime(networkManager, player.language, permissionPlayer, group)
        })
        resolvers.add(TagResolver.resolver("player_group_expire_date") { argumentQueue: ArgumentQueue, context: Context? ->
            val groupName = argumentQueue.popOr("group argument required!").value()
            val group = permissionManager.getGroup(groupName)
                ?: return@resolver Tag.preProcessParsed("$groupName does not exist!")
            PlaceholderUtils.groupExpireDate(networkManager, player.language, permissionPlayer, group)
        })

        // Group specific placeholders
        resolvers.add(TagResolver.resolver("group_permission_expire_time") { argumentQueue: ArgumentQueue, context: Context? ->
            val groupName = argumentQueue.popOr("group name argument required!").value()
            val permission = argumentQueue.popOr("permission argument required!").value()
            val group = permissionManager.getGroup(groupName) ?: return@resolver Tag.preProcessParsed("Error: Group not found")
            // This version passes the player's language, whereas the same tag in
            // globalPlaceholders uses the default language.
            PlaceholderUtils.groupPermissionExpireTime(networkManager, player.language, group, permission)
        })
        resolvers.add(TagResolver.resolver("group_permission_expire_date") { argumentQueue: ArgumentQueue, context: Context? ->
            val groupName = argumentQueue.popOr("group name argument required!").value()
            val permission = argumentQueue.popOr("permission argument required!").value()
            val group = permissionManager.getGroup(groupName) ?: return@resolver Tag.preProcessParsed("Error: Group not found")
            PlaceholderUtils.groupPermissionExpireDate(networkManager, player.language, group, permission)
        })
        return TagResolver.resolver(resolvers)
    }

    /**
     * Answers a plain-string placeholder request. It returns null for unknown keys and some
     * missing data, and an empty string for many lookups that find nothing. Group keys are checked
     * first and work without a player; every other key needs a player and a permission record.
     * Exact keys in the when block are checked before any prefix rule. That order keeps
     * "prefix_legacy" from being read by the prefix_ rule as a ladder called "legacy".
     */
    fun onPlaceholderRequest(player: Player?, parameters: String): String? {
        // Shadowed into a var so the group_ prefix and then the group name can be stripped step by
        // step.
        var parameters = parameters
        val permissionManager = networkManager.permissionManager as PermissionManagerBase?
        if (permissionManager == null || !permissionManager.isEnabled()) {
            return null
        }
        if (parameters.startsWith("group_")) {
            // After the prefix is removed, the text up to the first underscore is the group name
            // and the rest is the group key. For "group_admin_prefix_lobby" the group is "admin"
            // and parseGroupPermissionPlaceholder receives "prefix_lobby". A group name containing
            // an underscore is therefore cut at that underscore.
            parameters = parameters.replaceFirst("group_".toRegex(), "")
            val temp = parameters.split("_").toTypedArray()
            if (temp.isEmpty()) {
                return null
            }
            val group = temp[0]
            // If nothing follows the group name, as in "group_admin", there is no "admin_" to
            // remove, so "admin" itself is passed on. When the group exists, "admin" matches no
            // key and the result is null.
            parameters = parameters.replaceFirst(group + "_", "")
            // getGroup may return null; the helper turns that into an error string rather than
            // null.
            return parseGroupPermissionPlaceholder(player, permissionManager.getGroup(group), parameters)
        }
        if (player == null) {
            return null
        }
        val permissionPlayer = permissionPlayer(player) ?: return null
        // Each _legacy key returns the same raw string as its plain key, so both spellings are
        // accepted. Color keys return TextUtils.getLastColor of the chosen prefix or suffix.
        when (parameters) {
            "suffix_color", "suffix_color_legacy" -> return TextUtils.getLastColor(permissionPlayer.suffix)
            "ownsuffix_color" -> return TextUtils.getLastColor(permissionPlayer.ownSuffix)
            "highest_group_rank" -> return if (permissionPlayer.getGroups(player.server) != null) permissionPlayer.getGroups(player.server)!!.stream()
                .mapToInt { obj: Group -> obj.rank }
                .max().orElse(0)
                .toString() else "0"

            "ownsuffix" -> return permissionPlayer.ownSuffix ?: ""
            "suffix" -> return permissionPlayer.suffix ?: ""
            "ownsuffix_color_legacy" -> return TextUtils.getLastColor(permissionPlayer.ownSuffix)
            "ownprefix_color", "ownprefix_color_legacy" -> return TextUtils.getLastColor(permissionPlayer.ownPrefix)
            "prefix_legacy" -> return permissionPlayer.prefix ?: ""
            "ownsuffix_legacy" -> return permissionPlayer.ownSuffix ?: ""
            "prefix_color", "prefix_color_legacy" -> return TextUtils.getLastColor(permissionPlayer.prefix)
            "prefix" -> return permissionPlayer.prefix ?: ""
            "ownprefix" -> return permissionPlayer.ownPrefix ?: ""
            "suffix_legacy" -> return permissionPlayer.suffix ?: ""
            "primarygroup" -> return if (permissionPlayer.primaryGroup != null) permissionPlayer.primaryGroup!!.name else ""
            "ownprefix_legacy" -> return permissionPlayer.ownPrefix ?: ""
        }
        if (parameters.startsWith("in_group_")) {
            val groupName = parameters.replaceFirst("in_group_".toRegex(), "")
            // Membership is checked by name, ignoring case, over the player's groups. The result
            // is the text "true" or "false".
            return permissionPlayer.groups.any { g: Group -> g.name.equals(groupName, ignoreCase = true) }.toString()
        }
        if (parameters.startsWith("inherits_group_")) {
            val groupName = parameters.replaceFirst("inherits_group_".toRegex(), "")
            // Every group is cast to NMGroup, so a group of another type would throw here. The
            // names come from getAllParents of each group and are compared ignoring case.
            val result = permissionPlayer.groups
                .map { g: Group -> g as NMGroup }
                .flatMap { g: NMGroup -> g.getAllParents() }
                .any { g: Group -> g.name.equals(groupName, ignoreCase = true) }
            return result.toString()
        }
        if (parameters.startsWith("has_groups_on_ladder_")) {
            val ladder = parameters.replaceFirst("has_groups_on_ladder_".toRegex(), "")
            // Unlike in_group_, the ladder name is compared with case.
            return permissionPlayer.groups.stream().anyMatch { g: Group -> g.ladder.equals(ladder) }.toString()
        }
        if (parameters.startsWith("next_group_on_ladder_")) {
            val ladder = parameters.replaceFirst("next_group_on_ladder_".toRegex(), "")
            // Same first-group-on-ladder rule as the tag form, but a player with no group on the
            // ladder gives null here rather than empty text.
            val group = permissionPlayer.groups.stream().filter { g: Group -> g.ladder.equals(ladder) }
                .findFirst().orElse(null)
                ?: return null
            val higherGroup = permissionManager.getHigherGroup(group)
            return if (higherGroup != null) higherGroup.name else "This is the highest group in the $ladder ladder!"
        }
        if (parameters.startsWith("previous_group_on_ladder_")) {
            val ladder = parameters.replaceFirst("previous_group_on_ladder_".toRegex(), "")
            val group = permissionPlayer.groups.stream().filter { g: Group -> g.ladder.equals(ladder) }
                .findFirst().orElse(null)
                ?: return null
            val lowerGroup = permissionManager.getLowerGroup(group)
            return if (lowerGroup != null) lowerGroup.name else "This is the lowest group in the $ladder ladder!"
        }
        if (parameters.startsWith("prefix_") && parameters.endsWith("_legacy")) {
            // Reached only for keys the when block did not match. "prefix_staff_legacy" becomes
            // ladder "staff". "prefix_staff" becomes the same ladder in the branch below, so both
            // return the raw prefix, or empty text when it is null or empty.
            val ladder = parameters.replace("prefix_", "").removeSuffix("_legacy")
            val prefix = permissionPlayer.getPrefix(ladder)
            return if (!prefix.isNullOrEmpty()) prefix else ""
        } else if (parameters.startsWith("prefix_")) {
            val ladder = parameters.replace("prefix_", "")
            val prefix = permissionPlayer.getPrefix(ladder)
            return if (!prefix.isNullOrEmpty()) prefix else ""
        }
        if (parameters.startsWith("firstprefix_") && parameters.endsWith("_legacy")) {
            // Each underscore-separated part is a ladder, tried in order.
            // "firstprefix_staff_donor" returns the staff prefix when it is not empty and
            // otherwise the donor prefix. A ladder name containing an underscore cannot be
            // expressed in this form.
            val ladders = parameters.replace("firstprefix_", "").split("_")
            return ladders.map { ladder: String -> permissionPlayer.getPrefix(ladder) }
                .filterNot { it.isNullOrEmpty() }.firstOrNull() ?: ""
        } else if (parameters.startsWith("firstprefix_")) {
            val ladders = parameters.replace("firstprefix_", "").split("_")
            return ladders.map { ladder: String -> permissionPlayer.getPrefix(ladder) }
                .filterNot { it.isNullOrEmpty() }.firstOrNull() ?: ""
        }
        if (parameters.startsWith("suffix_") && parameters.endsWith("_legacy")) {
            // Same parsing as the prefix_ rule, using getSuffix. Keys such as suffix_color were
            // already taken by the when block.
            val ladder = parameters.replace("suffix_", "").removeSuffix("_legacy")
            val suffix = permissionPlayer.getSuffix(ladder)
            return if (!suffix.isNullOrEmpty()) suffix else ""
        } else if (parameters.startsWith("suffix_")) {
            val ladder = parameters.replace("suffix_", "")
            val suffix = permissionPlayer.getSuffix(ladder)
            return if (!suffix.isNullOrEmpty()) suffix else ""
        }
        if (parameters.startsWith("firstsuffix_") && parameters.endsWith("_legacy")) {
            // Same ordered ladder search as firstprefix_, using getSuffix.
            val ladders = parameters.replace("firstsuffix_", "").split("_")
            return ladders.map { ladder: String -> permissionPlayer.getSuffix(ladder) }
                .filterNot { it.isNullOrEmpty() }.firstOrNull() ?: ""
        } else if (parameters.startsWith("firstsuffix_")) {
            val ladders = parameters.replace("firstsuffix_", "").split("_")
            return ladders.map { ladder: String -> permissionPlayer.getSuffix(ladder) }
                .filterNot { it.isNullOrEmpty() }.firstOrNull() ?: ""
        }
        // The prefixes of the listed ladders, and of each ladder, are joined with no separator. For
        // example, "prefixes_a_b" gives getPrefixes("a") followed by getPrefixes("b").
        if (parameters.startsWith("prefixes_") && parameters.endsWith("_legacy")) {
            val ladders = parameters.replace("prefixes_", "").split("_")
            return ladders
                .map { ladder: String -> permissionPlayer.getPrefixes(ladder) }
                .joinToString("") { it.joinToString("") }
        } else if (parameters.startsWith("prefixes_")) {
            val ladders = parameters.replace("prefixes_", "").split("_")
            return ladders
                .map { ladder: String -> permissionPlayer.getPrefixes(ladder) }
                .joinToString("") { it.joinToString("") }
        }
        if (parameters.startsWith("suffixes_") && parameters.endsWith("_legacy")) {
            val ladders = parameters.replace("suffixes_", "").split("_")
            return ladders
                .map { ladder: String -> permissionPlayer.getSuffixes(ladder) }
                .joinToString("") { it.joinToString("") }
        } else if (parameters.startsWith("suffixes_")) {
            val ladders = parameters.replace("suffixes_", "").split("_")
            return ladders
                .map { ladder: String -> permissionPlayer.getSuffixes(ladder) }
                .joinToString("") { it.joinToString("") }
        }
        if (parameters.startsWith("groupname_")) {
            // The rest of the key is passed straight to getGroup as a ladder, and no group gives
            // empty text.
            val ladder = parameters.replace("groupname_", "")
            val group = permissionPlayer.getGroup(ladder)
            return if (group != null) group.name else ""
        }
        if (parameters.startsWith("firstgroup_")) {
            // Same ordered ladder search as player_first_group: nulls and groups with empty names
            // are skipped.
            val ladders = parameters.replace("firstgroup_", "").split("_")
            val group = ladders.map { ladder: String -> permissionPlayer.getGroup(ladder) }
                .filterNot { it?.name.isNullOrEmpty() }.firstOrNull()
            return if (group != null) group.name else ""
        }
        if (parameters.startsWith("permexpirytime_")) {
            // allPermissions is searched here, while the ownpermexpiry keys below search
            // permissions instead. The first case-insensitive match wins. A permission with no
            // expiration date gives the NEVER message, and no match gives empty text.
            val permissionString = parameters.replace("permexpirytime_", "")
            val perms = permissionPlayer.allPermissions
            for (permission in perms) {
                if (permission.permissionString.equals(permissionString, ignoreCase = true)) {
                    val expirationDate = permission.expirationDate
                    return if (expirationDate == null) {
                        networkManager.getMessage(player, Message.NEVER)
                    } else TimeUtils.getTimeString(player.language, expirationDate)
                }
            }
            return ""
        }
        if (parameters.startsWith("permexpirydate_")) {
            val permissionString = parameters.replace("permexpirydate_", "")
            val perms = permissionPlayer.allPermissions
            // The pattern comes from the player's PERMISSIONS_DATETIME_FORMAT message, and a new
            // SimpleDateFormat is built on each request, so no formatter is shared between calls.
            // A pattern that SimpleDateFormat cannot parse makes the constructor throw.
            val dateFormat = SimpleDateFormat(networkManager.getMessage(player, Message.PERMISSIONS_DATETIME_FORMAT))
            for (permission in perms) {
                if (permission.permissionString.equals(permissionString, ignoreCase = true)) {
                    return if (permission.expirationDate == null) networkManager.getMessage(player, Message.NEVER) else dateFormat.format(
                        permission.expirationDate
                    )
                }
            }
            return ""
        }
        if (parameters.startsWith("ownpermexpirytime_")) {
            val permissionString = parameters.replace("ownpermexpirytime_", "")
            // Same matching and results as permexpirytime_, but only over the player's permissions
            // collection.
            for (permission in permissionPlayer.permissions) {
                if (permission.permissionString.equals(permissionString, ignoreCase = true)) {
                    val expirationDate = permission.expirationDate
                    return if (expirationDate == null) networkManager.getMessage(
                        player,
                        Message.NEVER
                    ) else TimeUtils.getTimeString(player.language, expirationDate)
                }
            }
            return ""
        }
        if (parameters.startsWith("ownpermexpirydate_")) {
            val permissionString = parameters.replace("ownpermexpirydate_", "")
            val dateFormat = SimpleDateFormat(networkManager.getMessage(player, Message.PERMISSIONS_DATETIME_FORMAT))
            for (permission in permissionPlayer.permissions) {
                if (permission.permissionString.equals(permissionString, ignoreCase = true)) {
                    return if (permission.expirationDate == null) networkManager.getMessage(
                        player,
                        Message.NEVER
                    ) else dateFormat.format(permission.expirationDate)
                }
            }
            return ""
        }
        if (parameters.startsWith("groupexpirytime_")) {
            val groupName = parameters.replace("groupexpirytime_", "")
            // The group is resolved by name first and then matched by id, and an unknown group
            // name gives empty text.
            val group = permissionManager.getGroup(groupName) ?: return ""
            // All the collections in cachedGroups are scanned, and the first entry with the
            // group's id decides the result. If the same group appears under several keys, the
            // map's iteration order picks which expiry is shown.
            for (cachedGroups in permissionPlayer.cachedGroups.values) {
                for (cachedGroup in cachedGroups) {
                    if (cachedGroup.groupId == group.id) {
                        val expirationDate = cachedGroup.expirationDate
                        return if (expirationDate == null) networkManager.getMessage(
                            player,
                            Message.NEVER
                        ) else TimeUtils.getTimeString(player.language, expirationDate)
                    }
                }
            }
            return ""
        }
        if (parameters.startsWith("groupexpirydate_")) {
            val groupName = parameters.replace("groupexpirydate_", "")
            val group = permissionManager.getGroup(groupName) ?: return ""
            // Same formatter construction as permexpirydate_, built before the scan even when no
            // entry matches.
            val dateFormat = SimpleDateFormat(networkManager.getMessage(player, Message.PERMISSIONS_DATETIME_FORMAT))
            for (cachedGroups in permissionPlayer.cachedGroups.values) {
                for (cachedGroup in cachedGroups) {
                    if (cachedGroup.groupId == group.id) {
                        return if (cachedGroup.expirationDate == null) networkManager.getMessage(
                            player,
                            Message.NEVER
                        ) else dateFormat.format(cachedGroup.expirationDate)
                    }
                }
            }
            return ""
        }
        // No rule matched, so the key is reported as unknown.
        return null
    }

    /**
     * Handles the part of a group_ key after the group name. The non-null cast relies on
     * onPlaceholderRequest having already checked the manager. Fixed keys read the prefix and
     * suffix for the server "all", while prefix_<server> and suffix_<server> read a named server.
     */
    private fun parseGroupPermissionPlaceholder(player: Player?, group: Group?, parameters: String): String? {
        val permissionManager = networkManager.permissionManager as PermissionManagerBase
        if (group == null) return "Error: Group not found"

        // Exact keys come first, so "prefix_legacy" returns the "all" prefix instead of being read
        // as server "legacy" by the rule further down. The prefix and suffix keys here return null
        // when the group has no value for "all".
        when (parameters) {
            "id" -> return group.id.toString()
            "rank" -> return group.rank.toString()
            "prefix" -> return group.getPrefix("all")
            "prefix_legacy" -> return group.getPrefix("all")
            "suffix" -> return group.getSuffix("all")
            "suffix_legacy" -> return group.getSuffix("all")
            "ladder" -> return group.ladder
            "next_group" -> {
                val higherGroup = permissionManager.getHigherGroup(group)
                return if (higherGroup != null) higherGroup.name else "This is the highest group in the " + group.ladder + " ladder!"
            }
            "previous_group" -> {
                val lowerGroup = permissionManager.getLowerGroup(group)
                return if (lowerGroup != null) lowerGroup.name else "This is the lowest group in the " + group.ladder + " ladder!"
            }
        }
        if (parameters.startsWith("permexpirytime_")) {
            val permission = parameters.replace("permexpirytime_", "")
            // Without a player, the default language is used for both the NEVER message and the
            // time string.
            val language = player?.language ?: networkManager.cacheManager.cachedLanguages.defaultLanguage
            // Only the group's own permissions collection is searched, ignoring case, and the
            // first match decides.
            val perm = group.permissions.stream()
                .filter { perm1: Permission -> perm1.permissionString.equals(permission, ignoreCase = true) }
                .findFirst().orElse(null)
            if (perm == null) return ""
            val expirationDate = perm.expirationDate
                ?: return networkManager.getMessage(language, Message.NEVER)
            return TimeUtils.getTimeString(language, expirationDate)
        } else if (parameters.startsWith("permexpirydate_")) {
            val permission = parameters.replace("permexpirydate_", "")
            val perms = group.permissions
            // This branch works with a language id rather than a language object, and falls back
            // to a fixed id when there is no player.
            val languageId = player?.language?.id ?: 1
            for (perm in perms) {
                if (perm.permissionString.equals(permission, ignoreCase = true)) {
                    // The formatter is built only once a matching permission is found.
                    val dateFormat = SimpleDateFormat(
                        networkManager.getMessage(
                            languageId,
                            Message.PERMISSIONS_DATETIME_FORMAT
                        )
                    )
                    return if (perm.expirationDate == null) networkManager.getMessage(
                        languageId,
                        Message.NEVER
                    ) else dateFormat.format(perm.expirationDate)
                }
            }
            return ""
        } else if (parameters.startsWith("prefix_") && parameters.endsWith("_legacy")) {
            // The rest of the key, without the legacy ending, is taken as a server name. The result
            // is null when the group has no prefix for that server.
            val server = parameters.replace("prefix_", "").removeSuffix("_legacy")
            return group.getPrefix(server)
        } else if (parameters.startsWith("prefix_")) {
            val server = parameters.replace("prefix_", "")
            return group.getPrefix(server)
        }
        if (parameters.startsWith("suffix_") && parameters.endsWith("_legacy")) {
            // Same as the prefix rule above, using getSuffix; a null suffix is returned as null.
            val server = parameters.replace("suffix_", "").removeSuffix("_legacy")
            return group.getSuffix(server)
        } else if (parameters.startsWith("suffix_")) {
            val server = parameters.replace("suffix_", "")
            return group.getSuffix(server)
        }
        // Unknown group key; onPlaceholderRequest returns this null unchanged.
        return null
    }

    /**
     * Looks the player up by uuid on the permission manager, without the cast used elsewhere. Null
     * means no permission record, and every caller here treats that as nothing to resolve.
     */
    private fun permissionPlayer(player: Player): PermissionPlayer? {
        return networkManager.permissionManager.getPermissionPlayer(player.uuid)
    }

}
