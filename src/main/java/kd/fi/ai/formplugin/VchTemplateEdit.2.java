package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.enums.BuildVchGenType;
import kd.fi.ai.enums.PermissonType;

@SuppressWarnings("unchecked")
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    private Log logger = LogFactory.getLog(VchTemplateEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
        	Date openDate = new Date();
        	// The open time is stored as JSON in the page cache under "openDate".
        	getPageCache().put("openDate", SerializationUtils.toJsonString(openDate));
            IDataModel model = this.getModel();
            this.getView().setVisible(Boolean.FALSE, "oper");

            String template_id = (String) getPageCache().get("cache_pkvalue");
            // Zero means a new template. A missing or non-numeric "cache_pkvalue" throws here, so
            // the catch below shows the message and offers to close the page.
            Long uid = Long.parseLong(template_id);
            //获取组织参数
            String pkListValue = (String) this.getView().getFormShowParameter().getCustomParam("orgfilter");
			this.getPageCache().put("orgfilter", pkListValue);
            //用户权限内的组织
            Long currentSignOrgId = 0L;
            if (uid == 0) {
                //指定单据类型时，需要判断传参是否为空，空则取用户权限内的组织，不空则指定
                String orgFilterObjId = (String) getView().getFormShowParameter().getCustomParam("createorg");
                if (orgFilterObjId != null && orgFilterObjId.trim().length() != 0) {
                    currentSignOrgId = Long.parseLong(orgFilterObjId);
                }
                else {
                    RequestContext requestContext = RequestContext.get();
                    currentSignOrgId = requestContext.getOrgId();

                    List<String> orgIds = getAccountingPerminssionOrg();
                    // No permitted org aborts opening. The catch below turns this into a confirm
                    // prompt tied to "closeCurrentPage".
                    if (orgIds == null || orgIds.isEmpty()) {
                        throw new KDBizException(ResManager
                                .loadKDString("当前用户没有取得有权限的组织。", "VchTemplateEdit_0",
                                		"fi-ai-formplugin", new Object[0]));
                    }

                    Set<String> orgIdSet = new HashSet<>(orgIds);
                    // Ids are compared as decimal strings. If the user's current org is not among
                    // the permitted ones, the first permitted org is used instead.
                    if (!orgIdSet.contains(Long.toString(currentSignOrgId))) {
                        currentSignOrgId = Long.parseLong(orgIds.get(0));
                    }
                }

                //指定了组织后再加载账簿类型
                if (currentSignOrgId != 0) {
                    // The "caching" key is in the page cache only while the next setValue runs, so
                    // anything reading the cache while that org change is handled finds it; it is
                    // removed straight after.
                    getPageCache().put("caching", "caching");
                    getModel().setValue("createorg", currentSignOrgId);
                    getPageCache().remove("caching");

                    loadBookType();
                }

                this.getView().setVisible(Boolean.FALSE, "previewvoucher");
                this.getView().setVisible(Boolean.TRUE, "btnsave");
                this.getView().setVisible(Boolean.FALSE, "btnmodify");
            }
            setBuildVchGenCombo();
            String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
			String copyid = (String) this.getView().getFormShowParameter().getCustomParam("copyid");// 复制模板
			MainEntityType vchTemplateType = EntityMetadataCache.getDataEntityType("ai_vchtemplate");
			if ("COPY".equals(status) && StringUtils.isNotBlank(copyid)) {// 复制按钮点击的时候，打开新的凭证模板界面
				DynamicObject vchTempObj = BusinessDataReader.loadSingle(copyid, vchTemplateType);// 读取被复制的凭证模板列表所在行的以ID值为条件的dataEntity
				setTemplateObj(vchTempObj);
				// Copies get "#" appended so the number differs from the source, e.g. "T001"
				// becomes "T001#".
				getModel().setValue("number", vchTempObj.getString("number") + "#");// 编码带上"#"
				getModel().setValue("fdescription", vchTempObj.getString("name"));// 名称
				// The control strategy is cleared on copy rather than carried over from the source
				// template.
				getModel().setValue("ctrlstrategy", null);// 清空 "控制策略"
				// 排序方式设值
				String optionStr = (String) vchTempObj.get("newsortorder");
				if (StringUtils.isNotBlank(optionStr)) {
					getModel().setValue("newsortorder", optionStr);
					VchTplEntryNewSortOption op = SerializationUtils.fromJsonString(optionStr,
							VchTplEntryNewSortOption.class);
					if (op != null) {
						getModel().setValue("newsortorderdesc", op.toString());
					}
				}
				this.getView().setVisible(Boolean.TRUE, "btnsave");// 显示按钮"保存"
				this.getView().setVisible(Boolean.FALSE, "btnmodify");// 隐藏按钮“编辑”
			}
            else {
				// Opening an existing template: "VIEW" with "isReport" hides both buttons, plain
				// "VIEW" offers modify, and "EDIT" offers save.
				if (uid != 0) {//打开模板编辑状态
					if ("VIEW".equals(status)) {
						String isReport = (String) this.getView().getFormShowParameter().getCustomParam("isReport");
						if (StringUtils.isNotBlank(isReport)) {// 查看
							this.getView().setVisible(Boolean.FALSE, "btnsave");
							this.getView().setVisible(Boolean.FALSE, "btnmodify");
						} else {
							this.getView().setVisible(Boolean.FALSE, "btnsave");
							this.getView().setVisible(Boolean.TRUE, "btnmodify");
						}
					}
					if ("EDIT".equals(status)) {// 编辑
						this.getView().setVisible(Boolean.TRUE, "btnsave");
						this.getView().setVisible(Boolean.FALSE, "btnmodify");
					}
					DynamicObject vchTempObj = BusinessDataReader.loadSingle(uid, vchTemplateType);//读取表单数据
					setTemplateObj(vchTempObj);

					// 排序规则设值
					String optionStr = (String) vchTempObj.get("newsortorder");
					if (StringUtils.isNotBlank(optionStr)) {
						getModel().setValue("newsortorder", optionStr);
						VchTplEntryNewSortOption op = SerializationUtils.fromJsonString(optionStr,
								VchTplEntryNewSortOption.class);
						if (op != null) {
							getModel().setValue("newsortorderdesc", op.toString());
						}
					} else{
						//没有存储过则按旧的分录排序字段换算
						VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();
						getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
						getModel().setValue("newsortorderdesc", op.toString());
						String sortType = (String)getModel().getValue("fentryorder");
						// A stored template without "newsortorder" gets its order from the legacy
						// "fentryorder": "1" gives first 4 and second 2, "2" gives first 1 and
						// second 3, "3" gives first 1 and second 2. Any other value keeps the
						// default option, and the write below replaces the one above.
						if("1".equals(sortType)){
							op.setFirstOrder4(true);
							op.setSecondOrder2(true);
						}else if("2".equals(sortType)){
							op.setFirstOrder1(true);
							op.setSecondOrder3(true);
						}else if("3".equals(sortType)){
							op.setFirstOrder1(true);
							op.setSecondOrder2(true);
						}
						getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
						getModel().setValue("newsortorderdesc", op.toString());
					}
				} else {//打开新建凭证模板界面

					String billNo = (String) ((String) this.getView().getFormShowParameter().getCustomParam("number"));// 单据标识
					// A number starting with "@ai_eventclass" marks an event template. The rest
					// must be a long id, e.g. "@ai_eventclass123" gives event class 123. A missing
					// "number" parameter throws and lands in the catch below.
					boolean isEvent = billNo.indexOf("@ai_eventclass") == 0;//判断是否是事件分类表单标识
					//给事件赋值
					model.setValue("isevent", isEvent);
					// Event templates get "ai_eventclass" as the source bill and hide the
					// related-bill controls.
					if (isEvent) {// 事件不需要设置“关联单据”
						//事件模板无法进行关联单据操作
						model.setValue("eventclass", Long.valueOf(billNo.substring("@ai_eventclass".length())));
						model.setValue("fsourcebill", "ai_eventclass");
						getView().setVisible(Boolean.FALSE, new String[] { "relationbills" });
						getView().setVisible(Boolean.FALSE, new String[] { "recommonfield" });
					} else {//设置关联单据
						model.setValue("fsourcebill", billNo);
					}
					defaultValueSetting(model);//默认值设置
					this.getView().setVisible(Boolean.FALSE, new String[] { "belongsource" });//设置模板所属单据为不可见
					this.getView().setVisible(Boolean.FALSE, new String[] { "belongsources" });//设置模板所属事件为不可见
					// New templates default to first order 1 and second order 2.
					VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();
					op.setFirstOrder1(true);//默认排序
					op.setSecondOrder2(true);
					getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
					getModel().setValue("newsortorderdesc", op.toString());
				}
            }
            DynamicObjectCollection obc = model.getEntryEntity("vchentry");//获取凭证模板分录
            if (obc != null && obc.size() > 0) {
                for (int i = 0; i < obc.size(); i++) {//遍历凭证模板分录
                    String fassts = ((DynamicObject) obc.get(i)).getString("fassts");//辅助核算信息
                    if (StringUtils.isNotBlank(fassts)) {
                        VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
                        if (vchTplAsst != null && vchTplAsst.getItemClassMaps() != null) {//非空校验
							List<AbstractVchTplItemMap> itemClassMaps = vchTplAsst.getItemClassMaps();//辅助核算项目映射
                            if (itemClassMaps != null && itemClassMaps.size() > 0) {//非空校验
								Set<String> set = new HashSet<String>(16);
								//将该分录的辅助核算项目类别放进pagecache
								for (AbstractVchTplItemMap map : itemClassMaps) {
									set.add(map.getItemClass());
								}
								// The key is the row index, e.g. row 2 is stored under "vch2".
								// Rows with no assist-item maps get no key. The set drops
								// duplicate item classes.
								getPageCache().put("vch" + i, SerializationUtils.toJsonString(set));
                            }
                        }
                    }
                }
            }

            fillComboBox();

            // 预填凭证日期（新建，并且有"预填凭证日期"的取值表达式）
			if ("NEW".equals(status)) {
				String exp = getPageCache().get("bookdate");
				if (StringUtils.isNotBlank(exp)) {
					List<VchFormulaFilterSetRow> list = new ArrayList<>(1);
					VchExpireDate box = convertToNewDateBox(exp);
					VchFormulaFilterSetRow row = new VchFormulaFilterSetRow();
					VchTplExpression vchTplExpression = new VchTplExpression();
					vchTplExpression.setFilterCondition(null);
					vchTplExpression.setExpression(box.getExp());
					vchTplExpression.setExprTran(box.getDateName());
					vchTplExpression.setExprType(ExpressionType.Formula);
					// This is an empty filter with no rows, so the date expression applies without
					// conditions.
					vchTplExpression.setFilterString("{\"filterRow\":[],\"forList\":false}");
					row.setFieldExp(vchTplExpression);
					row.setPkValue(0L);
					list.add(row);
					box.setItems(list);
					getModel().setValue("fvoucherdate2", SerializationUtils.toJsonString(box));
					getModel().setValue("fvoucherdatedesc", box.getDateName());
				}
			}
            setReOperCombo();//设置重新生成凭证的操作下拉

        }
        catch (Exception exception) {
            logger.error("######## 业务单据生成凭证控制," + exception.getMessage(), exception);
            // Every failure above ends here. The message is shown with an OK box whose callback id
            // is "closeCurrentPage", and initAutoBalControl still runs afterwards.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeCurrentPage", this);
            getView().showConfirm(exception.getMessage(), MessageBoxOptions.OK,
                                                      confirmCallBacks);
        }

        initAutoBalControl();
    }

    private void setReOperCombo() {
        DynamicObject sourcebill = (DynamicObject) getModel().getValue("fsourcebill");
        if (sourcebill == null) {
            return;
        }
        String billtype = (String) sourcebill.getPkValue();

        // 找到该关联单据产生的操作项
        Map<String, String> buildVoucherOptFromBill = DapWriteAndBlackOpSetUtil.getBuildVoucherOptFromBill(billtype);
        // A bill with no configured build-voucher operation hides the regenerate-operation combo.
        if (buildVoucherOptFromBill.isEmpty()) {
            // 该关联单据没有配置产生操作
            getView().setVisible(false, "reoper");
            return;
        }

        // 所有操作项
        List<ComboItem> allOperationFromBill = DapBuildVoucherCommonUtil.getAllOperationFromBill(billtype, true);

        // 筛选出配置了生成凭证的操作
        Set<String> keySet = buildVoucherOptFromBill.keySet();
        // Only operations that are both listed for the bill and configured to build vouchers stay
        // in the list.
        List<ComboItem> newOperationFromBill = allOperationFromBill.stream().filter(v -> {
            return keySet.contains(v.getValue());
        }).collect(Collectors.toList());

        if (!newOperationFromBill.isEmpty()) {
            ComboEdit combo = ((ComboEdit) this.getControl("reoper"));
            combo.setComboItems(newOperationFromBill);
            combo.selectedStore(newOperationFromBill.get(0));
            // 安全保留原来的值
            Object value = getModel().getValue("reoper");
            // A non-empty value already in the model is kept even though the combo shows the first
            // item.
            if (value == null || value.equals("")) {
                getModel().setValue("reoper", newOperationFromBill.get(0).getValue());
            }
        }

    }

    public void defaultValueSetting(IDataModel model) {
        int defIndex = 0;
        // 获取默认的说明值，是当前关联业务单据的单据说明、摘要字段
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = sourceTuple.item2;
        if (sourceBill != null) {
            // 说明默认为单据名称，过长时截断
            String name = sourceBill.get("name").toString();
            // The description keeps at most 49 characters, e.g. a 60-character name keeps its
            // first 49.
            this.getModel().setValue("fdescription", name.length() > 49 ? name.substring(0, 49) : name);
        }
        // 给分录第一行的摘要等字段赋默认值
        defaultRowValueSetting(defIndex, readSrcMainET());
    }

    /**
     * 给分录某一行默认赋值
     * 
     * @param defIndex 默认值给那行赋值（从０开始）
     * @param vchTemplateType 关联单据的实体类型
     */
    public void defaultRowValueSetting(int defIndex, MainEntityType vchTemplateType) {
        DynamicProperty descProp = vchTemplateType.getProperty("description");
        DynamicProperty remarkProp = vchTemplateType.getProperty("remark");
        if (descProp != null) {
            // 说明默认摘要
            this.getModel().setValue("fexplanationdesc", descProp.getDisplayName(), defIndex);
            this.getModel().setValue("fexplanation", "{description}", defIndex);
        }
        // Remark is written after description, so it wins when the entity has both.
        if (remarkProp != null) {
            this.getModel().setValue("fexplanationdesc", remarkProp.getDisplayName(), defIndex);
            this.getModel().setValue("fexplanation", "{remark}", defIndex);
        }

        // 有上一行时沿用上一行的摘要
        Object explanationDesc = defIndex > 0 ? getModel().getValue("fexplanationdesc", defIndex - 1) : null;
        Object explanation = defIndex > 0 ? getModel().getValue("fexplanation", defIndex - 1) : null;
        // A previous row's explanation overrides the entity defaults, but only when both its
        // description and expression are set.
        if (explanationDesc != null && explanation != null) {
            this.getModel().setValue("fexplanationdesc", explanationDesc, defIndex);
            this.getModel().setValue("fexplanation", explanation, defIndex);
        }

        // 借贷方向
        String loadKDString = ResManager.loadKDString("借", "VchTemplateEdit_1", "fi-ai-formplugin", new Object[0]);
        // The default direction is the single item with dc "1". Its caption is the localized "借"
        // string, also shown in "fdcdesc".
        String defDcValue = "{\"items\":[{\"filterSet\":{\"exprTran\":\"\",\"description\":{\"zh_CN\":\"\"},\"exprType\":\"Formula\",\"blank\":true,\"localeExprTran\":{\"zh_CN\":\"\"}},\"dc\":\"1\",\"dcName\":\""+loadKDString+"\"}]}";
        this.getModel().setValue("fdcvalue", defDcValue, defIndex);
        this.getModel().setValue("fdcdesc", loadKDString, defIndex);

        // 外 币
        this.getModel().setValue("foricurrency", "@bookCurrencyID", defIndex);
        this.getModel().setValue("frate", 1, defIndex);
        this.getModel().setValue("fratedesc", 1, defIndex);
        // The default rate is the fixed value 1, matching "frate" and "fratedesc" above.
        VchTplRate rate = new VchTplRate();
        rate.setSourcetype("fix");
        rate.setFix("1");
        rate.setName("1");
        this.getModel().setValue("fratenew", SerializationUtils.toJsonString(rate), defIndex);
    }

    private void initAutoBalControl() {

        final IDataModel model = this.getModel();
        int count = model.getEntryRowCount("vchentry");

        // 根据自动平衡给外币和本位币字段加入锁定
        for (int rowindex = 0; rowindex < count; rowindex++) {
            // Auto-balanced rows lock both amount description fields. The boolean cast needs a
            // non-null value in "fautobal".
            boolean isAutoBal = (boolean) model.getValue("fautobal", rowindex);
            // 如果为自动平衡则避免后续改变该行的值
            this.getView().setEnable(!isAutoBal, rowindex, "foriamountdesc", "flocalamountdesc");
        }

    }

    //设置账簿类型默认值
    private void loadBookType() {
        Long orgId = (Long) getModel().getValue("createorg_id");
        List<Long> bookTypeIds = AccSysUtil.getBookTypeDataPermission(Collections.singletonList(orgId));
        // A null result falls back to the first book type with account type 1. An empty non-null
        // list leaves the book type unset.
        if (bookTypeIds != null) {
            if (bookTypeIds.size() > 0) {
                Long bookTypeID = bookTypeIds.get(0);
                getModel().setValue("booktype", new Long[] { bookTypeID });
                List<Long> bookTypes = new ArrayList<>(1);
                bookTypes.add(bookTypeID);
                bookTypeChange(bookTypes);
            }
        } else {
            DynamicObjectCollection booktypes = QueryServiceHelper.query("bd_accountbookstype",
                                                                         "id",
                                                                         new QFilter[] { new QFilter("accounttype", "=", "1") });
            Long bookTypeID = ((DynamicObject) booktypes.get(0)).getLong("id");
            getModel().setValue("booktype", new Long[] { bookTypeID });
            List<Long> bookTypes = new ArrayList<>(1);
            bookTypes.add(bookTypeID);
            bookTypeChange(bookTypes);
        }
    }

    private void setBuildVchGenCombo() {
        // "事后" (BuildVchGenType.AFTER) is the only option, and afterBindData disables the combo.
        List<ComboItem> list = new ArrayList<>();
        ComboItem citem2 = new ComboItem();
        citem2.setCaption(new LocaleString(ResManager
                .loadKDString("事后", "VchTemplateEdit_3", "fi-ai-formplugin", new Object[0])));
        citem2.setValue(BuildVchGenType.AFTER.getValue());
        list.add(citem2);

        ComboEdit combo = ((ComboEdit) this.getControl("buildvchgen"));
        combo.setComboItems(list);
        combo.selectedStore(list.get(0));
        this.getView().getModel().setValue("buildvchgen", list.get(0).getValue());
    }

    private List<String> getAccountingPerminssionOrg() {
        String permOrgs = (String) getView().getFormShowParameter().getCustomParam("permOrgs");
        // A non-empty, non-"[]" "permOrgs" parameter is used as the JSON list of org ids.
        // Otherwise the list comes from the accounting orgs the user may create templates in.
        if (StringUtils.isNotEmpty(permOrgs) && !permOrgs.equals("[]")) {
            return (List<String>) SerializationUtils.fromJsonString(permOrgs, List.class);
        }
        List<ComboItem> comboItems = AccSysUtil
                .getAcctOrgComboItem("ai_vchtemplate", false, PermissonType.NEW);
        List<String> accOrgIdList = new ArrayList<>(comboItems.size());
        for (ComboItem cb : comboItems) {
            accOrgIdList.add(cb.getValue());
        }
        return accOrgIdList;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<String> accountingPerminssionOrg = getAccountingPerminssionOrg();

        changeOrgFilterTypeFiler(accountingPerminssionOrg);

        IDataModel model = getModel();
        int entryRowCount = model.getEntryRowCount("vchentry");
        for (int row = 0; row < entryRowCount; row++) {
            String acctName = (String) model.getValue("faccountdesc", row);
            DynamicObject bill = (DynamicObject) this.getModel().getValue("fsourcebill");
            String entityNumber = bill == null ? null : bill.getString("number");
            // Rows with no account description, and every row of a "fr_manualtallybill" source,
            // keep their assist fields as they are.
            if (StringUtils.isEmpty(acctName) || "fr_manualtallybill".equalsIgnoreCase(entityNumber)) {
                continue;
            }
            acctName = acctName.trim();
            // The text is trimmed first, so leading spaces do not hide a
            // GetSourceBillVCPropertyValue( or GetSourceBillPropertyValue( account expression.
            // Such accounts lock the assist fields.
            boolean asstDescDisabled = acctName.indexOf("GetSourceBillVCPropertyValue(") == 0
                                       || acctName.indexOf("GetSourceBillPropertyValue(") == 0;
            getView().setEnable(!asstDescDisabled, row, "fasstdesc", "fassts");

        }
        // 是否事件模板
        boolean isEvent = (boolean) model.getValue("isevent");
        // 事件类别显示，关联表单不显示
        if (isEvent) {
            getView().setVisible(Boolean.FALSE, "fsourcebill");
            getView().setEnable(Boolean.FALSE, new String[] { "eventclass" });
        } else {
            getView().setVisible(Boolean.FALSE, "eventclass");
        }
        getView().setEnable(Boolean.FALSE, "buildvchgen");
    }

    private void changeOrgFilterTypeFiler(List<String> ids) {
        // Null ids become 0, and the set removes duplicate ids.
        Set<Long> root_ids = ids.stream().map((id) -> Long.valueOf(id == null ? "0" : id)).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", root_ids);
        BasedataEdit acctorg = (BasedataEdit) getControl("createorg");
        List<QFilter> oldFilters = acctorg.getQFilters();
        // The existing filter list is emptied and refilled, so the org-id filter is the only one
        // and repeated calls do not stack filters.
        if (oldFilters != null) {
            oldFilters.clear();
            oldFilters.add(qFilter);
            acctorg.setQFilters(oldFilters);
        } else {
            acctorg.setQFilter(qFilter);
        }
    }

}
