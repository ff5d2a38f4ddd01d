// Stand-in for the host platform (kd.bos): the data provider of a list. It reads one page of the
// list entity's stored rows that pass the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    /**
     * The rows start .. start + limit of the list, as copies of a type of their own, which the
     * caller may add columns to.
     */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType type = new MainEntityType(entityId);
        type.getProperties().addAll(Store.get().typeOf(entityId).getProperties());
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        List<DynamicObject> rows = QFilter.select(entityId, filters.toArray(new QFilter[0]));
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            DynamicObject row = new DynamicObject(type);
            row.values().putAll(Store.copy(rows.get(i)).values());
            out.add(row);
        }
        return out;
    }

    private List<kd.bos.entity.datamodel.ListField> listFields = new ArrayList<>();

    /** The fields the list loads for its rows. */
    public void setListFields(List<kd.bos.entity.datamodel.ListField> listFields) {
        this.listFields = listFields;
    }

    public List<kd.bos.entity.datamodel.ListField> getListFields() {
        return listFields;
    }
}
