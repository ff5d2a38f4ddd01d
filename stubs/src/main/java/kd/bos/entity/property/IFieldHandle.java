// Stand-in for the host platform (kd.bos): a field property's handling, e.g. whether it can be filled down an entry.
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isMultiFillable();
}
