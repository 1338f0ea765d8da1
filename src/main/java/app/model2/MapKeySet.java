/*
 * Key-set view backed by a map. size, isEmpty and contains delegate to the map, so the view
 * reflects later changes to it.
 */
package app.model2;

import java.util.Iterator;
import java.util.Map;

class MapKeySet extends SetView {
    final Map backingMap;

    public Iterator iterator() {
        throw null;
    }

    MapKeySet(Map map) {
        // A null map is rejected, because throw null raises a NullPointerException.
        if (map != null) {
            this.backingMap = map;
            return;
        }
        throw null;
    }

    public final int size() {
        return this.backingMap.size();
    }

    public final boolean isEmpty() {
        return this.backingMap.isEmpty();
    }

    public final boolean contains(Object obj) {
        return this.backingMap.containsKey(obj);
    }
}
