package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 取值方式：一个单据字段或一个公式，从查出的单据行取值
 */
public interface IVariableMode {
    /** 变量：单据字段的路径，或公式本身 */
    String getVar();

    /**
     * 取值。fldProperties 是变量到查询行属性的对照；extVars 不为空时，其中的变量值优先于单据行的值。
     */
    Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars);
}
