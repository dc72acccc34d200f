package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * ItemList: items by index within the capacity; equals, hashCode and toString.
 */
public class ItemListTest
{
    @Test
    public void storesItemsByIndexWithinItsCapacity()
    {
        ItemList list = new ItemList(3);
        Item item = new Item();
        list.setItem(2, item);
        list.setItem(3, new Item());
        list.setItem(-1, new Item());
        list.setItem(1, null);

        assertSame(item, list.getItem(2));
        assertNull(list.getItem(0));
        assertNull(list.getItem(3));
        assertEquals(3, list.size);
        assertEquals(ItemList.class.getName() + "{0:null, 1:null, 2:" + item + "}", list.toString());
    }

    @Test
    public void equalListsHaveTheSameItemsCapacityAndSize()
    {
        Item item = new Item();
        ItemList first = new ItemList(3);
        ItemList second = new ItemList(3);
        first.setItem(1, item);
        second.setItem(1, item);
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());

        // The whole backing array counts, so another capacity differs.
        ItemList wider = new ItemList(4);
        wider.setItem(1, item);
        assertNotEquals(first, wider);

        // An array allocated by setting null is not the unallocated one.
        ItemList allocated = new ItemList();
        allocated.setItem(0, null);
        assertNotEquals(new ItemList(), allocated);
        assertEquals(new ItemList(), new ItemList());
    }
}
