/*
 * Reads one bill field, named by a dotted path, from a query row. The constructor resolves the
 * path against the source entity type and throws when it does not lead to a field, so only valid
 * paths produce an instance. GetValue finds the value through the property mapped to the path.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 取单据字段的值。变量是字段路径：表头字段“customer”，分录字段“entryentity.amount”，
 * 基础资料的属性“customer.number”。
 */
public class SourceBillFieldMode implements IVariableMode {
    private final String var;
    private final IDataEntityProperty sourceField;

    public SourceBillFieldMode(ISingleTaskContext taskContext, String var) {
        this.var = var;
        this.sourceField = findField(taskContext.getSrcEntityType(), var);
        if (sourceField == null) {
            throw new KDBizException(String.format("来源单据“%s”上没有字段“%s”。", taskContext.getSrcEntityType().getName(), var));
        }
    }

    private static IDataEntityProperty findField(DynamicObjectType type, String var) {
        // The walk stops at the first part whose property has no item type, so entryentity.amount
        // resolves to amount and any later parts are not checked; a path that ends while every
        // part still has an item type, such as entryentity alone, gives null.
        String[] parts = var.split("\\.");
        DynamicObjectType current = type;
        for (String part : parts) {
            DynamicProperty p = current.getProperty(part);
            if (p == null) {
                return null;
            }
            if (p.getItemType() == null) {
                // 基础资料字段及其属性，都算这个字段
                return p;
            }
            current = p.getItemType();
        }
        return null;
    }

    @Override
    public String getVar() {
        return var;
    }

    /** 字段本身；其 parent 是字段所在的实体（单据头或分录） */
    public IDataEntityProperty getSourceField() {
        return sourceField;
    }

    /** 查询时的字段全名 */
    public String getFullPropName() {
        return var;
    }

    @Override
    public Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars) {
        // A key present in extVars wins even when its value is null.
        if (extVars != null && extVars.containsKey(var)) {
            return extVars.get(var);
        }
        DynamicProperty property = fldProperties.get(var);
        if (property == null || sourceRow == null) {
            return null;
        }
        Object value = sourceRow.get(property.getName());
        if (value instanceof DynamicObject) {
            // Reference values are returned as their primary key, not as the object.
            value = ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    @Override
    public String toString() {
        return var;
    }
}
