// Stand-in for the host platform (kd.bos): queries on the host's store. Selected fields may be dotted
// paths into referenced rows or entries ("evtrule_line.entry_linetype"), with an alias after a
// blank or "as"; an entry field gives one result row per entry row that passes the filters (a row
// with no entry rows gives one with the entry's columns empty).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DynamicObjectUtil;
import kd.bos.standin.Store;

/**
 * Queries here scan every stored row in memory and test the filters in Java, where the platform
 * runs them as database queries. Each result row is a new object of a type built from the selected
 * aliases and holds plain values. The algoKey arguments are ignored.
 */
public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return !QFilter.select(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get().find(entity, pk) != null;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = columns(fields);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String[] c : columns) {
            type.addProperty(c[1], Object.class);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        // All stored rows of the entity are read before any filter is applied, so the cost grows
        // with the whole store rather than with the rows that match.
        List<DynamicObject> stored = new ArrayList<>(Store.get().rows(entity));
        if (!selectsAll(type, orderBy)) {
            // the order is on fields not selected: order the stored rows instead
            sort(stored, orderBy);
            orderBy = null;
        }
        for (DynamicObject row : stored) {
            String entry = entryOf(row, columns, filters);
            if (entry == null) {
                if (QFilter.testAll(row, filters)) {
                    out.add(project(type, row, columns));
                }
                continue;
            }
            DynamicObjectCollection entryRows = row.getDynamicObjectCollection(entry);
            if (entryRows.isEmpty() && QFilter.testAll(row, filters)) {
                // a row with no entry rows still gives one, its entry columns empty
                out.add(project(type, row, columns));
            }
            for (DynamicObject entryRow : entryRows) {
                for (DynamicObject oneRow : subEntryRows(entryRow, entry, columns)) {
                    DynamicObject view = Store.copy(row);
                    DynamicObjectCollection one = new DynamicObjectCollection(entryRows.getDynamicObjectType(), view);
                    one.add(oneRow);
                    view.set(entry, one);
                    if (QFilter.testAll(view, filters)) {
                        out.add(project(type, view, columns));
                    }
                }
            }
        }
        sort(out, orderBy);
        while (top >= 0 && out.size() > top) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    /** The query's rows as a DataSet, its fields named by the selected columns' aliases. */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = columns(fields);
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i)[1];
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : query(entity, fields, filters, orderBy, top)) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            rows.add(values);
        }
        return kd.bos.algo.dataset.ListDataSet.of(names, rows);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, top)) {
            out.add(row.get("id"));
        }
        return out;
    }

    /** Each column as {path, alias}. */
    static List<String[]> columns(String fields) {
        List<String[]> out = new ArrayList<>();
        for (String part : (fields == null || fields.trim().isEmpty() ? "id" : fields).split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] words = f.split("\\s+");
            String path = words[0];
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : words.length >= 2 ? words[words.length - 1] : path;
            out.add(new String[]{path, alias});
        }
        return out;
    }

    /** The entry that a selected column or a filter reaches into, if any. */
    private static String entryOf(DynamicObject row, List<String[]> columns, QFilter[] filters) {
        for (String[] c : columns) {
            String e = entryHead(row, c[0]);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /**
     * The entry row once, or, when a column reaches into an entry of the entry
     * ("entry.subentry.field"), once per row of that sub-entry, each holding only that row.
     */
    private static List<DynamicObject> subEntryRows(DynamicObject entryRow, String entry, List<String[]> columns) {
        List<DynamicObject> out = new ArrayList<>();
        for (String[] c : columns) {
            String[] parts = c[0].split("\\.");
            if (parts.length < 3 || !parts[0].equals(entry) || !(entryRow.values().get(parts[1]) instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection subRows = (DynamicObjectCollection) entryRow.values().get(parts[1]);
            for (DynamicObject subRow : subRows) {
                DynamicObject copy = Store.copy(entryRow);
                DynamicObjectCollection one = new DynamicObjectCollection(subRows.getDynamicObjectType(), copy);
                one.add(subRow);
                copy.set(parts[1], one);
                out.add(copy);
            }
            return out;
        }
        out.add(entryRow);
        return out;
    }

    private static String entryHead(DynamicObject row, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = path.substring(0, dot);
        DynamicProperty p = row.getDataEntityType().getProperty(head);
        boolean entry = p != null ? p.getItemType() != null && p.getRefEntity() == null
            : row.values().get(head) instanceof DynamicObjectCollection;
        return entry ? head : null;
    }

    private static DynamicObject project(DynamicObjectType type, DynamicObject row, List<String[]> columns) {
        DynamicObject out = new DynamicObject(type);
        for (String[] c : columns) {
            List<Object> values = QFilter.resolve(row, c[0]);
            Object v = values.isEmpty() ? null : values.get(0);
            out.set(c[1], plain(v));
        }
        return out;
    }

    /** Query results are plain values: a referenced row gives its id, a text its value. */
    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        return v;
    }

    private static boolean selectsAll(DynamicObjectType type, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return true;
        }
        for (String part : orderBy.split(",")) {
            if (type.getProperty(part.trim().split("\\s+")[0]) == null) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String key = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> {
                Object x = DynamicObjectUtil.comparable(a.get(key));
                Object y = DynamicObjectUtil.comparable(b.get(key));
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString());
            };
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }
}
