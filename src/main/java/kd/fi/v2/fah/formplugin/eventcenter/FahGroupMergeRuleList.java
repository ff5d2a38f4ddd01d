/*
 * Backs the tree list of voucher summary rules. It checks the license on new data, clears the tree
 * filter at initialization and hides the new, edit and delete buttons. beforeDoOperation vets
 * operations: new is blocked on the root node, delete is blocked for used or referenced rules, and
 * disable first asks for confirmation when accounting rules reference the selected rules. A
 * confirmed disable is invoked again with a "disableConfirm" option, which lets that second pass
 * skip the prompt.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.fi.v2.fah.dao.groupmerge.GroupMergeDao;
import kd.fi.v2.fah.utils.LicenseUtil;

/**
 * @MethodName FahGroupMergeRuleList.java
 * @Description 核算目的-凭证事件-汇总合并规则列表
 */
public class FahGroupMergeRuleList extends AbstractTreeListPlugin {

    /**
     * 树型根节点
     */
    private static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LicenseUtil.checkFahLicenseWithTips(getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void initialize() {
        super.initialize();

        // The tree filter is cleared only when the tree list view, the tree model and its group
        // property all exist.
        if (this.getTreeListView() != null && this.getTreeModel() != null) {
            if (this.getTreeModel().getGroupProp() != null) {
                this.getTreeModel().getTreeFilter().clear();
            }
        }
        // 树列表时默认不显示新增、编辑、删除按钮
        this.getView().setVisible(false, "btnnew", "btnedit","btndel");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        if ("new".equals(keyName)) { //新增校验
            IFormView view = this.getView();
            TreeView treeview = (TreeView) view.getControl("treeview");
            // The focused tree node decides the outcome: new is refused when the root node is
            // focused.
            String treeNode = treeview.getTreeState().getFocusNodeId();
            if (ROOT_ID.equals(treeNode)) {
                view.showTipNotification(ResManager.loadKDString("请在左树选择具体的核算目的进行新增。","FahGroupMergeRuleList_1","fi-ai-formplugin",new Object[0]));
                args.setCancel(true);
            }
        } else if ("disable".equals(keyName)) { //禁用校验
            // In each message line, the map value fills the summary-rule placeholder and the key
            // fills the accounting-rule placeholder.
            Map<String, String> quoteAcctRules = GroupMergeDao.getQuoteAcctRules(this.getSelectedRows().getPrimaryKeyValues());
            if (!quoteAcctRules.isEmpty()) {
                RefObject<String> afterConfirm = new RefObject();
                // On the first pass the option lacks "disableConfirm", so the prompt is shown and
                // the operation cancelled. The re-invoked pass carries the option and proceeds.
                if (!operateInfo.getOption().tryGetVariableValue("disableConfirm", afterConfirm)) {
                    StringBuilder message = new StringBuilder();
                    quoteAcctRules.forEach((k, v) -> {
                        message.append(String.format(ResManager.loadKDString("“%1$s”凭证汇总规则已被“%2$s”核算规则关联，确认是否禁用。","FahGroupMergeRuleList_2","fi-ai-formplugin",new Object[0]), v, k)).append("\n");
                    });
                    ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("disable", this);
                    this.getView().showConfirm(message.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBack);
                    args.setCancel(true);
                }
            }
        } else if ("delete".equals(keyName)) { //删除校验
            // Any used or referenced rule among the selection blocks the whole delete, and all
            // such rules are listed comma-separated.
            LinkedHashSet<String> quoteMergeRules = GroupMergeDao.getQuoteMergeRules(this.getSelectedRows().getPrimaryKeyValues());
            if (!quoteMergeRules.isEmpty()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%1$s”凭证汇总规则已使用/已被关联，不允许删除。","FahGroupMergeRuleList_3","fi-ai-formplugin",new Object[0]),String.join(",",quoteMergeRules)));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        // 禁用确认框弹出
        if ("disable".equals(event.getCallBackId()) && result == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("disableConfirm", "true");
            this.getView().invokeOperation("disable", operateOption);
        }
    }
}
