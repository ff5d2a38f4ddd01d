// Stand-in for the host platform (kd.bos): a filter grid; the user builds a condition from the
// columns (fields) it offers. It keeps its columns, its entity and the condition, and shows the
// condition with the captions of its main entity's fields.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState filterGridState = new FilterGridState();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;

    public void setFilterColumns(List<Map<String, Object>> columns) {
        filterColumns = columns == null ? new ArrayList<>() : columns;
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> c : filterColumns) {
            names.add(c.get("fieldName"));
        }
        record("setFilterColumns(" + names + ")");
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        record("setEntityNumber(" + entityNumber + ")");
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The entity whose fields the grid filters: the one set by number, else the page's, as its plug-in gives it. */
    public kd.bos.entity.MainEntityType getMainEntityType() {
        kd.bos.standin.Store store = kd.bos.standin.Store.get();
        return entityNumber != null ? (kd.bos.entity.MainEntityType) store.typeOf(entityNumber)
            : ((kd.bos.standin.StandinFormView) getView()).fireGetEntityType((kd.bos.entity.MainEntityType) store.typeOf(getView().getEntityId()));
    }

    /** Shows the condition in the grid. */
    public void SetValue(FilterCondition condition) {
        filterGridState.setFilterCondition(condition);
        record("SetValue(" + (condition == null ? 0 : condition.getFilterRow().size()) + " rows)");
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }
}
