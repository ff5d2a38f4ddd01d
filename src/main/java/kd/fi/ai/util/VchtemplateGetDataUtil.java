/*
 * Supplies data to the voucher template page: the bill an entry reads from, combo items for
 * currency, rate and attachment-count fields, and the text shown for account settings. Currency
 * items carry "bill.field" values while templates store only the field or an @ value, so
 * additionCurrencyValue and deletionCurrencyValue convert between the two forms. The item lists
 * come from the bill's fields, filtered by type.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.field.ComboItem;
import kd.fi.ai.VchTplAccts;

/**
 * 凭证模板界面取数：分录取数的单据、币别/汇率/附件数的可选字段、科目设置的显示文字。
 * 原币币别下拉项的值为“单据标识.字段”，模板里只存字段（或 @bookCurrencyID），两者用
 * additionCurrencyValue / deletionCurrencyValue 互转。
 */
public class VchtemplateGetDataUtil {
    private static final String CURRENCY = "bd_currency";

    /**
     * 分录取数的单据：分录所属关联单据（belongSources，关联单据的凭证为 gl_voucher），否则所属单据（belongSource），
     * 都没有时为模板的来源单据（业务事件时为事件类）。
     */
    public static MainEntityType readEntrySrcMainEntityType(Object billNumber, String belongSource, String belongSources, boolean isEvent) {
        // belongSources takes priority over belongSource. For business events belongSource is
        // passed over, so they use the template's own source.
        if (isSet(belongSources)) {
            return EntityMetadataCache.getDataEntityType(AiCommonFieldUtils.getRebillVoucherName(belongSources));
        }
        if (isSet(belongSource) && !isEvent) {
            return EntityMetadataCache.getDataEntityType(belongSource);
        }
        return billNumber == null ? null : BuildTree.getMainEntityType(billNumber.toString(), isEvent);
    }

    /**
     * The literal text "null" counts as unset, the same as blank.
     */
    private static boolean isSet(String value) {
        return StringUtils.isNotBlank(value) && !"null".equals(value);
    }

    /** 下拉项的值（单据标识.字段）去掉单据标识，为模板存的币别字段；@ 开头的特殊值原样。 */
    public static String deletionCurrencyValue(String value) {
        // For example, "bill.currency" becomes "currency". "@bookCurrencyID", a value with no dot,
        // and null all come back unchanged.
        if (value == null || value.startsWith("@") || value.indexOf('.') < 0) {
            return value;
        }
        return value.substring(value.indexOf('.') + 1);
    }

    /** 模板存的币别字段加上单据标识，为下拉项的值；@ 开头的特殊值原样。 */
    public static String additionCurrencyValue(String value, String billName) {
        // For example, "currency" with bill "bill" gives "bill.currency". A blank value or a blank
        // bill name returns the value as it is.
        if (StringUtils.isBlank(value) || value.startsWith("@") || StringUtils.isBlank(billName)) {
            return value;
        }
        return billName + "." + value;
    }

    /** 单据上的币别字段（表头和分录的）：值为“单据标识.字段”，名称为“单据名称.字段名称”。 */
    public static List<ComboItem> getCurrencyItem(MainEntityType type) {
        List<ComboItem> items = new ArrayList<>();
        if (type == null) {
            return items;
        }
        // When the entity has no display name, its number is used instead.
        String billName = type.getDisplayName() == null ? type.getName() : type.getDisplayName().toString();
        for (IDataEntityProperty p : type.getAllFields().values()) {
            // Only base data fields that point to bd_currency become items. The item name joins
            // the bill and field captions, and the value joins the bill number and field name.
            if (p instanceof BasedataProp && CURRENCY.equals(((BasedataProp) p).getBaseEntityId())) {
                items.add(new ComboItem(new LocaleString(billName + "." + EntityTreeUtil.fieldText((DynamicProperty) p)),
                    type.getName() + "." + p.getName()));
            }
        }
        return items;
    }

    /** 单据上的汇率字段（名称含 rate 的数值字段）：值为字段，名称为字段名称。 */
    public static List<ComboItem> getRateItem(MainEntityType type) {
        // The match on "rate" ignores case, so a name such as exchangeRate counts.
        return fieldItems(type, p -> p instanceof DecimalProp && p.getName().toLowerCase().contains("rate"));
    }

    /** 单据上可作附件数的整数字段：值为字段，名称为字段名称。 */
    public static List<ComboItem> getAttachmentItem(MainEntityType type, boolean isEvent) {
        // Any integer field qualifies except the row sequence field seq.
        return fieldItems(type, p -> p instanceof IntegerProp && !"seq".equals(p.getName()));
    }

    /**
     * Shared by getRateItem and getAttachmentItem. It keeps each field the predicate accepts, in
     * getAllFields order, using the field caption as the item name and the field name as the
     * value. A null type gives an empty list.
     */
    private static List<ComboItem> fieldItems(MainEntityType type, Predicate<IDataEntityProperty> accept) {
        List<ComboItem> items = new ArrayList<>();
        if (type == null) {
            return items;
        }
        for (IDataEntityProperty p : type.getAllFields().values()) {
            if (accept.test(p)) {
                items.add(new ComboItem(new LocaleString(EntityTreeUtil.fieldText((DynamicProperty) p)), p.getName()));
            }
        }
        return items;
    }

    /** 日期字段在下拉中显示的名称。 */
    public static String buildPropCaption(DynamicProperty prop) {
        return EntityTreeUtil.fieldText(prop);
    }

    /** 分录科目设置的显示文字：取字段时按当前语言翻译表达式，其他为设置的科目名称。 */
    public static String getAcctName(VchTplAccts accts, MainEntityType srcMainET) {
        if (accts == null) {
            return "";
        }
        String name = accts.getAcctName() == null ? "" : accts.getAcctName();
        // Only a source type of exp, in any case, with a non-blank expression goes to
        // BuildTree.multiLangDesc. That call gets the stored name and a supplier that translates
        // the expression against srcMainET.
        if ("exp".equalsIgnoreCase(accts.getSourcetype()) && StringUtils.isNotBlank(accts.getExp())) {
            return BuildTree.multiLangDesc(name, () -> BuildTree.tranExpression(accts.getExp(), srcMainET));
        }
        return name;
    }
}
