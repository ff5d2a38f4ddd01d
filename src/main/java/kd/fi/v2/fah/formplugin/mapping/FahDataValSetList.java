/*
 * Adds Excel import, single-row export, template download and an import-log link to the data value
 * set tree list, and checks the license when new data is created. An upload first checks the
 * current user's import permission on fah_valueset_type, then reads the first uploaded file from
 * the attachment file service into a workbook and passes it to FahUploadDataValUtil with a fresh
 * batch id. The import log status stored under that batch id decides which notification appears.
 * Export and template download run in beforeDoOperation on exactly one selected row. The log
 * button opens the import log list filtered by this list's form id and the selected keys.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.enums.ImportLogStatusEnum;
import kd.fi.v2.fah.dao.FahImportLogDao;
import kd.fi.v2.fah.util.FahFlexExportUtil;
import kd.fi.v2.fah.util.FahUploadDataValUtil;
import kd.fi.v2.fah.utils.LicenseUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 数据值集列表
 *
 */
public class FahDataValSetList extends AbstractTreeListPlugin implements UploadListener {
	/**
	 * DOWNLOAD_TEMPLATE and EXPORT are operation keys matched in beforeDoOperation;
	 * BTN_VIEW_IMPORTLOG is a toolbar item key matched in itemClick.
	 */
	private static final String DOWNLOAD_TEMPLATE = "downloadtemplate";
	private static final String EXPORT = "export";
	private static final String BTN_VIEW_IMPORTLOG = "btnviewimportlog";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 校验许可
		LicenseUtil.checkFahLicenseWithTips(getView());
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Toolbar toolbarAp = this.getControl("toolbarap");
		// Registering this plugin as the upload listener of toolbar toolbarap is what sends
		// uploaded files to upload(); without it upload() is never called.
		toolbarAp.addUploadListener(this);
	}

	@Override
	public void upload(UploadEvent evt) {
		HasPermOrgResult permCheckResult = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "2FMS=8GUFGGN", "fah_valueset_type", "4730fc9f000003ae");
		// Import is allowed only when the result exists and grants either all-org permission or at
		// least one permitted org; otherwise the upload is cancelled with an error naming the
		// entity.
		if (null == permCheckResult || !(permCheckResult.hasAllOrgPerm() || !permCheckResult.getHasPermOrgs().isEmpty())) {
			// 无导入权限
			String objName = EntityMetadataCache.getDataEntityType("fah_valueset_type").getDisplayName().toString();
			String msg = String.format(ResManager.loadKDString("无“%1$s”的“导入”权限，请联系管理员。", "FahDataValSetList_0", "fi-ai-formplugin", new Object[0]), objName);
			this.getView().showErrorNotification(msg);
			evt.setCancel(true);
			return;
		}

		Object[] urls = evt.getUrls();
		// An empty upload returns quietly, and only the first URL is processed even if several
		// files arrive.
		if (!(urls.length > 0)) {
			return;
		}
		String url = (String) urls[0];
		FileService service = FileServiceFactory.getAttachmentFileService();
		Workbook workbook = null;
		try (InputStream is = service.getInputStream(url)) {
			// The extension runs from the last dot and keeps the dot, so "x/vals.xlsx" gives
			// ".xlsx"; the match is case-sensitive, so ".XLSX" leaves workbook null and reaches
			// the format error below. A URL with no dot makes substring(-1) throw, which the catch
			// turns into the import-failure message.
			String extStr = url.substring(url.lastIndexOf("."));
			if (".xls".equals(extStr)) {
				// excel 2003
				workbook = new HSSFWorkbook(is);
			} else if (".xlsx".equals(extStr)) {
				// excel 2007
				workbook = new XSSFWorkbook(is);
			}
		} catch (Exception e) {
			throw new KDBizException(String.format(ResManager.loadKDString("数据值集导入Excel数据失败 ：%s", "FahDataValSetList_1", "fi-ai-formplugin", new Object[0]), e.getMessage()));
		}
		if (workbook == null) {
			throw new KDBizException(ResManager.loadKDString("文件格式错误，必须为xls或xlsx文件。", "FahDataValSetList_2", "fi-ai-formplugin", new Object[0]));
		}

		// The batch id is generated before the upload so that the status written under it can be
		// read back afterwards.
		Long batchId = FahImportLogDao.genGlobalLongId();
		try {
			FahUploadDataValUtil.uploadDataVal(((ListView) this.getView()).getBillFormId(), workbook, batchId);
		} finally {
			try {
				workbook.close();
			} catch (IOException ignored) {
				// 关闭工作簿失败不影响导入结果
			}
		}

		// Any status other than the succeed or processing codes, including null, shows the failure
		// message.
		String status = FahImportLogDao.queryImportLog(batchId);
		if (ImportLogStatusEnum.SUCCEED.getCode().equals(status)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "FahDataValSetList_3", "fi-ai-formplugin", new Object[0]));
		} else if (ImportLogStatusEnum.PROCESSING.getCode().equals(status)) {
			this.getView().showTipNotification(ResManager.loadKDString("导入处理中，请稍后查看。", "FahDataValSetList_4", "fi-ai-formplugin", new Object[0]));
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("导入失败，请查看导入日志。", "FahDataValSetList_5", "fi-ai-formplugin", new Object[0]));
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		IFormView view = this.getView();
		BillList billList = view.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// Export and template download share one path. Both require exactly one selected row and
		// differ only in the flag passed to export, which is true just for export.
		if (EXPORT.equals(operateKey) || FahDataValSetList.DOWNLOAD_TEMPLATE.equals(operateKey)) {
			if (rows.size() != 1) {
				view.showTipNotification(ResManager.loadKDString("仅支持选择一条数据执行。", "FahDataValSetList_6", "fi-ai-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// 取第一条选中行的主键
			Long id = (Long) rows.get(0).getPrimaryKeyValue();
			// The operation is not cancelled on this path, so it continues after the file URL has
			// been handed to the browser.
			String url = FahFlexExportUtil.export(id, ((ListView) this.getView()).getBillFormId(), EXPORT.equals(operateKey));
			this.getView().download(url);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		IFormView view = this.getView();
		BillList billList = view.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (BTN_VIEW_IMPORTLOG.equals(itemKey)) {
			// 查看导入日志
			ListShowParameter param = new ListShowParameter();
			param.setBillFormId("fah_flex_importlog");
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setCustomParam("sourcetype", ((ListView) this.getView()).getBillFormId());
			// With no selection, datatypeid is left unset, so the log list gets only sourcetype;
			// keys that are not Long are dropped from the id list.
			if (rows != null && !rows.isEmpty()) {
				List<Long> dataTypeIds = new ArrayList<>(rows.size());
				for (ListSelectedRow row : rows) {
					if (row.getPrimaryKeyValue() instanceof Long) {
						dataTypeIds.add((Long) row.getPrimaryKeyValue());
					}
				}
				param.setCustomParam("datatypeid", dataTypeIds);
			}
			this.getView().showForm(param);
		}
	}
}
