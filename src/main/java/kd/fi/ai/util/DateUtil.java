package kd.fi.ai.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /** 长期有效的资料的失效日期：2999-12-31。 */
    public static Date getEndDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2999, Calendar.DECEMBER, 31);
        return c.getTime();
    }

    /** The format of a date with its time: yyyy-MM-dd HH:mm:ss. */
    public static java.text.SimpleDateFormat getLongFormat() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
