// Stand-in for the shaded RyseInventory menu library (not served by any registry): only what the code calls.
package nl.rensavik.networkmanager.shaded.ryseinventory.plugin.pagination;

import java.util.ArrayList;
import java.util.List;

import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.content.IntelligentItem;

/**
 * The paged items of an open menu. Pages are numbered from 1; {@link #previous()} and
 * {@link #next()} move this pagination and return it, staying within the first and last page.
 */
public class Pagination {

    private int page;
    private int itemsPerPage;
    private List<IntelligentItem> items = new ArrayList<>();
    private SlotIterator slotIterator;

    Pagination(int page, int itemsPerPage) {
        this.page = page;
        this.itemsPerPage = itemsPerPage;
    }

    public int page() {
        return page;
    }

    /** Number of pages; 1 when there are no items. */
    public int lastPage() {
        if (itemsPerPage <= 0 || items.isEmpty()) return 1;
        return (items.size() + itemsPerPage - 1) / itemsPerPage;
    }

    public boolean isFirst() {
        return page <= 1;
    }

    public boolean isLast() {
        return page >= lastPage();
    }

    public Pagination previous() {
        if (!isFirst()) page--;
        return this;
    }

    public Pagination next() {
        if (!isLast()) page++;
        return this;
    }

    public void setItemsPerPage(int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }

    public List<IntelligentItem> getItems() {
        return items;
    }

    public void setItems(List<IntelligentItem> items) {
        this.items = new ArrayList<>(items);
    }

    /** Where the current page's items are placed. */
    public void iterator(SlotIterator slotIterator) {
        this.slotIterator = slotIterator;
    }

    void page(int page) {
        this.page = page;
    }

    SlotIterator slotIterator() {
        return slotIterator;
    }

    /** The items shown on the current page. */
    List<IntelligentItem> pageItems() {
        if (itemsPerPage <= 0) return List.of();
        int from = Math.min(items.size(), (page - 1) * itemsPerPage);
        int to = Math.min(items.size(), from + itemsPerPage);
        return items.subList(from, to);
    }
}
