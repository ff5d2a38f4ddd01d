/*
 * Controls the accounting event model group tree list. Opening needs a license for the current
 * user. New event models cannot be added while the root node has focus, and new groups can only be
 * added there. The list shows only new-app rows that are the latest published version or an
 * unpublished version 1, plus all old-app rows.
 */
package kd.fi.ai.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;

// 事件模型分组树插件
public class AiEventClassTreeList extends AbstractTreeListPlugin {
	private static final String BTNNEW = "btnnew"; // 新增按钮
	/**
	 * Fixed id of the tree root, compared against the focused node to decide which actions are
	 * allowed.
	 */
	private static final String ROOT_ID ="8609760E-EF83-4775-A9FF-CCDEC7C0B689"; // 根节点ID

	@Override
	// 根节点下不允许新增事件模型
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operateInfo = (FormOperate) args.getSource();
		String keyName = operateInfo.getOperateKey();
		// The "new" operation is cancelled while the root has focus, so every event model is
		// created under a group.
		if ("new".equals(keyName)) {
			TreeView treeview = (TreeView) this.getView().getControl("treeview");
			String treeNode = treeview.getTreeState().getFocusNodeId();
			if (ROOT_ID.equals(treeNode)) {
				getView().showTipNotification(ResManager.loadKDString("事件模型分组不能为空。", "AiEventClassTreeList_0", "fi-ai-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			} 
		}
	}
	
	@Override
	public void initialize() {
		// Registers the button so that beforeClick below receives its clicks.
		this.addClickListeners(new String[] { BTNNEW }); // 增加新增监听
	}
	
	@Override
	// 仅允许在根节点新增分组
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
		// The opposite rule applies to the new-group button: it works only while the root has
		// focus, so groups sit directly under the root.
		if ("btnnew".equals(control.getKey())) {
			TreeView treeview = (TreeView) this.getView().getControl("treeview");
			String treeNode = treeview.getTreeState().getFocusNodeId();
			if (!ROOT_ID.equals(treeNode)) {
				getView().showTipNotification(ResManager.loadKDString("仅支持在根节点增加会计事件模型分组。", "AiEventClassTreeList_1", "fi-ai-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
	}
	
	@Override
	//许可检查
	 public void preOpenForm(PreOpenFormEventArgs e) {
		// Checks the current user's license for this app and ai_eventclass. Without one, opening
		// is cancelled with a message, and the parent's preOpenForm runs only when the license is
		// present.
		LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("3815fd11000209ac", "ai_eventclass", Long.valueOf(RequestContext.get().getUserId()));
		if (!result.getHasLicense()) {
			String msg = ResManager.loadKDString("没有财务+供应链+制造分组智能核算许可，请联系管理员。", "AiEventClassTreeList_99", "fi-ai-formplugin", new Object[0]);
			e.setCancel(true);
			e.setCancelMessage(msg);
		}else {
			super.preOpenForm(e);
		}
	 }
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		// 新应用
		QFilter filter = new QFilter("appversion", "=", ObjectConverterFactory.getCharacter(Byte.valueOf(AppVersionEnum.NEW_APP.getCode())));
		
		// 最新版本且已发布，或版本号为1且未发布
		QFilter filter1 = new QFilter("latestversion", "=", "1");
		filter1.and(new QFilter("status", "=", StatusEnum.PUBLISHED.getCode()));
		// filter1 reads: (latest and published) or (version 1 and unpublished).
		filter1.or(new QFilter("versionnum", "=", 1).and(new QFilter("status", "=", StatusEnum.UNPUBLISHED.getCode())));
	
		filter.and(filter1);
	
		// 或老应用
		filter.or(new QFilter("appversion", "=", ObjectConverterFactory.getCharacter(Byte.valueOf(AppVersionEnum.OLD_APP.getCode()))));
		e.getQFilters().add(filter);
	}

}
