/*
 * Stores several values per key by mapping each key to its own collection in backingMap. totalSize
 * is kept equal to the sum of those collections' sizes. Subclasses supply the collection type
 * through createCollection and the wrapper through wrapCollection. put, removeValuesForKey and
 * clearAll each move totalSize by exactly the number of values they add or remove.
 */
package app.model2;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

abstract class AbstractCollectionMultimap extends AbstractMultimap implements Serializable {
    /**
     * Both fields are transient, so default serialization skips them.
     */
    transient Map backingMap;
    transient int totalSize;

    @Override
    public final boolean put(Object obj, Object obj2) {
        Collection collection = (Collection) this.backingMap.get(obj);
        if (collection == null) {
            // A key gets a collection only when its first value arrives, and the collection is
            // stored only after that add succeeds, so put never leaves an empty collection in the
            // map.
            Collection createCollection = createCollection();
            if (!createCollection.add(obj2)) {
                throw new AssertionError("New Collection violated the Collection spec");
            }
            this.totalSize++;
            this.backingMap.put(obj, createCollection);
            return true;
        } else if (!collection.add(obj2)) {
            return false;
        } else {
            this.totalSize++;
            return true;
        }
    }

    protected AbstractCollectionMultimap(Map map) {
        // The map must start empty, because totalSize starts at zero and would otherwise not match
        // the stored values.
        if (map.isEmpty()) {
            this.backingMap = map;
            return;
        }
        throw new IllegalArgumentException();
    }

    // Drops every value stored under the key and shrinks the total size accordingly.
    static void removeValuesForKey(AbstractCollectionMultimap multimap, Object key) {
        Map map = multimap.backingMap;
        Object removed = null;
        try {
            // Exceptions the map throws for an unsupported key type or a null key are swallowed,
            // and the key is then treated as absent.
            removed = map.remove(key);
        } catch (ClassCastException | NullPointerException e) {
        }
        Collection collection = (Collection) removed;
        if (collection != null) {
            int count = collection.size();
            // Clearing the removed collection before subtracting its size keeps totalSize in step,
            // and anything still referencing that collection sees it empty.
            collection.clear();
            multimap.totalSize -= count;
        }
    }

    abstract Collection createCollection();

    public final Collection getCollection(Object obj) {
        Collection collection = (Collection) this.backingMap.get(obj);
        // An absent key gets a fresh empty collection that is not stored in the map here.
        if (collection == null) {
            collection = createCollection();
        }
        return wrapCollection(obj, collection);
    }

    abstract Collection wrapCollection(Object obj, Collection collection);

    final List wrapList(Object obj, List list, MultimapParent multimapParent) {
        // Lists that implement RandomAccess get the random-access wrapper, so the result keeps
        // that marker.
        return list instanceof RandomAccess ? new WrappedRandomAccessList(this, obj, list, multimapParent) : new WrappedList(this, obj, list, multimapParent);
    }

    public final void clearAll() {
        // Each collection is emptied before the map is cleared, so references held elsewhere also
        // see no values.
        for (Collection collection : (Collection<Collection>) this.backingMap.values()) {
            collection.clear();
        }
        this.backingMap.clear();
        this.totalSize = 0;
    }

    @Override
    final Map createAsMap() {
        return new AsMap(this, this.backingMap);
    }

    @Override
    final Set createKeySet() {
        return new MultimapKeySet(this, this.backingMap);
    }
}
