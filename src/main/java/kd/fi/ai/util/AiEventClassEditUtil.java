package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the event class and data model pages.
 */
public class AiEventClassEditUtil {

    /**
     * The numbers of the base data forms that extend another form (their master is another form).
     * Base data pickers leave these out, so each base data is offered once, by its own form.
     */
    public static List<String> getBasedataInfoWithoutExt(String pageId) {
        List<String> numbers = new ArrayList<>();
        QFilter filter = new QFilter("modeltype", "=", "BaseFormModel");
        for (DynamicObject row : QueryServiceHelper.query("bos_entityobject", "id,number,masterid", new QFilter[]{filter})) {
            String masterId = row.getString("masterid");
            if (masterId != null && !masterId.isEmpty() && !masterId.equals(row.getString("id"))) {
                numbers.add(row.getString("number"));
            }
        }
        return numbers;
    }
}
