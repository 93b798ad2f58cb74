// Stand-in for the shaded RyseInventory menu library (not served by any registry): only what the code calls.
package nl.rensavik.networkmanager.shaded.ryseinventory.plugin.content;

import java.util.function.Consumer;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** An item in a menu slot, with what a click on it does (nothing for {@link #empty}). */
public final class IntelligentItem {

    private final ItemStack itemStack;
    private final Consumer<InventoryClickEvent> clickConsumer;

    private IntelligentItem(ItemStack itemStack, Consumer<InventoryClickEvent> clickConsumer) {
        this.itemStack = itemStack;
        this.clickConsumer = clickConsumer;
    }

    public static IntelligentItem of(ItemStack itemStack, Consumer<InventoryClickEvent> clickConsumer) {
        return new IntelligentItem(itemStack, clickConsumer);
    }

    public static IntelligentItem empty(ItemStack itemStack) {
        return new IntelligentItem(itemStack, event -> { });
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public Consumer<InventoryClickEvent> getClickConsumer() {
        return clickConsumer;
    }
}
