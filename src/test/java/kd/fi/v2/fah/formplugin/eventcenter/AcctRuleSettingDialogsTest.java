/*
 * Checks the setting dialogs opened from an accounting rule line, reading each dialog's result
 * from the base64 serialized object it returns to its parent. The amount dialog needs a currency
 * and takes currency and rate from the original amount. The other-field dialog keeps quantity,
 * unit and price together. The cash-flow dialog returns the item setting and an empty dimension
 * setting once cleared. The dimension dialog needs distinct dimensions and flattens its rows into
 * one setting.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;

class AcctRuleSettingDialogsTest {
    /**
     * The greedy regex keeps only the last whitespace-free token after returnDataToParent, which
     * is then deserialized. If the marker is absent, replaceAll leaves the whole step text to be
     * deserialized.
     */
    private static <T> T returned(String stepOut) {
        return SerializationUtils.deSerializeFromBase64(stepOut.replaceAll("(?s).*returnDataToParent: (\\S+).*", "$1"));
    }

    @Test
    void amountSetNeedsCurrencyAndTakesCurrencyAndRateFromOriginalAmount() {
        String out = run("amount-set");
        assertTrue(step(out, 1).contains("请按要求填写“本位币币种”。") && !step(out, 1).contains("returnDataToParent"), out);
        assertTrue(step(out, 2).contains("formId=fah_dyn_extfld_set") && step(out, 2).contains("sourcePageField=amount"), out);
        // Picking the original amount fills in its currency and a rate of 1, then locks the rate.
        assertTrue(step(out, 3).contains("model: currency = 币种") && step(out, 3).contains("model: exchangerate = 1"), out);
        assertTrue(step(out, 3).contains("setEnable(false, exchangerate)"), out);
        // The returned array holds ids by field name, a set with three entries and the display
        // text.
        Object[] result = returned(step(out, 4));
        Map<String, Long> ids = (Map<String, Long>) result[0];
        assertEquals(501L, ids.get("amount"));
        assertEquals(3, ((java.util.Set<?>) result[1]).size());
        assertEquals("应付金额", result[2]);
    }

    @Test
    void otherFieldSetKeepsQuantityUnitAndPriceTogetherAndFillsUnitFromQuantity() {
        String out = run("other-field-set");
        assertTrue(step(out, 0).contains("model: id[2] = 602"), out);
        assertTrue(step(out, 1).contains("数量、单价和计量单位必须同时不为空或同时为空。") && !step(out, 1).contains("returnDataToParent"), out);
        assertTrue(step(out, 3).contains("sourcePageField=quantity"), out);
        assertTrue(step(out, 4).contains("model: id[0] = 601") && step(out, 4).contains("model: valueset[1] = 计量单位"), out);
        Object[] result = returned(step(out, 5));
        Map<String, Long> ids = (Map<String, Long>) result[0];
        assertEquals(601L, ids.get("quantity"));
        assertEquals(602L, ids.get("unitprice"));
        assertEquals(3, ((java.util.Set<?>) result[1]).size());
    }

    @Test
    void cashFlowSetReturnsItemSettingAndDropsClearedDimensionSetting() {
        String out = run("fah-cashflow-set");
        assertTrue(step(out, 1).contains("formId=fah_dyn_extfld_set") && step(out, 1).contains("sourcePageField=cashflowitem"), out);
        assertTrue(step(out, 3).contains("formId=fah_asstact_set"), out);
        assertTrue(step(out, 5).contains("model: cashflowitemassgrpdata = \n"), out);
        Object[] result = returned(step(out, 6));
        Map<String, String> data = (Map<String, String>) result[0];
        // A cleared dimension comes back as an empty string rather than a missing key. The item
        // setting is itself a base64 serialized value set with branch 701.
        assertEquals("", data.get("cashflowitemassgrp"));
        assertEquals(701L, ((kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData)
            SerializationUtils.deSerializeFromBase64(data.get("cashflowitem"))).getBranchId());
        assertEquals("已设置", result[1]);
    }

    @Test
    void asstactSetNeedsDistinctDimensionsAndFlattensRowsIntoOneSetting() {
        String out = run("asstact-set");
        assertTrue(step(out, 0).contains("model: asstactid[0] = 0001(91)") && step(out, 0).contains("model: assgrp[0] = 供应商"), out);
        assertTrue(step(out, 2).contains("请选择核算维度。") && !step(out, 2).contains("showForm"), out);
        assertTrue(step(out, 4).contains("核算维度不能重复。") && !step(out, 4).contains("returnDataToParent"), out);
        assertTrue(step(out, 6).contains("sourcePageField=assgrp") && step(out, 6).contains("\"baseEntity\":\"bd_customer\""), out);
        // The dimension setting is read from the dynFldVal token in step 8, up to the next closing
        // brace or whitespace.
        kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData data = SerializationUtils.deSerializeFromBase64(
            step(out, 8).replaceAll("(?s).*dynFldVal=([^}\\s]+).*", "$1"));
        assertTrue(data.isAsstAct());
        assertEquals(801L, data.getBranchId());
        // Both dimension rows end up in one flattened list. The second row keeps asstact id 92 and
        // group seq 1.
        assertEquals(2, data.getFieldValueSetList().size());
        assertEquals(92L, data.getFieldValueSetList().get(1).getAsstActId());
        assertEquals(1, data.getFieldValueSetList().get(1).getGroupSeq());
    }
}
