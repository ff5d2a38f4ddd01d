// Stand-in for the host platform (kd.bos): the type of a bill's link entry (the rows that tie it to its source bills).
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name) {
        super(name);
    }
}
