// Stand-in for the host platform (kd.bos): the type of a sub entry's rows (an entry of an entry).
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}
