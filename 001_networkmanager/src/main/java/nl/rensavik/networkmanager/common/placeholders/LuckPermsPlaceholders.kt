package nl.rensavik.networkmanager.common.placeholders

import net.kyori.adventure.text.minimessage.Context
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.hooks.LuckPermsHook
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.placeholders.PlaceholderHook
import nl.rensavik.networkmanager.api.utils.adventure.parsePossibleLegacy
import nl.rensavik.networkmanager.api.utils.adventure.toComponent
import kotlin.jvm.optionals.getOrNull

/**
 * Placeholder hook registered under "luckperms" once the LuckPerms hook has loaded. Every value
 * is read from LuckPerms for the player's loaded user, so players LuckPerms has not loaded
 * resolve to nothing.
 */
class LuckPermsPlaceholders(private val networkManager: NetworkManagerPlugin) : PlaceholderHook() {
    override val identifier: String
        get() = "luckperms"

    private fun luckPermsHook(): LuckPermsHook? = networkManager.pluginHookManager.luckPermsHook.getOrNull()

    /**
     * Null for an unknown key or without a player. A known key without a value gives "".
     */
    override fun onPlaceholderRequest(player: Player?, parameters: String): String? {
        if (player == null) return null
        val hook = luckPermsHook() ?: return null
        val uuid = player.uuid
        when (parameters) {
            "prefix" -> return hook.getPrefix(uuid) ?: ""
            "suffix" -> return hook.getSuffix(uuid) ?: ""
            "primary_group" -> return hook.getUserPrimaryGroupName(uuid) ?: ""
            // Directly assigned groups only; inherited_groups also lists groups reached through
            // them.
            "groups" -> return hook.getGroupNames(uuid).joinToString(", ")
            "inherited_groups" -> return hook.getInheritedGroupNames(uuid).joinToString(", ")
        }
        // For example, "meta_rankcolor" gives the player's meta value for the key "rankcolor".
        if (parameters.startsWith("meta_")) {
            return hook.getMetaValue(uuid, parameters.removePrefix("meta_")) ?: ""
        }
        // Group names are compared case-insensitively.
        if (parameters.startsWith("in_group_")) {
            val groupName = parameters.removePrefix("in_group_")
            return hook.getGroupNames(uuid).any { it.equals(groupName, ignoreCase = true) }.toString()
        }
        if (parameters.startsWith("inherits_group_")) {
            val groupName = parameters.removePrefix("inherits_group_")
            return hook.getInheritedGroupNames(uuid).any { it.equals(groupName, ignoreCase = true) }.toString()
        }
        return null
    }

    override fun playerPlaceholders(player: Player): TagResolver {
        val hook = luckPermsHook() ?: return TagResolver.empty()
        val uuid = player.uuid
        return TagResolver.resolver(
            Placeholder.component("luckperms_prefix", hook.getPrefix(uuid).parsePossibleLegacy()),
            Placeholder.component("luckperms_suffix", hook.getSuffix(uuid).parsePossibleLegacy()),
            Placeholder.unparsed("luckperms_primary_group", hook.getUserPrimaryGroupName(uuid) ?: ""),
            Placeholder.unparsed("luckperms_groups", hook.getGroupNames(uuid).joinToString(", ")),
            Placeholder.unparsed("luckperms_inherited_groups", hook.getInheritedGroupNames(uuid).joinToString(", ")),
            // <luckperms_meta:key> renders the meta value, or nothing when the key is not set.
            TagResolver.resolver("luckperms_meta") { argumentQueue: ArgumentQueue, _: Context? ->
                val key = argumentQueue.popOr("meta key argument is required!").value()
                Tag.selfClosingInserting((hook.getMetaValue(uuid, key) ?: "").toComponent())
            },
            TagResolver.resolver("luckperms_in_group") { argumentQueue: ArgumentQueue, _: Context? ->
                val groupName = argumentQueue.popOr("group argument is required!").value()
                Tag.selfClosingInserting(hook.getGroupNames(uuid).any { it.equals(groupName, ignoreCase = true) }.toComponent())
            }
        )
    }
}
