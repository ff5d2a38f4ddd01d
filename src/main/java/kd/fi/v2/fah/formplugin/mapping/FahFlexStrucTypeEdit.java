/*
 * Edit form plugin for structure types, whose entry rows define attributes with a data type and an
 * optional referenced value set. Once any fah_valueset_type record refers to the structure through
 * struc, rows that are already stored are locked. Their type and reference columns are disabled,
 * and deleting them is refused. The stored row positions live in page cache key seqList:
 * afterBindData writes it on load, afterDoOperation rewrites it after a save, and
 * beforeDoOperation reads it on deleteentry. Picking a reference runs click, then the modal
 * fah_flex_struc_imput, then closedCallBack. Save checks the license and the uniqueness of the
 * number.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.utils.FahMappingUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 结构类型
 *
 */
public class FahFlexStrucTypeEdit extends AbstractFormPlugin {

	/**
	 * Returns false for any status other than edit, so new records are never treated as
	 * referenced; otherwise it is true when at least one fah_valueset_type row has struc equal to
	 * this record's id.
	 */
	private boolean isQuote() {
		if (!isEdit()) {
			return false;
		}
		return QueryServiceHelper.exists("fah_valueset_type", new QFilter[] {
				new QFilter("struc", "=", getModel().getValue("id"))
		});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();

		if ("save".equals(key)) {
			// 校验许可
			LicenseUtil.checkFahLicenseWithTips(getView());
			String number = (String) getModel().getValue("number");
			// The current id goes along with the number, and the save is cancelled only when
			// FahMappingUtils reports a repeat.
			if (FahMappingUtils.isNumberRepeat("fah_flex_struc_type", number, getModel().getValue("id"))) {
				getView().showTipNotification(ResManager.loadKDString("编码已存在，请重新输入。", "FahFlexStrucTypeEdit_0", "fi-ai-formplugin", new Object[0]));
				args.setCancel(true);
			}
		} else if ("deleteentry".equals(key) && isEdit() && isQuote()) {
			EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			// If seqList was never cached, no filtering happens and the selected rows are deleted
			// as usual.
			if (!StringUtils.isEmpty(getPageCache().get("seqList"))) {
				LinkedList<Integer> seqList = (LinkedList) SerializationUtils.deSerializeFromBase64(getPageCache().get("seqList"));
				List<String> messageSeq = new LinkedList<>();
				List<Integer> needDeleteRows = new LinkedList<>();
				// Selected indexes are 0-based, and messages show them 1-based. For example, with
				// seqList [0,1,2] and rows {1,3} selected, the tip says "2", row 3 is deleted
				// directly and the operation is cancelled so that row 1 stays. If no selected row
				// is stored, messageSeq is empty and the normal delete removes them all.
				for (int selectRow : selectRows) {
					Integer seq = selectRow;
					if (seqList.contains(seq)) {
						messageSeq.add(String.valueOf(seq + 1));
					} else {
						needDeleteRows.add(seq);
					}
				}
				if (!messageSeq.isEmpty()) {
					getView().showTipNotification(String.format(ResManager.loadKDString("第“%1$s”行已保存，不能删除。", "FahFlexStrucTypeEdit_1", "fi-ai-formplugin", new Object[0]), String.join(",", messageSeq)));
					int[] rows = new int[needDeleteRows.size()];
					for (int i = 0; i < needDeleteRows.size(); i++) {
						rows[i] = (Integer) needDeleteRows.get(i);
					}
					getModel().deleteEntryRows("entryentity", rows);
					args.setCancel(true);
				}
			}
		}

	}

	private boolean isEdit() {
		return OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus());
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Outside edit status no seqList is cached, so delete filtering never applies there.
		if (isEdit()) {
			DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
			int rowIndex = 0;
			List<Integer> seqList = new LinkedList<>();
			for (DynamicObject entry : entrys) {
				String fieldType = entry.getString("attdatatype");
				// For value-set rows the display name is looked up by reftypeid; if no value set
				// matches, refentityname is left unchanged.
				if (DataValueTypeEnum.getEnum(fieldType) == DataValueTypeEnum.FahValueSet) {
					DynamicObject temp = QueryServiceHelper.queryOne("fah_valueset_type", "name", new QFilter[] {
							new QFilter("id", "=", entry.getLong("reftypeid"))
					});
					if (temp != null) {
						getModel().setValue("refentityname", temp.getString("name"), rowIndex);
					}
				}
				if (isQuote()) {
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] {
							"attdatatype"
					});
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] {
							"refentityname"
					});
				}
				// Every row index is recorded whatever its type, so all rows present on load count
				// as stored for delete filtering.
				seqList.add(rowIndex);
				rowIndex++;
			}
			getPageCache().put("seqList", SerializationUtils.serializeToBase64(seqList));
		}
		// Clears the changed flag so the names filled in above do not count as user edits.
		getModel().setDataChanged(false);

	}

	@Override
	public void initialize() {
		super.initialize();
		// Without this registration, clicks on refentityname would never reach click().
		this.addClickListeners(new String[] {"refentityname"});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		String key = ctlSource.getKey();
		if ("refentityname".equals(key)) {
			FormShowParameter dynamicValueImput = new FormShowParameter();
			dynamicValueImput.setFormId("fah_flex_struc_imput");
			dynamicValueImput.getOpenStyle().setShowType(ShowType.Modal);
			dynamicValueImput.setStatus(OperationStatus.EDIT);
			// The callback id equals the form id, which is what closedCallBack matches to apply
			// the chosen reference.
			dynamicValueImput.setCloseCallBack(new CloseCallBack(this, "fah_flex_struc_imput"));
			dynamicValueImput.setCustomParam("fieldtype", getModel().getValue("attdatatype"));
			this.getView().showForm(dynamicValueImput);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if ("fah_flex_struc_imput".equals(actionId)) {
			String returnData = (String) evt.getReturnData();
			// An empty or null return, as when the modal closes without a choice, changes nothing.
			if (returnData != null && !returnData.isEmpty()) {
				Map<String, Object> valueMap = SerializationUtils.fromJsonString((String) evt.getReturnData(), Map.class);
				String attDataType = (String) valueMap.get("attDataType");
				switch (DataValueTypeEnum.getEnum(attDataType)) {
					// Only a value-set type writes the reference: refentity is fixed to
					// fah_valueset_type, and the id and name come from the returned map. This case
					// then falls into default and returns, so other types leave the row untouched.
					case FahValueSet:
						getModel().setValue("refentity", "fah_valueset_type");
						getModel().setValue("reftypeid", valueMap.get("fahValueSetId"));
						getModel().setValue("refentityname", valueMap.get("fahValueSetName"));
					default:
						return;
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		// After a successful save every row is stored, so all positions go into seqList and every row is
		// locked. This only happens when the structure is referenced.
		if ("save".equals(key) && args.getOperationResult() != null && args.getOperationResult().isSuccess() && isQuote()) {
			// The new list replaces the one cached on load, so rows added before this save become
			// undeletable too. A successful save of an unreferenced structure leaves the earlier
			// list in place.
			int count = getModel().getEntryRowCount("entryentity");
			List<Integer> seqList = new LinkedList<>();
			for (int i = 0; i < count; i++) {
				seqList.add(i);
				getView().setEnable(Boolean.valueOf(false), i, new String[] {
						"attdatatype"
				});
				getView().setEnable(Boolean.valueOf(false), i, new String[] {
						"refentityname"
				});
			}
			getPageCache().put("seqList", SerializationUtils.serializeToBase64(seqList));
		}
	}
}
