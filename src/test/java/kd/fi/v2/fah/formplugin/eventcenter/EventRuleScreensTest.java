/*
 * Covers the event rule screens: external source systems, relation plugins and relation settings,
 * constant values, pre-calculated and dynamic fields, registered source bills, the bill field
 * tree, reference fields, value sets, mapping sets, and the event generation rule list and edit
 * form. Each test runs one scenario and asserts on the text of chosen steps, matching notices,
 * model writes, forms shown and store writes. Several tests also cut the Base64 payload that
 * follows dynFldVal= out of a step. They decode it with SerializationUtils and check the model
 * objects directly.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EventRuleScreensTest {
    @Test
    void evSourceLocksNumberAndRefusesDuplicate() {
        String out = run("ev-source-edit");
        assertTrue(step(out, 0).contains("form: setEnable(false, number)"), out);
        // Step 2 repeats an existing code, so the duplicate message and the cancelled save appear
        // in the same step.
        assertTrue(step(out, 2).contains("该外部系统编码已存在") && step(out, 2).contains("operation save: cancelled"), out);
        assertTrue(step(out, 4).contains("store: updated fah_evt_source {id=2, number=MES2"), out);
    }

    @Test
    void relationPluginReturnsEditedPluginAsJson() {
        String out = run("evt-relation-plugin-set");
        assertTrue(step(out, 0).contains("model: plugin = kd.fi.demo.OldRelation"), out);
        // The returned JSON lists description before plugin, and plugin holds the edited class,
        // not the OldRelation value loaded in step 0.
        assertTrue(step(out, 3).contains("returnDataToParent: {\"description\":\"采购关联销售\",\"plugin\":\"kd.fi.demo.PurToSaleRelation\"}"), out);
    }

    @Test
    void constantValueOfBaseDataClosesEmptyThenReturnsPickedRecord() {
        String out = run("constant-value");
        // Step 2 closes with nothing picked, so no data goes back to the parent.
        assertTrue(step(out, 2).contains("form: close") && !step(out, 2).contains("returnDataToParent"), out);
        // The F7 picker leaves out the bd_customer_ext number and offers only row 1.
        assertTrue(step(out, 3).contains("number not in [bd_customer_ext]") && step(out, 3).contains("f7 rows: [1]"), out);
        // The returned value holds the picked id 21 and the base data entity, plus a name made of
        // the type name, a full-width colon and the record name.
        assertTrue(step(out, 5).contains("returnDataToParent: {\"dataType\":\"BaseProp\",\"value\":21,\"baseProp\":\"bd_customer\",\"name\":\"客户：ABC公司\"}"), out);
        // the pick changes the page's own type, not the form's shared one
        assertTrue(((kd.bos.entity.property.ItemClassTypeProp) kd.bos.standin.Store.get().typeOf("fah_constant_value")
            .getProperty("itemclasstypefield")).getBaseEntityIds().isEmpty(), out);
    }

    @Test
    void constantValueOfAChosenBaseDataReturnsThePickedRecordsName() {
        String out = run("constant-value-supplier");
        // Choosing the supplier type filters the bd_supplier F7, which offers rows 31 and 32; step
        // 4 returns row 31 with the supplier's name.
        assertTrue(step(out, 3).contains("f7 bd_supplier filters") && step(out, 3).contains("f7 rows: [31, 32]"), out);
        assertTrue(step(out, 4).contains("\"value\":31,\"baseProp\":\"bd_supplier\",\"name\":\"供应商：恒通物流\""), out);
    }

    @Test
    void relationSetChecksRowsFiltersRulesAndReturnsRelations() {
        String out = run("evt-relation-set");
        // Step 1 fills the first line type row with LT01.
        assertTrue(step(out, 1).contains("linetype[0] = LT01"), out);
        // Step 2 confirms with a row whose relation is empty; the message counts rows from 1.
        assertTrue(step(out, 2).contains("第1行数据的关联事件规则，关联关系为空。"), out);
        // The event rule F7 offers only rule 1700000000102, and the picked rule's bill type is
        // written to billtype[0] as number(id).
        assertTrue(step(out, 3).contains("f7 rows: [1700000000102]") && step(out, 3).contains("billtype[0] = im_purinbill(31)"), out);
        assertTrue(step(out, 5).contains("showForm: FormShowParameter{formId=fah_evt_relationpluginset"), out);
        // In the result, relationType is a quoted string ("3"), while eventRule and lineType are
        // plain numbers.
        assertTrue(step(out, 7).contains("\"eventRule\":1700000000102,\"lineType\":1700000000001,\"relationType\":\"3\""), out);
        assertTrue(step(out, 7).contains("form: close"), out);
    }

    @Test
    void preCalculateFieldOpensConfiguredValueFormOrTellsItIsMissing() {
        String out = run("precalc-field");
        // Step 2 opens fah_dyn_extfld_set for the field and passes the source bill along; step 3
        // writes the value that form returned into expression.
        assertTrue(step(out, 2).contains("showForm: FormShowParameter{formId=fah_dyn_extfld_set") && step(out, 2).contains("sourceBill=im_purinbill"), out);
        assertTrue(step(out, 3).contains("model: expression = 金额"), out);
        // This scenario is run inline, and its step 2 gives the missing-configuration tip.
        assertTrue(step(run("precalc-field-nocfg"), 2).contains("showTipNotification: 字段未配置动态字段取值配置。"));
    }

    @Test
    void relationFieldSetAsksBillAndEntryFirstThenReturnsMapping() {
        String out = run("evt-relation-fieldset");
        // Step 0 defaults sourceentry to billentry.
        assertTrue(step(out, 0).contains("model: sourceentry = billentry"), out);
        // Steps 1 and 3 show the order the form enforces: the bill type is asked for first, then
        // the entry, each with its own tip until the earlier choice is made.
        assertTrue(step(out, 1).contains("请先选择关联单据类型。"), out);
        assertTrue(step(out, 2).contains("f7 rows: [im_purinbill, sm_salorder]"), out);
        assertTrue(step(out, 3).contains("请先选择关联单据体。"), out);
        assertTrue(step(out, 5).contains("\"entityType\":\"sm_salorder\",\"entryNumber\":\"billentry\""), out);
        // The final mapping JSON keys appear in the order sourceBill, sourceEntry, targetBill,
        // targetEntry, targetField.
        assertTrue(step(out, 7).contains("returnDataToParent: {\"sourceBill\":\"im_purinbill\",\"sourceEntry\":\"billentry\",\"targetBill\":\"sm_salorder\",\"targetEntry\":\"billentry\",\"targetField\":\"lot\"}"), out);
    }

    @Test
    void regBillBuildsFieldCombosFromChosenBillAndSavesBehindLicenceTip() {
        String out = run("regbill-edit");
        // Step 1 builds no combo items, because no source bill is chosen yet.
        assertTrue(!step(out, 1).contains("setComboItems"), out);
        String pick = step(out, 2);
        // Combo items read key=caption; the org, date and status combos come from the chosen
        // bill's fields, and the bill's writeback plugin is set in the same step.
        assertTrue(pick.contains("srcbillorgfield.setComboItems([org=库存组织])"), out);
        assertTrue(pick.contains("srcbilldatefieldnum.setComboItems([biztime=业务日期, auditdate=审核日期])"), out);
        assertTrue(pick.contains("srcbillstatusfield.setComboItems([billstatus=单据状态, ispaid=已付款])"), out);
        assertTrue(pick.contains("model: writebackplugin = kd.fi.ai.dap.PurInWriteBack"), out);
        // Step 4 picks a status field, so its values become a two-value combo keyed 1 and 0.
        assertTrue(step(out, 4).contains("srcbillstatusval.setComboItems([1=是, 0=否])"), out);
        // The licence tip and the insert share step 8, so the tip does not stop the save.
        assertTrue(step(out, 8).contains("没有会计事件库模块许可") && step(out, 8).contains("store: inserted fah_regbill"), out);
        // the date and status values are fields of the key field entry, as the list reads them
        assertTrue(step(out, 8).contains("keyfieldentry=[{seq=1, srcbillstatusval=1, srcbilldatefieldnum=biztime"), out);
    }

    @Test
    void regBillListDisablesFreeBillsAtOnceAndAsksForBillsWithRules() {
        String out = run("regbill-list");
        // Step 1 writes nothing to the store.
        assertTrue(!step(out, 1).contains("store:"), out);
        String disable = step(out, 3);
        // In step 3, one bill is reported as already disabled, and id 2 is updated at once. Id 1
        // is not written there; instead its event or dispatch rules trigger a confirmation
        // question.
        assertTrue(disable.contains("来源单据“财务应收单”已为禁用状态。"), out);
        assertTrue(disable.contains("store: updated fah_regbill {id=2") && !disable.contains("fah_regbill {id=1"), out);
        assertTrue(disable.contains("来源单据“采购入库单”已创建事件规则或事件分流规则，确认禁用？"), out);
        // Confirming in step 4 is what stores id 1 with enable=0.
        assertTrue(step(out, 4).contains("store: updated fah_regbill {id=1, srcbilltype=im_purinbill, enable=0"), out);
        // The list shows captions, not field keys, for the org and status fields.
        assertTrue(step(out, 5).contains("srcbillorgfield=库存组织, srcbillstatusfield=单据状态"), out);
    }

    @Test
    void billFieldTreeLoadsLevelsRefusesNonFieldAndReturnsPickedPath() {
        String out = run("bill-field-tree");
        // The root lists the header node and then each entry; node text is key(caption).
        assertTrue(step(out, 1).contains("addNodes: [headField(单据头), billentry(billentry)]"), out);
        // Expanding material in step 3 loads its child fields under dotted keys.
        assertTrue(step(out, 3).contains("addNodes: [material.number(编码), material.name(名称), material.group(物料分组)]"), out);
        // Picking a node that is not a field gives a tip and returns nothing.
        assertTrue(step(out, 4).contains("请选择一个具体字段。") && !step(out, 4).contains("returnDataToParent"), out);
        // The returned pair holds the field key and a display path built from the entry key and
        // the captions of material and name.
        assertTrue(step(out, 6).contains("returnDataToParent: [material.name, billentry.物料.名称]"), out);
        // Step 7 shows the nested tree after a further level loads: material.group carries its own
        // number node beneath it.
        assertTrue(step(out, 7).contains("billentry(billentry)[material(物料)[material.number(编码), material.group(物料分组)[material.group.number(编码)]]]"), out);
    }

    @Test
    void referenceFieldsCheckRowsKeepUsedFieldAndReturnRowsWithNewIds() {
        String out = run("reference-field");
        // Step 0 loads the stored row with custom value 单价.
        assertTrue(step(out, 0).contains("customvalue[0] = 单价"), out);
        // Both missing values of row 2 are named in one message.
        assertTrue(step(out, 2).contains("第2行数据的字段名称不能为空，自定义取值不能为空。"), out);
        // Editing a custom value opens ai_formula with a GetFieldValue function type.
        assertTrue(step(out, 4).contains("formId=ai_formula") && step(out, 4).contains("FunctionType Id=\"GetFieldValue\""), out);
        // Deleting a field that an accounting rule uses is refused, and the message names the
        // rule's number and name.
        assertTrue(step(out, 7).contains("参考字段已被核算规则：AR001 采购入库核算 引用，不能删除。"), out);
        String ok = step(out, 8);
        // The existing row keeps id 5001 and value-set id 7001, while the new row 2 has a
        // customValue that is a JSON string nested in JSON, which is why its quotes are escaped.
        assertTrue(ok.contains("\"id\":5001,\"dynExtFldValSetId\":7001,\"seq\":1"), out);
        assertTrue(ok.contains("\"seq\":2,\"fieldName\":\"批次\",\"customValue\":\"{\\\"expression\\\":\\\"billentry.lot\\\""), out);
    }

    @Test
    void dynamicFieldConfigNeedsPageListsItsFieldsWarnsOfSameFieldAndSaves() {
        String out = run("dynextfld-config");
        // Step 0 fills the function description list, where index 6 is the custom rule, and hides
        // the custom panel.
        assertTrue(step(out, 0).contains("func_desc[6] = 自定义规则") && step(out, 0).contains("setVisible(false, custpanel)"), out);
        // With no page chosen, step 1 asks for one and writes no argument rows.
        assertTrue(step(out, 1).contains("请选择所属页面。") && !step(out, 1).contains("argentry"), out);
        // Source field combo keys are field paths; for entry fields the caption is the entry key
        // plus the field caption, such as entryentity.科目.
        assertTrue(step(out, 2).contains("sourcefield.setComboItems([number=number, name=name,")
            && step(out, 2).contains("entryentity.account=entryentity.科目"), out);
        // A second config on the same page and field is warned about, but the number is still set
        // to account.
        assertTrue(step(out, 3).contains("已存在相同【来源界面-来源字段】的配置") && step(out, 3).contains("model: number = account"), out);
        assertTrue(step(out, 6).contains("arg_datatype[0] = 1"), out);
        // Choosing the custom rule in step 7 shows the custom panel again.
        assertTrue(step(out, 7).contains("setVisible(true, custpanel)"), out);
        assertTrue(step(out, 8).contains("store: inserted fah_dyn_extfld_cfg {id=100001"), out);
    }

    @Test
    void valueSetReturnsItsBranchesWithConditionsSkippingEmptyRows() {
        String out = run("dynfld-valset");
        // Step 2 opens the detail form for the amount field.
        assertTrue(step(out, 2).contains("formId=fah_dyn_extfld_setdetail") && step(out, 2).contains("sourcePageField=amount"), out);
        // The condition description shows captions, while the stored expression checked below uses
        // the field key billentry.qty.
        assertTrue(step(out, 5).contains("ffilterdescription[0] = 数量 > 0"), out);
        String ok = step(out, 7);
        assertTrue(ok.contains("dynFldDesc=金额"), out);
        // The Base64 payload starts 10 characters after the index of dynFldVal=, which is the
        // length of that marker, and runs up to the next closing brace.
        String base64 = ok.substring(ok.indexOf("dynFldVal=") + 10, ok.indexOf('}', ok.indexOf("dynFldVal=")));
        kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData data =
            kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(base64);
        // The result is multi-branch with branch id 7101 and a single value set, so the empty rows
        // were left out.
        assertTrue(data.isMultiBranch() && data.getBranchId() == 7101L && data.getFieldValueSetList().size() == 1, out);
        assertTrue("billentry.amount".equals(data.getFieldValueSetList().get(0).getTextValue()), out);
        assertTrue(data.getFieldValueSetList().get(0).getExpressionValue().contains("billentry.qty > 0"), out);
    }

    @Test
    void savingNewMultiBranchValueSetGivesAllBranchRowsTheFirstBranchId() {
        String out = run("dynfld-valset-save-new-branches");
        // Both rows of a new multi-branch set share branch id 901, the id of the first row, while
        // the second row keeps 902 as its own id.
        assertTrue(step(out, 1).contains("store: inserted fah_dyn_extfld_val {id=901, branchid=901,"), out);
        assertTrue(step(out, 1).contains("store: inserted fah_dyn_extfld_val {id=902, branchid=901,"), out);
    }

    @Test
    void mappingSetListsGroupParamsChecksThemAndReturnsHowEachIsFilled() {
        String out = run("dynfld-mapping");
        // Step 1 confirms with no mapping group chosen.
        assertTrue(step(out, 1).contains("请选择映射关系分组。"), out);
        // The params are listed for group 11 under parent 1000001.
        assertTrue(step(out, 2).contains("filters: [id in [11] and (parent = 1000001)]"), out);
        assertTrue(step(out, 2).contains("mappingparamnumber[2] = supplier") && step(out, 2).contains("mappingtarget = 科目,科目"), out);
        // A row with neither a field value nor a reference field is refused.
        assertTrue(step(out, 3).contains("取字段值和参考字段不能都为空"), out);
        // Step 5 opens value picking for a base data param and passes bd_material along with the
        // BasedataProp class name.
        assertTrue(step(out, 5).contains("\"basePropType\":\"bd_material\"") && step(out, 5).contains("kd.bos.entity.property.BasedataProp"), out);
        String ok = step(out, 11);
        assertTrue(ok.contains("dynFldDesc=科目映射") && ok.contains("form: close"), out);
        String base64 = ok.substring(ok.indexOf("dynFldVal=") + 10, ok.indexOf('}', ok.indexOf("dynFldVal=")));
        kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet set =
            kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(base64);
        // The returned set keeps group id 11 and one entry per param, three in this case.
        assertTrue(set.getMappingGroupId() == 11L && set.getFieldValueSetEntry().size() == 3, out);
        kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry first = set.getFieldValueSetEntry().get(0);
        // The first entry, mapping 21 for param material, takes its value from the source field
        // material.
        assertTrue(first.getMappingId() == 21L && "material".equals(first.getParam()) && "material".equals(first.getTextValue())
            && first.getGetValueType() == kd.fi.v2.fah.constant.enums.ExtractTypeEnum.SOURCE_FIELD, out);
    }

    @Test
    void ruleListGroupsByRegisteredBillsAndGuardsNewDisableAndDelete() {
        String out = run("event-gen-rule-list");
        // Tree nodes are key(caption), nested as cloud, app and bill. The opening list filter
        // takes only im_purinbill and im_saloutbill.
        assertTrue(step(out, 0).contains("scm_cloud(供应链云)[scm_im(库存管理)[im_purinbill(采购入库单), im_saloutbill(销售出库单)]], fi_cloud(财务云)[fah_app(会计事件库)[fah_ext_bill(外部事件单)]]"), out);
        assertTrue(step(out, 0).contains("list filters: [group in [im_purinbill, im_saloutbill]]"), out);
        // Choosing new on a node that is not a leaf is cancelled with a tip.
        assertTrue(step(out, 2).contains("请选择明细节点的单据类型新增事件规则。") && step(out, 2).contains("operation new: cancelled"), out);
        assertTrue(step(out, 3).contains("list rows: [101, 102, 103, 104]"), out);
        // R02 is reported as already disabled, and only R01 (id 101) is updated to enable=0.
        assertTrue(step(out, 6).contains("R02：已禁用的规则不能再次禁用。") && step(out, 6).contains("store: updated fah_evt_gen_rule {id=101, number=R01, name=入库确认, enable=0"), out);
        String delete = step(out, 8);
        // Each refused rule gets its own reason: referenced by accounting rules, still enabled, or
        // already used to generate events. Only id 102 is deleted.
        assertTrue(delete.contains("R03：不能删除被核算规则引用的事件规则。") && delete.contains("R05：不能删除启用状态事件规则。")
            && delete.contains("R04：事件规则已生成事件，不能删除。"), out);
        assertTrue(delete.contains("store: deleted fah_evt_gen_rule 102") && !delete.contains("deleted fah_evt_gen_rule 103"), out);
        // Copy opens a new fah_evt_gen_rule form with copyPk 101 as its source.
        assertTrue(step(out, 10).contains("formId=fah_evt_gen_rule, status=ADDNEW") && step(out, 10).contains("copyPk=101"), out);
    }

    @Test
    void valueDetailOffersConfiguredWaysDropsClearedConstantAndReturnsOneBranch() {
        String out = run("dynfld-valset-detail");
        // The way combo offers the three configured ways and defaults to 1.
        assertTrue(step(out, 0).contains("valsettype.setComboItems([1=源单字段, 2=固定值, 3=表达式])") && step(out, 0).contains("valsettype = 1"), out);
        assertTrue(step(out, 1).contains("\"dataType\":\"kd.bos.entity.property.TextProp\""), out);
        // Clearing the constant in step 6 sets fielddata to empty text.
        assertTrue(step(out, 6).contains("model: fielddata = \n"), out);
        String ok = step(out, 8);
        assertTrue(ok.contains("dynFldDesc=单据编号") && ok.contains("form: close"), out);
        String base64 = ok.substring(ok.indexOf("dynFldVal=") + 10, ok.indexOf('}', ok.indexOf("dynFldVal=")));
        kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData data =
            kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(base64);
        kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet set = data.getFieldValueSetList().get(0);
        // A single-branch result uses the value set's own id as its branch id and keeps rule 301.
        assertTrue(!data.isMultiBranch() && data.getBranchId().equals(set.getId()) && set.getRuleId() == 301L, out);
        // The cleared constant is gone, leaving the source-field value billno.
        assertTrue("billno".equals(set.getTextValue()) && set.getConstantValue() == null
            && set.getGetValueType() == kd.fi.v2.fah.constant.enums.ExtractTypeEnum.SOURCE_FIELD, out);
    }

    @Test
    void newEventRuleFillsLinesFromBillAndDimensionsChecksRequiredValuesThenSaves() {
        String out = run("event-rule-new");
        // A new rule under im_purinbill defaults bookeddate to biztime in step 0.
        assertTrue(step(out, 0).contains("model: group = im_purinbill(im_purinbill)") && step(out, 0).contains("bookeddate = biztime"), out);
        // The date combo lists the entry field first, captioned with its entry key, then the
        // header field biztime.
        assertTrue(step(out, 1).contains("bizorg.setComboItems([org=库存组织])")
            && step(out, 1).contains("bizdate.setComboItems([billentry.entrydate=billentry.入库日期, biztime=业务日期])"), out);
        assertTrue(step(out, 3).contains("bizdim[0] = DG01(71)"), out);
        assertTrue(step(out, 5).contains("formId=fah_dyn_extfld_set") && step(out, 5).contains("sourcePageField=entry_amount"), out);
        assertTrue(step(out, 6).contains("entry_currency[0] = 币别"), out);
        // An enabled dimension field without a custom value cancels the save, and the message
        // names row 1 inside 【】.
        assertTrue(step(out, 7).contains("业务维度取值第【1】行下存在启用字段没有填写自定义取值") && step(out, 7).contains("operation save: cancelled"), out);
        assertTrue(step(out, 9).contains("\"basePropType\":\"bd_material\""), out);
        String save = step(out, 13);
        // The value set row already carries rule id 900001, the id the rule is inserted with. The
        // rule row points back to it through sub_customvalueid=7003.
        assertTrue(save.contains("store: inserted fah_dyn_extfld_val {id=7003, branchid=7003, ruleid=900001"), out);
        assertTrue(save.contains("store: inserted fah_evt_gen_rule {id=900001, group=im_purinbill") && save.contains("sub_customvalueid=7003"), out);
    }

    @Test
    void storedEventRuleReopensWithItsValuesTellsOfNewDimensionsAndSwitchesState() {
        String out = run("event-rule-edit");
        String open = step(out, 0);
        // Opening a stored rule reports dimension PROJECT as new in group DG01; both are written
        // as number,name.
        assertTrue(open.contains("业务维度组合【DG01,入库维度】下新增了业务维度【PROJECT,项目】"), out);
        assertTrue(open.contains("entry_currency[0] = 币别") && open.contains("sub_customvalue[0] = 物料"), out);
        // The stored value ids are loaded, so no sub_customvalueid row is left null.
        assertTrue(!open.contains("sub_customvalueid[0] = null"), out);
        // Enabling a rule that is already enabled is refused without any store write.
        assertTrue(step(out, 1).contains("已启用的规则不能再次启用。") && !step(out, 1).contains("store:"), out);
        assertTrue(step(out, 2).contains("store: updated fah_evt_gen_rule {id=301, number=ER_PUR_IN, name=采购入库确认, enable=0"), out);
        // Setting a relation on a line type that lacks the carry-account parameter is refused.
        assertTrue(step(out, 3).contains("只允许开启【关联携带科目】参数的事件行类型设置关联关系。"), out);
    }
}
