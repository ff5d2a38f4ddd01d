/*
 * Checks the assistant-dimension mapping type: the limit of ten factors, one column per factor
 * named basefactorN with its entity, the required dimension, and the F7 filter on enabled types.
 * It also checks auto-mapping by equal numbers, saving, and import turning factor rows into
 * mapping rows.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AsstDimMapTypeEditTest {
    @Test
    void factorsBuildColumnsAndAutoMappingJoinsValuesByNumber() {
        String out = run("asstdim-maptype-edit");
        // Going over the limit shows the message and leaves the model unchanged.
        assertTrue(step(out, 2).contains("form: showMessage: 目前支持最多10个影响因素。"), out);
        assertFalse(step(out, 2).contains("model:"), out);
        assertTrue(step(out, 3).contains("{dataIndex=basefactor0, header=供应商,") && step(out, 3).contains("entity=bd_supplier}"), out);
        assertTrue(step(out, 3).contains("model: fieldkey[0] = basefactor0"), out);
        assertTrue(step(out, 4).contains("form: showTipNotification: 核算维度不能为空。"), out);
        assertTrue(step(out, 5).contains("f7 bd_asstacttype filters: [id in [5], enable = '1']"), out);
        assertTrue(step(out, 5).contains("{dataIndex=asstfield, header=客户,"), out);
        // Auto-mapping pairs the values numbered C01 (ids 31 and 41) into row 0; no row 1 is
        // created.
        assertTrue(step(out, 6).contains("model: asstfield[0] = C01(31)\nmodel: basefactor0[0] = C01(41)"), out);
        assertFalse(step(out, 6).contains("[1]"), out);
        assertTrue(step(out, 9).contains("store: inserted ai_asstdimmaptype") && step(out, 9).contains("entryentity=[{seq=1, asstfield=C01, basefactor0=C01"), out);
    }

    @Test
    void importRefusesMixedFactorsAndTurnsFactorRowsIntoMappingRows() {
        String out = run("asstdim-maptype-import");
        // Rows with differing factor sets are refused, while row 2 is saved as 100001.
        assertTrue(out.contains("import: row cancelled: 各映射行的影响因素须一致，请检查。"), out);
        assertTrue(out.contains("import: row 2 saved as 100001"), out);
        // Column keys follow the kind and position of the factor: base factors are basefactor0 and
        // up, assistant factors asstfactor0 and up.
        assertTrue(out.contains("model: entityid[1] = 1001\nmodel: fieldname[1] = 部门类别\nmodel: fieldkey[1] = asstfactor0"), out);
        // Once its rows have become entryentity rows, factorimport is empty.
        assertTrue(out.contains("entryentity=[{seq=1, basefactor0=S01, asstfactor0=D01, asstfield=C01, id=100002}, "
            + "{seq=2, basefactor0=S02, asstfactor0=D01, asstfield=C02, id=100003}], factorimport=[]"), out);
    }

    @Test
    void importKeepsEveryFactorUpToTheTenAllowed() {
        String out = run("asstdim-maptype-import-factors");
        // factorvalue joins the entity numbers of all the factors with commas.
        assertTrue(out.contains("model: factorvalue = bd_supplier,1001,1002"), out);
        assertTrue(out.contains("model: entityid[2] = 1002\nmodel: fieldname[2] = 地区\nmodel: fieldkey[2] = asstfactor1"), out);
        assertTrue(out.contains("entryentity=[{seq=1, basefactor0=S01, asstfactor0=D01, asstfactor1=A01, asstfield=C01, id=100002}]"), out);
    }
}
