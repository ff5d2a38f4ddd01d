/*
 * Edits a mapping from one or more influencing factors (base data or assistant data entities) to
 * an accounting dimension value, and rebuilds the entry grid's columns at runtime to match.
 * Clicking the factorname field opens the modal form ai_accountfactorlistf7. Its return goes
 * through closedCallBack to genFactor, which rewrites fieldmapentry and the factor text fields and
 * then calls reBuildModelAndGrid. That step retargets the entry's property types, sends new column
 * metadata to the client, and caches the factor list as JSON under "DSFields". getEntityType
 * repeats this rebuild whenever the entity type is requested, and numberAutoMapping reads the same
 * cache to fill rows by number matching.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.formplugin.importhandler.AsstDimMapTypeImportHandler;
import kd.fi.ai.util.DsfieldAsstactTypeMappingHelper;
import kd.fi.ai.util.GLUtil;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.FahEntityMetaHelper;

/**
 * 核算维度映射类型编辑插件
 */
public class asstDimMapTypeEdit extends AbstractBasePlugIn {

	private static final String ASSTACTTYPE = "asstacttype";
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * Entry column that holds the dimension value when the dimension type is assistant data
	 * (valuetype "2").
	 */
	private static final String ASSTFIELD_ASST = "asstfield_asst";
	/**
	 * Entry column that holds the dimension value when the dimension type is base data (valuetype
	 * "1").
	 */
	private static final String ASSTFIELD = "asstfield";
	
	
	//动态数据字段
	private static final String DS_FIELDS = "DSFields";
	
	/**
	 * Text field showing the comma-joined factor names; it is also the click target that opens the
	 * factor picker.
	 */
	private static String Key_FactorF7="factorname";
	/**
	 * Stores the comma-joined factor entity numbers; afterBindData turns these back into names for
	 * the factorname field.
	 */
	private static String Key_FactorValue="factorvalue";
	private static String Key_FactorValue_BaseData="factorvalue_basedata";
	private static String Key_FactorValue_AsstData="factorvalue_asstdata";
	
	/**
	 * Prefixes for the dynamic factor column keys; genFactor appends a separate counter per type
	 * (basefactor0, basefactor1, asstfactor0), and getEntityType checks the prefix to decide how
	 * to resolve the display name.
	 */
	private static final String ASSTFACTOR="asstfactor";
	private static final String BASEFACTOR="basefactor";
	private static final String Key_AutoMap_Number="automap_number";
	private  final static String SELECTENTRY = "entryentity";
	@Override
	public void initialize() {
		super.initialize();
		// The click listener is registered only outside view status, so the factor picker cannot
		// open on a read-only form.
		OperationStatus stat = this.getView().getFormShowParameter().getStatus();
		if (!OperationStatus.VIEW.equals(stat)) {
			this.addClickListeners(Key_FactorF7);
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c=(Control) evt.getSource();
		if(c.getKey().equals(Key_FactorF7)) {
			showFactorList();
		}
	}
	
	/**
	 * 导入数据前校验
	 * 
	 * @param e
	 */
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// Each call creates its own handler, so nothing passes between the before-import and
		// after-import calls through a handler instance.
		AsstDimMapTypeImportHandler bkHistoryImportHandler = new AsstDimMapTypeImportHandler();
		bkHistoryImportHandler.beforeImporChecktData(e);
	}
	
	/**
	 * 导入数据后将源数据写入模型
	 * @param e
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		AsstDimMapTypeImportHandler bkHistoryImportHandler = new AsstDimMapTypeImportHandler();
		bkHistoryImportHandler.setSourceDataToModel(this.getModel(), this.getView());
	}
	
	/**
	 * 自动映射按钮：由编码自动映射候选源数据字段
	 */
	private void numberAutoMapping()
	{
		// The list is cached by reBuildModelAndGrid; if no cache exists, the list stays empty and
		// the size check below rejects it.
		String DSStr=(String) this.getPageCache().get(DS_FIELDS);
		List<DSField> dsfields=new ArrayList<DSField>(5);
		if(DSStr!=null)
			dsfields=SerializationUtils.fromJsonStringToList(DSStr, DSField.class);
		
		IFormView view=this.getView();
		int size=dsfields.size();
		// Exactly one factor is accepted; zero or two or more factors show a tip and stop.
		if(size!=1) {
			view.showTipNotification(ResManager.loadKDString("目前支持自动映射单个影响因素。", "asstDimMapTypeEdit_0", "fi-ai-formplugin", new Object[0]));
			return;
		}
		
		DynamicObject asstacttype=(DynamicObject) this.getModel().getValue(ASSTACTTYPE);
		if(null == asstacttype){
			view.showTipNotification(ResManager.loadKDString("核算维度不能为空。", "asstDimMapTypeEdit_5", "fi-ai-formplugin", new Object[0]));
			return;
		}
		String valueType=asstacttype.getString("valuetype");
		
		//3	无值录入的核算维度类型,不支持自动映射
		if("3".equals(valueType)) {
			view.showTipNotification(ResManager.loadKDString("此核算维度类型不支持自动映射。", "asstDimMapTypeEdit_1", "fi-ai-formplugin", new Object[0]));
			return;
		}
	
		DSField dsField=dsfields.get(0);
		String fieldKey= dsField.getFieldKey();
		
		List<QFilter> dsFilters = null;
		List<QFilter> aTFilters = null;
		//1基础资料：2辅助资料：3无值录入
		String asstactTypeKey=null;
		// Chooses which entry column receives the matched dimension value: "1" goes to asstfield
		// and "2" goes to asstfield_asst.
		if("1".equals(valueType)) {
			asstactTypeKey=ASSTFIELD;
		}
		else if("2".equals(valueType)) {
			asstactTypeKey=ASSTFIELD_ASST;
		}
		
		IDataModel model=this.getModel();
		Long orgId=(Long) model.getValue("useorg_id");
		// The helper receives null filters for both the factor side and the dimension side, and
		// matches on "number" within the use organisation.
		DsfieldAsstactTypeMappingHelper helper = new DsfieldAsstactTypeMappingHelper("number",dsField, dsFilters, asstacttype, aTFilters,orgId);
		// The setValue calls below run in init mode; endInit in the finally block closes it even
		// when the data set is null, and updateView then pushes the rows to the client.
		model.beginInit();
		try(DataSet ds = helper.mappingFinish()){
			if (ds == null) {
				return;
			}
			// Existing rows are cleared first, so running auto-mapping again replaces the rows
			// instead of adding to them.
			model.deleteEntryData("entryentity");
			// Counting on a copy leaves ds unread for the loop below. For example, 3 matched rows
			// create 3 entry rows, and the n-th data row writes into indexs[n].
			int count = ds.copy().count("asstact", false);
			if (count != 0) {
				int[] indexs = this.getModel().batchCreateNewEntryRow("entryentity", count);
				int i = 0;
				for (Row row : ds) {
					int index = indexs[i++];
					Object asstactTypeId = row.get("asstact");
					Object dsId = row.get("ds");
					// The "asstact" value goes to the dimension column, and the "ds" value goes to
					// the factor column named by the factor's key, for example basefactor0.
					model.setValue(asstactTypeKey, asstactTypeId, index);
					model.setValue(fieldKey, dsId, index);
				}
			}
		}
		finally {
			model.endInit();
			this.getView().updateView(ENTRYENTITY);
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit asstype = (BasedataEdit) getView().getControl("asstacttype");
		// Limits the dimension-type F7 list to the ids that GLUtil returns for the current use
		// organisation and to enabled records.
		asstype.addBeforeF7SelectListener(select -> {
			Long useOrgId = (Long) getModel().getValue("useorg_id");
			ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
			List<QFilter> filters = showParam.getListFilterParameter().getQFilters();
			filters.add(new QFilter("id", "in", GLUtil.getAssistPKByOrg(useOrgId)));
			filters.add(new QFilter("enable", "=", "1"));
			showParam.setCustomParam("isCustom", true);
		});
		// Routes toolbar item clicks to itemClick, where the auto-map button is handled.
		this.addItemClickListeners("advcontoolbarap");
	}
	
	public void closedCallBack(ClosedCallBackEvent e) {
		Object  ret = e.getReturnData();
		// Only the factor picker's callback with non-null data is handled; the data is a list of
		// maps carrying fsrcentitynumber, fsrcentityname and fbdtype.
		if(e.getActionId().equals("ai_accountfactorlistf7")&&ret!=null) {
			List<Map<String,String>> factorItems = (List<Map<String,String>>) ret;
			genFactor(factorItems);
		}
		
	}

	private void showFactorList() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_accountfactorlistf7"); 
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		
		// Sends the factors already chosen to the picker as a serialized map keyed by entityid; a
		// duplicate entityid overwrites the earlier entry.
		DynamicObjectCollection fieldmapentry = this.getModel().getEntryEntity("fieldmapentry");
		if (fieldmapentry.size() != 0) {
			Map<Object,FactorInfo> factorInfoMap = new HashMap<Object,FactorInfo>();
			FactorInfo info = null;
			for (DynamicObject dyn : fieldmapentry) {
				info = new FactorInfo();
				info.setBDType(Integer.parseInt(dyn.getString("datatype")));
				info.setSrcEntityNumber(dyn.getString("entityid"));
				info.setSrcPropKey(dyn.getString("entityid"));
				String fieldname;
				// For datatype 0 the name is looked up by entity number, for 1 by the id parsed as
				// a long, and for other types the stored fieldname is used.
				if (0 == info.getBDType()) {
					fieldname = FahEntityMetaHelper.getEntityName(info.getSrcEntityNumber());
				} else if (1 == info.getBDType()) {
					fieldname = FahEntityMetaHelper.getEntityName(ObjectConverterFactory.getLong(info.getSrcEntityNumber()));
				} else {
					fieldname = dyn.getString("fieldname");
				}
				
				info.setSrcEntityName(fieldname);
				info.setFactorName(fieldname);
				factorInfoMap.put(dyn.getString("entityid"),info);
			}
			showParameter.setCustomParam("info", GLUtil.toSerializedString(factorInfoMap));
		}
		
		// The action id matches the one that closedCallBack checks.
		CloseCallBack closeCallBack = new CloseCallBack(this, "ai_accountfactorlistf7");  
		showParameter.setCloseCallBack(closeCallBack);  
		this.getView().showForm(showParameter);
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
	}
	
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// The "inited" page-cache flag separates the first request for the entity type from later
		// ones.
		String inited = (String) this.getPageCache().get("inited");
		// 初始化
		if (inited == null) {
			MainEntityType entitytype = e.getOriginalEntityType();

			BaseShowParameter baseparam = (BaseShowParameter) this.getView().getFormShowParameter();

			// When there is no pk (a new record), nothing is rebuilt, but the flag is still set.
			Object pk = baseparam.getPkId();
			if (pk != null) {
				// On the first request, the factor list comes from the saved record loaded by pk.
				DynamicObject editdata = BusinessDataServiceHelper.loadSingle(pk, entitytype.getName());
				DynamicObjectCollection mapdatas = editdata.getDynamicObjectCollection("fieldmapentry");
				List<DSField> list = new ArrayList<DSField>();
				for (DynamicObject map : mapdatas) {
					DSField sd = new DSField();
					sd.setDataType(map.getString("datatype"));
					sd.setEntityId(map.getString("entityid"));
					sd.setFieldKey(map.getString("fieldkey"));
					// The display name is resolved by key prefix: entity metadata for base
					// factors, a lookup by long id for assistant factors, or the stored fieldname
					// otherwise.
					if ((sd.getFieldKey()).startsWith(BASEFACTOR)) {
						MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sd.getEntityId());
						sd.setFieldName(dataEntityType.getDisplayName());
					} else if ((sd.getFieldKey()).startsWith(ASSTFACTOR)) {
						String name = FahEntityMetaHelper.getEntityName(ObjectConverterFactory.getLong(sd.getEntityId()));
						sd.setFieldName(new LocaleString(name));
					} else {
						sd.setFieldName(new LocaleString(map.getString("fieldname")));
					}
					list.add(sd);
				}
				reBuildModelAndGrid(list, entitytype, editdata.getDynamicObject(ASSTACTTYPE), true);
				e.setNewEntityType(entitytype);
			}
			this.getPageCache().put("inited", "true");
		} else {
			// Later requests rebuild from the current model instead, and rows with a blank
			// entityid are skipped, unlike in the first branch.
			DynamicObject asstacttype = (DynamicObject) this.getModel().getValue(ASSTACTTYPE);
			DynamicObjectCollection mapdatas = this.getModel().getEntryEntity("fieldmapentry");
			List<DSField> list = new ArrayList<DSField>();
			for (DynamicObject map : mapdatas) {
				DSField sd = new DSField();
				sd.setDataType(map.getString("datatype"));
				sd.setEntityId(map.getString("entityid"));
				sd.setFieldKey(map.getString("fieldkey"));
				if ((sd.getFieldKey()).startsWith(BASEFACTOR)) {
					MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sd.getEntityId());
					sd.setFieldName(dataEntityType.getDisplayName());
				} else if ((sd.getFieldKey()).startsWith(ASSTFACTOR)) {
					String name = FahEntityMetaHelper.getEntityName(ObjectConverterFactory.getLong(sd.getEntityId()));
					sd.setFieldName(new LocaleString(name));
				} else {
					sd.setFieldName(new LocaleString(map.getString("fieldname")));
				}
				if (StringUtils.isNotBlank(map.getString("entityid"))) {
					list.add(sd);
				} 
			}

			// The original entity type is patched on each request and handed back as the new type.
			MainEntityType entitytype = e.getOriginalEntityType();
			reBuildModelAndGrid(list, entitytype, asstacttype, true);
			e.setNewEntityType(entitytype);
		}
	}

	/**
	 * 绑定完数据后执行
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		OperationStatus stat = this.getView().getFormShowParameter().getStatus();
		if (OperationStatus.VIEW.equals(stat)) {
			// In view status the save button is disabled.
			this.getView().setEnable(false, "bar_save");
		}
		// For example, "a,b" in factorvalue is resolved in one batch and written back as the
		// joined names, such as "A name,B name".
		String factorValue = (String)this.getModel().getValue(Key_FactorValue);
		if(StringUtils.isNotEmpty(factorValue)) {
			String[] factorValues=factorValue.split(",");
			String[] factorNames=FahEntityMetaHelper.batchGetFactorName(factorValues);
			String nameStr = StringUtils.join(factorNames, ",");
			this.getModel().setValue(Key_FactorF7, nameStr);
		}
	}

	/**
	 * 创建数据模型和界面
	 * @param list
	 * @param entitytype
	 * @param asstacttype
	 * @param rebuildGrid
	 */
	private void reBuildModelAndGrid(List<DSField> list, MainEntityType entitytype, DynamicObject asstacttype,
			boolean rebuildGrid) {
		// 先修改实体
		this.setFactorColumnMeta(list, entitytype);

		// 画Grid
		this.drawGrid(list, entitytype, asstacttype, rebuildGrid);

		// 保存在页面上下文
		this.getPageCache().put("DSFields", SerializationUtils.toJsonString(list));
	}

	/**
	 * 字段变化时
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		//要删除核算维度映射影响因子
		if (ASSTACTTYPE.equals(key)) {
			// Changing the dimension type changes the dimension column's type, so all mapping rows
			// are cleared and the grid is redrawn with the cached factors; dsfields stays null
			// when nothing is cached, and drawGrid accepts that.
			String DSStr = (String) this.getPageCache().get("DSFields");
			List<DSField> dsfields = null;
			if (DSStr != null)
				dsfields = SerializationUtils.fromJsonStringToList(DSStr, DSField.class);

			this.getModel().deleteEntryData(ENTRYENTITY);
			// 画Grid
			this.drawGrid(dsfields, this.getModel().getDataEntityType(), (DynamicObject) this.getModel().getValue(ASSTACTTYPE), true);
			// Leaves one blank row ready for input.
			this.getModel().createNewEntryRow(ENTRYENTITY);
		} 
	}
	
	/**
	 * 构造控制模型的属性和界面
	 * @param factorItems
	 */
	private void genFactor(List<Map<String,String>> factorItems) {
		
		IDataModel model = this.getModel();
		// More than 10 factors are rejected before anything in the model changes.
		if(factorItems.size()>10) {
			this.getView().showMessage(ResManager.loadKDString("目前支持最多10个影响因素。", "asstDimMapTypeEdit_2", "fi-ai-formplugin", new Object[0]));
			return;
		}
		
		// Each value is built with a trailing comma and trimmed afterwards. For example, items A
		// (type 0) and B (type 1) give entityNumber "A,B", baseDataEntity "A", asstDataEntity "B",
		// and field keys basefactor0 and asstfactor0.
		String entityNumber = "";
		String entityName = "";
		String fbdtype = "0";
		String baseDataEntity = "";
		String asstDataEntity = "";
		
		List<DSField> fields=new ArrayList<DSField>(factorItems.size());
		int i=0;
		int j=0;
		for(Map map:factorItems) {
			
			entityNumber+=map.get("fsrcentitynumber")+",";
			entityName+=map.get("fsrcentityname")+",";
			fbdtype=(String) map.get("fbdtype");
			
			if("0".equals(fbdtype)) {
				baseDataEntity+=map.get("fsrcentitynumber")+",";	
			}
			else if("1".equals(fbdtype)) {
				asstDataEntity+=map.get("fsrcentitynumber")+",";
			}
			
			DSField field=new DSField();
			field.setDataType(fbdtype);
			field.setEntityId((String) map.get("fsrcentitynumber"));
			
			if("0".equals(fbdtype)) {
				field.setFieldKey(BASEFACTOR+i);
				i++;
			}
			else if("1".equals(fbdtype)) {
				field.setFieldKey(ASSTFACTOR+j);
				j++;
			}
			
			field.setFieldName(new LocaleString((String)map.get("fsrcentityname")));
			fields.add(field);
		}
		
	
		// With at least one item, both strings always end in a comma; the guard keeps substring
		// from running on an empty string.
		if(factorItems.size()>0) {
			entityNumber=entityNumber.substring(0,entityNumber.length()-1);
			entityName=entityName.substring(0,entityName.length()-1);
		}
		
		// The per-type lists can be empty, so the trailing comma is trimmed only when one is
		// present.
		if(baseDataEntity.endsWith(",")) {
			baseDataEntity=baseDataEntity.substring(0,baseDataEntity.length()-1);
		}
		if(asstDataEntity.endsWith(",")) {
			asstDataEntity=asstDataEntity.substring(0,asstDataEntity.length()-1);
		}

		model.setValue(Key_FactorF7, entityName);
		
		model.setValue(Key_FactorValue, entityNumber);
		
		model.setValue(Key_FactorValue_BaseData, baseDataEntity);
		model.setValue(Key_FactorValue_AsstData, asstDataEntity);

		// Writes the rows of fieldmapentry before the rebuild, which reads the same factor list
		// for columns and metadata.
		this.saveFactorDataToModel(fields);
		
		DynamicObject asstacttype = (DynamicObject) this.getModel().getValue(ASSTACTTYPE);
		this.reBuildModelAndGrid(fields, model.getDataEntityType(), asstacttype, true);
		this.getModel().createNewEntryRow(ENTRYENTITY);
	}
	


/**
* 新建
* @param e
*/
	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
	}


/**
* 菜单点击
* @param evt
*/
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case Key_AutoMap_Number:
			this.numberAutoMapping();
			break;
		default:
			break;
		}
	}

	/**
	 * 保存动态字段数据到数据模型
	 * @param refList
	 */
	private void saveFactorDataToModel(List<DSField> refList) {
		IDataModel model = this.getModel();
		// Both entries are cleared: fieldmapentry is rewritten in full, and old entryentity rows
		// hold values for columns that may no longer exist.
		model.deleteEntryData("fieldmapentry");
		this.getModel().deleteEntryData("entryentity");
		for (DSField field : refList) {
			int rowIndex = model.createNewEntryRow("fieldmapentry");
			model.setValue("datatype", field.getDataType(), rowIndex);
			model.setValue("entityid", field.getEntityId(), rowIndex);
			model.setValue("fieldname", field.getFieldName(), rowIndex);
			model.setValue("fieldkey", field.getFieldKey(), rowIndex);
		}
	}

	/**
	 * 设置动态体的字段类型
	 * @param refList
	 * @param newType
	 */
	private void setFactorColumnMeta(List<DSField> refList, MainEntityType newType) {

		// The casts require the entry row type to already declare a property under each factor key
		// with the matching property class.
		EntryProp entry = (EntryProp) newType.getProperty(ENTRYENTITY);

		// 动态对象的字段
		for (DSField field : refList) {
			if ("0".equals(field.getDataType())) {
				//基础资料
				BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType()
						.getProperty(field.getFieldKey());

				// 修改组织类型
				if ("bos_adminorg_structure".equalsIgnoreCase(field.getEntityId())) {
					prop.setBaseEntityId("bos_org");
					prop.setComplexType(EntityMetadataCache.getDataEntityType("bos_org"));
				} 
				else if (StringUtils.isNotBlank(field.getEntityId())) {
					try {
						prop.setBaseEntityId(field.getEntityId());
						prop.setComplexType(EntityMetadataCache.getDataEntityType(field.getEntityId()));
					} catch (Exception e) {
						// A failed metadata lookup shows its message as a tip, and the loop
						// carries on with the next factor.
						this.getView().showTipNotification(e.getMessage());
					}
				}
			} 
			else if("1".equals(field.getDataType())) {
				//辅助资料
				AssistantProp prop = (AssistantProp) entry.getDynamicCollectionItemPropertyType()
						.getProperty(field.getFieldKey());
				// An assistant factor uses its entity id as both the parent id and the type id.
				prop.setAsstParentId(field.getEntityId());
				prop.setAsstTypeId(field.getEntityId());
			}
		}
	}

	/**
	 * 绘制Grid
	 * @param refList
	 * @param newType
	 * @param asstacttype
	 * @param rebuildGrid
	 */
	private void drawGrid(List<DSField> refList, MainEntityType newType, DynamicObject asstacttype,
			boolean rebuildGrid) {
		// Column order: sequence column, then one column per factor in list order, then the
		// dimension column when one is created.
		List<Map<String, Object>> cols = new ArrayList<>();
		cols.add(this.createSeqColumn());

		if (refList != null) {
			// 增加动态列
			for (DSField ref : refList) {
				Map<String, Object> col = this.createBaseDataColumn(ref);
				cols.add(col);
			}
		}
		
		Map<String, Object> assCol=this.createAssTypeColumn(newType,asstacttype);
		if(assCol!=null) {
			cols.add(assCol);
		}

		// Every call shown passes true; the column metadata, with its rk and seq keys, is sent to
		// the entryentity control through createGridColumns.
		if (rebuildGrid) {
			Map<String, Object> meta = new HashMap<>();
			meta.put("rk", "rk");
			meta.put("seq", "fseq");
			meta.put("columns", cols);

			IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
			clientViewProxy.preInvokeControlMethod(ENTRYENTITY, "createGridColumns", new Object[] { meta });
		}
	}
	
	/**
	 * 创建一个核算维度映射列字段列头并设置实体
	 * 
	 * @param mainEntityType
	 * @param asstacttype
	 * @return
	 */
	@SuppressWarnings({ "unchecked"})
	private Map<String,Object> createAssTypeColumn(MainEntityType mainEntityType,DynamicObject asstacttype) {
		
		// With no dimension type selected, no dimension column is built.
		if(asstacttype==null) return null;
		
		EntryFieldAp f7Field = new EntryFieldAp();
		f7Field.setName(new LocaleString(asstacttype.getString("name")));
		f7Field.setFieldTextAlign("center");
		f7Field.setTextAlign("center");// 列内容居中显示
		f7Field.setAlignSelf("center");
		f7Field.setWidth(new LocaleString("350"));
		f7Field.setLock("");
		f7Field.setQuickAddNew(false);
		
		EntryProp entry = (EntryProp) mainEntityType.getProperty(ENTRYENTITY);
		String valuetype=asstacttype.getString("valuetype");
		String displayProp="number,name";
		//1基础资料：2辅助资料(辅助属性)：3无值录入
		if("1".equals(valuetype)) {
			// If no entity number can be found, control falls through to the final return of null.
			String entityNumber=this.getAsstactTypeEntityNumber(asstacttype);
			if(entityNumber!=null) {
				BasedataField basedata=new BasedataField();
				basedata.setBaseEntityId(entityNumber);
				basedata.setKey("asstfield");
				basedata.setDisplayProp(displayProp);
				
				f7Field.setKey("asstfield");
				f7Field.setField(basedata);
									
				// The entry property is also retargeted, so model values stay the same type as the
				// new column.
				BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(ASSTFIELD);
				prop.setBaseEntityId(entityNumber);
				prop.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));
				return f7Field.createColumns().get(0);
			}
		}
		else if("2".equals(valuetype)) {
			// For assistant data, the id of the dimension's assistanttype object serves as both
			// the type id and the parent id.
			DynamicObject source=asstacttype.getDynamicObject("assistanttype");
			if(source!=null) {
				AssistantField asstData=new AssistantField();
				asstData.setAsstTypeId(source.getString("id"));
				asstData.setAsstParentId(source.getString("id"));
				asstData.setKey("asstfield_asst");
				asstData.setDisplayProp(displayProp);
				
				f7Field.setKey("asstfield_asst");
				f7Field.setField(asstData);
				
				AssistantProp prop = (AssistantProp) entry.getDynamicCollectionItemPropertyType().getProperty(ASSTFIELD_ASST);
				prop.setAsstParentId(source.getString("id"));
				prop.setAsstTypeId(source.getString("id"));
				return f7Field.createColumns().get(0);
			}
			else {
				this.getView().showMessage(ResManager.loadKDString("核算维度绑定的辅助值来源为空，请检查核算维度基础资料配置。", "asstDimMapTypeEdit_3", "fi-ai-formplugin", new Object[0]));
				return null;
			}
		}
		else if("3".equals(valuetype)) {
			// Value type "3" becomes a free-text column of 0 to 200 characters; no entry property
			// is changed for it here.
			TextField txtData=new TextField();
			txtData.setKey("asstfield_text");
			
			f7Field.setKey("asstfield_text");
			txtData.setMaxLength(200);
			txtData.setMinLength(0);
			f7Field.setField(txtData);	
			return f7Field.createColumns().get(0);
		}
		return null;
	}
	
	/**
	 * 获取核算维度绑定的基础资料实体
	 * @param asstacttype
	 * @return
	 */
	private String getAsstactTypeEntityNumber(DynamicObject asstacttype)
	{
		String entityNumber=null;
		// valuesource can be a DynamicObject, in which case its number is used, or a non-empty
		// string, used as is; any other value gives null.
		Object valueSource = asstacttype.get("valuesource");
		if (valueSource instanceof DynamicObject)
		{
			DynamicObject typeSource = asstacttype.getDynamicObject("valuesource");
			if(typeSource!=null)
				entityNumber = typeSource.getString("number");
		} else if (valueSource instanceof String && StringUtils.isNotEmpty((String)valueSource))
		{
			entityNumber = (String) valueSource;
		}
		return entityNumber;
	}

	/**
	 * 创建一个基础资料列(单据影响因素列)并设置实体
	 * @param ds
	 * @return
	 */
	@SuppressWarnings({ "unchecked"})
	private Map<String, Object> createBaseDataColumn(DSField ds) {
		EntryFieldAp f7Field = new EntryFieldAp();
		f7Field.setKey(ds.getFieldKey());
		f7Field.setName(ds.getFieldName());
		f7Field.setFieldTextAlign("center");
		f7Field.setTextAlign("center");// 列内容居中显示
		f7Field.setAlignSelf("center");
		f7Field.setWidth(new LocaleString("350"));
		f7Field.setLock("");
		f7Field.setQuickAddNew(false);

		String displayProp="number,name";
		// Datatype "0" builds a base data column, and any other datatype builds an assistant data
		// column.
		if ("0".equals(ds.getDataType())) {
			BasedataField basedata = new BasedataField();
			if ("bos_adminorg_structure".equalsIgnoreCase(ds.getEntityId()))
				basedata.setBaseEntityId("bos_org");
			else
				basedata.setBaseEntityId(ds.getEntityId());
			basedata.setKey(ds.getFieldKey());
			basedata.setDisplayProp(displayProp);
			f7Field.setField(basedata);
		}
		else {
			AssistantField basedata = new AssistantField();
			basedata.setAsstTypeId(ds.getEntityId());
			basedata.setAsstParentId(ds.getEntityId());
			basedata.setKey(ds.getFieldKey());
			basedata.setDisplayProp(displayProp);
			f7Field.setField(basedata);
		}
		
		// Only the first generated column is used; bos_adminorg_structure factors are marked as
		// type "org".
		Map<String, Object> map = f7Field.createColumns().get(0);
		if ("bos_adminorg_structure".equalsIgnoreCase(ds.getEntityId())) {
			map.put("type", "org");
		}
		return map;
	}

	/**
	 * 创建序列列
	 * @return
	 */
	private Map<String, Object> createSeqColumn() {
		// A fixed sequence column 60 wide, kept fixed when the grid pages.
		Map<String, Object> col = new HashMap<>();
		col.put("dataIndex", "seq");
		col.put("width", 60);
		col.put("header",
				new LocaleString(ResManager.loadKDString("序号", "asstDimMapTypeEdit_4", "fi-ai-formplugin", new Object[0])));
		col.put("type", "numberfield");
		col.put("isColPageFixed", true);
		return col;
	}

}
