package kd.fi.v2.fah.migration.common;

/**
 * What a zip migration moves, one item per file of the zip: how an item is written (by its id),
 * read back, known by name, and brought in.
 */
public interface IZipMigrationHandler<T> {
    /** The item with the id as text; null when there is no such item. */
    String exportItem(Object id);

    /** The file name of the item within the zip. */
    String fileName(T item);

    T parseItem(String text);

    /** Brings the item in; null when it succeeded, else the reason it did not. */
    String importItem(T item);

    /** The item's number, as the log names it. */
    String numberOf(T item);
}
