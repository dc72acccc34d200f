package com.mivorio.dev698216.app739285;

/**
 * Items stored by index.
 */
public interface ItemCollection
{
    /**
     * The item at index, or null when there is none there.
     */
    Item getItem(int index);

    /**
     * Puts value at index.
     */
    void setItem(int index, Item value);
}
