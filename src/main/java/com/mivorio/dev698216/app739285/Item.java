package com.mivorio.dev698216.app739285;

/**
 * An element of an ItemList. ItemList compares items with equals and prints them with toString,
 * both as Object gives them.
 */
public class Item
{
}
