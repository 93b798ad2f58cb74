// Stand-in for the shaded RyseInventory menu library (not served by any registry): only what the code calls.
package nl.rensavik.networkmanager.shaded.ryseinventory.plugin.pagination;

/** Where a page's items go: from a start slot onwards, in the given direction. */
public final class SlotIterator {

    public enum SlotIteratorType {
        /** Slot after slot along each row, then on to the next row. */
        HORIZONTAL
    }

    private final int startPosition;
    private final SlotIteratorType type;

    private SlotIterator(int startPosition, SlotIteratorType type) {
        this.startPosition = startPosition;
        this.type = type;
    }

    public static Builder builder() {
        return new Builder();
    }

    int getStartPosition() {
        return startPosition;
    }

    SlotIteratorType getType() {
        return type;
    }

    public static final class Builder {
        private int startPosition;
        private SlotIteratorType type = SlotIteratorType.HORIZONTAL;

        private Builder() {
        }

        public Builder startPosition(int startPosition) {
            this.startPosition = startPosition;
            return this;
        }

        public Builder type(SlotIteratorType type) {
            this.type = type;
            return this;
        }

        public SlotIterator build() {
            return new SlotIterator(startPosition, type);
        }
    }
}
