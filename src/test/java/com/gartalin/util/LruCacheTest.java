/*
 * Checks that a two-entry LruCache evicts the entry read least recently and that removing a null
 * key returns null.
 */
package com.gartalin.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class LruCacheTest {
    @Test
    public void evictsLeastRecentlyUsed() {
        LruCache<String, Integer> c = new LruCache<String, Integer>(2);
        c.put("a", 1);
        c.put("b", 2);
        c.get("a"); // a is now younger than b
        c.put("c", 3);
        assertNull(c.get("b"));
        assertEquals(Integer.valueOf(1), c.get("a"));
        assertEquals(Integer.valueOf(3), c.get("c"));
        assertNull(c.remove(null));
    }
}
