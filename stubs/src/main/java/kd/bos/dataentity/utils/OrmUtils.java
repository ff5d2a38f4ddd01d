// Stand-in for the host platform (kd.bos): entity types of plain Java classes.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new DataEntityType(type);
    }
}
