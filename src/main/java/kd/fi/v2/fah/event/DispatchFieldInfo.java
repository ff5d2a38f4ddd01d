package kd.fi.v2.fah.event;

import java.io.Serializable;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * A condition field of a dispatch zone: its name, the source bill field it reads and the storage
 * column (ftxtattr1..10) of the dispatch rules that holds its value.
 */
public class DispatchFieldInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fieldname;
    private String fieldsource;
    private String dbfield;

    public String getFieldname() {
        return fieldname;
    }

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    public String getFieldsource() {
        return fieldsource;
    }

    public void setFieldsource(String fieldsource) {
        this.fieldsource = fieldsource;
    }

    public String getDbfield() {
        return dbfield;
    }

    public void setDbfield(String dbfield) {
        this.dbfield = dbfield;
    }

    /** The source field's display name in the given bill, one name per level of its key. */
    public String getFieldSourceShow(String sourceBill) {
        if (StringUtils.isEmpty(fieldsource) || StringUtils.isEmpty(sourceBill)) {
            return fieldsource;
        }
        return FahAcctRuleUtils.getFieldLongName(fieldsource, EntityMetadataCache.getDataEntityType(sourceBill));
    }
}
