/*
 * Checks the multi-language upgrade of voucher templates. The upgrade must report true and fill
 * the desc columns of rows whose template exists. Rows without a template are left as they were,
 * and the flag row read afterwards holds true.
 */
package kd.fi.ai.util;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VchTemplateMultiLangUtilTest {
    @Test
    void upgradeFillsDescColumnsFromTheTemplateAndSkipsRowsWithoutIt() {
        String out = run("vchtemplate-multilang");
        assertTrue(step(out, 1).contains("result: true"), out);
        assertTrue(step(out, 2).contains("{fid=1, facctorgid=100,101, fvoucherdatedesc=[{\"ExprTran\":\"bookdate\",\"Expression\":\"bookdate\",\"Description\":\"记账日期\"}], fvchtypedesc=11/12,"), out);
        // Row 2 keeps its old texts in every column, so a row without a template is skipped rather
        // than cleared.
        assertTrue(step(out, 2).contains("{fid=2, facctorgid=9, fvoucherdatedesc=old date, fvchtypedesc=old type, fbizdatedesc=old bizdate}"), out);
        assertTrue(step(out, 2).contains("{fid=3, facctorgid=102, fvoucherdatedesc=kept date, fvchtypedesc=7, fbizdatedesc=kept bizdate}"), out);
        assertTrue(step(out, 3).contains("sql row: {fvalue=true}"), out);
    }
}
