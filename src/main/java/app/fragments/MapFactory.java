/*
 * Builds a map from exactly seven key/value pairs by wrapping each pair in a SimpleEntry and
 * passing the array to Map.ofEntries, which returns an unmodifiable map.
 */
package app.fragments;

import java.util.AbstractMap;
import java.util.Map;

public final class MapFactory {

    public static Map pairsToMap(Object key1, Object value1, Object key2, Object value2, Object key3, Object value3,
            Object key4, Object value4, Object key5, Object value5, Object key6, Object value6, Object key7,
            Object value7) {

        Map.Entry[] entries = new Map.Entry[7];
        entries[0] = new AbstractMap.SimpleEntry(key1, value1);
        entries[1] = new AbstractMap.SimpleEntry(key2, value2);
        entries[2] = new AbstractMap.SimpleEntry(key3, value3);
        entries[3] = new AbstractMap.SimpleEntry(key4, value4);
        entries[4] = new AbstractMap.SimpleEntry(key5, value5);
        entries[5] = new AbstractMap.SimpleEntry(key6, value6);
        entries[6] = new AbstractMap.SimpleEntry(key7, value7);

        // Map.ofEntries throws NullPointerException for a null key or value and
        // IllegalArgumentException for a duplicate key. Its iteration order is unspecified.
        return Map.ofEntries(entries);
    }

}
