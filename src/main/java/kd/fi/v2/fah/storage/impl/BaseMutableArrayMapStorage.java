package kd.fi.v2.fah.storage.impl;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.fi.v2.fah.storage.IKeyedItem;

/**
 * Items kept in the order they were added and found by their key (see {@link IKeyedItem}). Adding
 * an item whose key is already held replaces that item in its place.
 */
public class BaseMutableArrayMapStorage<K, V> implements Iterable<V>, Serializable {
    private static final long serialVersionUID = 1L;

    private final List<V> items = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private K keyOf(V value) {
        if (!(value instanceof IKeyedItem)) {
            throw new IllegalArgumentException("not a keyed item: " + value);
        }
        return ((IKeyedItem<K>) value).fetchKey();
    }

    private int indexOf(Object key) {
        for (int i = 0; i < items.size(); i++) {
            K k = keyOf(items.get(i));
            if (k == null ? key == null : key != null && String.valueOf(k).equals(String.valueOf(key))) {
                return i;
            }
        }
        return -1;
    }

    public V get(K key) {
        int i = indexOf(key);
        return i < 0 ? null : items.get(i);
    }

    public void add(V value) {
        if (value == null) {
            return;
        }
        int i = indexOf(keyOf(value));
        if (i < 0) {
            items.add(value);
        } else {
            items.set(i, value);
        }
    }

    /** Adds (or replaces) the item and gives it back. */
    public V addEx(V value) {
        add(value);
        return value;
    }

    public void addAll(Collection<? extends V> values) {
        if (values != null) {
            for (V v : values) {
                add(v);
            }
        }
    }

    /** Removes the item of the key and gives it back (null when none). */
    public V removeEx(K key) {
        int i = indexOf(key);
        return i < 0 ? null : items.remove(i);
    }

    /** The items in order, as an array of their class; null when there are none. */
    @SuppressWarnings("unchecked")
    public V[] getValues() {
        if (items.isEmpty()) {
            return null;
        }
        V[] out = (V[]) Array.newInstance(items.get(0).getClass(), items.size());
        return items.toArray(out);
    }

    /** The place of the item of the key, from 0; -1 when none has it. */
    public int getIndex(K key) {
        return indexOf(key);
    }

    /** Removes the item at the place (from 0) and gives it back; null for a place out of range. */
    public V removeByIndex(int index) {
        return index < 0 || index >= items.size() ? null : items.remove(index);
    }

    /** Puts the items in the order of the comparator (equal items keep their order). */
    public void sort(java.util.Comparator<? super V> comparator) {
        items.sort(comparator);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<V> iterator() {
        return items.iterator();
    }
}
