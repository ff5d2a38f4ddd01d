/*
 * Builds the accounting-dimension value of a voucher entry as flex data, with at most one entry
 * per dimension item. Compile looks up each item's dimension type to learn its flex field and
 * display name, and prepares either a flexible mapping handler or a compiled formula.
 * GetVchFldValue then evaluates each item against a source row and adds the non-empty values under
 * their flex fields. setAiAutoCheck must be called before Compile, because the mapping handlers
 * copy the flag there; when it is on, each evaluation records a trace readable through getInfo.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchSingleFlexMapping;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;

/**
 * 凭证分录的核算维度取数器。每个核算维度项按其设置取值：单据字段、表达式、业财映射或固定值；
 * 结果按核算维度类型（bd_asstacttype）的弹性域字段（flexfield）组成弹性域数据。
 */
public class AsstGetHandle extends AbstractGetValueHandle<FlexEntireData> {
    private final VchTplAsst asst;
    private final List<Item> items = new ArrayList<>();
    private boolean aiAutoCheck;
    /**
     * Null means mapping rows are not filtered by date.
     */
    private Date flexMappingDate;
    /**
     * Cleared on every GetVchFldValue, so it holds the trace of the last row only.
     */
    private final StringBuilder info = new StringBuilder();

    public AsstGetHandle(ISingleTaskContext taskContext, VchTplAsst asst) {
        super(taskContext);
        this.asst = asst == null ? new VchTplAsst() : asst;
    }

    public void setAiAutoCheck(boolean aiAutoCheck) {
        this.aiAutoCheck = aiAutoCheck;
    }

    /** 业财映射按这个日期取有效的映射行 */
    public void SetFlexMappingData(Date date) {
        this.flexMappingDate = date;
    }

    /** 自检时记下的各核算维度项的取数过程 */
    public String getInfo() {
        return info.toString();
    }

    @Override
    public void Compile() {
        items.clear();
        getVars().clear();
        for (AbstractVchTplItemMap itemMap : asst.getItemClassMaps()) {
            Item item = new Item();
            item.itemMap = itemMap;
            DynamicObject type = itemMap.getItemClass() == null ? null
                : QueryServiceHelper.queryOne("bd_asstacttype", "id,name,flexfield", new QFilter("id", "=", Long.parseLong(itemMap.getItemClass())).toArray());
            item.flexField = type == null ? null : type.getString("flexfield");
            item.typeName = type == null ? itemMap.getItemClass() : type.getString("name");
            // A nonzero mapping id wins over the source field key, which wins over the expression;
            // an item with none of them gets neither handler and falls back to its constant value.
            if (itemMap.getFlexMappingid() != null && itemMap.getFlexMappingid() != 0L) {
                List<String> inputs = new ArrayList<>();
                // Every mapped item gets the same input list, taken from the template's mapping
                // data columns: the source field when set, otherwise the mapping expression.
                for (VchSingleFlexMapping input : asst.getFlexMappingItem().getDataCol()) {
                    inputs.add(input.getSourceField() == null || input.getSourceField().isEmpty() ? input.getMappingexp() : input.getSourceField());
                }
                item.flexMapping = new VchFlexMappingGetHandle(taskContext, itemMap.getFlexMappingid(), inputs);
                item.flexMapping.setAutoCheck(aiAutoCheck);
                item.flexMapping.Compile();
                // The mapping's input fields join this handler's variables so that they are read
                // for each row.
                getVars().putAll(item.flexMapping.getVars());
            } else if (itemMap.getSourceFieldKey() != null && !itemMap.getSourceFieldKey().isEmpty()) {
                item.formula = compileFormula(itemMap.getSourceFieldKey());
            } else if (itemMap.getExp() != null && !itemMap.getExp().isEmpty()) {
                item.formula = compileFormula(itemMap.getExp());
            }
            items.add(item);
        }
    }

    @Override
    public FlexEntireData GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars) {
        info.setLength(0);
        FlexEntireData data = new FlexEntireData();
        for (Item item : items) {
            Object value;
            String from;
            if (item.flexMapping != null) {
                value = item.flexMapping.GetVchFldValue(fldProperties, sourceRow, extVars, flexMappingDate);
                from = item.flexMapping.getInfo();
            } else if (item.formula != null) {
                value = item.formula.GetValue(fldProperties, sourceRow, extVars);
                from = item.formula.getVar();
            } else {
                value = item.itemMap.getConstValue();
                from = "const";
            }
            if (aiAutoCheck) {
                info.append("\t | \t\t").append(item.typeName).append("（").append(item.flexField).append("）").append(from).append(" = ").append(value).append("\n");
            }
            // Items with no flex field, or whose value is null or has empty text, add nothing, so
            // the result can hold fewer entries than there are items, or none; the trace line
            // above is still written for them.
            if (item.flexField == null || value == null || text(value).isEmpty()) {
                continue;
            }
            data.getFlexDatas().add(new FlexEntireData.FlexData(item.flexField, text(value)));
        }
        return data;
    }

    private static class Item {
        private AbstractVchTplItemMap itemMap;
        private String flexField;
        private String typeName;
        private FormulaMode<Object> formula;
        private VchFlexMappingGetHandle flexMapping;
    }
}
