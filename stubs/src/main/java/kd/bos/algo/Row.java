// Stand-in for the host platform (kd.bos): one row of a DataSet; field names are matched without case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(String field);

    String getString(int index);

    Long getLong(String field);

    Long getLong(int index);

    Integer getInteger(String field);

    Integer getInteger(int index);

    BigDecimal getBigDecimal(String field);

    BigDecimal getBigDecimal(int index);

    Boolean getBoolean(String field);

    Date getDate(String field);

    RowMeta getRowMeta();
}
