package kd.fi.v2.fah.util;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages about external data models.
 */
public class ExtDataModelUtils {

    /** The message that voucher templates still reference fields of the model (per template id). */
    public static String getMsgOfResult(Map<Long, Set<String>> result, String modelNumber) {
        Set<String> fields = new TreeSet<>();
        for (Set<String> refs : result.values()) {
            fields.addAll(refs);
        }
        return String.format(ResManager.loadKDString("模型“%1$s”的字段“%2$s”被%3$s个凭证模板引用，请先删除引用。",
            "ExtDataModelUtils_0", "fi-ai-formplugin", new Object[0]), modelNumber, String.join("、", fields), result.size());
    }
}
