// Stand-in for the host platform (kd.fi.bd): a serializable pair of a key and a value.
package kd.fi.bd.model.common;

import java.io.Serializable;
import java.util.Objects;

public class PairTuple<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private K key;
    private V value;

    public PairTuple() {
    }

    public PairTuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PairTuple)) {
            return false;
        }
        PairTuple<?, ?> p = (PairTuple<?, ?>) o;
        return Objects.equals(key, p.key) && Objects.equals(value, p.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
