// Stand-in for the host platform (kd.bos): reads field values of the rows an operation of a page
// worked on (the page's entity).
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.standin.Store;

public class OpFieldValueReader {
    private final String entity;

    private OpFieldValueReader(String entity) {
        this.entity = entity;
    }

    public static OpFieldValueReader get(IFormView view) {
        return new OpFieldValueReader(view.getEntityId());
    }

    /** The bill number of the row, or null when the page's entity has no such row. */
    public String getBillNo(Object pk) {
        DynamicObject row = Store.get().find(entity, pk);
        return row == null ? null : row.getString(EntityMetadataCache.getDataEntityType(entity).getBillNo());
    }
}
