// Stand-in for the host platform (kd.bos): enter was pressed in a search box.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {
    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    private java.util.List<java.util.Map<String, Object>> searchFields;

    /** What was searched for, per search: "fieldName" (the fields searched) and "value" (the texts). */
    public java.util.List<java.util.Map<String, Object>> getSearchFields() {
        return searchFields;
    }

    public void setSearchFields(java.util.List<java.util.Map<String, Object>> searchFields) {
        this.searchFields = searchFields;
    }
}
