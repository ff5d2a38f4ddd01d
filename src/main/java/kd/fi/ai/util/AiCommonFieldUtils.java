package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.CommonAssistItem;

/**
 * Helpers of the related-bill (common field) settings of voucher templates.
 */
public class AiCommonFieldUtils {
    /**
     * One combo item per bill of a multi-select bill field: the bill's name as the caption and
     * the value of its valueField as the value.
     */
    public static List<ComboItem> returnComboItem(DynamicObjectCollection bills, String valueField) {
        List<ComboItem> items = new ArrayList<>();
        if (bills == null) {
            return items;
        }
        for (DynamicObject row : bills) {
            DynamicObject bill = row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row;
            if (bill == null) {
                continue;
            }
            items.add(new ComboItem(new LocaleString(bill.getString("name")), bill.getString(valueField)));
        }
        return items;
    }

    /**
     * The common assist dimensions of an account table (bd_accounttable, entry comassistentry), in
     * their order.
     */
    public static List<CommonAssistItem> getComAssist(Long accountTableId) {
        List<CommonAssistItem> items = new ArrayList<>();
        if (accountTableId == null || accountTableId == 0L) {
            return items;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_accounttable",
            "comassistentry.seq seq,comassistentry.comassistname comassistname,"
                + "comassistentry.valuesource valuesource,comassistentry.valuesourcetype valuesourcetype",
            new QFilter[]{new QFilter("id", "=", accountTableId)}, "seq");
        for (DynamicObject row : rows) {
            if (row.get("comassistname") == null) {
                continue;
            }
            CommonAssistItem item = new CommonAssistItem();
            item.setSeq(row.getInt("seq"));
            item.setComassistname(row.getString("comassistname"));
            item.setValuesource(row.get("valuesource"));
            item.setValuesourcetype(row.getString("valuesourcetype"));
            items.add(item);
        }
        return items;
    }
}
