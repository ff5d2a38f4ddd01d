package kd.fi.v2.fah.storage;

/**
 * An item that a map storage keeps under a key of its own (an id, a seq, an index).
 */
public interface IKeyedItem<K> {
    K fetchKey();
}
