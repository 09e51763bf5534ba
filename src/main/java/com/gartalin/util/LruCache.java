package com.gartalin.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxSize entries and drops the least recently used one past that.
 * Every method is synchronized: the work, GL and UI threads share the same caches.
 */
public class LruCache<K, V> {
    private final LinkedHashMap<K, V> mMap;

    public LruCache(final int maxSize) {
        // Access order: get and put move an entry to the young end.
        mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    /** Returns null on a miss. */
    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized V put(K key, V value) {
        return mMap.put(key, value);
    }

    /** A null or unknown key removes nothing. */
    public synchronized V remove(K key) {
        return mMap.remove(key);
    }

    public synchronized void clear() {
        mMap.clear();
    }
}
