// Stand-in for the host platform (kd.bos): the model of a list's grouping tree: the list entity's
// group field ("group") and the filter that the focused node puts on the list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class TreeListModel {
    private final String entity;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();

    public TreeListModel(String entity) {
        this.entity = entity;
    }

    /** The list entity's group field, or null when the list has none. */
    public DynamicProperty getGroupProp() {
        return entity == null || !Store.get().hasEntity(entity) ? null : Store.get().typeOf(entity).getProperty("group");
    }

    private String textFormat;

    /** How the tree shows a node, e.g. "{name} ({code})". */
    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }

    public String getTextFormat() {
        return textFormat;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
