package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AsstDimMapTypeListTest {
    @Test
    void exportSpreadsEachMappingRowIntoNumberedFactorColumns() {
        // the stored ids are read through the entities that the export points the columns at
        // (the dimension type's supplier, the factor's customer), not the ones the form declares
        String out = run("asstdim-maptype-list");
        assertTrue(step(out, 1).contains("factorname=客户,部门类别,"), out);
        assertTrue(step(out, 1).contains("form: showErrorNotification: 未知因素:影响因素“bd_unknown”不存在。"), out);
        assertTrue(step(out, 2).contains("form: showTipNotification: 请选择要执行的数据。"), out);
        assertTrue(step(out, 4).contains("entitynumber=ai_asstdimmaptype"), out);
        assertTrue(step(out, 6).contains("factorimport=[{asstvalue=S01, asstname=乙公司, factornumber0=bd_customer, factorvalue0=C01, "
            + "factorname0=甲公司, factornumber1=[2]DEPT_TYPE, factorvalue1=D01, factorname1=销售部门}, "
            + "{asstvalue=手工值, factornumber0=bd_customer, factorvalue0=C01, factorname0=甲公司, factornumber1=[2]DEPT_TYPE}]"), out);
        assertTrue(step(out, 6).contains("fieldmapentry=[], entryentity="), out);
    }
}
