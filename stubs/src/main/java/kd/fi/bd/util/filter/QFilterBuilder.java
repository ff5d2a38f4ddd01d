// Stand-in for the host platform (kd.fi.bd): helpers that build filters and SQL conditions.
package kd.fi.bd.util.filter;

public class QFilterBuilder {
    /** "(?,?,…)" with one placeholder per parameter. */
    public static String buildSQLParamHolder(int count) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(')').toString();
    }
}
