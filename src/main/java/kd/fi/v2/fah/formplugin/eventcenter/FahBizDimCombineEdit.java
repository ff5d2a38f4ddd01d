/*
 * Edits a business-dimension combination. The entry rows hold dimension types with enabled,
 * required and system-reserved flags, and optional per-organization custom groups can override
 * those flags. The custom groups live in the page cache under "dim_customset_data" as a Base64
 * array of three Base64 parts: a group list, an org list per group, and override rows per group.
 * On load, afterBindData fills the rows and caches that data, and the copy path re-keys everything
 * under fresh ids. On save, beforeDoOperation validates the rows and caches them as
 * "default_entry", and a successful save then calls saveBizDimTypeData, which reads that snapshot
 * to rewrite all rows and groups through the DAO. The F7 listeners keep dimension types unique and
 * block edits that event rules depend on.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.DaoFactory;
import kd.fi.v2.fah.dao.event.FahBizDimComDao;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 功能描述：业务维度组合编辑插件
 * 
 **/
public class FahBizDimCombineEdit extends AbstractFormPlugin
		implements AfterF7SelectListener, BeforeF7SelectListener {

	/**
	 * Shared as the button key, the operation key and the close-callback id, so the dialog opened
	 * by this action returns through the matching branch of closedCallBack.
	 */
	private static final String CUSTOMSETTING = "customsetting";
	/**
	 * Single DAO used for every read and write of entry rows, custom groups, org mappings and
	 * event-rule references.
	 */
	private final FahBizDimComDao instance = DaoFactory.getInstance(FahBizDimComDao.class);

	/* (Java doc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#afterBindData(java.util.EventObject)
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object id = getModel().getValue("id");
		// Only a stored record (non-zero id) has rows to load; the id is cast to Long, so the
		// field must hold a Long.
		if (id != null && Long.parseLong(id.toString()) != 0L) {
			// Passing true keeps each row's fdiminnerid, so a later save reuses those inner ids
			// instead of generating new ones.
			buildEntry((Long) id, true);
			// When event rules reference this combination, the list is kept for showInfoMsg after
			// a save and the number is locked.
			List<String[]> list = instance.getQuoteEventRuleValueById((Long) id);
			if (!CollectionUtils.isEmpty(list)) {
				getPageCache().put("event_quote", SerializationUtils.serializeToBase64(list));
				getView().setEnable(false, "number");
			}
		}
		// Existing custom groups are loaded only in edit or view status; a new record has none.
		OperationStatus status = getView().getFormShowParameter().getStatus();
		if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {
			String[] groupData = this.getCustomerData();
			// getCustomerData returns null when there are no groups; element 0 is the serialized
			// group list.
			if (groupData != null && StringUtils.isNotEmpty(groupData[0])) {
				getPageCache().put("dim_customset_data", SerializationUtils.serializeToBase64(groupData));
			}
		}
		// Opened as a copy: the event line type is set to the single value 0L, and the rows and
		// custom groups are rebuilt from the source record under new ids.
		if (null != getView().getFormShowParameter().getCustomParam("iscopy")) {
			getModel().setValue("evtlinetype", new Object[] { 0L });
			this.buildCopyEntryData();
		}
		if (OperationStatus.VIEW.equals(status)) {
			getView().setEnable(false, "btnsave", "customsetting", "newentry", "deleteentry");
		}
		// Clears the dirty flag so the values set above are not treated as user edits.
		this.getModel().setDataChanged(false);
	}

	/**
	 * 功能描述：复制单据时，将被复制单据的行数据建立起来
	 *
	 */
	private void buildCopyEntryData() {
		// The pkId of the show parameter is the record being copied; the form's own id is replaced
		// just below.
		BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
		Long copyId = (Long) baseShowParameter.getPkId();
		// Org-specific editing stays disabled until the copy is saved; saveBizDimTypeData enables
		// it again.
		getView().setEnable(false, "dimorgselect");
		// Allocates a fresh id from the "fah_biz_dim_combine" sequence, so the copy is saved as a
		// new record rather than over the source.
		SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
		Long[] id = (Long[]) sReader.getSequences(new Long[1], "fah_biz_dim_combine", 1);
		getModel().setValue("id", id[0]);
		// Passing false leaves fdiminnerid at 0 on every row, so saveBizDimTypeData generates new
		// inner ids and sets isAddRow.
		buildEntry(copyId, false);
		// 自定义数据
		DynamicObjectCollection groupData = instance.queryGroupData(copyId);
		if (!groupData.isEmpty()) {
			Map<String, List<MappingValueTypeOrg>> orgGroupMap = new LinkedHashMap<>();
			MappingValueDao dao = new MappingValueDaoImpl();
			List<PairTuple<Long, PairTuple<String, String>>> groupList = new LinkedList<>();
			List<Long> groupIds = new LinkedList<>();
			// One new id is allocated per source group in a single call and assigned by position i
			// in the loop below.
			Long[] newGroupIds = (Long[]) sReader.getSequences(new Long[1], "fah_biz_dimgroup", groupData.size());
			int i = 0;
			// Maps old group id to new group id so the source's override rows can be filed under
			// the new keys.
			Map<Long, Long> groupIdRelationMap = new LinkedHashMap<>();
			for (DynamicObject dynamic : groupData) {
				Long groupId = dynamic.getLong("id");
				groupIds.add(groupId);
				List<MappingValueTypeOrg> orglist = dao.queryOrgRecordsByTypeId(groupId);
				Long newGroupId = newGroupIds[i];
				groupIdRelationMap.put(groupId, newGroupId);
				orgGroupMap.put(String.valueOf(newGroupId), orglist);
				groupList.add(new PairTuple<>(newGroupId,
						new PairTuple<String, String>(dynamic.getString("number"), dynamic.getString("name"))));
				i++;
			}
			DynamicObjectCollection collection = instance.queryEntryGroupData(copyId, groupIds);
			Map<String, List<Object[]>> groupDataMap = new LinkedHashMap<>();
			for (DynamicObject dynamic : collection) {
				groupDataMap
						.computeIfAbsent(String.valueOf(groupIdRelationMap.get(dynamic.get("fCustGrpID"))),
								k -> new LinkedList<>())
						.add(new Object[] { dynamic.get("fBizDimTypeId"), dynamic.get("fbizdimtypenum"),
								dynamic.get("fIsEnabled"), dynamic.get("fIsRequired") });
			}
			// Same three-part layout as getCustomerData, but keyed by the new group ids, so saving
			// inserts new groups rather than touching the source's.
			String[] allCustomerData = new String[] { SerializationUtils.serializeToBase64(groupList),
					SerializationUtils.serializeToBase64(orgGroupMap),
					SerializationUtils.serializeToBase64(groupDataMap) };
			getPageCache().put("dim_customset_data", SerializationUtils.serializeToBase64(allCustomerData));
		}
	}

	/**
	 * 功能描述：将已保存的业务维度数据放到行中
	 */
	private void buildEntry(Long id, boolean isCopy) {
		// Rows are written at positions 0..n-1, so the entry must be empty beforehand;
		// saveBizDimTypeData clears it before calling this.
		DynamicObjectCollection collection = instance.queryEntryData(id);
		if (!collection.isEmpty()) {
			getModel().batchCreateNewEntryRow("entryentity", collection.size());
			int index = 0;
			for (DynamicObject dynamic : collection) {
				getModel().setValue("bizdimtypeid", dynamic.get("fBizDimTypeId"), index);
				getModel().setValue("dimlinesystem", dynamic.get("fissysreserved"), index);
				getModel().setValue("lineenable", dynamic.get("fIsEnabled"), index);
				getModel().setValue("mustrecord", dynamic.get("fIsRequired"), index);
				// The inner id is copied only when asked; without it the row counts as never
				// saved.
				if (isCopy) {
					getModel().setValue("fdiminnerid", dynamic.get("fdiminnerid"), index);
				}
				index++;
			}
		}
	}

	/* (Java doc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs)
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	/* (Java doc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs)
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		String keyName = ((FormOperate) args.getSource()).getOperateKey();
		switch (keyName) {
		case "save":
			// The license check runs before any other validation of the save.
			LicenseUtil.checkFahLicenseWithTips(getView());
			String number = (String) getModel().getValue("number");
			// The whole number must match, so "ABC_01" passes while "AB-1", an empty string or
			// null cancel the save.
			Pattern pattern = Pattern.compile("[a-zA-Z0-9_]+");
			if (number == null || !pattern.matcher(number).matches()) {
				getView().showTipNotification(ResManager.loadKDString("编码仅支持英文、数字和下划线。",
						"FahBizDimCombineEdit_0", "fi-ai-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// The record's own id is excluded, so re-saving an existing record does not clash with
			// itself.
			QFilter filters = new QFilter("number", "=", number);
			Object id = getModel().getValue("id");
			if (id != null) {
				filters.and(new QFilter("id", "!=", id));
			}
			// Unlike the format check this does not return, so the checks below still run and may
			// add further tips.
			if (QueryServiceHelper.exists("fah_biz_dim_combine", new QFilter[] { filters })) {
				getView().showTipNotification(String.format(ResManager.loadKDString("编码“%1$s”已存在，请重新输入。","FahBizDimCombineEdit_1", "fi-ai-formplugin", new Object[0]), number));
				args.setCancel(true);
			}
			DynamicObjectCollection dynamicCollection = getModel().getEntryEntity("entryentity");
			if (dynamicCollection.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("业务维度设置不能为空。",
						"FahBizDimCombineEdit_4", "fi-ai-formplugin", new Object[0]));
				args.setCancel(true);
			}
			// Limit of 50 rows; the newentry case blocks adding a 51st row and afterF7Select warns
			// when multi-select goes past it.
			if (dynamicCollection.size() > 50) {
				args.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("一个业务维度组合仅支持设置不超过50个业务维度。",
						"FahBizDimCombineEdit_2", "fi-ai-formplugin", new Object[0]));
			}
			// Any row without a dimension type cancels the save and returns before the snapshot
			// below is cached.
			for (DynamicObject dynamic : dynamicCollection) {
				if (null == dynamic.get("bizdimtypeid")) {
					args.setCancel(true);
					getView().showTipNotification(ResManager.loadKDString("业务维度设置中的业务维度不能为空。",
							"FahBizDimCombineEdit_5", "fi-ai-formplugin", new Object[0]));
					return;
				}
			}
			// Snapshot of the rows read back by saveBizDimTypeData once the save has succeeded; it
			// is also written when an earlier check cancelled.
			getPageCache().put("default_entry", SerializationUtils.serializeToBase64(dynamicCollection));
			break;
		case "newentry":
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
			// Uses >= because the row about to be added would be the 51st.
			if (entryEntity.size() >= 50) {
				args.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("一个业务维度组合仅支持设置不超过50个业务维度。",
						"FahBizDimCombineEdit_2", "fi-ai-formplugin", new Object[0]));
			}
			break;
		case "deleteentry":
			// Checks each selected row; the first system-reserved or referenced row cancels the
			// whole delete and ends the loop.
			EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length > 0) {
				for (int index : selectRows) {
					DynamicObjectCollection deleteEntity = getModel().getEntryEntity("entryentity");
					DynamicObject dynamicObject = (DynamicObject) deleteEntity.get(index);
					if (dynamicObject.getBoolean("dimlinesystem")) {
						args.setCancel(true);
						getView().showTipNotification(ResManager.loadKDString("系统预置的业务维度不允许删除。",
								"FahBizDimCombineEdit_6", "fi-ai-formplugin", new Object[0]));
						break;
					}
					// References are found by the row's inner id; only the first matching rule
					// appears in the tip.
					List<String[]> eventRuleArray = instance
							.getQuoteEventRuleValueByMasterId(dynamicObject.getLong("fdiminnerid"));
					if (!eventRuleArray.isEmpty()) {
						args.setCancel(true);
						getView().showTipNotification(String.format(ResManager.loadKDString("事件规则【%1$s，%2$s】引用了该业务维度组合，不允许删除。","FahBizDimCombineEdit_7", "fi-ai-formplugin", new Object[0]), eventRuleArray.get(0)[0],
								eventRuleArray.get(0)[1]));
						break;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/* (Java doc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#beforeAddRow(kd.bos.entity.datamodel.events.BeforeAddRowEventArgs)
	 */
	@Override
	public void beforeAddRow(BeforeAddRowEventArgs e) {
		super.beforeAddRow(e);
	}

	/* (Java doc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#afterAddRow(kd.bos.entity.datamodel.events.AfterAddRowEventArgs)
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
	}

	/* (Java doc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#beforeDeleteRow(kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs)
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
	}

	/* (Java doc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#afterCreateNewData(java.util.EventObject)
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A brand-new record holds id 0, so org selection is disabled until the first save.
		if (0L == ((Long) getModel().getValue("id"))) {
			getView().setEnable(false, "dimorgselect");
		}
		// The id is assigned up front so the custom-setting dialog and getGroupName have a key
		// before the record exists.
		SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
		Long[] id = (Long[]) sReader.getSequences(new Long[1], "fah_biz_dim_combine", 1);
		getModel().setValue("id", id[0]);
	}

	/* (Java doc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#registerListener(java.util.EventObject)
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners("tbmain", "advcontoolbarap");
		this.addClickListeners(CUSTOMSETTING);
		// Both F7 fields use this plugin as their before and after listener; the handlers branch
		// on the field key.
		BasedataEdit basedataEdit = (BasedataEdit) this.getControl("bizdimtypeid");
		basedataEdit.addBeforeF7SelectListener(this);
		basedataEdit.addAfterF7SelectListener(this);
		BasedataEdit evtLineTypeBaseDataEdit = (BasedataEdit) this.getControl("evtlinetype");
		evtLineTypeBaseDataEdit.addBeforeF7SelectListener(this);
		evtLineTypeBaseDataEdit.addAfterF7SelectListener(this);
	}

	/**
	 * 功能描述：打开业务维度个性化设置界面
	 */
	private void showCustomerSetting(Object[] selectOrg) {
		// selectOrg is null when opened from the toolbar action, or an org tuple built in
		// closedCallBack.
		DynamicObjectCollection entryCollection = getModel().getEntryEntity("entryentity");
		if (entryCollection.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("业务维度设置不能为空。",
					"FahBizDimCombineEdit_4", "fi-ai-formplugin", new Object[0]));
			return;
		}
		// One array per row: {type id, type number, enabled, required}, the same layout as the
		// override rows, with index 2 for enabled and index 3 for required.
		List<Object[]> params = new ArrayList<>(entryCollection.size());
		for (DynamicObject dynamic : entryCollection) {
			if (null == dynamic.get("bizdimtypeid")) {
				getView().showTipNotification(ResManager.loadKDString("业务维度设置中的业务维度不能为空。",
						"FahBizDimCombineEdit_5", "fi-ai-formplugin", new Object[0]));
				return;
			}
			DynamicObject dynamicObject = (DynamicObject) dynamic.get("bizdimtypeid");
			Object[] objects = new Object[] { dynamicObject.get("id"), dynamicObject.get("number"),
					dynamic.get("lineenable"), dynamic.get("mustrecord") };
			params.add(objects);
		}
		// Re-aligns the cached overrides with the current rows in current row order, keeping
		// overrides for types still present, adding row defaults for new types and dropping
		// removed ones. Example: overrides for A and B, with rows now A and C, become [A override,
		// C defaults].
		String dimCustomSetData = getPageCache().get("dim_customset_data");
		if (StringUtils.isNotEmpty(dimCustomSetData)) {
			String[] dimCustomsetArray = (String[]) SerializationUtils.deSerializeFromBase64(dimCustomSetData);
			String groupData = dimCustomsetArray[0];
			String orgGroupData = dimCustomsetArray[1];
			String groupEntryData = dimCustomsetArray[2];
			Map<String, List<Object[]>> dataGroupMap = (Map<String, List<Object[]>>) SerializationUtils
					.deSerializeFromBase64(groupEntryData);
			Map<String, List<Object[]>> newDataGroupMap = new LinkedHashMap<>(dataGroupMap.size());
			for (Entry<String, List<Object[]>> entry : dataGroupMap.entrySet()) {
				Map<Object, Object[]> customerEntryMap = new LinkedHashMap<>(entry.getValue().size());
				for (Object[] array : entry.getValue()) {
					customerEntryMap.put(array[0], array);
				}
				List<Object[]> newCustomerEntryList = new LinkedList<>();
				for (DynamicObject dynamic : entryCollection) {
					DynamicObject dyn = (DynamicObject) dynamic.get("bizdimtypeid");
					Object bizId = dyn.getLong("id");
					Object[] customerData = customerEntryMap.get(bizId);
					if (null == customerData) {
						Object[] newCustomerData = new Object[] { dyn.get("id"), dyn.get("number"),
								dynamic.get("lineenable"), dynamic.get("mustrecord") };
						newCustomerEntryList.add(newCustomerData);
						continue;
					}
					newCustomerEntryList.add(customerData);
				}
				newDataGroupMap.put(entry.getKey(), newCustomerEntryList);
			}
			// The group list and org map pass through unchanged; only the override part is
			// rebuilt.
			String[] allCustomerData = new String[] { groupData, orgGroupData,
					SerializationUtils.serializeToBase64(newDataGroupMap) };
			dimCustomSetData = SerializationUtils.serializeToBase64(allCustomerData);
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("fah_dim_customset");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("selectOrg", SerializationUtils.serializeToBase64(selectOrg));
		// The current id ties the dialog to this combination, including before the first save.
		parameter.setCustomParam("dimgrpid", getModel().getValue("id"));
		parameter.setCustomParam("params", SerializationUtils.serializeToBase64(params));
		parameter.setCustomParam("dimCustomSetData", dimCustomSetData);
		parameter.setCustomParam("dimCustomStatus", getView().getFormShowParameter().getStatus().getValue());
		// The dialog's return value arrives in closedCallBack under "customsetting".
		parameter.setCloseCallBack(new CloseCallBack(this, "customsetting"));
		getView().showForm(parameter);
	}

	/**
	 * 功能描述：查询客户定制数据
	 */
	private String[] getCustomerData() {
		// Builds the same three-part array as the copy path, but keyed by the stored group ids;
		// returns null when the combination has no groups.
		Long dimGrpId = (Long) getModel().getValue("id");
		DynamicObjectCollection groupData = instance.queryGroupData(dimGrpId);
		if (!groupData.isEmpty()) {
			Map<String, List<MappingValueTypeOrg>> orgGroupMap = new LinkedHashMap<>();
			MappingValueDao dao = new MappingValueDaoImpl();
			List<PairTuple<Long, PairTuple<String, String>>> groupList = new LinkedList<>();
			List<Long> groupIds = new LinkedList<>();
			for (DynamicObject dynamic : groupData) {
				long groupId = dynamic.getLong("id");
				groupIds.add(groupId);
				List<MappingValueTypeOrg> orglist = dao.queryOrgRecordsByTypeId(groupId);
				orgGroupMap.put(String.valueOf(groupId), orglist);
				groupList.add(new PairTuple<>(groupId,
						new PairTuple<String, String>(dynamic.getString("number"), dynamic.getString("name"))));
			}
			// Override rows are fetched only for the groups just listed and bucketed by the string
			// form of their group id.
			DynamicObjectCollection collection = instance.queryEntryGroupData(dimGrpId, groupIds);
			Map<String, List<Object[]>> groupDataMap = new LinkedHashMap<>();
			for (DynamicObject dynamic : collection) {
				groupDataMap
						.computeIfAbsent(String.valueOf(dynamic.get("fCustGrpID")),
								k -> new LinkedList<>())
						.add(new Object[] { dynamic.get("fBizDimTypeId"), dynamic.get("fbizdimtypenum"),
								dynamic.get("fIsEnabled"), dynamic.get("fIsRequired") });
			}
			return new String[] { SerializationUtils.serializeToBase64(groupList),
					SerializationUtils.serializeToBase64(orgGroupMap),
					SerializationUtils.serializeToBase64(groupDataMap) };
		}
		return null;
	}

	/**
	 * 功能描述：组织单选
	 */
	private void showOrgTreeForm() {
		// Single-select organization lookup in a modal; the chosen row returns through
		// closedCallBack as "orgrangeSelected".
		ListShowParameter para = new ListShowParameter();
		para.setHasRight(true);
		para.setLookUp(true);
		para.setBillFormId("bos_org");
		para.setShowTitle(false);
		para.setFormId("bos_orgtreelistf7");
		StyleCss css = new StyleCss();
		css.setWidth("960");
		css.setHeight("580");
		para.getOpenStyle().setInlineStyleCss(css);
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setMultiSelect(false);
		para.setCloseCallBack(new CloseCallBack(this, "orgrangeSelected"));
		getView().showForm(para);
	}

	/* (Java doc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#closedCallBack(kd.bos.form.events.ClosedCallBackEvent)
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String callBackId = evt.getActionId();
		if (CUSTOMSETTING.equals(callBackId)) {
			String returnData = (String) evt.getReturnData();
			// An empty return means the dialog closed without data, so the current cache is kept.
			if (StringUtils.isEmpty(returnData)) {
				return;
			}
			// The dialog returns the complete three-part string, which replaces the cache and is
			// persisted on the next save.
			getPageCache().put("dim_customset_data", returnData);
		} else if ("orgrangeSelected".equals(callBackId)) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
			if (returnData == null || returnData.isEmpty()) {
				return;
			}
			ListSelectedRow row = returnData.get(0);
			// Group names are looked up by org id and the current combination id; without them
			// there is nothing to customise for that org.
			String[] groupNames = instance.getGroupName((Long) row.getPrimaryKeyValue(), (Long) this.getModel().getValue("id"));
			if (null == groupNames || StringUtils.isEmpty(groupNames[0])) {
				getView().showTipNotification(ResManager.loadKDString("该组织没有个性化数据。",
						"FahBizDimCombineEdit_8", "fi-ai-formplugin", new Object[0]));
				return;
			}
			// selectOrg layout: {org id, org number, org name, groupNames[0], groupNames[1]}.
			showCustomerSetting(new Object[] { row.getPrimaryKeyValue(), row.getNumber(), row.getName(),
					groupNames[0], groupNames[1] });
		}
	}

	/* (Java doc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs)
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (key) {
		case "save":
			// Rows are written only after the platform save succeeds, using the snapshot cached in
			// beforeDoOperation.
			if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
				this.saveBizDimTypeData();
			}
			break;
		case CUSTOMSETTING:
			// Opened without an org from this path.
			showCustomerSetting(null);
			break;
		case "dimorgselect":
			this.showOrgTreeForm();
			break;
		default:
			break;
		}
	}

	/**
	 * 功能描述：保存业务维度组合设置
	 *
	 */
	public void saveBizDimTypeData() {
		// Depends on "default_entry" cached by beforeDoOperation during the same save.
		Long id = (Long) getModel().getValue("id");
		DynamicObjectCollection dynamicCollection = (DynamicObjectCollection) SerializationUtils
				.deSerializeFromBase64(getPageCache().get("default_entry"));
		List<DynamicObject> data = new LinkedList<>();
		int i = 0;
		boolean isAddRow = false;
		Map<Object, DynamicObject> dimInnerIdMap = new LinkedHashMap<>();
		// Default rows carry fcustgrpid 0 and fseq numbered from 1 in row order.
		for (DynamicObject dynamic : dynamicCollection) {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("fah_biz_dimgrp_en");
			obj.set("fid", id);
			obj.set("fseq", i + 1);
			DynamicObject dyn = (DynamicObject) dynamic.get("bizdimtypeid");
			Object bizId = dyn.getLong("id");
			obj.set("fbizdimtypeid", bizId);
			obj.set("fbizdimtypenum", dyn.get("number"));
			obj.set("fisenabled", dynamic.get("lineenable"));
			obj.set("fisrequired", dynamic.get("mustrecord"));
			obj.set("fissysreserved", dynamic.get("dimlinesystem"));
			obj.set("fcustgrpid", 0L);
			long dimInnerId = dynamic.getLong("fdiminnerid");
			// Inner id 0 marks a row never saved (new or copied); it receives a global id and sets
			// isAddRow for the reference warning.
			if (0L == dimInnerId) {
				long globalLongId = DB.genGlobalLongId();
				obj.set("fdiminnerid", globalLongId);
				isAddRow = true;
			} else {
				obj.set("fdiminnerid", dimInnerId);
			}
			// Keyed by dimension type id so group rows reuse the default row's seq and inner id;
			// relies on each type appearing once, which beforeF7Select enforces.
			dimInnerIdMap.put(bizId, obj);
			data.add(obj);
			i++;
		}
		String dimCustomSetData = getPageCache().get("dim_customset_data");
		if (StringUtils.isNotEmpty(dimCustomSetData)) {
			List<DynamicObject> groupCollection = new LinkedList<>();
			String[] dimCustomsetArray = (String[]) SerializationUtils.deSerializeFromBase64(dimCustomSetData);
			String groupData = dimCustomsetArray[0];
			String orgGroupData = dimCustomsetArray[1];
			String groupEntryData = dimCustomsetArray[2];
			List<PairTuple<Long, PairTuple<String, String>>> groupList = (List<PairTuple<Long, PairTuple<String, String>>>) SerializationUtils
					.deSerializeFromBase64(groupData);
			int seq = 1;
			for (PairTuple<Long, PairTuple<String, String>> pair : groupList) {
				DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("fah_biz_dimgroup");
				obj.set("id", pair.getKey());
				obj.set("number", pair.getValue().getKey());
				obj.set("name", pair.getValue().getValue());
				obj.set("dimgrpid", id);
				obj.set("fseq", seq++);
				groupCollection.add(obj);
			}
			// Old groups are deleted before the cached list is saved, so groups removed in the
			// dialog disappear.
			instance.deleteHistoryGroupData(id);
			instance.saveEntry(groupCollection);
			Map<String, List<MappingValueTypeOrg>> orgGroupMap = (Map<String, List<MappingValueTypeOrg>>) SerializationUtils
					.deSerializeFromBase64(orgGroupData);
			// Org mappings are saved per group id, converted from the string map key.
			for (Entry<String, List<MappingValueTypeOrg>> entry : orgGroupMap.entrySet()) {
				instance.saveValMapOrg(entry.getValue(), ObjectConverterFactory.getLong(entry.getKey()),
						"fah_biz_dim_combine");
			}
			Map<String, List<Object[]>> dataGroupMap = (Map<String, List<Object[]>>) SerializationUtils
					.deSerializeFromBase64(groupEntryData);
			// Each group gets one row per current entry row. Example: 3 rows and 2 groups add 6
			// group rows to the 3 default rows.
			for (Entry<String, List<Object[]>> entry : dataGroupMap.entrySet()) {
				Map<Object, Object[]> customerEntryMap = new LinkedHashMap<>(entry.getValue().size());
				for (Object[] array : entry.getValue()) {
					customerEntryMap.put(array[0], array);
				}
				for (DynamicObject dynamic : dynamicCollection) {
					DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("fah_biz_dimgrp_en");
					obj.set("fid", id);
					DynamicObject dyn = (DynamicObject) dynamic.get("bizdimtypeid");
					Object bizId = dyn.getLong("id");
					obj.set("fbizdimtypeid", bizId);
					obj.set("fbizdimtypenum", dyn.get("number"));
					DynamicObject dynamicObject = dimInnerIdMap.get(bizId);
					obj.set("fseq", dynamicObject.get("fseq"));
					obj.set("fdiminnerid", dynamicObject.get("fdiminnerid"));
					obj.set("fissysreserved", dynamic.get("dimlinesystem"));
					Object[] customerArray = customerEntryMap.get(bizId);
					// A type with no override in this group takes the row's own enabled and
					// required flags.
					if (null == customerArray) {
						obj.set("fisenabled", dynamic.get("lineenable"));
						obj.set("fisrequired", dynamic.get("mustrecord"));
					} else {
						obj.set("fisenabled", customerArray[2]);
						obj.set("fisrequired", customerArray[3]);
					}
					obj.set("fcustgrpid", ObjectConverterFactory.getLong(entry.getKey()));
					data.add(obj);
				}
			}
		}
		// All rows for this id, defaults and group rows, are replaced in one delete-then-save
		// step.
		instance.deleteHistoryEntryData(id);
		instance.saveEntry(data);
		// The grid is reloaded with inner ids, so a second save reuses them and isAddRow stays
		// false for rows already saved.
		getModel().deleteEntryData("entryentity");
		buildEntry(id, true);
		getModel().setDataChanged(false);
		// Org-specific editing is enabled once the record is persisted.
		getView().setEnable(true, "dimorgselect");
		this.showInfoMsg(isAddRow);
	}

	/**
	 * 功能描述：提示消息
	 */
	private void showInfoMsg(boolean isAddRow) {
		// Warns only when new rows were added and event rules referenced the combination at load
		// time; that cached list is never empty.
		if (isAddRow && StringUtils.isNotEmpty(getPageCache().get("event_quote"))) {
			List<String[]> list = (List<String[]>) SerializationUtils
					.deSerializeFromBase64(getPageCache().get("event_quote"));
			getView().showTipNotification(getInfoMsg(list));
		}
		// A second, separate tip lists rules that reference the selected event line types.
		MulBasedataDynamicObjectCollection mulBaseDataValue = (MulBasedataDynamicObjectCollection) this.getModel()
				.getValue("evtlinetype");
		List<Object> lessEvtLineTypes = new LinkedList<>();
		if (!mulBaseDataValue.isEmpty()) {
			for (DynamicObject dynamicObject : mulBaseDataValue) {
				lessEvtLineTypes.add(((DynamicObject) dynamicObject.get("fbasedataid")).getLong("id"));
			}
			List<String[]> list = instance.getQuoteEventRuleByEvtLineId(lessEvtLineTypes);
			if (!list.isEmpty()) {
				getView().showTipNotification(getInfoMsg(list));
			}
		}
	}

	/**
	 * 功能描述：获取提示消息
	 */
	private static String getInfoMsg(List<String[]> list) {
		String msg1 = ResManager.loadKDString("事件规则", "FahBizDimCombineEdit_9", "fi-ai-formplugin", new Object[0]);
		StringBuilder sb = new StringBuilder();
		sb.append(msg1);
		// Example: [["R1","Rule1"],["R2","Rule2"]] gives the prefix, then
		// "【R1,Rule1】,【R2,Rule2】,", and the next step removes the trailing comma.
		for (String[] strArr : list) {
			sb.append("【").append(strArr[0]).append(",").append(strArr[1]).append("】").append(",");
		}
		sb.replace(sb.length() - 1, sb.length(), "");
		String msg2 = ResManager.loadKDString("引用了该业务维度组合，需要到对应的事件规则上配置新增的业务维度字段取值，否则将导致业务维度取值失败。",
				"FahBizDimCombineEdit_10", "fi-ai-formplugin", new Object[0]);
		sb.append(msg2);
		return sb.toString();
	}

	/* (Java doc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#click(java.util.EventObject)
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	/* (Java doc)
	 * @see kd.bos.form.field.events.AfterF7SelectListener#afterF7Select(kd.bos.form.field.events.AfterF7SelectEvent)
	 */
	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
		String fieldKey = ((BasedataEdit) evt.getSource()).getFieldKey();
		if ("evtlinetype".equals(fieldKey)) {
			// Snapshot taken in beforeF7Select; without one there is nothing to compare against.
			String lineEffect = getPageCache().get("eventLine_effect");
			if (StringUtils.isEmpty(lineEffect)) {
				return;
			}
			MulBasedataDynamicObjectCollection mulBaseDynamicCollection = (MulBasedataDynamicObjectCollection) SerializationUtils
					.deSerializeFromBase64(lineEffect);
			Map<Long, DynamicObject> map = new LinkedHashMap<>();
			for (DynamicObject dynamicObject : mulBaseDynamicCollection) {
				map.put(((DynamicObject) dynamicObject.get("fbasedataid")).getLong("id"), dynamicObject);
			}
			MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) this.getModel()
					.getValue("evtlinetype");
			List<Long> lessEvtLineTypes = new LinkedList<>();
			// Collects prior line types missing from the new value. Example: before {1,2,3} and
			// after {1,3} gives [2]; an empty new value counts every prior type as removed.
			if (!newValue.isEmpty()) {
				for (DynamicObject dynamicObject : mulBaseDynamicCollection) {
					boolean exsit = false;
					for (DynamicObject newDynamicObject : newValue) {
						if (((DynamicObject) newDynamicObject.get("fbasedataid")).getLong("id") == ((DynamicObject) dynamicObject
								.get("fbasedataid")).getLong("id")) {
							exsit = true;
						}
					}
					if (!exsit) {
						lessEvtLineTypes.add(((DynamicObject) dynamicObject.get("fbasedataid")).getLong("id"));
					}
				}
			} else {
				lessEvtLineTypes.addAll(map.keySet());
			}
			if (lessEvtLineTypes.isEmpty()) {
				return;
			}
			// Only removals that event rules of this combination depend on are blocked; the first
			// such rule is reported.
			List<String[]> eventDatas = instance.getQuoteEventRuleValueByLineTypeId((Long) this.getModel().getValue("id"), lessEvtLineTypes);
			if (eventDatas.isEmpty()) {
				return;
			}
			// Restores the snapshot, undoing the whole selection and not just the removal.
			this.getModel().setValue("evtlinetype", mulBaseDynamicCollection);
			String[] eventDataArray = eventDatas.get(0);
			getView().showTipNotification(String.format(ResManager.loadKDString("事件规则【%1$s，%2$s】引用了该业务维度组合并且配置了该事件行类型【%3$s，%4$s】，不允许删除。","FahBizDimCombineEdit_11", "fi-ai-formplugin", new Object[0]),
					eventDataArray[0], eventDataArray[1], eventDataArray[2], eventDataArray[3]));
		} else if ("bizdimtypeid".equals(fieldKey)) {
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
			// Multi-select may push the rows past 50; this only warns, and the save check enforces
			// the limit.
			if (entryEntity.size() > 50) {
				getView().showTipNotification(ResManager.loadKDString("一个业务维度组合只允许设置50个业务维度，请删减。","FahBizDimCombineEdit_12", "fi-ai-formplugin", new Object[0]));
			}
		}
	}

	/* (Java doc)
	 * @see kd.bos.form.field.events.BeforeF7SelectListener#beforeF7Select(kd.bos.form.field.events.BeforeF7SelectEvent)
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (key.equals("evtlinetype")) {
			// Current value cached before the dialog opens so afterF7Select can detect removed
			// line types.
			this.getPageCache().put("eventLine_effect",
					SerializationUtils.serializeToBase64(this.getModel().getValue("evtlinetype")));
			// Line types returned by getEventLineList are excluded from the list.
			List<Long> eventLineList = instance.getEventLineList();
			if (null == eventLineList || eventLineList.isEmpty()) {
				return;
			}
			ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
			QFilter eventLineFilter = new QFilter("id", "not in", eventLineList);
			list.getListFilterParameter().setFilter(eventLineFilter);

		} else if (key.equals("bizdimtypeid")) {
			DynamicObjectCollection dynamicCollection = getModel().getEntryEntity("entryentity");
			// 不让选择业务维度组合中行数据包含的业务维度
			List<Long> bizDimTypeIds = new LinkedList<>();
			for (DynamicObject dynamic : dynamicCollection) {
				if (null != dynamic.get("bizdimtypeid")) {
					bizDimTypeIds.add(((DynamicObject) dynamic.get("bizdimtypeid")).getLong("id"));
				}
			}
			// Types already in the grid, including the current row's own, are hidden so each
			// dimension type appears only once.
			if (!bizDimTypeIds.isEmpty()) {
				ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
				QFilter bizDimTypeFilter = new QFilter("id", "not in", bizDimTypeIds);
				list.getListFilterParameter().setFilter(bizDimTypeFilter);
			}
			// A blank row has no prior type, so no reference check is needed.
			if (null == ((DynamicObject) evt.getOriginalValue())) {
				return;
			}
			int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObject dynamic = getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
			// A saved row (non-zero inner id) whose dimension is referenced by an event rule may
			// not change type, so the dialog is cancelled.
			if (0L != dynamic.getLong("fdiminnerid")) {
				List<String[]> valueByList = instance.getQuoteEventRuleValueByMasterId(dynamic.getLong("fdiminnerid"));
				if (valueByList.isEmpty()) {
					return;
				}
				getView().showTipNotification(String.format(ResManager.loadKDString("事件规则【%1$s，%2$s】引用了该业务维度组合并且配置了该业务维度，不允许修改或删除。",
						"FahBizDimCombineEdit_13", "fi-ai-formplugin", new Object[0]), valueByList.get(0)[0], valueByList.get(0)[1]));
				evt.setCancel(true);
			}
		}
	}

}
