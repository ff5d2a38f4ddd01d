// Stand-in for the host platform (kd.bos): the property that holds a sub-entry's rows (an entry of an entry row).
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
