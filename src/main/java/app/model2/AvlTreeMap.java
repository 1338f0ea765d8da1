/*
 * Implements a sorted map as an AVL binary search tree of AvlNode objects ordered by the keys'
 * natural ordering. Lookups, inserts and removals all go through findOrInsert, which walks down
 * from root comparing keys. After an insert or delete, rebalance walks back up the parent links,
 * recomputing heights and rotating to restore balance. Nodes also carry next and prev links in a
 * circular list whose sentinel is header; deleteNode splices a node out of it and clear resets it.
 * size counts nodes, and modCount counts structural changes.
 */
package app.model2;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public final class AvlTreeMap extends AbstractMap implements Serializable {
    /**
     * Null when the map is empty.
     */
    AvlNode root;
    private EntrySetView entrySetView;
    private KeySetView keySetView;
    int size = 0;
    /**
     * Bumped on every insert, delete and clear, but not when put only replaces the value of an
     * existing key.
     */
    int modCount = 0;
    /**
     * Sentinel of the circular next/prev list. When the map is empty it points to itself, as clear
     * sets it.
     */
    final AvlNode header = new AvlNode();
    /**
     * findOrInsert compares this by identity to choose the Comparable path instead of calling
     * compare.
     */
    private static final Comparator NATURAL_ORDER = new NaturalOrder();
    final Comparator comparator;

    /**
     * Walks from node up to the root recomputing heights, where a node's height is one more than
     * its taller child's and a missing child counts as 0. A balance of +2 or -2 is restored with
     * one or two rotations. On insert the walk stops after the first rotation, or when a node's
     * sides become equal, because the subtree then has its old height. On delete it stops when a
     * node ends at balance ±1, because its height has not dropped.
     */
    private final void rebalance(AvlNode node, boolean insert_flag) {
        for (AvlNode node_p = node; node_p != null; node_p = node_p.parent) {
            AvlNode node_p_left_p = node_p.left;
            AvlNode node_p_right_p = node_p.right;
            int left_height_p = (node_p_left_p != null ? node_p_left_p.height : 0);
            int right_height_p = (node_p_right_p != null ? node_p_right_p.height : 0);
            int delta = left_height_p - right_height_p;
            if (delta == -2) {
                AvlNode node_p_right_p_left_p = node_p_right_p.left;
                AvlNode node_p_right_p_right_p = node_p_right_p.right;
                int right_right_height_p = (node_p_right_p_right_p != null ? node_p_right_p_right_p.height : 0);
                int right_left_height_p = (node_p_right_p_left_p != null ? node_p_right_p_left_p.height : 0);
                // This is the right child's left height minus its right height. At -1 (leaning
                // right) a single left rotation suffices. At 1, for example left height 1 and
                // right height 0, the right child is first rotated right, giving a double
                // rotation. At 0 a single rotation is used only on delete.
                int which_rotation_p = right_left_height_p - right_right_height_p;
                if (which_rotation_p == -1 || (which_rotation_p == 0 && !insert_flag)) {
                    rotateLeft(node_p);
                } else {
                    rotateRight(node_p_right_p);
                    rotateLeft(node_p);
                }
                if (insert_flag) {
                    return;
                }
            } else if (delta == 2) {
                AvlNode node_p_left_p_left_p = node_p_left_p.left;
                AvlNode node_p_left_p_right_p = node_p_left_p.right;
                int left_right_height_p = (node_p_left_p_right_p != null ? node_p_left_p_right_p.height : 0);
                int left_left_height_p = (node_p_left_p_left_p != null ? node_p_left_p_left_p.height : 0);
                // Mirror case. A left child with left height 2 and right height 1 gives 1, so a
                // single right rotation is enough.
                int which_rotation2_p = left_left_height_p - left_right_height_p;
                if (which_rotation2_p == 1 || (which_rotation2_p == 0 && !insert_flag)) {
                    rotateRight(node_p);
                } else {
                    rotateLeft(node_p_left_p);
                    rotateRight(node_p);
                }
                if (insert_flag) {
                    return;
                }
            } else if (delta == 0) {
                // Both sides are equal, so the height is left+1.
                node_p.height = left_height_p + 1;
                if (insert_flag) {
                    return;
                }
            } else {
                // The balance is ±1, so the height follows the taller side.
                node_p.height = Math.max(left_height_p, right_height_p) + 1;
                if (!insert_flag) {
                    return;
                }
            }
        }
    }

    /**
     * Puts node2_p where node_p hangs under its parent, or makes it the root when node_p has no
     * parent. node_p is detached from its parent, but its own child links are left for the caller
     * to handle.
     */
    private final void replaceChild(AvlNode node_p, AvlNode node2_p) {
        AvlNode parent_p = node_p.parent;
        node_p.parent = null;
        if (node2_p != null) {
            node2_p.parent = parent_p;
        }
        if (parent_p != null) {
            if (parent_p.left == node_p) {
                parent_p.left = node2_p;
                return;
            } else {
                parent_p.right = node2_p;
                return;
            }
        }
        this.root = node2_p;
    }

    /**
     * Lifts the right child R above avlNode. R's left subtree becomes avlNode's right, avlNode
     * becomes R's left child, and R takes avlNode's place. avlNode's height is recomputed first
     * because R's height depends on it.
     */
    private final void rotateLeft(AvlNode avlNode) {
        AvlNode node_p = avlNode;
        AvlNode node_p_left_p = node_p.left;
        AvlNode node_p_right_p = node_p.right;
        AvlNode node_p_right_p_left_p = node_p_right_p.left;
        AvlNode node_p_right_p_right_p = node_p_right_p.right;
        node_p.right = node_p_right_p_left_p;
        if (node_p_right_p_left_p != null) {
            node_p_right_p_left_p.parent = node_p;
        }
        replaceChild(node_p, node_p_right_p);
        node_p_right_p.left = node_p;
        node_p.parent = node_p_right_p;
        int left_height_p = node_p_left_p != null ? node_p_left_p.height : 0;
        int right_left_height_p = node_p_right_p_left_p != null ? node_p_right_p_left_p.height : 0;
        node_p.height = Math.max(left_height_p, right_left_height_p) + 1;
        int right_right_height_p = node_p_right_p_right_p != null ? node_p_right_p_right_p.height : 0;
        node_p_right_p.height = Math.max(node_p.height, right_right_height_p) + 1;
    }

    /**
     * Mirror of rotateLeft. The left child L moves up, L's right subtree becomes avlNode's left,
     * and heights are recomputed bottom-up, avlNode first.
     */
    private final void rotateRight(AvlNode avlNode) {
        AvlNode node_p = avlNode;
        AvlNode node_p_left_p = node_p.left;
        AvlNode node_p_right_p = node_p.right;
        AvlNode node_p_left_p_left_p = node_p_left_p.left;
        AvlNode node_p_left_p_right_p = node_p_left_p.right;
        node_p.left = node_p_left_p_right_p;
        if (node_p_left_p_right_p != null) {
            node_p_left_p_right_p.parent = node_p;
        }
        replaceChild(node_p, node_p_left_p);
        node_p_left_p.right = node_p;
        node_p.parent = node_p_left_p;
        int right_height_p = node_p_right_p != null ? node_p_right_p.height : 0;
        int left_right_height_p = node_p_left_p_right_p != null ? node_p_left_p_right_p.height : 0;
        node_p.height = Math.max(right_height_p, left_right_height_p) + 1;
        int left_left_height_p = node_p_left_p_left_p != null ? node_p_left_p_left_p.height : 0;
        node_p_left_p.height = Math.max(node_p.height, left_left_height_p) + 1;
    }

    /**
     * Returns the node whose key compares equal to obj. When none exists, it returns null if z is
     * false. Otherwise it links a new node as a child of the last node visited and rebalances.
     * height_p holds the last comparison result, and its sign picks the side for the new node.
     */
    final AvlNode findOrInsert(Object obj, boolean z) {
        Comparator comparator_p = this.comparator;
        int height_p = 0;
        AvlNode avlNode = null;
        AvlNode current_p = this.root;
        if (current_p != null) {
            // The key is cast once up front, so on a non-empty tree a non-Comparable key fails
            // here with ClassCastException.
            Comparable<Object> comparable_p = comparator_p == NATURAL_ORDER ? (Comparable) obj : null;
            while (true) {
                if (comparable_p != null) {
                    height_p = comparable_p.compareTo(current_p.key);
                } else {
                    height_p = comparator_p.compare(obj, current_p.key);
                }
                if (height_p == 0) {
                    return current_p;
                }
                AvlNode avlNode2 = height_p < 0 ? current_p.left : current_p.right;
                if (avlNode2 == null) {
                    // avlNode becomes the parent for an insert, and the loop leaves height_p as
                    // the comparison against it.
                    avlNode = current_p;
                    break;
                }
                current_p = avlNode2;
            }
        }
        if (!z) {
            return null;
        }
        AvlNode header_p = this.header;
        if (avlNode == null) {
            // On an empty tree no comparison runs, so the Comparable requirement is checked
            // explicitly here, rejecting such keys just as a non-empty tree would.
            if (comparator_p != NATURAL_ORDER || (obj instanceof Comparable)) {
                AvlNode avlNode3 = new AvlNode(null, obj, header_p, header_p.next);
                this.root = avlNode3;
                this.size++;
                this.modCount++;
                return avlNode3;
            }
            throw new ClassCastException(obj.getClass().getName() + " is not Comparable");
        }
        AvlNode avlNode4 = new AvlNode(avlNode, obj, header_p, header_p.next);
        // Equal keys returned earlier, so a non-negative result here means strictly greater and
        // the new node goes right.
        if (height_p < 0) {
            avlNode.left = avlNode4;
        } else {
            avlNode.right = avlNode4;
        }
        // Rebalancing starts at the parent, the lowest node whose height can change.
        rebalance(avlNode, true);
        this.size++;
        this.modCount++;
        return avlNode4;
    }

    /**
     * Returns the node only when both key and value match. Values are compared by identity first
     * and then by equals, so two null values match.
     */
    final AvlNode findByEntry(Map.Entry entry) {
        AvlNode find_p = findByKey(entry.getKey());
        if (find_p == null) {
            return null;
        }
        Object entryValue = entry.getValue();
        if (find_p.value != entryValue && (find_p.value == null || !find_p.value.equals(entryValue))) {
            return null;
        }
        return find_p;
    }

    /**
     * Returns the removed node so callers can read its value. Returns null when the key is absent
     * or cannot be compared.
     */
    final AvlNode removeByKey(Object obj) {
        AvlNode node = findByKey(obj);
        if (node != null) {
            deleteNode(node, true);
        }
        return node;
    }

    /**
     * Removes node from the tree, and unlink also splices it out of the next/prev list. A node
     * with at most one child is replaced by that child (or by null) and rebalanced from its old
     * parent. A node with two children is replaced by its in-order neighbour: the rightmost node
     * of the left subtree when that side is taller, otherwise the leftmost node of the right
     * subtree. That neighbour is then moved into node's position with node's children.
     */
    final void deleteNode(AvlNode node, boolean unlink) {
        AvlNode node_p = node;
        boolean z = unlink;
        if (z) {
            AvlNode node_p_next_p = node_p.next;
            node_p_next_p.prev = node_p.prev;
            node_p.prev.next = node_p_next_p;
        }
        AvlNode node_p_left_p = node_p.left;
        AvlNode node_p_right_p = node_p.right;
        AvlNode node_p_parent_p = node_p.parent;
        if (node_p_left_p == null || node_p_right_p == null) {
            if (node_p_left_p != null) {
                replaceChild(node_p, node_p_left_p);
                node_p.left = null;
            } else if (node_p_right_p != null) {
                replaceChild(node_p, node_p_right_p);
                node_p.right = null;
            } else {
                replaceChild(node_p, null);
            }
            // When the deleted node was the root this is null, and rebalance does nothing.
            rebalance(node_p_parent_p, false);
            this.size--;
            this.modCount++;
            return;
        }
        AvlNode node_p_left_p2 = node_p_left_p;
        AvlNode node_p_right_p2 = node_p_right_p;
        AvlNode leaf_p = null;
        if (node_p_left_p2.height > node_p_right_p2.height) {
            do {
                leaf_p = node_p_left_p2;
                node_p_left_p2 = node_p_left_p2.right;
            } while (node_p_left_p2 != null);
        } else {
            do {
                leaf_p = node_p_right_p2;
                node_p_right_p2 = node_p_right_p2.left;
            } while (node_p_right_p2 != null);
        }
        AvlNode node22 = leaf_p;
        // unlink is false because the neighbour stays in the map and only changes position. This
        // call already decrements size once, for the one entry that is actually gone.
        deleteNode(leaf_p, false);
        // node's children are read again after the recursive delete. If the neighbour was a direct
        // child, that link now points to the neighbour's former child.
        AvlNode node_p_left_p3 = node_p.left;
        int left_height_p = 0;
        if (node_p_left_p3 != null) {
            left_height_p = node_p_left_p3.height;
            node22.left = node_p_left_p3;
            node_p_left_p3.parent = node22;
            node_p.left = null;
        }
        AvlNode node_p_right_p3 = node_p.right;
        int right_height_p = 0;
        if (node_p_right_p3 != null) {
            right_height_p = node_p_right_p3.height;
            node22.right = node_p_right_p3;
            node_p_right_p3.parent = node22;
            node_p.right = null;
        }
        node22.height = Math.max(left_height_p, right_height_p) + 1;
        replaceChild(node_p, node22);
    }

    public final Object put(Object obj, Object obj2) {
        // Null keys are rejected. Otherwise the node is found or created, its value is
        // overwritten, and the node's previous value is returned.
        if (obj != null) {
            AvlNode find_p = findOrInsert(obj, true);
            Object oldValue_p = find_p.value;
            find_p.value = obj2;
            return oldValue_p;
        }
        throw new NullPointerException("key == null");
    }

    public AvlTreeMap() {
        super();
        // The comparator is fixed to natural ordering, so keys must implement Comparable.
        this.comparator = NATURAL_ORDER;
    }

    /**
     * Read-only lookup. Returns null for a null key, or for a key whose type cannot be compared,
     * by swallowing the ClassCastException from findOrInsert.
     */
    final AvlNode findByKey(Object obj) {
        AvlNode node = null;
        if (obj != null) {
            try {
                node = findOrInsert(obj, false);
            } catch (ClassCastException e) {
            }
        }
        return node;
    }

    /**
     * Drops the whole tree by clearing root and pointing the sentinel back at itself. Nodes are
     * not unlinked one by one.
     */
    public final void clear() {
        this.root = null;
        this.size = 0;
        this.modCount++;
        AvlNode header_p = this.header;
        header_p.next = header_p;
        header_p.prev = header_p;
    }

    public final boolean containsKey(Object obj) {
        return findByKey(obj) != null;
    }

    /**
     * The view is created on the first call and cached, so later calls return the same object.
     * keySet works the same way.
     */
    public final Set entrySet() {
        EntrySetView entrySetView_p = this.entrySetView;
        if (entrySetView_p != null) {
            return entrySetView_p;
        }
        EntrySetView entrySetView2 = new EntrySetView(this);
        this.entrySetView = entrySetView2;
        return entrySetView2;
    }

    /**
     * A stored null value and an absent key both return null; containsKey tells them apart.
     */
    public final Object get(Object obj) {
        AvlNode node = findByKey(obj);
        if (node != null) {
            return node.value;
        }
        return null;
    }

    public final Set keySet() {
        KeySetView keySetView_p = this.keySetView;
        if (keySetView_p != null) {
            return keySetView_p;
        }
        KeySetView keySetView2 = new KeySetView(this);
        this.keySetView = keySetView2;
        return keySetView2;
    }

    /**
     * A stored null value also yields null, just like a key that was not present.
     */
    public final Object remove(Object obj) {
        AvlNode node = removeByKey(obj);
        if (node != null) {
            return node.value;
        }
        return null;
    }

    public final int size() {
        return this.size;
    }
}
