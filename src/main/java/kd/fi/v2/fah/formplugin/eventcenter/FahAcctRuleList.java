/*
 * List plugin that checks the licence when new data is created and turns clicks on three
 * event-rule hyperlink columns into read-only forms. For each of those columns it loads the
 * focused row's rule and cancels the default link handling. It then opens the related generation
 * rule in a new main tab, or the related event class or event type in a modal dialog, each in view
 * status with rights granted. Clicks on other columns keep the default handling.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.v2.fah.utils.LicenseUtil;

/**
 * 核算规则配置表单插件——列表
 */
public class FahAcctRuleList extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LicenseUtil.checkFahLicenseWithTips(this.getView());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
        // The rule is loaded by the focused row's key before the field is checked, so every
        // hyperlink click on the list loads it once.
        DynamicObject acctRule = BusinessDataServiceHelper.loadSingle(this.getFocusRowPkId(), "fah_acctrule");
        if ("eventrule_name".equals(hyperClick.getFieldName())) {
            // Default handling is cancelled before the null check, so a click on a row whose rule
            // cannot be loaded opens nothing at all.
            args.setCancel(true);
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("fah_evt_gen_rule");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            if (acctRule == null) {
                return;
            }
            // The form opens on the id of the event rule that this accounting rule references.
            showParameter.setPkId(acctRule.getLong("eventrule.id"));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        } else if ("eventrule_eventclass_name".equals(hyperClick.getFieldName())) {
            args.setCancel(true);
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("fah_evt_class");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (acctRule == null) {
                return;
            }
            // Same flow as the branch above, but modal, and it opens the event class referenced
            // through the event rule.
            showParameter.setPkId(acctRule.getLong("eventrule.eventclass.id"));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        } else if ("eventrule_eventtype_name".equals(hyperClick.getFieldName())) {
            args.setCancel(true);
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("fah_evt_type");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (acctRule == null) {
                return;
            }
            // Same flow again, opening the event type referenced through the event rule in a modal
            // dialog.
            showParameter.setPkId(acctRule.getLong("eventrule.eventtype.id"));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }
}
