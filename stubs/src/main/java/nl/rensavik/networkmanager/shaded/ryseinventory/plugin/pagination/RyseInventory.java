// Stand-in for the shaded RyseInventory menu library (not served by any registry): only what the code calls.
package nl.rensavik.networkmanager.shaded.ryseinventory.plugin.pagination;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.content.IntelligentItem;
import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.content.InventoryContents;
import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.content.InventoryProvider;
import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.events.RyseInventoryOpenEvent;

/**
 * A chest menu. Each {@link #open} builds fresh contents: the provider fills them, the current
 * page's items are laid out by the pagination's slot iterator, the menu is recorded as the
 * player's open menu (with the plugin's {@link InventoryManager}, created on first use) and a
 * {@link RyseInventoryOpenEvent} is fired.
 */
public class RyseInventory {

    private final InventoryProvider provider;
    private final String title;
    private final int size;
    private final Plugin plugin;

    private RyseInventory(InventoryProvider provider, String title, int size, Plugin plugin) {
        this.provider = provider;
        this.title = title;
        this.size = size;
        this.plugin = plugin;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Opens the first page. */
    public void open(Player player) {
        open(player, 1);
    }

    /** Opens the given page (numbered from 1; kept within the first and last page). */
    public void open(Player player, int page) {
        Pagination pagination = new Pagination(page, size);
        InventoryContents contents = new InventoryContents(pagination, title, size);
        provider.init(player, contents);
        pagination.page(Math.max(1, Math.min(page, pagination.lastPage())));
        placePageItems(contents, pagination);
        InventoryManager.of(plugin).opened(player.getUniqueId(), this, contents);
        Bukkit.getPluginManager().callEvent(new RyseInventoryOpenEvent(player, this));
    }

    /** Closes this menu if it is the one the player has open. */
    public void close(Player player) {
        InventoryManager.of(plugin).closed(player.getUniqueId(), this);
    }

    /** Puts the page's items into free slots, from the iterator's start slot onwards. */
    private static void placePageItems(InventoryContents contents, Pagination pagination) {
        SlotIterator iterator = pagination.slotIterator();
        if (iterator == null) return;
        List<IntelligentItem> pageItems = pagination.pageItems();
        int slot = iterator.getStartPosition();
        for (IntelligentItem item : pageItems) {
            // HORIZONTAL is the only direction: slot numbers already run row by row.
            while (slot < contents.size() && contents.get(slot).isPresent()) slot++;
            if (slot >= contents.size()) return;
            contents.set(slot++, item);
        }
    }

    public static final class Builder {
        private InventoryProvider provider;
        private String title = "";
        private int size = 54;

        private Builder() {
        }

        public Builder provider(InventoryProvider provider) {
            this.provider = provider;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        /** The stand-in never re-renders open menus on its own, so there is no update task to stop. */
        public Builder disableUpdateTask() {
            return this;
        }

        public RyseInventory build(Plugin plugin) {
            return new RyseInventory(provider, title, size, plugin);
        }
    }
}
