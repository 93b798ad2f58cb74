// Stand-in for the shaded RyseInventory menu library (not served by any registry): only what the code calls.
package nl.rensavik.networkmanager.shaded.ryseinventory.plugin.content;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.inventory.ItemStack;

import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.pagination.Pagination;

/** What one player sees in an open menu: an item per slot, the title and the pagination. */
public class InventoryContents {

    private final Pagination pagination;
    private final AtomicReferenceArray<IntelligentItem> slots;
    private volatile String title;

    public InventoryContents(Pagination pagination, String title, int size) {
        this.pagination = pagination;
        this.title = title;
        this.slots = new AtomicReferenceArray<>(size);
    }

    public Pagination pagination() {
        return pagination;
    }

    public void set(int slot, IntelligentItem item) {
        slots.set(slot, item);
    }

    /** Puts an item that does nothing when clicked. */
    public void set(int slot, ItemStack itemStack) {
        set(slot, IntelligentItem.empty(itemStack));
    }

    /** The item in the slot; empty for an empty or out-of-range slot. */
    public Optional<IntelligentItem> get(int slot) {
        return slot >= 0 && slot < slots.length() ? Optional.ofNullable(slots.get(slot)) : Optional.empty();
    }

    public int size() {
        return slots.length();
    }

    public String getTitle() {
        return title;
    }

    public void updateTitle(String title) {
        this.title = title;
    }
}
