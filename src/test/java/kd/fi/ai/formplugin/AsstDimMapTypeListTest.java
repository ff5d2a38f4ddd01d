package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AsstDimMapTypeListTest {
    @Test
    void exportSpreadsEachMappingRowIntoNumberedFactorColumns() {
        String out = run("i7-asstdim-maptype-list");
        assertTrue(step(out, 1).contains("factorname=供应商,部门类别,"), out);
        assertTrue(step(out, 1).contains("form: showErrorNotification: 未知因素:影响因素“bd_unknown”不存在。"), out);
        assertTrue(step(out, 2).contains("form: showTipNotification: 请选择要执行的数据。"), out);
        assertTrue(step(out, 4).contains("entitynumber=ai_asstdimmaptype"), out);
        assertTrue(step(out, 6).contains("factorimport=[{asstvalue=C01, asstname=甲公司, factornumber0=bd_supplier, factorvalue0=S01, "
            + "factorname0=乙公司, factornumber1=[2]DEPT_TYPE, factorvalue1=D01, factorname1=销售部门}, "
            + "{asstvalue=手工值, factornumber0=bd_supplier, factorvalue0=S01, factorname0=乙公司, factornumber1=[2]DEPT_TYPE}]"), out);
        assertTrue(step(out, 6).contains("fieldmapentry=[], entryentity="), out);
    }
}
