/*
 * Checks the data-mapping list export: the factor name, the no-selection tip, and that only rows
 * with a destination become basedataimport rows.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataMapListExportTest {
    @Test
    void exportTurnsMappingRowsIntoImportRowsOnlyWhereThereIsADestination() {
        String out = run("datamap-list-export");
        assertTrue(step(out, 1).contains("factorname=供应商,"), out);
        assertTrue(step(out, 2).contains("form: showTipNotification: 请选择要执行的数据。"), out);
        assertTrue(step(out, 6).contains("entryentity=[], basedataimport=[{sourcenumber0=bd_supplier, sourcevalue0=S01, "
            + "destdatanumber0=bd_customer, destdatavalue0=C001}]}"), out);
        // A mapping without a destination keeps its source as "bd_supplier:S02" in bdinfoimport
        // instead.
        assertTrue(step(out, 6).contains("name=无目标, entryentity=[{bdinfoimport=bd_supplier:S02}]}"), out);
    }
}
