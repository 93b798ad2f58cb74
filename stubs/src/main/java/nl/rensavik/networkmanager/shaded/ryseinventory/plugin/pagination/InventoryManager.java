// Stand-in for the shaded RyseInventory menu library (not served by any registry): only what the code calls.
package nl.rensavik.networkmanager.shaded.ryseinventory.plugin.pagination;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;

import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.content.InventoryContents;

/**
 * Tracks which menu each player has open, one manager per plugin. It listens for clicks: a click
 * by a player with a menu open is cancelled (items stay put) and handed to the clicked slot's item.
 */
public class InventoryManager implements Listener {

    private static final Map<Plugin, InventoryManager> MANAGERS = new HashMap<>();

    private final Map<UUID, InventoryContents> contents = new ConcurrentHashMap<>();
    private final Map<UUID, RyseInventory> openInventories = new ConcurrentHashMap<>();

    /** Becomes the plugin's manager and starts listening for clicks. */
    public InventoryManager(Plugin plugin) {
        synchronized (MANAGERS) {
            MANAGERS.put(plugin, this);
        }
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /** The plugin's manager, created on first use. */
    static InventoryManager of(Plugin plugin) {
        synchronized (MANAGERS) {
            InventoryManager manager = MANAGERS.get(plugin);
            return manager != null ? manager : new InventoryManager(plugin);
        }
    }

    /** The contents of the menu this player has open, if any. */
    public Optional<InventoryContents> getContents(UUID uuid) {
        return Optional.ofNullable(contents.get(uuid));
    }

    void opened(UUID uuid, RyseInventory inventory, InventoryContents inventoryContents) {
        contents.put(uuid, inventoryContents);
        openInventories.put(uuid, inventory);
    }

    void closed(UUID uuid, RyseInventory inventory) {
        if (openInventories.remove(uuid, inventory)) {
            contents.remove(uuid);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryContents open = contents.get(event.getWhoClicked().getUniqueId());
        if (open == null) return;
        event.setCancelled(true);
        open.get(event.getSlot()).ifPresent(item -> item.getClickConsumer().accept(event));
    }
}
