/*
 * Builds a paginated 54-slot chest menu that lets a player pick a tag for the current server. init
 * reads the menu config: fixed control items go into their configured slots, and each server tag
 * becomes a page entry. That entry is either a clickable item or, when allowed, an inert no-access
 * item. Paging clicks reopen the same inventory at another page, which runs init again. The
 * open-event handler then rewrites the title with page numbers, so this object must also be
 * registered as a Bukkit listener for titles to update.
 */
package nl.rensavik.networkmanager.extensions.tags.menus

import nl.rensavik.networkmanager.api.models.tags.Tag
import nl.rensavik.networkmanager.api.utils.formatColorCodes
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.extensions.tags.Tags
import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.content.IntelligentItem
import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.content.InventoryContents
import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.content.InventoryProvider
import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.events.RyseInventoryOpenEvent
import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.pagination.RyseInventory
import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.pagination.SlotIterator
import nl.rensavik.networkmanager.spigot.utils.XMaterial
import nl.rensavik.networkmanager.spigot.utils.amount
import nl.rensavik.networkmanager.spigot.utils.glow
import nl.rensavik.networkmanager.spigot.utils.lore
import nl.rensavik.networkmanager.spigot.utils.name
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.Plugin
import java.util.Optional

class TagsMenu(private val tags: Tags) : InventoryProvider, Listener {

    /**
     * Six rows of nine slots. Because the update task is disabled, init is what fills the
     * contents.
     */
    val inventory: RyseInventory = RyseInventory.builder()
        .provider(this)
        .title("&4&lTagsGUI".formatColorCodes())
        .size(54)
        .disableUpdateTask()
        .build(tags.networkManager.bootstrap as Plugin)

    override fun init(bukkitPlayer: Player, contents: InventoryContents) {
        // If the player is not known to the network manager, the menu opens empty.
        val player = tags.networkManager.getPlayer(bukkitPlayer.uniqueId)?: return

        val tagsMenuFile = tags.tagsMenuFile
        val menuObject = tagsMenuFile.menuObject
        // Both entry templates are required. If either key is missing, nothing is placed, not even
        // the control buttons.
        val jsonTagItem = menuObject.items["Tag"] ?: return
        val jsonTagNoAccessItem = menuObject.items["TagNoAccess"] ?: return

        val cachedTags = tags.networkManager.cacheManager.cachedTags

        val pagination = contents.pagination()
        menuObject.items.forEach { (key, value) ->
            if (key == "Tag" || key == "TagNoAccess") return@forEach // These are used for the tag entries themselves
            when (key) {
                "PreviousPage" -> contents.set(
                    value.slot!!,
                    IntelligentItem.of(value.build()) {
                        // On the first page the click does nothing. Otherwise the menu is reopened
                        // at the previous page index, not moved in place.
                        if (!pagination.isFirst) {
                            inventory.open(bukkitPlayer, pagination.previous().page())
                        }
                    }
                )

                "NextPage" -> contents.set(
                    value.slot!!,
                    IntelligentItem.of(value.build()) {
                        if (!pagination.isLast) {
                            inventory.open(bukkitPlayer, pagination.next().page())
                        }
                    }
                )

                "CloseMenu" -> contents.set(
                    value.slot!!,
                    IntelligentItem.of(value.build()) {
                        // Closes the menu without changing the tag.
                        inventory.close(bukkitPlayer)
                    }
                )

                "ClearTag" -> contents.set(
                    value.slot!!,
                    IntelligentItem.of(value.build()) {
                        // Closes first, then stores tag id 0 to clear the player's tag.
                        inventory.close(bukkitPlayer)
                        cachedTags.setPlayerTagId(player.uuid, 0)
                        Message.TAGS_CLEAR.send(player)
                    }
                )

                else -> contents.set(value.slot!!, value.build())
            }
        }

        val items: MutableList<IntelligentItem> = ArrayList()
        val menuOptions = menuObject.menuOptions
        // Selected-tag glow is off when menuOptions is absent.
        val glow = menuOptions?.selectedGlow ?: false
        // Only tags for this server's name are listed.
        cachedTags.getTags(tags.networkManager.serverName).forEach { tag ->
            if (!(bukkitPlayer.hasPermission("networkmanager.tags." + tag.name) ||
                    bukkitPlayer.hasPermission("networkmanager.tags.*") ||
                    bukkitPlayer.hasPermission("networkmanager.admin"))
            ) {
                // A tag is usable with its own node, the tags wildcard, or admin. Without access,
                // the tag is left out entirely unless showNoAccessItems is true.
                if (menuObject.menuOptions?.showNoAccessItems == true) {
                    // An unknown material name falls back to stone and logs a severe error instead
                    // of failing the menu.
                    var tagNoAccessItemMaterial = XMaterial.matchXMaterial(jsonTagNoAccessItem.material)
                    if (!tagNoAccessItemMaterial.isPresent) {
                        tagNoAccessItemMaterial = Optional.of(XMaterial.STONE)
                        tags.logger.severe("${jsonTagNoAccessItem.material} is not a valid material")
                    }
                    val tagNoAccessItem = tagNoAccessItemMaterial.get().parseItem()!!
                    jsonTagNoAccessItem.displayName?.let { displayName ->
                        tagNoAccessItem.name(parsePlaceholders(tag, displayName))
                    }
                    jsonTagNoAccessItem.amount?.let { amount -> tagNoAccessItem.amount(amount) }
                    // A lore line containing %description% is replaced by the tag's description
                    // lines rather than being used itself.
                    jsonTagNoAccessItem.lore?.let { lore ->
                        lore.forEach { lore1 ->
                            if (lore1.contains("%description%")) {
                                tagNoAccessItem.lore(parseDescription(tag))
                            } else {
                                tagNoAccessItem.lore(parsePlaceholders(tag, lore1))
                            }
                        }
                    }
                    // Empty item: clicking a tag without access does nothing.
                    items.add(IntelligentItem.empty(tagNoAccessItem))
                }
            } else {
                var tagItemMaterial = XMaterial.matchXMaterial(jsonTagItem.material)
                if (!tagItemMaterial.isPresent) {
                    tagItemMaterial = Optional.of(XMaterial.STONE)
                    tags.logger.severe("${jsonTagItem.material} is not a valid material")
                }
                val tagItem = tagItemMaterial.get().parseItem()!!
                jsonTagItem.displayName?.let { displayName ->
                    tagItem.name(parsePlaceholders(tag, displayName))
                }
                jsonTagItem.amount?.let { amount -> tagItem.amount(amount) }
                jsonTagItem.lore?.let { lore ->
                    lore.forEach { lore1 ->
                        if (lore1.contains("%description%")) {
                            tagItem.lore(parseDescription(tag))
                        } else {
                            tagItem.lore(parsePlaceholders(tag, lore1))
                        }
                    }
                }
                // Put the glow effect on the selected tag.
                if (glow) {
                    // Glow only marks the entry whose id equals the player's current tag id.
                    player.tag?.let { playerTag ->
                        if (tag.id == playerTag.id) {
                            tagItem.glow(true)
                        }
                    }
                }
                items.add(IntelligentItem.of(tagItem) {
                    // Permission is checked again at click time, since it may have changed after
                    // the menu was built.
                    if (!(bukkitPlayer.hasPermission("networkmanager.tags." + tag.name) ||
                            bukkitPlayer.hasPermission("networkmanager.tags.*") ||
                            bukkitPlayer.hasPermission("networkmanager.admin"))
                    ) {
                        Message.TAGS_NO_PERMISSION.send(player, getPlaceholders(tag))
                    } else {
                        // Saves the new tag id and confirms it to the player before closing.
                        cachedTags.setPlayerTagId(player.uuid, tag.id)
                        Message.TAGS_CHANGE.send(player, getPlaceholders(tag))
                        inventory.close(bukkitPlayer)
                    }
                })
            }
        }

        // 45 items per page fill slots 0 to 44 row by row, so the sixth row stays free for
        // controls configured there. For example, 100 tags give pages of 45, 45 and 10.
        pagination.setItemsPerPage(45)
        pagination.items = items
        pagination.iterator(
            SlotIterator.builder()
                .startPosition(0)
                .type(SlotIterator.SlotIteratorType.HORIZONTAL)
                .build())
    }

    @EventHandler
    fun onRyseInventoryOpen(event: RyseInventoryOpenEvent) {
        // Reference check, so opens of other RyseInventory menus are ignored.
        if (event.inventory !== inventory) return
        val contents = this.tags.networkManager.bootstrap.inventoryManager.getContents(event.player.uniqueId)
        contents.ifPresent { it: InventoryContents ->
            val tagsMenuFile = this.tags.tagsMenuFile
            val menuObject = tagsMenuFile.menuObject

            val pagination = it.pagination()
            // %page% and %lastpage% come from the pagination that init just filled. A missing
            // title shows the fallback text.
            val title: String? = menuObject.menuOptions?.title
                ?.formatColorCodes()
                ?.replace("%page%", pagination.page().toString())
                ?.replace("%lastpage%", pagination.lastPage().toString())
            it.updateTitle(title ?: "Title is invalid or null")
        }
    }

    /**
     * Splits on the system line separator if present, otherwise on %newline%, and only one of the
     * two is used. For example, "A%newline%B" gives ["A", "B"], each color-formatted and
     * placeholder-parsed.
     */
    private fun parseDescription(tag: Tag): MutableList<String> {
        val result: MutableList<String> = ArrayList()
        var lines: MutableList<String>? = null
        if (tag.description.contains(System.lineSeparator())) {
            lines = tag.description.split(System.lineSeparator()).map { it }.toMutableList()
        } else if (tag.description.contains("%newline%")) {
            lines = tag.description.split("%newline%").map { it }.toMutableList()
        }

        if (lines == null) {
            result.add(parsePlaceholders(tag, tag.description.formatColorCodes()))
        } else {
            lines.forEach { line -> result.add(parsePlaceholders(tag, line.formatColorCodes())) }
        }
        return result
    }

    /**
     * Bare keys for Message.send, unlike the %name% style used in item text.
     */
    private fun getPlaceholders(tag: Tag): Map<String, String> {
        return mapOf(
            "name" to tag.name,
            "tag" to tag.tag,
            "id" to tag.id.toString(),
            "server" to tag.server
        )
    }

    /**
     * Both %name% and <name> placeholder styles are replaced, so config text may use either.
     */
    private fun parsePlaceholders(tag: Tag, s: String): String {
        return s
            .replace("%name%", tag.name)
            .replace("%tag%", tag.tag)
            .replace("%id%", tag.id.toString())
            .replace("%server%", tag.server)
            .replace("<name>", tag.name)
            .replace("<tag>", tag.tag)
            .replace("<id>", tag.id.toString())
            .replace("<server>", tag.server)
    }
}
