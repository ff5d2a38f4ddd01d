// Stand-in for the host platform (kd.bos): base of the data entities the host hands to plug-ins.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements java.io.Serializable {
    public abstract Object getPkValue();
}
