package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.cache.CacheKey;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;

public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
	private void showAsstsSetForm() {
		FormShowParameter fsp = getFormShowParameter();
		fsp.setFormId("ai_vchasst");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		int rowIndex = getModel().getEntryCurrentRowIndex("vchentry");
		String acctsJson = (String) getModel().getValue("faccounts", rowIndex);
		String acctsDescJson = (String) getModel().getValue("faccountdesc", rowIndex);
		// Without an account description the dialog is not opened, since assist types are derived
		// from the accounts.
		if (StringUtils.isBlank(acctsDescJson)) {
			getView().showMessage(ResManager.loadKDString("请设置科目。", "VchTemplateEdit_94",
					"fi-ai-formplugin", new Object[0]));
			return;
		}
		VchTplAccts vchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(acctsJson, VchTplAccts.class);
		String asstsJson = (String) getModel().getValue("fassts", rowIndex);
		VchTplAsst assts = null;
		// A blank fassts value starts from an empty assist set, which updateAsstFromAcct then
		// fills from the accounts.
		if (StringUtils.isBlank(asstsJson)) {
			assts = new VchTplAsst();
		} else {
			assts = (VchTplAsst) SerializationUtils.fromJsonString(asstsJson, VchTplAsst.class);
		}
		updateAsstFromAcct(vchTempAccts, assts);
		fsp.setCustomParam("sourcetype", vchTempAccts.getSourcetype());
		fsp.setCustomParam("vchassts", SerializationUtils.toJsonString(assts));

		fsp.setCustomParam("accttype", vchTempAccts.getSourcetype());
		// The origin parameter always uses the assist types of the accounts picked by id, because
		// handInput is passed as "0" here whatever the row's own hand-input setting is.
		fsp.setCustomParam("origin", SerializationUtils.toJsonString(updateAsstTypeId(vchTempAccts, "0")));

		String id = readSourceBill();
		String stringId = getCurrentryRowEntityName(rowIndex);
		// The event is passed once and then removed from the page cache, so the next opening of
		// the dialog does not repeat it.
		String event = (String) getPageCache().get("event");
		if (StringUtils.isNotBlank(event)) {
			fsp.setCustomParam("event", event);
			getPageCache().remove("event");
		}
		// The row's entity name overrides the source bill only when it is set and differs from it.
		if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
			fsp.setCustomParam("build", id);
		} else {
			fsp.setCustomParam("build", stringId);
		}

		DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
		if (createorg != null) {
			fsp.setCustomParam("orgid", createorg.getPkValue());
		}

		// The cache key is made per entry row, so each row's dialog reads its own cached template
		// data.
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
		fsp.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
		fsp.setCustomParam("ai_button_key", "ai_vchasst-fasstdesc");
		fsp.getCustomParams().put("treenodes", getFieldBySrcType("fdcvalue"));

		// The "fasstdesc" action key is what the close callback uses to route the dialog's return
		// value back to this row.
		CloseCallBack closeCallBack = new CloseCallBack(this, "fasstdesc");
		fsp.setCloseCallBack(closeCallBack);

		getView().showForm(fsp);
	}

	// 更新现有辅助项类型
	private void updateAsstFromAcct(VchTplAccts vchTempAccts, VchTplAsst assts) {
		// Collects the assist type ids of every account the row can resolve to, using the rule
		// that matches the row's source type.
		String sourceType = vchTempAccts.getSourcetype();
		Set<String> allAsstTypeID = new HashSet();
		String handInput = vchTempAccts.getHandinput();
		// 按值录入
		if ("fix".equalsIgnoreCase(sourceType)) {
			if (!"1".equals(handInput)) {
				Long acctID = vchTempAccts.getConstid();
				DynamicObject acct;
				try {
					acct = BusinessDataServiceHelper.loadSingle(acctID, "bd_accountview",
							"id,checkitementry.id,checkitementry.asstactitem");
				} catch (Exception e) {
					// A load failure is rethrown as a business exception that tells the user to
					// check the account setup.
					throw new KDBizException(
							ResManager.loadKDString("查询科目出错，请检查科目配置。", "VchTemplateEdit_26",
									"fi-ai-formplugin", new Object[0]));
				}
				DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
				for (DynamicObject assitem : checkitementry) {
					DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
					if (asstactitem != null) {
						allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
					}
				}
			} else {
				String accoutNumber = vchTempAccts.getAcctNumber();
				List<QFilter> filters = new ArrayList<>();
				filters.add(new QFilter("number", "=", accoutNumber));
				// Only leaf accounts count. Several accounts can share a number, and the assist
				// types of all of them are merged.
				filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
				DynamicObject accts[] = BusinessDataServiceHelper.load("bd_accountview",
						"id,checkitementry.id,checkitementry.asstactitem", filters.toArray(new QFilter[0]));
				for (DynamicObject acct : accts) {
					DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
					for (DynamicObject assitem : checkitementry) {
						DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
						if (asstactitem != null) {
							allAsstTypeID.add(asstactitem.getString("id"));
						}
					}
				}
			}
		} else if ("commonmapping".equalsIgnoreCase(sourceType)) {
			Long flexMappingId = vchTempAccts.getFlexMappingId();
			Set<String> kms = new HashSet(8);
			String querySql = "select fflexfieldnum from t_fah_flex_struc where fid in (select fstrucid from t_fah_valmap_type where fid = ?) and ffieldusagetype = '0'";
			try(DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.VchTemplateEdit", DBRoute.of("fi"), querySql, new Object[] { flexMappingId })) {
				Iterator<Row> iterator = queryDataSet.iterator();
				while (iterator.hasNext()) {
					String number = ((Row) iterator.next()).getString("fflexfieldnum");
					kms.add(number);
				}
			}
			Set<String> acctNums = new HashSet(8);
			// The selected columns are the flex field numbers of usage type '0'. Each such column
			// in every enabled row with status 'C' holds an account number.
			String join = StringUtils.join(kms.toArray(), ",");
			String sql = "select " + join + " from t_fah_flex_mapval where fmaptypeid = " + flexMappingId
					+ " and fmapvaluetype = '0' and fstatus = 'C' and fenable = '1'";
			try(DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.VchTemplateEdit", DBRoute.of("fi"), sql)) {
				Iterator<Row> iterator = queryDataSet.iterator();
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					// One row can add several account numbers, one per flex column.
					for (String s : kms) {
						String accountNum = row.getString(s);
						acctNums.add(accountNum);
					}
				}
			}
			DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
			QFilter filters = new QFilter("number", "in", acctNums);
			DynamicObject accts[] = SysBasePropDataDaoImpl.queryBaseDataObjects("bd_accountview",
					createorg.getLong("id"), "id,checkitementry.id,checkitementry.asstactitem",
					filters.toArray());
			if (accts != null && accts.length > 0) {
				for (DynamicObject acct : accts) {
					DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
					for (DynamicObject assitem : checkitementry) {
						DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
						if (asstactitem != null) {
							allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
						}
					}
				}
			}
		} else if ("mapping".equalsIgnoreCase(sourceType)) {
			Long mappingID = vchTempAccts.getMappingid();
			DynamicObject mapping = BusinessDataServiceHelper.loadSingle(mappingID, "ai_accountmaptype",
					"id,entryentity.id,entryentity.accfield");
			DynamicObjectCollection entryentity = mapping.getDynamicObjectCollection("entryentity");
			Set<Object> accIds = new HashSet<>();
			for (DynamicObject mapEntry : entryentity) {
				DynamicObject acct = mapEntry.getDynamicObject("accfield");
				if (acct == null) {
					continue;
				}
				// Accounts are collected by masterid, so the lookup below finds the account data
				// that applies to the creating org rather than the exact version stored in the
				// mapping.
				accIds.add(acct.get("masterid"));
			}
			QFilter qf = new QFilter("masterid", "in", accIds);
			DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
			DynamicObject accts[] = SysBasePropDataDaoImpl.queryBaseDataObjects("bd_accountview",
					createorg.getLong("id"), "id,checkitementry.id,checkitementry.asstactitem",
					qf.toArray());
			if (accts != null && accts.length > 0) {
				for (DynamicObject acct : accts) {
					DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
					for (DynamicObject assitem : checkitementry) {
						DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
						if (asstactitem != null) {
							allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
						}
					}
				}
			}
		} else if ("conditionexp".equalsIgnoreCase(sourceType)) {
			allAsstTypeID = updateAsstTypeId(vchTempAccts, handInput);
		}
		// The "exp" source type leaves assts unchanged. Any other unmatched source type falls
		// through with an empty set, so no item maps are added.
		if ("exp".equalsIgnoreCase(sourceType)) {
			return;
		}
		boolean itemMapDeleteFlag = false;
		List<AbstractVchTplItemMap> acctItemMap = assts.getItemClassMaps();
		Iterator<AbstractVchTplItemMap> acctItemMapIt = acctItemMap.iterator();
		while (acctItemMapIt.hasNext()) {
			AbstractVchTplItemMap x = (AbstractVchTplItemMap) acctItemMapIt.next();
			if (!allAsstTypeID.contains(x.getItemClass())) {
			}
		}

		Set<String> currentItemIDs = assts.getAllItemID();
		// Only item classes missing from assts are appended as new VchTplAcctItemMap entries.
		// Existing maps keep their settings, and since allAsstTypeID is a set, no class is added
		// twice.
		for (String acctItemID : allAsstTypeID) {
			if (!currentItemIDs.contains(acctItemID)) {
				VchTplAcctItemMap itemMap = new VchTplAcctItemMap();
				itemMap.setItemClass(acctItemID);
				assts.getItemClassMaps().add(itemMap);
			}
		}

		// When itemMapDeleteFlag is set, only factors whose key is an entity referenced by a
		// remaining dimension map are kept. All other factors are removed.
		if (itemMapDeleteFlag) {
			Set<String> allFactorEntitys = new HashSet<>();
			for (AbstractVchTplItemMap itemMap : acctItemMap) {
				// An id of 0 means no dimension map is assigned to this item map, so it
				// contributes no entities.
				if (itemMap.getAsstDimMapID() != 0L) {
					DynamicObject asstDimMap = BusinessDataServiceHelper.loadSingle(
							Long.valueOf(itemMap.getAsstDimMapID()), "ai_asstdimmaptype",
							"id,fieldmapentry.entityid");
					DynamicObjectCollection mapentry = asstDimMap.getDynamicObjectCollection("fieldmapentry");
					for (DynamicObject map : mapentry) {
						allFactorEntitys.add(map.getString("entityid"));
					}
				}
			}

			List<VchTplAsstDimFactorSource> asstFactors = assts.getAsstFactors();
			Iterator<VchTplAsstDimFactorSource> asstFactorsIt = asstFactors.iterator();
			while (asstFactorsIt.hasNext()) {
				VchTplAsstDimFactorSource x = (VchTplAsstDimFactorSource) asstFactorsIt.next();
				if (!allFactorEntitys.contains(x.getFactorKey())) {
					asstFactorsIt.remove();
				}
			}
		}
	}

	private Set<String> updateAsstTypeId(VchTplAccts vchTempAccts, String handInput) {
		Set<String> asstTypeIdsAll = new HashSet();
		Set<String> asstTypeIds = new HashSet();
		Set<String> accoutNumbers = new HashSet();
		List<QFilter> filters = new ArrayList<>();
		Set<Long> accountIds = new HashSet();
		List<VchTplAccount> vchTplAccounts = vchTempAccts.getVchTplAcccounts().getItems();
		// A handInput of "1" means accounts are matched by number. Otherwise they are matched by
		// id.
		if ("1".equals(handInput)) {
			for (VchTplAccount vchTplAccount : vchTplAccounts) {
				accoutNumbers.add(vchTplAccount.getAccountNumber());
			}
			filters.add(new QFilter("number", "in", accoutNumbers));
		} else {
			for (VchTplAccount vchTplAccount : vchTplAccounts) {
				accountIds.add(vchTplAccount.getAccountid());
			}
			filters.add(new QFilter("id", "in", accountIds));
		}
		filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
		DynamicObject accts[] = BusinessDataServiceHelper.load("bd_accountview",
				"id,checkitementry.id,checkitementry.asstactitem,masterid", filters.toArray(new QFilter[0]));

		String asst = (String) getModel().getValue("fassts");
		if (StringUtils.isNotBlank(asst)) {
			VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(asst, VchTplAsst.class);
			List<AbstractVchTplItemMap> list = vchTplAsst.getItemClassMaps();
			if (vchTplAsst != null && list.size() > 0) {
				for (int i = 0; i < list.size(); ++i){
					if (list.get(i).isNewAdd()) {
						asstTypeIdsAll.add(list.get(i).getItemClass());
					}

				}

			}
		}
		for (DynamicObject acct : accts) {
			DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
			for (DynamicObject assitem : checkitementry) {
				DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
				if (asstactitem != null) {
					asstTypeIds.add(Long.toString(asstactitem.getLong("id")));
				}
			}
		}
		Set<String> result = new HashSet<>();
		result.addAll(asstTypeIds);
		// The result is the account assist types minus the ones flagged isNewAdd in the saved
		// fassts value. For example, accounts giving {1, 2, 3} with {2} flagged new add return {1,
		// 3}.
		result.removeAll(asstTypeIdsAll);
		return result;
	}
}
