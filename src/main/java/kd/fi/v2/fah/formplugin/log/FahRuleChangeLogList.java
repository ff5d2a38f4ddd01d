/*
 * Opens a modal change-comparison form when a log row's "changeinfo" link is clicked. It loads the
 * backup record for the selected row and looks up the rule's name using the entity type and id
 * stored in that record. It then passes the change JSON and that name as custom parameters, which
 * FahInfoCompare reads.
 */
package kd.fi.v2.fah.formplugin.log;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.dao.config.rulechange.RuleChangeHisDaoImpl;

public class FahRuleChangeLogList extends AbstractListPlugin {
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String key = args.getHyperLinkClickEvent().getFieldName();
        if("changeinfo".equals(key)){
            // Cancelling suppresses the list's default link handling, so only the modal form
            // opens.
            args.setCancel(true);
            BillList billList = (BillList)this.getControl("BillListAp");
            Object primaryKey = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            Map<String, Object> ruleBackupLog = RuleChangeHisDaoImpl.getRuleBackup(primaryKey);
            // 展示
            FormShowParameter revisionInfoCompare = new FormShowParameter();
            //弹出方式为模态
            revisionInfoCompare.getOpenStyle().setShowType(ShowType.Modal);
            revisionInfoCompare.setStatus(OperationStatus.EDIT);
            //对应标识
            revisionInfoCompare.setFormId("fah_revisioninfo");
            // srcruletype names the entity to query and srcruleid is the id to match. When no rule
            // is found, the bill name is passed as an empty string.
            DynamicObject rule = QueryServiceHelper.queryOne((String) ruleBackupLog.get("srcruletype"), "name", new QFilter[]{new QFilter("id", "=", ruleBackupLog.get("srcruleid"))});
            // These parameter keys must match the keys that FahInfoCompare reads in
            // afterCreateNewData.
            revisionInfoCompare.setCustomParam("changejson_tag",ruleBackupLog.get("changeinfo_tag"));
            revisionInfoCompare.setCustomParam("billname",rule == null ? "" : rule.getString("name"));
            this.getView().showForm(revisionInfoCompare);
        }
    }
}
