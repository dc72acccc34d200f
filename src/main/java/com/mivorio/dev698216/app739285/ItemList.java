/*
 * Holds Items in a fixed-capacity array that is allocated lazily and never grows. size is one past
 * the highest index ever given a non-null value. setItem silently drops indexes outside 0 to
 * capacity-1, and getItem returns null at or beyond size.
 */
package com.mivorio.dev698216.app739285;

import java.util.Arrays;

public final class ItemList implements ItemCollection {

    /**
     * Stays null until the first in-range setItem call allocates capacity slots.
     */
    Item[] items;

    /**
     * Never shrinks: setting a slot to null leaves size as it was. Example: setItem(4, x) on an
     * empty list makes size 5, and slots 0 to 3 read null.
     */
    int size;
    private int capacity;

    public ItemList() {
        this(10);
    }

    public ItemList(int initialCapacity) {
        capacity = initialCapacity;
    }

    @Override
    public Item getItem(int index) {
        return ((index >= 0 && index < size) && items != null) ? items[index] : null;
    }

    @Override
    public void setItem(int index, Item value) {
        // An out-of-range write is ignored with no error, and it does not allocate the array.
        if (index >= 0 && index < capacity) {
            if (items == null) {
                items = new Item[capacity];
            }

            items[index] = value;

            if (value != null && index >= size) {
                size = index + 1;
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;

        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!getClass().equals(obj.getClass())) {
            return false;
        } else {
            ItemList other = (ItemList) obj;

            // Compares the whole backing arrays, including slots past size and whether they were
            // allocated at all.
            result = IntEquality.areEqual(this.size, other.size)
                    && Arrays.equals(this.items, other.items);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return HashUtil.hash(this.size + 851, this.items);
    }

    @Override
    public String toString() {
        String result = getClass().getName() + "{";

        for(int i = 0; i < this.size; i++) {
            if (i > 0) result += ", ";
            // Each slot in use prints as index:value, for example 0:null, 1:item.
            result += ((this.items[i] == null) ? ((i) + ":null") : ((i) + ":" + (this.items[i].toString())));
        }

        result += "}";

        return result;
    }
}
