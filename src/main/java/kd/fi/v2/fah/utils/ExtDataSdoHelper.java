/*
 * Builds SimpleDynamicObjects from external JSON data against the data model held by the
 * ExtDataSaveCtx, and reports each problem to the context instead of throwing. parseAppendEntries
 * turns JSON rows into rows of a first-level entry of the model. It checks required fields,
 * converts each value to its field's type and hands base data numbers to the context's converter
 * helper. convertBasedata, called after parsing, replaces those numbers in the entry rows with
 * ids.
 */
package kd.fi.v2.fah.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.context.ExtDataSaveCtx;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;

/**
 * Parses external data given as JSON into SimpleDynamicObjects of the context's model and checks
 * it against the model's fields; the messages go to the context.
 */
public class ExtDataSdoHelper {
    public static final String API_APPEND_ENTRIES = "appendentries";
    private static final String SEQ = "seq";

    private final ExtDataSaveCtx ctx;
    /**
     * Stays null until setApiTypeAppendEntries is called, the only place here that sets it.
     */
    private String apiType;

    public ExtDataSdoHelper(ExtDataSaveCtx ctx) {
        this.ctx = ctx;
    }

    public void setApiTypeAppendEntries() {
        this.apiType = API_APPEND_ENTRIES;
    }

    public String getApiType() {
        return apiType;
    }

    public SimpleDynamicObject create(String modelNumber) {
        return new SimpleDynamicObject(modelNumber);
    }

    /**
     * Parses rows to append to an entry of the data, numbered after the rows it has: each field
     * of the entry is checked (must be filled, type) and converted; base data numbers are
     * collected for convertBasedata.
     */
    public void parseAppendEntries(SimpleDynamicObject sdo, String entryNumber, JSONArray rows, int currentEntrySize) {
        DataModelFieldCollection entry = findEntry(entryNumber);
        if (entry == null || rows == null) {
            return;
        }
        List<Map<String, Object>> target = sdo.getEntry(entryNumber);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject given = rows.getJSONObject(i);
            // Rows are numbered on from the entry's existing rows: with 3 rows present, the first
            // given row gets seq 4, and the messages use this seq.
            int seq = currentEntrySize + i + 1;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(SEQ, seq);
            for (DataModelFieldCfg field : entry.getFields()) {
                Object value = given == null ? null : given.get(field.getNumber());
                // An empty string counts as missing, but only a required field is reported.
                // Whitespace is not empty here and goes on to convert, where "  " fails as a
                // decimal but becomes "" for a text field.
                if (value == null || "".equals(value.toString())) {
                    if (field.isRequired()) {
                        ctx.addError(sdo, String.format(ResManager.loadKDString("第%1$s行分录“%2$s”的必录字段“%3$s”没有值。",
                            "ExtDataSdoHelper_0", "fi-ai-common"), seq, entryNumber, field.getNumber()));
                    }
                    continue;
                }
                // A value that does not fit is reported and left out, but the row is still added.
                Object converted = convert(field, value);
                if (converted == null) {
                    ctx.addError(sdo, String.format(ResManager.loadKDString("第%1$s行分录“%2$s”的字段“%3$s”数据格式有误。",
                        "ExtDataSdoHelper_1", "fi-ai-common"), seq, entryNumber, field.getNumber()));
                    continue;
                }
                if (DataValueTypeEnum.BaseProp == field.getDataType()) {
                    // Base data arrives as a number text. It is collected here and replaced by an
                    // id only in convertBasedata.
                    ctx.getConverterHelper().collect(field.getRefBaseProp(), converted.toString());
                }
                row.put(field.getNumber(), converted);
            }
            target.add(row);
        }
    }

    /** Replaces the base data numbers of the entry rows with ids; a number not found is a message. */
    public void convertBasedata(SimpleDynamicObject sdo) {
        // Goes over every entry the object holds and skips any entry not found in the model.
        for (Map.Entry<String, List<Map<String, Object>>> entry : sdo.getEntries().entrySet()) {
            DataModelFieldCollection group = findEntry(entry.getKey());
            if (group == null) {
                continue;
            }
            for (Map<String, Object> row : entry.getValue()) {
                for (DataModelFieldCfg field : group.getFields()) {
                    Object number = row.get(field.getNumber());
                    if (DataValueTypeEnum.BaseProp != field.getDataType() || number == null) {
                        continue;
                    }
                    Long id = ctx.getConverterHelper().getId(field.getRefBaseProp(), number.toString());
                    // An unknown number is reported and the field is removed from the row, so no
                    // number is left where an id is expected.
                    if (id == null) {
                        ctx.addError(sdo, String.format(ResManager.loadKDString("第%1$s行分录“%2$s”的字段“%3$s”的值“%4$s”不存在。",
                            "ExtDataSdoHelper_2", "fi-ai-common"), row.get(SEQ), entry.getKey(), field.getNumber(), number));
                        row.remove(field.getNumber());
                    } else {
                        row.put(field.getNumber(), id);
                    }
                }
            }
        }
    }

    private DataModelFieldCollection findEntry(String entryNumber) {
        DataModelCfg cfg = ctx.getModelCfg();
        if (cfg == null) {
            return null;
        }
        for (DataModelFieldCollection c : cfg.getCollections()) {
            // Only first-level entry groups match; the entry number is compared with the word that
            // StringUtils.getHeaderOrTailWord takes from the group's number at '|'.
            if (DefaultDataFieldGroupEnum.ENTRY == c.getGroupType() && c.getGroupLevel() == 1
                && entryNumber.equals(StringUtils.getHeaderOrTailWord(c.getNumber(), '|', false))) {
                return c;
            }
        }
        return null;
    }

    /** The value as the field's type; null when it does not fit. */
    private static Object convert(DataModelFieldCfg field, Object value) {
        String text = value.toString().trim();
        // A field with no data type is handled as text, and base data, which has no case of its
        // own, also falls to the default text branch.
        switch (field.getDataType() == null ? DataValueTypeEnum.String : field.getDataType()) {
            case Decimal:
                try {
                    return new BigDecimal(text);
                } catch (NumberFormatException e) {
                    return null;
                }
            case Int:
                try {
                    // Integer.valueOf takes no fraction, so "3.0" or a value above
                    // Integer.MAX_VALUE gives null.
                    return Integer.valueOf(text);
                } catch (NumberFormatException e) {
                    return null;
                }
            case Date:
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                // Non-lenient parsing rejects out-of-range parts such as month 13 instead of
                // rolling them over; parse reads a leading yyyy-MM-dd and may accept text after
                // it.
                format.setLenient(false);
                try {
                    return format.parse(text);
                } catch (ParseException e) {
                    return null;
                }
            case Bool:
                if (value instanceof Boolean) {
                    return value;
                }
                // Only a JSON boolean, or the words true or false in any case, are accepted; "1"
                // or "yes" gives null.
                return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text) ? Boolean.valueOf(text) : null;
            default:
                // Text takes only JSON strings, trimmed; a JSON number such as 5 is not a String
                // and is reported as a format error.
                return value instanceof String ? text : null;
        }
    }
}
