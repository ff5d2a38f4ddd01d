/*
 * Tests the event query, event list, event view and failed-dimension screens. The query returns
 * its result Base64-serialized; the returned helper cuts that payload from a step's
 * returnDataToParent line and deserializes it. FilterUtils then turns the returned
 * SimpleQFilterGroupCollection into a SqlBuilder, so the tests can compare its SQL text and
 * parameter list.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterGroupCollection;
import kd.fi.v2.fah.utils.FilterUtils;

class EventScreensTest {

    @Test
    void queryRestoresEarlierValuesSkipsOneValueListAndReturnsFilterGroups() {
        String out = run("event-query");
        // Step 0 restores the earlier values into the rows, such as line status 3 and the amount
        // condition >=100.
        assertTrue(step(out, 0).contains("model: linestatus[0] = 3"), out);
        assertTrue(step(out, 0).contains("model: oriamount[0] = >=100"), out);
        Map<String, Object> returned = returned(step(out, 5));
        // The amount comes back as the text "100," and the SQL below has no amount clause.
        assertEquals("100,", returned.get("oriAmount"));
        SqlBuilder sql = FilterUtils.getSqlBuilder((SimpleQFilterGroupCollection) returned.get("qFilters"));
        // Five groups are joined with AND: the message group ORs a like with an equality, and
        // business line status takes two values.
        assertEquals("(fLineTypeId in (?)) and (fCurrencyId in (?)) and (eventlinedata.fLineStatus = ?)"
            + " and (fmsg like ? or fmsg = ?) and (fBizLineStatus in (?,?))", sql.getSQL());
        // The parameters follow the placeholders in order: line type 1, currency 7, line status 3,
        // the two message values, then business statuses 1 and 3.
        assertEquals("[1, 7, 3, 超时%, 缺少科目, 1, 3]", Arrays.toString(sql.getParams()));
        assertTrue(step(out, 5).contains("form: close"), out);
    }

    @Test
    void queryOfFormalLinesFixesStatusWithoutFilteringOnIt() {
        String out = run("event-query-formal");
        // For formal lines, the status and failure reason of row 0 are locked.
        assertTrue(step(out, 0).contains("form: setEnable(false, row 0, linestatus,failurereason)"), out);
        Map<String, Object> returned = returned(step(out, 3));
        // The status comes back as "2", yet the SQL keeps only the message clause.
        assertEquals("2", returned.get("lineStatus"));
        SqlBuilder sql = FilterUtils.getSqlBuilder((SimpleQFilterGroupCollection) returned.get("qFilters"));
        assertEquals("(fmsg in (?,?))", sql.getSQL());
    }

    @Test
    void eventListDoesNotOpenWithoutLicence() {
        String out = run("event-list");
        assertTrue(step(out, 0).contains("open cancelled: 没有财务+供应链+制造分组中会计事件库应用许可，请联系管理员。"), out);
        // The cancelled open leaves step 1 with no output at all.
        assertEquals("", step(out, 1), out);
    }

    @Test
    void eventViewShowsLinesWithDimensionValuesFiltersFailedOnlyAndPagesBySql() {
        String out = run("event-view");
        assertTrue(step(out, 0).contains("model: eventlineid[2] = 13"), out);
        assertTrue(step(out, 0).contains("model: value[0] = 华北客户") && step(out, 0).contains("model: value[1] = 加急"), out);
        // Step 1 writes nothing to the model.
        assertFalse(step(out, 1).contains("model:"), out);
        // The query passes eventruleid 9 and no query value.
        assertTrue(step(out, 2).contains("customParams={isQueryLineTemp=false, queryValue=null, eventruleid=9}"), out);
        assertTrue(step(out, 3).contains("model: eventlineid[0] = 12") && !step(out, 3).contains("eventlineid[2]"), out);
        assertTrue(step(out, 3).contains("model: value[1] = 普通"), out);
        assertTrue(step(out, 5).contains("model: eventlineid[0] = 13") && !step(out, 5).contains("eventlineid[1]"), out);
        assertTrue(step(out, 7).contains("page fetched by the grid: true"), out);
        assertTrue(step(out, 7).contains("model: eventlineid[0] = 13") && !step(out, 7).contains("eventlineid[1]"), out);
        // Opening the source bill shows ar_finarbill 4001 in view mode in a new main tab.
        assertTrue(step(out, 8).contains("formId=ar_finarbill, status=VIEW, showType=MainNewTabPage, pkId=4001"), out);
        // a new page size goes back to page 1
        assertTrue(step(out, 9).contains("model: eventlineid[0] = 12") && !step(out, 9).contains("eventlineid[1]"), out);
    }

    @Test
    void eventViewShowsTheSubledgerLinesOfTheFocusedLineOnTheirOwnRows() {
        String opened = step(run("event-view-xla"), 0);
        assertTrue(opened.contains("model: xlaentry: row 1 added"), opened);
        assertTrue(opened.contains("model: entry_account[0] = 1122(1122)") && opened.contains("model: dr_local[0] = 50.0000000000")
            && opened.contains("model: entry_account[1] = 6001(6001)") && opened.contains("model: cr_local[1] = 50.0000000000"), opened);
        assertTrue(opened.contains("model: entry_quantity[0] = 计量单位：个； 数量：2.0000000000； 单价：25.0000000000"), opened);
        assertTrue(opened.contains("model: genstatus[0] = 0") && opened.contains("model: xlafailurereason[1] = 科目未启用"), opened);
    }

    /** What the form returned to its parent: a Base64 serialized object. */
    @SuppressWarnings("unchecked")
    static <T> T returned(String stepOut) {
        // The payload runs from the end of this marker to the end of its line, so the step text
        // needs a newline after it; otherwise indexOf returns -1 and substring throws.
        String marker = "form: returnDataToParent: ";
        int at = stepOut.indexOf(marker);
        // Fails with the step text when nothing was returned, before substring could throw.
        assertTrue(at >= 0, stepOut);
        String text = stepOut.substring(at + marker.length(), stepOut.indexOf('\n', at));
        // The cast to T is unchecked, so a wrong type only fails with ClassCastException where the
        // caller uses the result.
        return (T) SerializationUtils.deSerializeFromBase64(text);
    }

    @Test
    void failedEventMarksTheDimensionsItsMessageNames() {
        String out = run("event-failed-dims");
        // The message names the customer dimension, so row 0 gets status 3 with that reason and
        // row 1 stays at 2. The three writes must appear consecutively, in this order.
        assertTrue(step(out, 1).contains("model: bizstatus[0] = 3\nmodel: bizfailurereason[0] = 客户取值失败\nmodel: bizstatus[1] = 2"), out);
    }
}
