// Stand-in for the host platform (kd.bos): looks at the database as it now is, to show the rows a
// job wrote: {"do": "sql", "query": "select …"} prints each result row.
package kd.bos.standin.actions;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class Sql implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) throws Exception {
        try (Connection c = DB.connection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(a.getString("query"))) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder("sql row: {");
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    sb.append(i > 1 ? ", " : "").append(meta.getColumnLabel(i).toLowerCase()).append('=').append(rs.getObject(i));
                }
                runner.print(sb.append('}').toString());
            }
        }
    }
}
