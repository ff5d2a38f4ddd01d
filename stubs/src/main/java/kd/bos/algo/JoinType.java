// Stand-in for the host platform (kd.bos): the kind of a join of two DataSets.
package kd.bos.algo;

public enum JoinType {
    INNER
}
