package kd.fi.v2.fah.utils;

import java.util.List;
import java.util.Map;

import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;

/**
 * Counts on parsed external data.
 */
public class SdoUtil {
    /** The data lines: each entry row, and one line for data without entry rows. */
    public static int countAllDataLine(SimpleDynamicObject[] sdos) {
        int count = 0;
        for (SimpleDynamicObject sdo : sdos) {
            int rows = 0;
            for (List<Map<String, Object>> entry : sdo.getEntries().values()) {
                rows += entry.size();
            }
            count += Math.max(rows, 1);
        }
        return count;
    }
}
