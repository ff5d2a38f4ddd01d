/*
 * Three scenarios check the value mapping org editor and the flex structure type editor. Org
 * results come back as Base64 text, which a regex takes from the returnDataToParent line. That
 * text is deserialized into MappingValueTypeOrg lists, which are compared by their toString text.
 */
package kd.fi.v2.fah.formplugin.mapping;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.v2.fah.models.MappingValueTypeOrg;

class ValueMappingScreensTest {

    @Test
    void orgEditDeletesTheSelectedRowThatThePluginLetsThrough() {
        String out = run("valmap-org-deleteentry");
        assertTrue(step(out, 4).contains("model: entryentity: row 2 deleted"), out);
        // \S+ takes the payload up to the first space or newline, so it must be the whole Base64
        // text.
        Matcher m = Pattern.compile("returnDataToParent: (\\S+)").matcher(step(out, 5));
        assertTrue(m.find(), out);
        assertEquals("[ORG1(1), ORG3(3)]", SerializationUtils.deSerializeFromBase64(m.group(1)).toString());
    }

    @Test
    void orgEditAddsOnlyNewOrgsKeepsCustomRowsAndReturnsAll() {
        String out = run("valmap-org-edit");
        assertTrue(step(out, 0).contains("form: labelap.setText: 一个分组下适用组织不能重复。"), out);
        assertTrue(step(out, 0).contains("model: orgid[1] = 3"), out);
        assertFalse(step(out, 2).contains("added"), out);
        // Step 3 fills row 2 with org 2 and adds no row 3.
        assertTrue(step(out, 3).contains("model: orgid[2] = 2") && !step(out, 3).contains("row 3 added"), out);
        // An org that already has custom settings stops the action with a message naming it.
        assertTrue(step(out, 5).contains("“深圳公司(ORG3)”组织已存在个性化设置") && step(out, 5).contains("cancelled"), out);
        Matcher m = Pattern.compile("returnDataToParent: (\\S+)").matcher(step(out, 6));
        assertTrue(m.find(), out);
        List<MappingValueTypeOrg> orgs = SerializationUtils.deSerializeFromBase64(m.group(1));
        assertEquals("[ORG1(1), ORG3(3), ORG2(2)]", orgs.toString());
        // The second org keeps its custom flag and the third has none.
        assertTrue(orgs.get(1).isCustom() && !orgs.get(2).isCustom());
        assertTrue(step(out, 6).contains("form: close"), out);
    }

    @Test
    void strucTypeReferencedKeepsSavedRowsPicksValueSetAndChecksNumber() {
        String out = run("flex-struc-type-edit");
        assertTrue(step(out, 0).contains("model: refentityname[0] = 客户值集"), out);
        assertTrue(step(out, 0).contains("setEnable(false, row 1, attdatatype)"), out);
        // A saved row cannot be deleted, while row 2 is deleted.
        assertTrue(step(out, 3).contains("第“1”行已保存，不能删除。") && step(out, 3).contains("row 2 deleted"), out);
        assertFalse(step(out, 5).contains("model:"), out);
        assertTrue(step(out, 6).contains("model: reftypeid[0] = 32"), out);
        // A number that already exists cancels the operation.
        assertTrue(step(out, 8).contains("编码已存在，请重新输入。") && step(out, 8).contains("cancelled"), out);
        assertTrue(step(out, 10).contains("store: updated fah_flex_struc_type {id=21, number=STRUC_C"), out);
    }
}
