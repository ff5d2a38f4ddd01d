/*
 * When Jackson reads itemClassMaps from JSON, the overridden setter has it build each element as a
 * VchTplMainItemMap and then hand the list to the superclass unchanged.
 */
package kd.fi.ai;

import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * 凭证模板分录现金流量主表项目的核算维度设置
 */
public class VchTplMainAsst extends AbstractVchTplAsst {

    @Override
    @JsonDeserialize(contentAs = VchTplMainItemMap.class)
    public void setItemClassMaps(List<AbstractVchTplItemMap> itemClassMaps) {
        super.setItemClassMaps(itemClassMaps);
    }
}
