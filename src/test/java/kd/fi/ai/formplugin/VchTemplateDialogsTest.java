/*
 * Runs one scenario per template setting dialog and checks each transcript step by step. Several
 * dialogs share one rule: a setting may not reference fields of two different entries, and
 * breaking it shows a tip naming the entries and returns nothing. Most dialogs end by returning
 * JSON to their parent and closing. Each test pins both the refused step and the accepted one.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VchTemplateDialogsTest {

    @Test
    void dcSetRefusesFiltersOnTwoEntriesThenReturnsDirections() {
        String out = run("dc-set");
        // Row 1's filter description is already filled in step 0, so saved filters are loaded when
        // the dialog opens.
        assertTrue(step(out, 0).contains("model: ffilterdescription[1] = 应收金额 < 0"), out);
        assertTrue(step(out, 2).contains("form: showForm: FormShowParameter{formId=ai_condition"), out);
        // Filters on both entry and planentity are refused with a tip that names both entries, and
        // no result is returned.
        assertTrue(step(out, 4).contains("showTipNotification: 设置引用了不同分录（entry、planentity）的字段"), out);
        assertFalse(step(out, 4).contains("returnDataToParent"), out);
        assertTrue(step(out, 6).contains("returnDataToParent: {\"status\":true,\"entryName\":\"entry\""), out);
        // The returned row carries the credit direction 贷 together with its filter e_amount <= 0.
        assertTrue(step(out, 6).contains("贷") && step(out, 6).contains("e_amount <= 0"), out);
        assertTrue(step(out, 6).contains("form: close"), out);
    }

    @Test
    void voucherGroupSetLimitsTypesToOrgChecksFilterAndReturnsAllNames() {
        String out = run("vchgroup-set");
        // The voucher group F7 is limited to types created by org 100 before any row is shown.
        assertTrue(step(out, 0).contains("form: fvchgroupid.setQFilter(createorg = 100)"), out);
        assertTrue(step(out, 0).contains("model: ffilterdescription[0] = 结算组织.编码 = 'ORG01'"), out);
        assertTrue(step(out, 5).contains("showTipNotification: 设置引用了不同分录（entry、planentity）的字段"), out);
        // Emptying row 1's filter writes an empty description, seen as the key followed directly
        // by a newline.
        assertTrue(step(out, 6).contains("model: ffilterdescription[1] = \n"), out);
        // The result holds both SHOU and Receipt, so every group is returned and not only the
        // first.
        assertTrue(step(out, 7).contains("SHOU") && step(out, 7).contains("Receipt"), out);
        assertTrue(step(out, 7).contains("form: close"), out);
    }

    @Test
    void measureUnitOffersUnitFieldsAndKeepsToTheRowsEntry() {
        String out = run("measure-unit");
        // Only unit fields are offered, each prefixed by its entry, and they come from both
        // billentry and otherentry.
        assertTrue(step(out, 0).contains("setComboItems([unit=billentry.计量单位, baseunit=billentry.基本单位, o_unit=otherentry.其他单位])"), out);
        assertTrue(step(out, 0).contains("model: measureunit = PCS(5)"), out);
        assertTrue(step(out, 1).contains("form: setVisible(true, mappingpanel)"), out);
        // The tip names billentry as the entry already used by the row's other settings.
        assertTrue(step(out, 3).contains("showTipNotification: 本行其他设置引用了分录（billentry）的字段"), out);
        assertTrue(step(out, 5).contains("\"entryName\":\"billentry\""), out);
        assertTrue(step(out, 5).contains("billentry.基本单位"), out);
    }

    @Test
    void creatorShowsHeadFieldTreeClearsEmptiedExpressionAndReturnsFixedUser() {
        String out = run("creator");
        assertTrue(step(out, 0).contains("model: fieldexpdesc = 创建人"), out);
        assertTrue(step(out, 1).contains("formId=ai_formula"), out);
        // The creator tree holds only head fields: auditor.name is offered and the entry field
        // e_amount is not.
        assertTrue(step(out, 1).contains("\"id\":\"auditor.name\""), out);
        assertFalse(step(out, 1).contains("e_amount"), out);
        // Clearing the expression text writes an empty fieldexp.
        assertTrue(step(out, 3).contains("model: fieldexp = \n"), out);
        // A chosen user returns sourcetype fix, its id 7 as constid, and its number and name as
        // the description.
        assertTrue(step(out, 6).contains("returnDataToParent: {\"sourcetype\":\"fix\",\"constid\":7,\"description\":\"U007 张三\"}"), out);
    }

    @Test
    void entryTypeAsksForAccountTableThenListsOrgsAccountsAndSavesFilter() {
        String out = run("entry-type");
        assertTrue(step(out, 0).contains("model: acctorg = ORG01(100)"), out);
        // Opening the account F7 before an account table is chosen is cancelled with a tip asking
        // for one.
        assertTrue(step(out, 2).contains("f7 cancelled") && step(out, 2).contains("请选择科目表。"), out);
        // The account F7 filters on the chosen table and on org 100, leaving only account 501.
        assertTrue(step(out, 4).contains("f7 bd_accountview filters: [accounttable = 1, createorg = 100]"), out);
        assertTrue(step(out, 4).contains("f7 rows: [501]"), out);
        assertTrue(step(out, 6).contains("showForm: FormShowParameter{formId=ai_vchacctfilter"), out);
        // The saved entry type stores the account filter description, here accounts whose number
        // starts with 1122.
        assertTrue(step(out, 9).contains("store: inserted ai_vchentrytype") && step(out, 9).contains("facctfilterdesc=科目编码以1122开头"), out);
    }

    @Test
    void cashflowListsValidItemsClearsEmptiedFilterAndKeepsSupplementaryItems() {
        String out = run("cashflow-set");
        assertTrue(step(out, 1).contains("f7 rows: [31, 33]"), out);
        assertTrue(step(out, 6).contains("showTipNotification: 设置引用了不同分录（entry、planentity）的字段"), out);
        // Emptying row 1's filter sets ffilter to null rather than to an empty string.
        assertTrue(step(out, 7).contains("model: ffilter[1] = null"), out);
        // The chosen items come back as one string joined by a slash, each given as number
        // followed by name.
        assertTrue(step(out, 8).contains("CI01经营活动_销售商品收到的现金/CI03经营活动_收到的其他现金"), out);
        // The supplementary item S01 is returned alongside the main items.
        assertTrue(step(out, 8).contains("S01补充项") && step(out, 8).contains("form: close"), out);
    }

    @Test
    void asstSetPicksOrgsDataLoadsMissingNumberAndReturnsItems() {
        String out = run("asst-set");
        assertTrue(step(out, 2).contains("billFormId=bd_customer, filters=[createorg = 100]"), out);
        // Step 3 must not write to the model; the missing number and name are filled only in step
        // 4.
        assertFalse(step(out, 3).contains("model:"), out);
        assertTrue(step(out, 4).contains("model: asstnumber[1] = C002") && step(out, 4).contains("model: asst[1] = 客户乙"), out);
        assertTrue(step(out, 7).contains("showTipNotification: 设置引用了不同分录（entry、planentity）的字段"), out);
        // The returned items hold asstid "302" as a string inside nested JSON, so its quotes are
        // escaped.
        assertTrue(step(out, 9).contains("\\\"asstid\\\":\\\"302\\\""), out);
    }

    @Test
    void formulaFilterSetOffersDateFieldsRefusesMixedEntriesAndReturnsRows() {
        String out = run("formula-filter-set");
        assertTrue(step(out, 0).contains("model: fieldexpdesc[0] = 到期日"), out);
        // The formula picker opens on dateBody and offers no amount field such as e_amount.
        assertTrue(step(out, 1).contains("formId=ai_formula") && step(out, 1).contains("srcMainEntityType=dateBody"), out);
        assertFalse(step(out, 1).contains("e_amount"), out);
        assertTrue(step(out, 6).contains("showTipNotification: 设置引用了不同分录（entry、planentity）的字段"), out);
        // The returned filter keeps planentity as its entry and pairs p_duedate with 业务日期.
        assertTrue(step(out, 8).contains("\"entryName\":\"planentity\"") && step(out, 8).contains("p_duedate;业务日期"), out);
    }

    @Test
    void eventFieldSelectorListsEventFieldsAndReturnsOnlyALeaf() {
        String out = run("event-field-selector");
        // Each event node shows its number and name, with the event's fields as its children.
        assertTrue(step(out, 0).contains("addNode: EV_SALE(销售事件)[billno(单据编号), amount(金额)]"), out);
        // Confirming with no selection, and in step 3 with a non-leaf node, shows the same
        // message; only the leaf amount is returned in step 5.
        assertTrue(step(out, 1).contains("showMessage: 请选择一个字段。"), out);
        assertTrue(step(out, 3).contains("showMessage: 请选择一个字段。"), out);
        assertTrue(step(out, 5).contains("returnDataToParent: amount") && step(out, 5).contains("form: close"), out);
    }

    @Test
    void expressionTranslatesFieldsFromTreeAndRefusesAnotherEntrysField() {
        String out = run("expression");
        assertTrue(step(out, 0).contains("model: fdescription = {单据编号}"), out);
        assertTrue(step(out, 1).contains("model: ftranexpr = {单据编号}{到期日}"), out);
        // Adding a planentity field after an entry field is refused, and the tip names both
        // entries.
        assertTrue(step(out, 2).contains("showTipNotification: 本行其他设置引用了分录（entry）的字段，与本设置引用的分录（planentity）不同"), out);
        // Operators typed between fields are kept, which gives {单据编号}+{应收金额}.
        assertTrue(step(out, 5).contains("model: ftranexpr = {单据编号}+{应收金额}"), out);
        assertTrue(step(out, 6).contains("formId=bos_funcsetting"), out);
        assertTrue(step(out, 7).contains("\"entryName\":\"entry\"") && step(out, 7).contains("form: close"), out);
    }

    @Test
    void formulaChecksSyntaxBeforeReturningTheTranslatedFormula() {
        String out = run("formula");
        assertTrue(step(out, 0).contains("model: ftranexpr = 计划金额"), out);
        // Choosing a field stores its key in fexpression and its caption in ftranexpr.
        assertTrue(step(out, 2).contains("model: fexpression = e_amount") && step(out, 2).contains("model: ftranexpr = 应收金额"), out);
        // The incomplete e_amount* is refused with an error quoting the syntax problem, and
        // nothing is returned.
        assertTrue(step(out, 4).contains("showErrorNotification: 表达式有语法错误：“表达式不完整：e_amount*”。"), out);
        assertFalse(step(out, 4).contains("returnDataToParent"), out);
        assertTrue(step(out, 7).contains("\"entryName\":\"entry\"") && step(out, 7).contains("含税应收金额"), out);
    }

    @Test
    void conditionBuildsFieldTreeOnTabSearchesItAndReturnsFilterDescription() {
        String out = run("condition");
        assertTrue(step(out, 0).contains("ffiltergrid.setFilterColumns([id, billno, entry.id, e_amount, planentity.id, p_duedate])"), out);
        assertTrue(step(out, 1).contains("model: ftranexpr = 单据编号 != null"), out);
        assertTrue(step(out, 2).contains("addNodes: [p_duedate(到期日)]"), out);
        // A found node is placed under its entry and bill nodes, whose captions here are their
        // keys.
        assertTrue(step(out, 3).contains("updateNode: ar_finarbill(ar_finarbill)[planentity(planentity)[p_duedate(到期日)]]"), out);
        assertTrue(step(out, 7).contains("showTipNotification: 设置引用了不同分录（entry、planentity）的字段"), out);
        // The returned description spells the operator out in words, as 应收金额 大于 0.
        assertTrue(step(out, 9).contains("\\\"exprTran\\\":\\\"应收金额 大于 0\\\"") && step(out, 9).contains("form: close"), out);
    }

    @Test
    void eventConditionNumbersUnnamedEventAndReturnsConditionWithFilter() {
        String out = run("event-condition");
        // An event condition offers only the event's own fields as filter columns.
        assertTrue(step(out, 0).contains("ffiltergrid.setFilterColumns([billno, amount])"), out);
        assertTrue(step(out, 0).contains("addNode: 001(销售事件)[billno(单据编号), amount(金额)]"), out);
        // Typed text goes to fexpression as it stands, even while it is incomplete, such as
        // amount>.
        assertTrue(step(out, 2).contains("model: fexpression = amount>"), out);
        // Two conditions are joined with 且 in the translated description.
        assertTrue(step(out, 5).contains("\"exprTran\":\"单据编号 包含 'SO'且金额 > 100\""), out);
        assertTrue(step(out, 5).contains("form: close"), out);
    }

    @Test
    void eventConditionRefusesMalformedExpressionAndStaysOpen() {
        String out = run("event-condition-syntax");
        assertTrue(step(out, 2).contains("form: showErrorNotification: 表达式有语法错误：“"), out);
        // After a syntax error the dialog neither returns nor closes; step 4 shows that a
        // well-formed expression is then accepted.
        assertFalse(step(out, 2).contains("returnDataToParent") || step(out, 2).contains("form: close"), out);
        assertTrue(step(out, 4).contains("\"exprTran\":\"付款金额 >= (5000)\"") && step(out, 4).contains("form: close"), out);
    }

    @Test
    void asstItemWithoutFixedValuesOpensAsstSetWithEmptySetting() {
        String out = run("vchasst-nofixed");
        // Without fixed values the assist set dialog receives an empty items array.
        assertTrue(step(out, 2).contains("formId=ai_asstset") && step(out, 2).contains("asstJson0={\"items\":[]}"), out);
    }

    @Test
    void asstAllowsOneValueSourceOffersMappingFieldsAndReturnsRowsEntry() {
        String out = run("asst");
        // Choosing two value sources for 部门 is refused with a message, and nothing is returned.
        assertTrue(step(out, 5).contains("showMessage: 核算维度“部门”只能选择一项取值来源。"), out);
        assertFalse(step(out, 5).contains("returnDataToParent"), out);
        assertTrue(step(out, 8).contains("mappingtype.setComboItems([601=业务部门])"), out);
        // The assist set dialog opens with the row's assist type 10 and index 1.
        assertTrue(step(out, 12).contains("formId=ai_asstset") && step(out, 12).contains("assttype=10, index=1"), out);
        assertTrue(step(out, 13).contains("model: asstexpdesc[1] = 研发部"), out);
        assertTrue(step(out, 14).contains("{\"status\":true,\"entryName\":\"entry\"") && step(out, 14).contains("客户/部门"), out);
        assertTrue(step(out, 14).contains("\\\"parentIds\\\":60"), out);
    }

    @Test
    void asstNewRowWithUntouchedTextsChecksMappingSourceThenReturnsTheItem() {
        String out = run("asst-newrow");
        // A new row with no mapping source chosen is refused with a message asking for one.
        assertTrue(step(out, 6).contains("showMessage: 业财映射数据来源取值为空，请选择一项取值方式。"), out);
        assertTrue(step(out, 8).contains("{\\\"itemClass\\\":\\\"10\\\",\\\"itemName\\\":\\\"部门\\\""), out);
        assertTrue(step(out, 8).contains("\\\"flexMappingid\\\":70"), out);
    }

    @Test
    void mainAsstRequiresOneFactorSourceAndTakesExpressionFromFormula() {
        String out = run("main-asst");
        // A main assist with no factor source is refused, since exactly one is required.
        assertTrue(step(out, 2).contains("showMessage: 核算维度影响因素不可为空，请只选择一项取值方式。"), out);
        assertTrue(step(out, 6).contains("formId=ai_formula"), out);
        // The formula result is shown as the caption path 客户.ID, while step 8 stores exp as
        // customer.id.
        assertTrue(step(out, 7).contains("model: asstfieldexpdesc[0] = 客户.ID"), out);
        assertTrue(step(out, 8).contains("\\\"exp\\\":\\\"customer.id\\\"") && step(out, 8).contains("form: close"), out);
    }
}
