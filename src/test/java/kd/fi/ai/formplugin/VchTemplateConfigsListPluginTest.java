/*
 * Checks the voucher template list page through two scenarios. The first covers the multilanguage
 * refresh prompt, the org filter column, the bill tree and the grid of the chosen bill's
 * templates. It also checks the message when nothing is selected, export as a download URL, import
 * as an insert under another org, disabling as an update, and opening a new editor. The second
 * builds an event tree with a sub group and saves a select-temp config.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VchTemplateConfigsListPluginTest {
    @Test
    void listShowsOrgTemplatesPerBillAndDisablesExportsImportsSelected() {
        String out = run("vchtemplate-list");
        assertTrue(step(out, 0).contains("form: showConfirm[refreshMultiLang]"), out);
        assertTrue(step(out, 1).contains("filter column org.id: [100000000001=华东公司]"), out);
        assertTrue(step(out, 2).contains("billtree.addNode: 1(单据列表)[FI(财务云)[ap(应付)[ap_finapbill(应付单)], ar(应收)[ar_finarbill(应收单)]]]"), out);
        assertTrue(step(out, 3).contains("sql row: {fvchtypedesc=1}"), out);
        // the bill's enabled templates of the chosen org only: not the disabled VT-002, not org 2's VT-201
        assertTrue(step(out, 4).contains("model: fbillno[0] = VT-001"), out);
        // Asserting that no second row exists proves the grid holds exactly one template.
        assertFalse(step(out, 4).contains("fbillno[1]"), out);
        assertTrue(step(out, 5).contains("form: showMessage: 请选择数据。"), out);
        assertTrue(step(out, 7).contains("form: openUrl: tempfile/download.do"), out);
        assertTrue(step(out, 8).contains("store: inserted ai_vchtemplate {id=100003, number=VT-001") && step(out, 8).contains("createorg=ORG02}"), out);
        assertTrue(step(out, 9).contains("store: updated ai_vchtemplate {id=11") && step(out, 9).contains("enable=0"), out);
        assertTrue(step(out, 10).contains("formId=ai_vchtemplateedit") && step(out, 10).contains("status=NEW"), out);
    }

    @Test
    void eventTreeShowsSubGroupEventAndSelectTempSavesItsConfig() {
        String out = run("vchtemplate-list-event-in-sub-group-select-temp");
        // The event class node sits under the second group, which sits under the first, so the
        // whole nesting is matched as one string.
        assertTrue(step(out, 2).contains("@ai_eventgroup1(外部数据)[@ai_eventgroup2(销售)[@ai_eventclass5(销售出库)]]"), out);
        assertTrue(step(out, 4).contains("store: inserted ai_dapconfig {id=100001, eventclass=5, billentity=ai_eventclass, isselecttemp=true"), out);
    }
}
