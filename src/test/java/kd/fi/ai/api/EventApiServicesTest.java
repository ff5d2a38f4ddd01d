/*
 * Runs the external-data API scenarios through the host runner and checks, for each numbered
 * action, the printed messages, API results, store writes, queue sends and SQL rows. Each test
 * reruns its scenario from the start. step(out, n) takes the block after the n-th "== " header, so
 * the assertions depend on the order of the actions in the scenario file. The whole output is
 * passed as the failure message.
 */
package kd.fi.ai.api;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EventApiServicesTest {
    @Test
    void disableExpiresOnlyFreeUnvouchedDataAndClearsItsLeftovers() {
        String out = run("disable-event-api");
        assertTrue(step(out, 1).contains("message=外部数据编码不能为空。"), out);
        // A number that already has a voucher is refused, and the next assertion requires that
        // nothing was written for it.
        assertTrue(step(out, 2).contains("message=编码为“SO-3”的外部数据已生成凭证，不能失效。"), out);
        assertFalse(step(out, 2).contains("store:"), out);
        assertTrue(step(out, 3).contains("data=失效成功"), out);
        // A successful expiry sets status 2 on SO-1 and deletes its leftover block row 51 and
        // entry row 41.
        assertTrue(step(out, 3).contains("store: updated ai_event {id=11, number=SO-1, eventclass=OLD_SALE, status=2"), out);
        assertTrue(step(out, 3).contains("store: deleted ai_eventblock 51"), out);
        assertTrue(step(out, 3).contains("store: deleted ai_event_en 41"), out);
        assertTrue(step(out, 4).contains("message=不存在可失效的外部数据。"), out);
        // PAY-1 is refused while it is being processed, so action 7 still shows it as C, while
        // PAY-2, expired in action 6, shows E.
        assertTrue(step(out, 5).contains("message=编码为“PAY-1”的外部数据正在进行生成凭证或重新导入等操作"), out);
        assertTrue(step(out, 6).contains("store: updated ai_event {id=15, number=PAY-2, eventclass=NEW_PAY, status=2"), out);
        // For a new model, the model table fah_e_NEW_PAY is updated as well, and its line rows are
        // kept.
        assertTrue(step(out, 6).contains("store: updated fah_e_NEW_PAY {id=15, number=PAY-2, lines=[{amount=200, id=100001, seq=1}]}"), out);
        assertTrue(step(out, 7).contains("sql row: {fbillno=PAY-1, fbillstatus=C}\nsql row: {fbillno=PAY-2, fbillstatus=E}"), out);
    }

    @Test
    void disableOfNewModelLeavesTheSkippedNumberInTheModelTable() {
        // The same scenario runs again; actions 8 and 9 show PAY-4 expired while PAY-3 stays C in
        // the model table.
        String out = run("disable-event-api");
        assertTrue(step(out, 8).contains("store: updated ai_event {id=17, number=PAY-4, eventclass=NEW_PAY, status=2"), out);
        assertTrue(step(out, 9).contains("sql row: {fbillno=PAY-3, fbillstatus=C}\nsql row: {fbillno=PAY-4, fbillstatus=E}"), out);
    }

    @Test
    void queryVoucherReturnsMainBookVoucherNumbersPerSourceBill() {
        String out = run("query-voucher-api");
        assertTrue(step(out, 1).contains("message=单据类型不能为空。"), out);
        // The data is a list with one map per source bill id, each mapping that id to its
        // main-book voucher number.
        assertTrue(step(out, 2).contains("api result: ApiResult{success=true, errorCode=0, data=[{7001=记-0001}, {7002=记-0002}]}"), out);
        assertTrue(step(out, 3).contains("data=未查询到相关数据。"), out);
    }

    @Test
    void appendChecksOldModelFormatsAndAppendsCheckedRowsOfNewModel() {
        String out = run("append-event-api");
        assertTrue(step(out, 1).contains("message=分录数据不能为空。"), out);
        assertTrue(step(out, 2).contains("不为未提交类型外部数据，不能追加数据。"), out);
        assertTrue(step(out, 3).contains("message=请填写必录字段“qty”的值。"), out);
        assertTrue(step(out, 4).contains("message=第“1”条数据的“qty”字段数据格式有误。"), out);
        // Appending to old-model data queues voucher building for its id 11 on
        // fi/fi.ai.buildvoucher.
        assertTrue(step(out, 5).contains("mq: fi/fi.ai.buildvoucher <- {\"billtype\":\"ai_event\",\"ids\":[11]}"), out);
        assertTrue(step(out, 5).contains("store: updated ai_event {id=11, number=SO-1, eventclass=OLD_SALE, status=1, org=100, paging=0}"), out);
        assertTrue(step(out, 6).contains("message=不存在编码为“foo”的分录标识。"), out);
        // After the append, the stored lines carry seq 1 to 3 in order, each with a new id.
        assertTrue(step(out, 7).contains("lines=[{amount=100, id=100003, seq=1}, {amount=10, supplier=301, id=100004, seq=2}, {amount=5, id=100005, seq=3}]"), out);
        // Row errors are joined with ';' and each names row 4; the next assertion requires that
        // nothing was stored.
        assertTrue(step(out, 8).contains("第4行分录“lines”的必录字段“amount”没有值。;第4行分录“lines”的字段“supplier”的值“S99”不存在。;"), out);
        assertFalse(step(out, 8).contains("store:"), out);
        // A format error on new-model data fails the call, sets status 3, records the message in
        // ai_event_errmsg, and sends nothing to the queue.
        assertTrue(step(out, 9).contains("success=false"), out);
        assertTrue(step(out, 9).contains("store: updated ai_event {id=15, number=PAY-2, eventclass=NEW_PAY, status=3"), out);
        assertTrue(step(out, 9).contains("store: inserted ai_event_errmsg {id=100009, eventid=15, modelnumber=NEW_PAY, datanumber=PAY-2, msg=第2行分录“lines”的字段“amount”数据格式有误。}"), out);
        assertFalse(step(out, 9).contains("mq:"), out);
    }

    @Test
    void committedAppendGeneratesTheEventsVoucherThroughTheQueue() {
        // In this scenario the queued build runs, so action 2 inserts a gl_voucher row and an
        // ai_daptracker row, while action 3's block shows only the send.
        String out = run("append-event-generates");
        assertTrue(step(out, 1).contains("message=分录数据不能为空。"), out);
        assertFalse(step(out, 1).contains("mq:"), out);
        assertTrue(step(out, 2).contains("store: inserted gl_voucher {org=100, book=7, period=202401, vouchertype=3"), out);
        assertTrue(step(out, 2).contains("{account=6001, entrydc=-1, edescription=外部销售收入, debitlocal=0, creditlocal=113"), out);
        assertTrue(step(out, 2).contains("store: inserted ai_daptracker {billtype=ai_event, sourcebillid=11, sourcebillno=SO-1, book=7, vchtemplateid=44"), out);
        assertTrue(step(out, 3).contains("mq: fi/fi.ai.buildvoucher <- {\"billtype\":\"ai_event\",\"ids\":[12]}"), out);
        assertFalse(step(out, 3).contains("gl_voucher"), out);
    }
}
