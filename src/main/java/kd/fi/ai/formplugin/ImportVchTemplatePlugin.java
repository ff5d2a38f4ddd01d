/*
 * Runs a dialog that collects uploaded template files and an accounting organisation, then hands
 * both back to the form that opened it. registerListener wires the OK button, the attachment panel
 * and the "org" F7 field to this plugin, and afterCreateNewData preselects the org passed in the
 * custom parameter "org". afterUpload and afterRemove keep the "filename" field as a
 * semicolon-joined set of file URLs. doOK checks that field and the org before returning a map
 * with keys "file" and "org". beforeF7Select limits the org picker to organisations that have a
 * gl_accountbook row and appear in the list AccSysUtil.getAcctOrgPkList gives for ai_vchtemplate
 * with PermissonType.NEW.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.enums.PermissonType;

public class ImportVchTemplatePlugin extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener {

	public static final String FormId_ImportFile = "botp_importfile";

	private static final String Key_FileName = "filename";
	private static final String Key_FilePanel = "filepanel";
	private static final String Key_btnOK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(Key_btnOK);
		AttachmentPanel filePanel = (AttachmentPanel) this.getControl(Key_FilePanel);
		filePanel.addUploadListener(this);

		OrgEdit orgEdit = this.getControl("org");
		orgEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// The custom parameter is cast to String; if it is missing or blank the org stays empty,
		// and a non-numeric value would make Long.valueOf throw.
		final String orgID = (String) this.getView().getFormShowParameter().getCustomParam("org");
		if (StringUtils.isNotBlank(orgID)) {
			this.getModel().setValue("org", Long.valueOf(orgID));
		}
	}

	@Override
	public void upload(UploadEvent evt) {
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		// Each entry of the event's URL array is read as a map, and its "url" value is taken.
		final List<String> uploadFileUrls = this.getUploadFileUrls(evt);

		String fieldValue = (String) this.getModel().getValue(Key_FileName);

		String[] fieldValues = new String[0];
		if (StringUtils.isNotBlank(fieldValue)) {
			fieldValues = StringUtils.split(fieldValue, ";");
		}

		// A HashSet merges the new URLs with those already stored, so a URL uploaded twice is kept
		// once, but order is lost: a stored "a;b" plus an upload of b and c yields a, b and c in
		// any order.
		final Set<String> fileUrls = new HashSet<>(uploadFileUrls.size() + fieldValues.length);
		for (String fileUrl : uploadFileUrls) {
			fileUrls.add(fileUrl);
		}
		for (String fileUrl : fieldValues) {
			fileUrls.add(fileUrl);
		}

		fieldValue = StringUtils.join(fileUrls.toArray(), ";");

		this.getModel().setValue(Key_FileName, fieldValue);
	}

	@Override
	public void remove(UploadEvent evt) {
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		// The stored list is rebuilt from the field rather than kept in memory, so the field is
		// the only record of the uploaded files.
		String fieldValue = (String) this.getModel().getValue(Key_FileName);
		String[] fieldValues = new String[0];
		if (StringUtils.isNotBlank(fieldValue)) {
			fieldValues = StringUtils.split(fieldValue, ";");
		}
		final Set<String> fileUrls = new HashSet<>(fieldValues.length);
		for (String fileUrl : fieldValues) {
			fileUrls.add(fileUrl);
		}
		List<String> removeFileUrls = this.getUploadFileUrls(evt);
		for (String fileUrl : removeFileUrls) {
			// Removing a URL that is not in the set does nothing; once every file is removed the
			// field becomes an empty string, which doOK treats as blank.
			fileUrls.remove(fileUrl);
		}
		fieldValue = StringUtils.join(fileUrls.toArray(), ";");
		this.getModel().setValue(Key_FileName, fieldValue);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control srcCtrl = (Control) evt.getSource();
		if (srcCtrl.getKey().equalsIgnoreCase(Key_btnOK)) {
			doOK();
		}
	}

	private void doOK() {
		Map<String, Object> ret = new HashMap<>();

		final String fileNames = (String) this.getModel().getValue(Key_FileName);
		// The file check runs before the org check, and each failure shows a tip and returns,
		// leaving the dialog open.
		if (StringUtils.isBlank(fileNames)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请上传需要导入的模板文件(*.zip)。", "ImportVchTemplatePlugin_0", "fi-ai-formplugin"));
			return;
		}
		ret.put("file", fileNames);

		final DynamicObject orgDyo = (DynamicObject) this.getModel().getValue("org");
		if (orgDyo == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择导入核算组织。", "ImportVchTemplatePlugin_1", "fi-ai-formplugin"));
			return;
		}
		// Only the org's primary key goes back to the parent, not the whole object.
		ret.put("org", orgDyo.getPkValue());

		// 返回数据给父界面，并关闭当前导入界面
		this.getView().returnDataToParent(ret);
		this.getView().close();
	}

	private List<String> getUploadFileUrls(UploadEvent evt) {
		List<String> fileUrls = new ArrayList<>(evt.getUrls().length);
		for (Object url : evt.getUrls()) {
			// An entry that is not a Map would throw ClassCastException here.
			fileUrls.add((String) ((Map) url).get("url"));
		}
		return fileUrls;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		final Object source = event.getSource();
		Control sourceCtl = (Control) source;

		final String key = sourceCtl.getKey();

		if ("org".equals(key)) {
			// The org ids from the permission lookup are turned into account-book owners, so only
			// orgs that own at least one gl_accountbook remain.
			final List<Long> acctOrgIds = AccSysUtil.getAcctOrgPkList("ai_vchtemplate", true, PermissonType.NEW);
			final QFilter acctOrgFilter = new QFilter("org", "in", acctOrgIds);
			final DynamicObjectCollection coll = QueryServiceHelper.query("gl_accountbook", "id,org.id",
					new QFilter[] { acctOrgFilter });

			List<Long> idList = new ArrayList<>();
			for (DynamicObject obj : coll) {
				// An org with several account books appears more than once, which the "in" filter
				// tolerates.
				idList.add(obj.getLong("org.id"));
			}

			QFilter qFilters = new QFilter("id", "in", idList);
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			final ListFilterParameter filterParam = showParameter.getListFilterParameter();
			// The filter is added to the list's existing QFilters, so it narrows the picker rather
			// than replacing filters set elsewhere.
			filterParam.getQFilters().add(qFilters);
		}
	}
}
