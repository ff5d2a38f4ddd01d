/*
 * Holds the dimension settings of one voucher template entry: one value rule per dimension, the
 * factor sources that affect dimensions, and the inputs of the business-finance mapping. getDesc
 * and getAllItemID both walk itemClassMaps. The first joins the names that are set and the second
 * collects the dimension types. All three fields start non-null, so both readers work on a freshly
 * built object.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证模板分录的核算维度设置：各核算维度项的取值、核算维度影响因素的取值、业财映射的取值
 */
public abstract class AbstractVchTplAsst {
    /**
     * The order of this list is the order in which names appear in getDesc.
     */
    private List<AbstractVchTplItemMap> itemClassMaps = new ArrayList<>();
    private List<VchTplAsstDimFactorSource> asstFactors = new ArrayList<>();
    private VchFlexMappingItem flexMappingItem = new VchFlexMappingItem();

    public List<AbstractVchTplItemMap> getItemClassMaps() {
        return itemClassMaps;
    }

    public void setItemClassMaps(List<AbstractVchTplItemMap> itemClassMaps) {
        this.itemClassMaps = itemClassMaps;
    }

    public List<VchTplAsstDimFactorSource> getAsstFactors() {
        return asstFactors;
    }

    public void setAsstFactors(List<VchTplAsstDimFactorSource> asstFactors) {
        this.asstFactors = asstFactors;
    }

    public VchFlexMappingItem getFlexMappingItem() {
        return flexMappingItem;
    }

    public void setFlexMappingItem(VchFlexMappingItem flexMappingItem) {
        // A null argument is replaced by an empty mapping item, so this setter never leaves the
        // field null.
        this.flexMappingItem = flexMappingItem == null ? new VchFlexMappingItem() : flexMappingItem;
    }

    /** 各核算维度的名称，以“/”分隔。 */
    public String getDesc() {
        StringBuilder out = new StringBuilder();
        for (AbstractVchTplItemMap item : itemClassMaps) {
            // Null or empty names are skipped without leaving an empty slot: names A, null, B give
            // "A/B".
            if (item.getItemName() == null || item.getItemName().isEmpty()) {
                continue;
            }
            // The separator goes only before the second and later names, so the result has no
            // leading or trailing slash, and an empty list gives "".
            if (out.length() > 0) {
                out.append('/');
            }
            out.append(item.getItemName());
        }
        return out.toString();
    }

    /** 已设置的各核算维度类型。 */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public java.util.Set<String> getAllItemID() {
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (AbstractVchTplItemMap item : itemClassMaps) {
            // Duplicate types collapse into one element, a null item class adds a single null
            // element, and HashSet does not keep the list order.
            ids.add(item.getItemClass());
        }
        return ids;
    }
}
