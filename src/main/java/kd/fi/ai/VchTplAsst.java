/*
 * When Jackson reads itemClassMaps from JSON, the overridden setter has it build each element as a
 * VchTplAcctItemMap and then hand the list to the superclass unchanged.
 */
package kd.fi.ai;

import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * 凭证模板分录科目的核算维度设置
 */
public class VchTplAsst extends AbstractVchTplAsst {

    @Override
    @JsonDeserialize(contentAs = VchTplAcctItemMap.class)
    public void setItemClassMaps(List<AbstractVchTplItemMap> itemClassMaps) {
        super.setItemClassMaps(itemClassMaps);
    }
}
