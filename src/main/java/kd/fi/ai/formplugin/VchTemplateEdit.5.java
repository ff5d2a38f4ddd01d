package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.enums.BuildVchGenType;

/**
 * 会计平台-凭证模板表单插件
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    /**
     * 默认属性改变触发事件
     */
    private Boolean IsPropertyChanged = Boolean.TRUE;

    /**
     * 描述映射, 用于处理**desc字段，防止出现编辑分录后无法删除值的问题
     */
    private static final Map<String, String> entryDescriptionMapper = new HashMap<>();

    /**
     * 描述映射, 用于处理**desc字段，防止出现编辑分录后无法删除值的问题
     */
    private static final Map<String, String> baseInfoDescriptionMapper = new HashMap<>();

    /**
     * 添加一些变量字段
     */
    private Set<String> extTplHeadFieldKey;
    /**
     * Both key sets may stay null. The description clearing in propertyChanged checks for null
     * before using them.
     */
    private Set<String> extTplEntryFieldKey;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first change of the set is handled, and currentRow comes from it.
        ChangeData data = e.getChangeSet()[0];
        String propName = e.getProperty().getName();
        int currentRow = data.getRowIndex();
        switch (propName) {
            case "fsourcebill":
                fillComboBox();
                break;
            case "booktype": {
                // Handling is skipped while the page cache holds "true" under bookTypeCaching.
                // This lets booktype be set without the switch prompt.
                String evtType = (String) getPageCache().get("bookTypeCaching");
                if ("true".equals(evtType)) {
                    return;
                }
                DynamicObjectCollection oldTypes = (DynamicObjectCollection) data.getOldValue();
                DynamicObjectCollection bookTypes = (DynamicObjectCollection) data.getNewValue();
                DynamicObject dynamic = (DynamicObject) this.getModel().getValue("faccttableid");
                // Nothing is checked when either selection is null or the template has no account
                // table (pk 0).
                if (oldTypes == null || bookTypes == null || dynamic == null
                    || (Long) dynamic.getPkValue() == 0) {
                    return;
                }
                List<Long> bookTypeIds = new ArrayList<>(bookTypes.size());
                for (DynamicObject bookType : bookTypes) {
                    bookTypeIds.add(bookType.getLong("fbasedataid_id"));
                }
                // 记录当前值，待切换失败的时候处理
                List<Long> oldTypeIds = new ArrayList<>(oldTypes.size());
                for (DynamicObject bookType : oldTypes) {
                    oldTypeIds.add(bookType.getLong("fbasedataid_id"));
                }
                // Saved as JSON so the previous selection can be read back after the confirm
                // dialog returns.
                getPageCache().put("pagebooktype", SerializationUtils.toJsonString(oldTypeIds));
                DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
                boolean flag = hasSameBook((Long) org.getPkValue(), dynamic, bookTypeIds);
                // The dialog appears only when no book of the organisation with the new types uses
                // the current account table.
                if (!flag) {
                    getView().showConfirm(ResManager.loadKDString("账簿类型切换将改变科目表，是否只清除分录中与科目表相关字段信息？",
                            "VchTemplateEdit_90", "fi-ai-formplugin"), "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("switchbooktype", this), getParamMap());
                }
            }
                break;
            case "buildvchgen":
                // 构造时机, 选择领域后时隐藏操作
                if (BuildVchGenType.AFTER.getValue().equals(data.getNewValue())) {
                    getView().setVisible(Boolean.FALSE, "oper");
                } else {
                    getView().setVisible(Boolean.TRUE, "oper");
                }
                break;
            case "createorg": {
                //更新核算组织清空分录
                String evtType = (String) getPageCache().get("caching");
                // Returns while resetOrg is writing the previous organisation back, so a restore
                // neither prompts nor overwrites the cached old and new organisation ids.
                if ("caching".equals(evtType)) {
                    return;
                }
                // Set before the same-organisation check, so reselecting the current organisation
                // still leaves this flag at "true".
                getPageCache().put("isSwitchingOrg", "true");
                DynamicObject oldOrg = (DynamicObject) data.getOldValue();
                DynamicObject newOrg = (DynamicObject) data.getNewValue();
                if (newOrg == null) {
                    resetOrg(oldOrg);
                    return;
                }
                if (oldOrg != null && newOrg.getPkValue().equals(oldOrg.getPkValue())) {
                    return;
                } else {
                    // "0" records that there was no previous organisation.
                    getPageCache().put("oldOrg", oldOrg == null? "0" : oldOrg.getPkValue().toString());
                    getPageCache().put("newOrg", newOrg.getPkValue().toString());
                }
                // Without add permission the old organisation is restored. If there was none, the
                // field is cleared.
                if (!checkAddPermission((Long) newOrg.getPkValue())) {
                    resetOrg(oldOrg);
                    getView().showMessage(ResManager.loadKDString("当前用户没有新增权限。", "VchTemplateEdit_91", "fi-ai-formplugin"));
                    return;
                }
                // 判断新组织下是否有同一科目表的账簿，没有则提示，有则清空编号和描述
                boolean hasAccount = hasAccountBook((Long) newOrg.getPkValue());
                if (!hasAccount) {
                    getView().showConfirm(ResManager.loadKDString("核算组织切换，是否只清除分录中与科目表相关字段信息？",
                            "VchTemplateEdit_92", "fi-ai-formplugin"), "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("switchmainorg", this), getParamMap());
                } else {
                    // A matching book keeps the entries, but number and description must be
                    // entered again for the new organisation.
                    getModel().setValue("number", null);
                    getModel().setValue("fdescription", null);
                }
            }
                break;
            case "conditiondesc":
                if (data.getNewValue() == null || "".equals(data.getNewValue())) {
                    getModel().setValue("condition", "");
                    getModel().setValue("conditiondesc", "");
                }
                break;
            case "freferencedesc":
                if (data.getNewValue() == null || "".equals(data.getNewValue())) {
                    getModel().setValue("freference", "");
                    getModel().setValue("freferencedesc", "");
                }
                break;
            case "faccttableid": {
                //更新科目表清空分录
                DynamicObject oldValue = (DynamicObject) data.getOldValue();
                String oldTable = getPageCache().get("oldacctable");
                DynamicObject newValue = (DynamicObject) data.getNewValue();
                // Compares against the table id cached at the last prompt, not against oldValue.
                // Setting the table back to that cached id does not open the dialog again, while
                // any other change between two tables does.
                if (oldValue != null && newValue != null && !Objects.equals(oldTable, newValue.getPkValue() + "")) {
                    getPageCache().put("oldacctable", oldValue.getPkValue() + "");
                    getPageCache().put("newacctableId", newValue.getPkValue().toString());
                    getView().showConfirm(ResManager.loadKDString("科目表切换，是否只清除分录中与科目表相关字段信息？",
                            "VchTemplateEdit_93", "fi-ai-formplugin"), "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("acctable", this), getParamMap());
                } else if ((oldValue != null && newValue == null) || (oldValue == null && newValue != null)) {
                    // 科目表由有值变为无值或由无值变为有值时，清空分录中的核算维度
                    IDataModel model = this.getModel();
                    int count = this.getModel().getEntryRowCount("vchentry");
                    for (int i = count - 1; i >= 0; i--) {
                        model.setValue("fcomassist", "", i);
                        model.setValue("fcomassistdesc", "", i);
                    }
                    Long acctId = 0L;
                    if (newValue != null) {
                        acctId = Long.parseLong(newValue.getPkValue().toString());
                    }
                    visableComassistField(acctId);
                }
            }
                break;
            case "frate":
                // While IsPropertyChanged is false, rate edits skip rateChangeEvent.
                if (IsPropertyChanged) {
                    rateChangeEvent(data);
                }
                break;
            case "fautobal":
                autoBalChangeEvent(data);
                break;
            case "cashflowvalue":
                /**
                 * 当现金流量主项发生变化时，清空现金流量附加项
                 */
                if (hasChangeMainCfItem(data)) {
                    this.getModel().setValue("mainfasstdesc", "", currentRow);
                    this.getModel().setValue("mainfassts", "", currentRow);
                }
                break;
            case "faccounts":
                /**
                 * 当明细科目主项发生变化时，清空明细科目附加项
                 */
                if (isNotSame(data)) {
                    // A first fill is marked "isAdd". Otherwise the current fassts value is cached
                    // before the row's supplementary items are cleared below.
                    if (data.getOldValue() == null) {
                        getPageCache().put("isAdd", "true");
                    } else {
                        getPageCache().put("fassts", (String) this.getModel().getValue("fassts"));
                    }
                    this.getModel().setValue("fasstdesc", "", currentRow);
                    this.getModel().setValue("fassts", "", currentRow);
                }
                break;
            case "foricurrency":
                checkEntryData(data);
                break;
            // 凭证要素添加单据字段，交互使用
            case "relationsource":
                Object relation = data.getNewValue();
                if (relation != null) {
                    setRelationVoucher(((DynamicObject) relation).getString("id"));
                } else {
                    // The predicate matches rows whose belongsource is not the current source
                    // bill.
                    removeRelationEntry(false, k -> !getModel().getValue("fsourcebill_id").equals(k.getString("belongsource")));
                    this.getModel().setValue("commonfield","");
                    this.getModel().setValue("commonfielddesc","");
                }
                break;
            case "relationbills":
                Object relations = data.getNewValue();
                if (relations != null && !((DynamicObjectCollection)relations).isEmpty()) {
                    setRelationVouchers((DynamicObjectCollection) relations, true);
                }else {
                    // Rows with blank belongsources never match, so only rows tied to another bill
                    // are matched.
                    removeRelationsEntry(false, k -> StringUtils.isNotBlank(k.getString("belongsources")) && !getModel().getValue("fsourcebill_id").equals(k.getString("belongsources")));
                    this.getModel().setValue("recommonfield","");
                    this.getModel().setValue("recommoninfo","");
                }
                break;
            case "recommonfield":
                Object recommonfield = data.getNewValue();
                if (StringUtils.isBlank(recommonfield)){
                    this.getModel().setValue("recommonfield","");
                    this.getModel().setValue("recommoninfo","");
                }
                break;
            case "belongsources":
                DynamicObject bill = (DynamicObject)getModel().getValue("fsourcebill");
                String billid = bill.getString("id");
                Object newValueStr = data.getNewValue();
                Object oldValueStr = data.getOldValue();
                // 单据多选时的清理逻辑
                if (StringUtils.isBlank(oldValueStr)) {
                    // 老值为空的情况下，新值和交互单据不一样时才需要进行清理
                    if (!newValueStr.equals(billid)) {
                        clearData(data.getRowIndex());
                    }
                } else {
                    // 老值不等于新值，需要进行清理，因为一个字段无法切换引用2个单据字段。
                    if (!newValueStr.equals(oldValueStr)) {
                        clearData(data.getRowIndex());
                    }
                }
                // Runs whether or not the row was cleared.
                preSetVoucherInfo(data);
                break;
            case "foriamount":
                changeAutoBal(data);
                break;
            case "flocalamount":
                changeAutoBal(data);
                break;
            default: {
                break;
            }
        }
        // 描述字段被清空时，同步清空对应的值字段
        if (propName.endsWith("desc")) {
            String description = (String) data.getNewValue();
            if (StringUtils.isEmpty(description)) {
                if (entryDescriptionMapper.containsKey(propName)) {
                    getModel().setValue(entryDescriptionMapper.get(propName), "", data.getRowIndex());
                }
            }
            if (StringUtils.isEmpty(description)) {
                // 基础信息的业务描述
                if (baseInfoDescriptionMapper.containsKey(propName)) {
                    getModel().setValue(baseInfoDescriptionMapper.get(propName), "");
                }
            }
            // The value field key is derived from the description key by trimKey.
            String prop = trimKey(propName);
            if (StringUtils.isEmpty(description) && extTplHeadFieldKey != null) {
                if (extTplHeadFieldKey.contains(prop)) {
                    getModel().setValue(prop, "");
                }
            }
            if (StringUtils.isEmpty(description) && extTplEntryFieldKey != null) {
                if (extTplEntryFieldKey.contains(prop)) {
                    getModel().setValue(prop, "", data.getRowIndex());
                }
            }
        }

    }

    /**
     * 修改金额时判断是否自动生成对应的自动平衡值
     *
     * @param data 单元格变更信息
     */
    private void changeAutoBal(ChangeData data) {
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        int row = data.getRowIndex();
        // Only a formula entered into a blank or "@autoCal" amount turns auto-balance off.
        // Replacing one formula with another leaves the flag unchanged.
        if ((StringUtils.isBlank(oldValue) || "@autoCal".equals(oldValue)) && StringUtils.isNotBlank(newValue)) {
            //""或"@autoCal" 说明没有填写过公式,改成公式后取消自动平衡
            this.getModel().setValue("fautobal", false, row);
        }
    }

    /**
     * 核算组织是否已有科目表
     *
     * @param newOrg 新核算组织pk
     * @return false- 没有科目表
     */
    private boolean hasAccountBook(Long newOrg) {

        DynamicObject dynamic = (DynamicObject) this.getModel().getValue("faccttableid");
        // 没有科目表
        if (dynamic == null || (Long) dynamic.getPkValue() == 0) {
            return false;
        }
        // 数据权限的账簿类型
        List<Long> bookTypeIds = AccSysUtil.getBookTypeDataPermission(Collections.singletonList(newOrg));
        // Book types are chosen in this order: those the user may see in the new organisation,
        // then those on the template, then the first book type whose accounttype is "1".
        if (bookTypeIds == null || bookTypeIds.isEmpty()) {
            // 模板上的账簿类型
            DynamicObjectCollection bookTypes = (DynamicObjectCollection) this.getModel().getValue("booktype");
            bookTypeIds = new ArrayList<>(5);
            if (bookTypes == null || bookTypes.isEmpty()) {
                DynamicObjectCollection bookstypes = QueryServiceHelper.query("bd_accountbookstype", "id",
                        new QFilter[]{new QFilter("accounttype", "=", "1")});
                Long bookTypeId = bookstypes.get(0).getLong("id");
                bookTypeIds.add(bookTypeId);
            } else {
                for (DynamicObject bookType : bookTypes) {
                    bookTypeIds.add(bookType.getLong("fbasedataid_id"));
                }
            }
        }
        // True only if some book of the new organisation with one of these types uses the
        // template's account table.
        return hasSameBook(newOrg, dynamic, bookTypeIds);
    }

    /**
     * 判断是否有相同账簿
     *
     * @param newOrg        核算组织
     * @param dynamicObject 科目表
     * @param bookTypeIds   账簿类型
     * @return true- 有
     */
    private boolean hasSameBook(Long newOrg, DynamicObject dynamicObject, List<Long> bookTypeIds) {
        DynamicObjectCollection book = loadBook(bookTypeIds, newOrg);
        if (book != null && !book.isEmpty()) {
            for (DynamicObject dynamic : book) {
                if (null != dynamic.get("accounttable.id") && dynamic.get("accounttable.id").equals(dynamicObject.getPkValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 构造切换核算组织提示框参数
     */
    private Map<Integer, String> getParamMap() {
        // Captions for the three buttons of the YesNoCancel dialogs. The button relabelled "clear
        // all information" asks for a full clear, while "yes" clears only the entry fields tied to
        // the account table.
        Map<Integer, String> hashMap = new HashMap<>(3);
        hashMap.put(2, ResManager.loadKDString("取消", "VchTemplateEdit_39", "fi-ai-formplugin"));
        hashMap.put(6, ResManager.loadKDString("是", "VchTemplateEdit_42", "fi-ai-formplugin"));
        hashMap.put(7, ResManager.loadKDString("清空所有信息", "VchTemplateEdit_41", "fi-ai-formplugin"));
        return hashMap;
    }

    /**
     * True means the main cash-flow item changed and the row's supplementary items must be
     * cleared. A null or empty value on either side counts as changed, and so does a different
     * source type. For "fix", equal non-blank constant descriptions count as unchanged even if
     * constid differs, otherwise constid decides. Any other source type leaves both sides null and
     * so always reports a change.
     */
    private boolean hasChangeMainCfItem(ChangeData data) {
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        if (newValue == null || oldValue == null || "".equals(oldValue) || "".equals(newValue)) {
            return true;
        }
        //当现金流量类别发生变化时返回true
        VchTplCashflow newCashFlow = SerializationUtils.fromJsonString(newValue.toString(), VchTplCashflow.class);
        VchTplCashflow oldCashFlow = SerializationUtils.fromJsonString(oldValue.toString(), VchTplCashflow.class);
        if (newCashFlow.getSourcetype().equals(oldCashFlow.getSourcetype())) {
            Object old = null, news = null;
            switch (newCashFlow.getSourcetype()) {
                case "fix":
                    if (StringUtils.isNotBlank(oldCashFlow.getNewconstdesc()) && StringUtils.isNotBlank(newCashFlow.getNewconstdesc()) && oldCashFlow.getNewconstdesc().equals(newCashFlow.getNewconstdesc())) {
                        old = oldCashFlow.getNewconstdesc();
                        news = newCashFlow.getNewconstdesc();
                    } else {
                        old = oldCashFlow.getConstid();
                        news = newCashFlow.getConstid();
                    }
                    break;
                case "mapping":
                    old = oldCashFlow.getFieldmappingid();
                    news = newCashFlow.getFieldmappingid();
                    break;
                case "exp":
                    old = oldCashFlow.getExp();
                    news = newCashFlow.getExp();
                    break;
                default:
                    break;
            }
            if (old == null || news == null || !old.equals(news)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * 明细科目主项是否发生变化
     *
     * @param data 单元格变更信息
     * @return 如果明细科目主项发生变化返回 true，否则返回 false。
     */
    private boolean isNotSame(ChangeData data) {
        // Anything other than condition expression or mapping-to-mapping reports a change. This
        // includes fix-to-fix with the same constid.
        if (StringUtils.isBlank(data.getNewValue()) || data.getOldValue() == null || StringUtils.isEmpty(data.getNewValue().toString()) || StringUtils.isEmpty(data.getOldValue().toString())) {
            return true;
        }
        VchTplAccts newVchTempAccts = SerializationUtils.fromJsonString(data.getNewValue().toString(), VchTplAccts.class);
        VchTplAccts oldVchTempAccts = SerializationUtils.fromJsonString(data.getOldValue().toString(), VchTplAccts.class);
        List<VchTplAccount> newItems;
        /**
         * 如果是条件表达式，比较新旧取值的科目集合
         */
        if ("conditionexp".equals(newVchTempAccts.getSourcetype())) {
            newItems = newVchTempAccts.getVchTplAcccounts().getItems();
            Set<Long> newIds = new HashSet<>(newItems.size()), oldIds = new HashSet<>(newItems.size());
            for (VchTplAccount item : newItems) {
                newIds.add(item.getAccountid());
            }
            if (("conditionexp".equals(oldVchTempAccts.getSourcetype()))) {
                List<VchTplAccount> oldItems = oldVchTempAccts.getVchTplAcccounts().getItems();
                for (VchTplAccount item : oldItems) {
                    oldIds.add(item.getAccountid());
                }
            } else if ("fix".equals(oldVchTempAccts.getSourcetype())) {
                oldIds.add(oldVchTempAccts.getConstid());
            }
            // 长度不一致
            if (newIds.size() != oldIds.size()) {
                return Boolean.TRUE;
            }
            for (Long id : oldIds) {
                newIds.remove(id);
            }
            // 如果剩余则不相同,否则相同
            return !newIds.isEmpty();
        }
        // 假如是映射相同
        if ("mapping".equals(newVchTempAccts.getSourcetype()) && "mapping".equals(oldVchTempAccts.getSourcetype()) && newVchTempAccts.getMappingid() == oldVchTempAccts.getMappingid()) {
            return false;
        }
        return Boolean.TRUE;
    }

    /**
     * Keeps at most one row with auto-balance turned on. Turning it on elsewhere sets the other
     * rows to false, which re-enters this method for those rows and only re-enables their amount
     * fields.
     */
    private void autoBalChangeEvent(ChangeData data) {
        Boolean isAutoBal = (Boolean) data.getNewValue();
        IFormView view = this.getView();
        int index = data.getRowIndex();
        if (isAutoBal) {
            IDataModel model = this.getModel();
            // 如果有存在已选中自动平衡的行，清除对应行的自动平衡
            int rowCount = model.getEntryRowCount("vchentry");
            for (int i = 0; i < rowCount; i++) {
                Boolean autoBal = (Boolean) model.getValue("fautobal", i);
                if (i != index && autoBal) {
                    model.setValue("fautobal", false, i);
                }
            }
            // Clearing the amounts fires changeAutoBal with a blank new value, which does not turn
            // auto-balance back off for this row.
            model.setValue("foriamount", null, index);
            model.setValue("foriamountdesc", null, index);
            model.setValue("flocalamount", null, index);
            model.setValue("flocalamountdesc", null, index);
        }
        // 当进行自动平衡时，金额内容框置灰。
        view.setEnable(!isAutoBal, index, "foriamountdesc", "flocalamountdesc");
    }

    /**
     * Only the first book found is used. An id of 0 means that book has no account table or no
     * default voucher type, and the field is left as it is.
     */
    private void bookTypeChange(List<Long> bookTypeIds) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
        DynamicObjectCollection book = loadBook(bookTypeIds, org.getPkValue());
        if (book != null && book.size() > 0) {
            long accountTableid = book.get(0).getLong("accounttable.id");
            // 有科目表
            if (accountTableid != 0) {
                this.getModel().setValue("faccttableid", accountTableid);
                visableComassistField(accountTableid);
            }
            long defaultvouchertypeid = book.get(0).getLong("defaultvouchertype.id");
            if (defaultvouchertypeid != 0) {
                // 设置默认凭证字
                VchTplVoucherType vtp = new VchTplVoucherType();
                vtp.setVchGrpId(defaultvouchertypeid);
                vtp.setVchGrpName(new LocaleString(book.get(0).getString("defaultvouchertype.name")));
                VchTplVoucherTypes vchTempGrps = new VchTplVoucherTypes();
                vchTempGrps.getItems().add(vtp);
                // Stored as a single-item voucher type list in JSON, with the name copied into the
                // description field.
                this.getModel().setValue("fvchtype", SerializationUtils.toJsonString(vchTempGrps));
                this.getModel().setValue("fvchtypedesc", book.get(0).getString("defaultvouchertype.name"));
            }
        }
    }

    /**
     * 加载 账簿
     *
     * @param bookTypeIds 账簿类型
     * @param orgID       账簿组织
     * @return 账簿
     */
    private DynamicObjectCollection loadBook(List<Long> bookTypeIds, Object orgID) {
        // Books of the given organisation whose book type is in the list.
        QFilter filter1 = new QFilter("bookstype.id", "in", bookTypeIds);
        QFilter filter2 = new QFilter("org.id", "=", orgID);
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook",
                "id,accounttable.id,defaultvouchertype.id,defaultvouchertype.name", new QFilter[]{filter1, filter2});
        return books;
    }

    /**
     * Wraps the restore in the "caching" page-cache flag, because setting createorg fires
     * propertyChanged again and the createorg branch returns at once while the flag is present.
     * The flag is removed afterwards so the next user change is handled normally.
     */
    private void resetOrg(Object  oldOrg) {
        getPageCache().put("caching", "caching");
        getModel().setValue("createorg", oldOrg);
        getModel().updateCache();
        getPageCache().remove("caching");
    }

    /**
     * Resets the cached pk to "0" and rebuilds the model inside beginInit/endInit, so loading the
     * new data counts as initialisation. updateView then refreshes the form.
     */
    private void newTemplate() {
        getPageCache().put("cache_pkvalue", "0");
        getModel().beginInit();
        getModel().createNewData();
        getModel().endInit();
        this.getView().updateView();
    }
}
