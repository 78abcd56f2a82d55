package com.ixvetro.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * A hash table without synchronisation, for maps used by one thread at a time.
 */
public class UnsyncHashtable {
    /**
     * Backed by a HashMap, so null keys and values are accepted. get returns null both for a
     * missing key and for a stored null.
     */
    private final HashMap map = new HashMap();

    /**
     * Creates an empty table.
     */
    public UnsyncHashtable() {
    }

    /**
     * Returns the value stored under the key, or null.
     */
    public Object get(Object key) {
        return map.get(key);
    }

    /**
     * Stores the value under the key and returns the previous value, or null.
     */
    public Object put(Object key, Object value) {
        return map.put(key, value);
    }

    /**
     * Returns the keys, in no particular order.
     */
    public Enumeration keys() {
        // The enumeration walks the live key set. Changing the table during the walk can throw
        // ConcurrentModificationException.
        return Collections.enumeration(map.keySet());
    }

    /**
     * Tells whether a value is stored under the key.
     */
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    /**
     * Removes all entries.
     */
    public void clear() {
        map.clear();
    }
}
