/*
 * Builds a MiniMessage tag set from a permission check, so text is parsed with only the formatting
 * tags a sender may use. getTags tests each key of a fixed tag map, and then each text decoration,
 * against a permission made by appending a suffix to a base permission. It adds every granted
 * resolver to a builder. parseTags feeds the result into a one-off MiniMessage instance and
 * deserializes a string with it.
 */
package nl.rensavik.networkmanager.api.utils.adventure

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags

object TagPermissions {

    const val NICKNAME = "networkmanager.nickname.tags"

    /**
     * Each key is the permission suffix that unlocks the standard resolver stored as its value.
     */
    private val DEFAULT_TAGS: Map<String, TagResolver> = mapOf(
        "hover" to StandardTags.hoverEvent(),
        "click" to StandardTags.clickEvent(),
        "color" to StandardTags.color(),
        "keybind" to StandardTags.keybind(),
        "translatable" to StandardTags.translatable(),
        "insertion" to StandardTags.insertion(),
        "font" to StandardTags.font(),
        "decorations" to StandardTags.decorations(),
        "gradient" to StandardTags.gradient(),
        "rainbow" to StandardTags.rainbow(),
        "reset" to StandardTags.reset(),
        "newline" to StandardTags.newline()
    )

    /**
     * The passed-in builder is added to, so resolvers it already holds stay available whatever the
     * permission check returns.
     */
    fun getTags(basePermission: String, permission: (String) -> Boolean, resolver: TagResolver.Builder = TagResolver.builder()): TagResolver {
        var hasAllDecorations = false
        // Example: base "networkmanager.nickname.tags" and key "color" give the check
        // "networkmanager.nickname.tags.color".
        val filteredTags = DEFAULT_TAGS.filterKeys { permission("$basePermission.$it") }
        for ((tag, tagResolver) in filteredTags) {
            resolver.resolver(tagResolver)
            if (tag == "decorations") {
                hasAllDecorations = true
            }
        }

        // Without the general decorations permission, each decoration is granted on its own
        if (!hasAllDecorations) {
            // Per-decoration permissions use the enum constant name, such as base plus ".BOLD".
            // This runs only when "decorations" was not granted, since that key already covers
            // every decoration.
            TextDecoration.entries.filter { permission("$basePermission.${it.name}") }.forEach { resolver.resolver(StandardTags.decorations(it)) }
        }
        return resolver.build()
    }

    /**
     * Parses the message using only the tags allowed by the given permission check.
     *
     * @param basePermission Base permission part for the tags
     * @return the parsed Component
     */
    fun parseTags(
        basePermission: String,
        message: String,
        permission: (String) -> Boolean,
        resolver: TagResolver.Builder = TagResolver.builder()
    ): Component {
        // A new MiniMessage is built on each call, so the tags follow the permission check at that
        // moment; tags outside the granted set are not treated as formatting.
        val miniMessage = MiniMessage.builder().tags(getTags(basePermission, permission, resolver)).build()
        return miniMessage.deserialize(message)
    }
}
