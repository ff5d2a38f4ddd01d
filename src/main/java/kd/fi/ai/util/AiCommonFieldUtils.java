/*
 * Builds the choices and lookups behind the related-bill settings of voucher templates. It makes
 * combo items for the bills picked in a multi-select field, and can follow each with a second
 * "voucher" item whose value carries VOUCHER_SUFFIX. It also reads the common assist dimensions of
 * an account table and lists the entities that cannot serve as a related bill.
 * getRebillVoucherName and getRebillEntityName read the suffix back, so a value from
 * returnComboItemWithVoucher maps to gl_voucher and to the bill's own entity.
 */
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
        // A null collection gives an empty list instead of failing, so returnComboItemWithVoucher
        // then returns an empty list too.
        if (bills == null) {
            return items;
        }
        for (DynamicObject row : bills) {
            // Rows of a multi-select base data field hold the bill in fbasedataid; a row without
            // that property is taken as the bill itself.
            DynamicObject bill = row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row;
            // A row whose fbasedataid is empty adds no item.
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
        // Both null and 0 mean no account table, so no query is made.
        if (accountTableId == null || accountTableId == 0L) {
            return items;
        }
        // Each result row is one comassistentry line of the table with short aliases, ordered by
        // seq, so the items keep the entry order.
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_accounttable",
            "comassistentry.seq seq,comassistentry.comassistname comassistname,"
                + "comassistentry.valuesource valuesource,comassistentry.valuesourcetype valuesourcetype",
            new QFilter[]{new QFilter("id", "=", accountTableId)}, "seq");
        for (DynamicObject row : rows) {
            // Rows without a common assist name add no item.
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

    /** 关联单据下拉项中“关联单据的凭证”一项的值：单据标识加此后缀。 */
    public static final String VOUCHER_SUFFIX = "_voucher";

    /**
     * 同 returnComboItem，每张关联单据之后再加一项“单据名称-凭证”（值为单据的 valueField 加 VOUCHER_SUFFIX），
     * 分录可以取关联单据生成的凭证上的字段。
     */
    public static List<ComboItem> returnComboItemWithVoucher(DynamicObjectCollection bills, String valueField) {
        List<ComboItem> items = new ArrayList<>();
        for (ComboItem item : returnComboItem(bills, valueField)) {
            items.add(item);
            // A null caption gives an empty name, so the extra item's caption is just "-" and the
            // localized word; its value is the bill's value plus the suffix, e.g. "srcbill" gives
            // "srcbill_voucher".
            String name = item.getCaption() == null ? "" : item.getCaption().getLocaleValue();
            items.add(new ComboItem(new LocaleString(name + "-" + kd.bos.dataentity.resource.ResManager.loadKDString(
                "凭证", "AiCommonFieldUtils_0", "fi-ai-formplugin")), item.getValue() + VOUCHER_SUFFIX));
        }
        return items;
    }

    /** 分录所属关联单据的值对应的实体：关联单据的凭证为 gl_voucher，否则为单据本身。 */
    public static String getRebillVoucherName(String belongSources) {
        // For example, "srcbill_voucher" gives gl_voucher, "srcbill" comes back unchanged and null
        // stays null.
        if (belongSources != null && belongSources.endsWith(VOUCHER_SUFFIX)) {
            return "gl_voucher";
        }
        return belongSources;
    }

    /** 分录所属关联单据的值对应的关联单据：关联单据的凭证去掉后缀，否则为值本身。 */
    public static String getRebillEntityName(String belongSources) {
        if (belongSources != null && belongSources.endsWith(VOUCHER_SUFFIX)) {
            // The 8-character suffix is cut off, so "srcbill_voucher" gives "srcbill".
            return belongSources.substring(0, belongSources.length() - VOUCHER_SUFFIX.length());
        }
        return belongSources;
    }

    /** 不能作关联单据的实体：不是单据的实体（bos_entityobject 中模型类型不是单据的），以及可选的凭证本身。 */
    public static List<String> getNotEntityBillId(boolean withVoucher) {
        List<String> ids = new ArrayList<>();
        // Every entity whose model type is not BillFormModel is listed by its id.
        for (DynamicObject row : QueryServiceHelper.query("bos_entityobject", "id",
            new QFilter[]{new QFilter("modeltype", "!=", "BillFormModel")})) {
            ids.add(row.getString("id"));
        }
        // The contains check keeps gl_voucher from being listed twice when the query already
        // returned it.
        if (withVoucher && !ids.contains("gl_voucher")) {
            ids.add("gl_voucher");
        }
        return ids;
    }
}
