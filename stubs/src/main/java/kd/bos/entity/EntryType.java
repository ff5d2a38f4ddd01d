// Stand-in for the host platform (kd.bos): the type of an entry's rows.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }

    /** The row number property of the entry ("seq", in the host's column fseq). */
    public kd.bos.dataentity.metadata.IDataEntityProperty getSeqProperty() {
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty seq = getProperty("seq");
        if (seq == null) {
            return null;
        }
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(seq.getName(), seq.getPropertyType()) {
            @Override
            public String getAlias() {
                return "fseq";
            }
        };
    }
}
