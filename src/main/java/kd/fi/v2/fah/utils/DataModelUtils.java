package kd.fi.v2.fah.utils;

import java.util.regex.Pattern;

/**
 * Helpers for the field groups and fields of an external data model. A group is known by its long
 * number, the numbers from the root group down joined by "|" ("entry|goods|batch").
 */
public class DataModelUtils {
    private static final String SEPARATOR = "|";
    /** A number starts with a lower-case letter and holds letters, digits and underscores. */
    private static final Pattern NUMBER = Pattern.compile("^[a-z][a-zA-Z0-9_]*$");

    /** The group's own number: the last part of the long number. */
    public static String getNumber(String longNumber) {
        if (longNumber == null) {
            return null;
        }
        int bar = longNumber.lastIndexOf(SEPARATOR);
        return bar < 0 ? longNumber : longNumber.substring(bar + 1);
    }

    /** The long number of the parent group; the long number itself for a root group. */
    public static String getParentLongNumber(String longNumber) {
        if (longNumber == null) {
            return null;
        }
        int bar = longNumber.lastIndexOf(SEPARATOR);
        return bar < 0 ? longNumber : longNumber.substring(0, bar);
    }

    /** The number of the root group: the first part of the long number. */
    public static String getRootNumber(String longNumber) {
        if (longNumber == null) {
            return null;
        }
        int bar = longNumber.indexOf(SEPARATOR);
        return bar < 0 ? longNumber : longNumber.substring(0, bar);
    }

    public static boolean isNumberMatch(String number) {
        return number != null && NUMBER.matcher(number).matches();
    }

    /** Whether the bill is one of the event library's own bills (its app is the event library app). */
    public static boolean isEventBill(String billType) {
        if (billType == null || billType.isEmpty()) {
            return false;
        }
        kd.bos.dataentity.entity.DynamicObject bill = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_entityobject",
            "bizappid", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", billType)});
        return bill != null && kd.fi.v2.fah.constant.FormBuilderConstant.BIZ_APP_ID.equals(bill.getString("bizappid"));
    }
}
