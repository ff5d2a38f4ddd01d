/*
 * Loads a flexfield structure from cache and returns its input fields by field id, each linked to
 * one shared config of the structure.
 */
package kd.fi.ai.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexStrucCfg;

/**
 * 业财映射（弹性域结构）的公共方法
 */
public class FlexMappingCommonUtil {
    public static final String STRUC_ENTITY = "fah_flex_struc_type";
    /** 字段用途：输入 */
    public static final String USAGE_INPUT = "1";

    /** 弹性域结构的输入字段，按字段 id；结构不存在时为空。 */
    public static Map<Long, FlexFieldCfg> getInputFlexProp(long strucId) {
        Map<Long, FlexFieldCfg> out = new LinkedHashMap<>();
        DynamicObject struc = BusinessDataServiceHelper.loadSingleFromCache(strucId, STRUC_ENTITY);
        // An unknown structure id gives an empty map.
        if (struc == null) {
            return out;
        }
        FlexStrucCfg parent = new FlexStrucCfg(struc.getLong("id"), struc.getString("number"));
        for (DynamicObject field : struc.getDynamicObjectCollection("entryentity")) {
            // Only rows whose usage is USAGE_INPUT are kept.
            if (USAGE_INPUT.equals(field.getString("fieldusagetype"))) {
                out.put(field.getLong("id"), new FlexFieldCfg(field.getLong("id"), field.getString("flexfieldnum"),
                    field.getString("flexfieldname"), USAGE_INPUT, parent));
            }
        }
        return out;
    }
}
