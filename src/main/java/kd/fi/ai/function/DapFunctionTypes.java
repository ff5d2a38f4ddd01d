/*
 * Builds the list of functions offered to value formulas. It takes the platform's list and adds a
 * "dap" group holding this app's functions. The two functions that read sub-entry data and source
 * bill properties are left out for event templates.
 */
package kd.fi.ai.function;

import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;

/**
 * 会计平台取值公式可用的函数：平台通用函数加上本应用的取数函数。
 * "type" 用于按单据类型取数的模板，"event" 用于按业务事件取数的模板；事件数据没有源单，不提供读源单的函数。
 */
public class DapFunctionTypes {
    private static final String GROUP = "dap";

    public static FunctionTypes get(String kind) {
        FunctionTypes types = FunctionTypes.get();
        types.getFunctionGroups().add(new FunctionGroup(GROUP, "会计平台函数"));
        types.getFunctionTypes().add(new FunctionType("GetFieldValue", "取字段值", GROUP, null));
        types.getFunctionTypes().add(new FunctionType("GetMuliBaseData", "取多选基础资料", GROUP, null));
        types.getFunctionTypes().add(new FunctionType("GetOrgDutyByOrg", "取组织职能", GROUP, null));
        types.getFunctionTypes().add(new FunctionType("GetSSCVoucherHandler", "取共享凭证处理人", GROUP, null));
        // Any kind other than "event", null included, gets all six functions of the group.
        if (!"event".equals(kind)) {
            types.getFunctionTypes().add(new FunctionType("GetSubEntryVerticalAssData", "取子分录纵向核算数据", GROUP, null));
            types.getFunctionTypes().add(new FunctionType("GetACSourceBillPropertyValue", "取源单属性值", GROUP, null));
        }
        return types;
    }
}
