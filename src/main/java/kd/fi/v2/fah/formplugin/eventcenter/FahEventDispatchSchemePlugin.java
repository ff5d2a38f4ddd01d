/*
 * Drives the edit form of an event dispatch scheme: a grid of dispatch rows for each organization
 * and value zone, whose middle columns are built at runtime from the scheme's JSON field setting.
 * The column layout is kept in the page cache as a serialized EntryElement. getEntityType,
 * onGetControl and entryBuild all read it back, so every layout change must call cacheEntryElement
 * before entryBuild. Edits are tracked as serial numbers in add, edit and delete sets in the page
 * cache. updateTempData turns them into temporary rows tagged with a per-page batch id whenever
 * the focused org or zone changes, or a save starts. After a successful save, those rows are
 * merged into the scheme inside a new transaction and duplicates are checked again.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.ai.enums.PermissonType;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.event.DataChangeTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.config.event.FahDispatchRuleDaoImpl;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.element.BaseDataElement;
import kd.fi.v2.fah.element.BooleanElement;
import kd.fi.v2.fah.element.ComboElement;
import kd.fi.v2.fah.element.DateElement;
import kd.fi.v2.fah.element.Element;
import kd.fi.v2.fah.element.EntryElement;
import kd.fi.v2.fah.element.TextElement;
import kd.fi.v2.fah.event.DispatchFieldInfo;
import kd.fi.v2.fah.event.DispatchZoneFieldSettingInfo;
import kd.fi.v2.fah.event.DispatchZoneInfo;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.models.event.dispatch.EventDispatchRuleData;
import kd.fi.v2.fah.services.DuplicateDispatchChecker;
import kd.fi.v2.fah.util.EventDispatchSchemeUtils;
import kd.fi.v2.fah.util.PermUtils;
import kd.fi.v2.fah.utils.DateValueUtils;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.FahSerializeHelper;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.OperationLogUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * The class declares no mutable fields. Every value that must survive from one event to the next
 * (org list, focused org, change sets, serial counters, duplicate results, column layout) goes
 * through the page cache, mostly as Base64-serialized objects.
 */
public class FahEventDispatchSchemePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, TreeNodeClickListener,SearchEnterListener {

    /**
     * Page-cache key for the set of serial numbers whose rows were loaded and then changed by the
     * user; updateTempData sends these as updates keyed by their entry_pk.
     */
    private static final String EDIT_SERIALNUMS="EDIT_SERIALNUMS";
    /**
     * Page-cache key for serial numbers of rows created in this session; updateTempData assigns
     * each one a fresh sequence id and sends it as an insert.
     */
    private static final String ADD_SERIALNUMS="ADD_SERIALNUMS";
    /**
     * Page-cache key for a map from the serial number of each deleted row to its entry_pk; entries
     * with a null or 0 pk were never persisted and are ignored when flushing.
     */
    private static final String DELETE_SERIALNUMS="DELETE_SERIALNUMS";
    /**
     * Page-cache key for the map that checkDuplicate produces, from "orgId$zone" to groups of
     * serial numbers that collide with each other.
     */
    private static final String DUP_CHECK_RESULT="DUP_CHECK_RESULT";
    /**
     * Page-cache key for the serialized list of MappingValueTypeOrg that apply to this scheme; the
     * custom flag on each entry decides whether the org appears in the left tree.
     */
    private static final String ORG_CACHE="ORG_CACHE";
    private static final String ENTRYENTITY="entryentity";
    /**
     * Page-cache key for the focused tree node id; the value "root" means no single org, and
     * getOrgId turns it into null.
     */
    private static final String ORG_ID="ORG_ID";
    /**
     * A field setting with db field X becomes grid column "dispatch_X". buildEntryEntity and
     * updateTempData both rely on this prefix to move values between the row data and the grid.
     */
    private static final String DYN_FIELD_PREFIX="dispatch_";
    /**
     * Page-cache key for a map from "orgId$zone" to the highest serial number handed out so far,
     * so that a new row in that org and zone gets the next number.
     */
    private static final String ORG_ZONE_MAX_SERIALNUMBER="orgZoneMaxSerialNumber";

    /**
     * Page-cache key for the batch id that tags every temporary row written from this page.
     */
    private static final String UNIQUE_PAGE_ID="UNIQUE_PAGE_ID";

    /**
     * While buildEntryEntity fills the grid, this key holds "false", which tells propertyChanged
     * to ignore the writes instead of recording them as user edits.
     */
    private static final String UPDATE_FLAG="UPDATE_FLAG";

    /**
     * Page-cache key for the serial numbers that buildEntryEntity loaded from stored data, as
     * opposed to rows added in this session.
     */
    private static final String SERIALNUMBERSET="SerialNumberSet";


    private static Log log=LogFactory.getLog(FahEventDispatchSchemePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items of "tbmain" and "treetb" are routed to itemClick; the three buttons are
        // routed to click.
        this.addItemClickListeners("tbmain","treetb");
        this.addClickListeners("event_scheme_set","btn_addrow","fieldsettingview");

        // The org tree, the duplicate-group grid and the tree search box are wired to
        // treeNodeClick, entryRowClick and search respectively.
        TreeView tree = this.getView().getControl("treeviewap");
        tree.addTreeNodeClickListener(this);
        EntryGrid dupentry= this.getControl("dupentry");
        dupentry.addRowClickListener(this);
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The id is drawn from the sequence before the first save because updateTempData stamps
        // getPKId() on every temporary row. A new scheme would otherwise have no dispatch id to
        // tag them with.
        SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
        Long[] id = (Long[]) sReader.getSequences(new Long[1], "fah_evt_dispatch_scheme", 1);
        getModel().setValue("id",id[0]);
        // The creating org comes from the "createOrg" entry of the parent view's page cache, so
        // this form expects to be opened from a view that sets it.
        Long orgId=ObjectConverterFactory.getLong(this.getView().getParentView().getPageCache().get("createOrg"));
        getModel().setValue("org",orgId);
        // The org cache of a new scheme starts as a one-element list holding only the creating
        // org.
        List<MappingValueTypeOrg> orglist=initOrgCache();
        this.getPageCache().put(ORG_CACHE, SerializationUtils.serializeToBase64(orglist));

        // A new scheme has no duplicate-check result, so the duplicate panel is collapsed and its
        // tab hidden.
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        splitContainer.setCollapse("splitpanelap1",true);
        this.getView().setVisible(Boolean.FALSE,"tabap");
    }

    /**
     * Adds hover tips to the two date columns saying the day itself is included. Both callers run
     * it after entryBuild, since these columns exist only once the dynamic grid has been built.
     */
    private void setHelpText() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        setTips(entryGrid, "effectdate", ResManager.loadKDString("包含当天为生效时间", "FahEventDispatchSchemePlugin_18", "fi-ai-formplugin"));
        setTips(entryGrid,"expiredate",ResManager.loadKDString("包含当天为生效时间", "FahEventDispatchSchemePlugin_18", "fi-ai-formplugin"));

    }

    /**
     * Builds the tips metadata map: type "text", an empty zh_CN title and the given content under
     * zh_CN only. It then attaches the map as the "tips" column property of the named field.
     */
    protected static void setTips(EntryGrid entryGrid,String field,String content) {
        Map<String,Object>helperMap=new HashMap<String, Object>();
        helperMap.put("type","text");
        Map<String,String>titleMap=new HashMap<String,String>();
        titleMap.put("zh_CN","");
        helperMap.put("title",titleMap);
        Map<String,String>contentMap=new HashMap<String, String>();
        contentMap.put("zh_CN",content);
        helperMap.put("content",contentMap);
        entryGrid.setColumnProperty(field, "tips", helperMap);
    }

    /**
     * A record with no creator gets the current user written into it. The creator's name,
     * department and phone then fill the three labels. If the user lookup returns null, the labels
     * are left as they are.
     */
    private void initUserInfo() {
        Object creator = this.getModel().getValue("creator");
        long creatorId;
        if(creator==null) {
            creatorId = UserServiceHelper.getCurrentUserId();
            this.getModel().setValue("creator",creatorId);
        } else {
            creatorId=((DynamicObject)creator).getLong("id");
        }

        DynamicObject userInfo=DataModelDaoImpl.queryUserInfo(creatorId);
        if(userInfo==null) {
            return;
        }
        Label personName=this.getControl("personname");
        personName.setText(userInfo.getString("name"));
        Label persondpt=this.getControl("persondpt");
        persondpt.setText(userInfo.getString("entryentity.dpt.name"));
        Label personPhone=this.getControl("personphone");
        personPhone.setText(userInfo.getString("phone"));
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key=evt.getItemKey();
        switch (key) {
            // Opens the applicable-org editor with the current org cache and duplicate result. The
            // serialized list it returns replaces ORG_CACHE in closedCallBack.
            case "bar_org":
                if(!PermUtils.hasPermission(PermissonType.APPLY_ORG.getPermId(),"fah_evt_dispatch_scheme")) {
                    getView().showErrorNotification(ResManager.loadKDString("当前用户没有适用组织权限。", "FahEventDispatchSchemePlugin_22", "fi-ai-formplugin"));
                    return;
                }
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("fah_valmap_type_orgedit");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("typeid", getPKId());
                parameter.setCustomParam("createorg", this.getModel().getValue("org_id"));
                parameter.setCustomParam("orgcache", this.getPageCache().get(ORG_CACHE));
                parameter.setCustomParam("dispatchDupcheck",this.getPageCache().get(DUP_CHECK_RESULT));
                parameter.setCustomParam("sourcePage","fah_evt_dispatch_scheme");

                // The "0" check status is passed on only for an existing scheme in edit mode whose
                // last duplicate check found nothing. checkDuplicate sets "0" in that case.
                if(isEdit()&&"0".equals(getModel().getValue("checkstatus"))) {
                    parameter.setCustomParam("checkstatus","0");
                }

                parameter.setCloseCallBack(new CloseCallBack(this, "bar_org"));
                getView().showForm(parameter);
                break;

            // Same org form in "selectCustom" mode, limited to the orgs the user is permitted to
            // see. closedCallBack then flags the orgs it returns as custom and rebuilds the tree.
            case "tree_addrow":
                FormShowParameter parameter2 = new FormShowParameter();
                parameter2.setFormId("fah_valmap_type_orgedit");
                parameter2.getOpenStyle().setShowType(ShowType.Modal);
                parameter2.setCustomParam("typeid", getPKId());
                parameter2.setCustomParam("createorg", this.getModel().getValue("org_id"));
                parameter2.setCustomParam("mode", "selectCustom");
                parameter2.setCustomParam("orgcache", this.getPageCache().get(ORG_CACHE));
                parameter2.setCustomParam("permorg",SerializationUtils.serializeToBase64(PermUtils.getAllPermOrgs(getModel(),this.getPageCache().get(ORG_CACHE),false,"fah_evt_dispatch_scheme",getPKId())));

                parameter2.setCloseCallBack(new CloseCallBack(this, "tree_addrow"));
                getView().showForm(parameter2);
                break;

            case "tree_deleterow":
                // Unsaved grid edits are flushed for the focused org before anything else. This
                // happens even when the deletion is refused below, and it clears the change sets.
                updateTempData(ObjectConverterFactory.getLong(getPageCache().get(ORG_ID)),(String) this.getModel().getValue("zone"),true);
                TreeView tree = this.getControl("treeviewap");
                String focusNodeId=tree.getTreeState().getFocusNodeId();
                // The root node and the creating org's node can never be removed from the tree.
                if("root".equals(focusNodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能删除根节点。","FahEventDispatchSchemePlugin_1","fi-ai-formplugin"));
                    return;
                } else if (focusNodeId.equals(ObjectConverterFactory.getString(getModel().getValue("org_id")))) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能删除创建组织节点。","FahEventDispatchSchemePlugin_2","fi-ai-formplugin"));
                    return;
                }
                // If rows exist for this org in the scheme or in this batch, deletion waits for a
                // Yes in confirmCallBack "tree_deleterow", which also removes the data. Otherwise
                // the org is only unflagged and its node dropped.
                if(FahDispatchRuleDaoImpl.isExistData(getPKId(),ObjectConverterFactory.getLong(focusNodeId),null,getBatchId())) {
                    this.getView().showConfirm(ResManager.loadKDString("该组织下已维护个性化映射数据，请确认是否删除。"
                            ,"FahEventDispatchSchemePlugin_3","fi-ai-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("tree_deleterow", this));
                    return;
                }
                switchCustomStatus(false, focusNodeId);
                tree.deleteNode(focusNodeId);
                break;

            case "bar_custom":
                if(!PermUtils.hasPermission(PermissonType.SHOW_CUSTOM_ORG.getPermId(),"fah_evt_dispatch_scheme")) {
                    getView().showErrorNotification(ResManager.loadKDString("当前用户没有显示个性化组织权限。", "FahEventDispatchSchemePlugin_21", "fi-ai-formplugin"));
                    return;
                }

                // Shows the org tree and swaps the show and hide buttons; bar_hidecustom reverses
                // both steps.
                showLeftTree();
                this.getView().setVisible(Boolean.FALSE,"bar_custom");
                this.getView().setVisible(Boolean.TRUE,"bar_hidecustom");
                break;

            case "bar_hidecustom":
                this.getView().setVisible(Boolean.TRUE,"bar_custom");
                this.getView().setVisible(Boolean.FALSE,"bar_hidecustom","treepanel");
                break;
            case "bar_close":
                // The dirty flag is cleared before closing, so edits not yet saved are dropped
                // without asking.
                getModel().setDataChanged(false);
                this.getView().close();
                break;

            // Disabling writes enable "0" straight to the database through the DAO, outside the
            // save operation. The model field is then updated to match and an operation log entry
            // is added.
            case "bar_disable":
                if(!PermUtils.hasPermission(PermissonType.DISABLE.getPermId(),"fah_evt_dispatch_scheme")) {
                    getView().showErrorNotification(ResManager.loadKDString("当前用户没有禁用权限。", "FahEventGenRuleList_16", "fi-ai-formplugin"));
                    return;
                }

                if("0".equals(getModel().getValue("enable"))) {
                    getView().showTipNotification(ResManager.loadKDString("已禁用的规则不能再次禁用。","FahEventRulePlugin_7","fi-ai-formplugin"));
                    return;
                }
                FahDispatchRuleDaoImpl.switchEnable(Collections.singletonList(getPKId()),"0");
                getView().showSuccessNotification(ResManager.loadKDString("禁用成功。","FahEventRulePlugin_8","fi-ai-formplugin"));
                getModel().setValue("enable","0");
                OperationLogUtils.addLog("fah_evt_dispatch_scheme", ResManager.loadKDString("禁用","FahEventRulePlugin_20","fi-ai-formplugin"),
                        String.format(ResManager.loadKDString("编码%s禁用成功。","FahEventRulePlugin_18","fi-ai-formplugin"),getModel().getValue("number")));
                break;
            // The mirror of bar_disable: it requires the enable permission, refuses when enable is
            // already "1", and persists, mirrors and logs the change the same way.
            case "bar_enable":
                if(!PermUtils.hasPermission(PermissonType.ENABLE.getPermId(),"fah_evt_dispatch_scheme")) {
                    getView().showErrorNotification(ResManager.loadKDString("当前用户没有启用权限。", "FahEventGenRuleList_17", "fi-ai-formplugin"));
                    return;
                }

                if("1".equals(getModel().getValue("enable"))) {
                    getView().showTipNotification(ResManager.loadKDString("已启用的规则不能再次启用。","FahEventRulePlugin_9","fi-ai-formplugin"));
                    return;
                }
                FahDispatchRuleDaoImpl.switchEnable(Collections.singletonList(getPKId()),"1");
                getView().showSuccessNotification(ResManager.loadKDString("启用成功。","FahEventRulePlugin_10","fi-ai-formplugin"));
                getModel().setValue("enable","1");
                OperationLogUtils.addLog("fah_evt_dispatch_scheme", ResManager.loadKDString("启用","FahEventRulePlugin_21","fi-ai-formplugin"),
                        String.format(ResManager.loadKDString("编码%s启用成功。","FahEventRulePlugin_19","fi-ai-formplugin"),getModel().getValue("number")));
                break;

            default:
                break;
        }
    }

    /**
     * Prefers the cached org list. Only when ORG_CACHE is empty does it query the orgs stored for
     * this scheme id.
     */
    private void showLeftTree() {
        List<MappingValueTypeOrg> orgList;
        String orgCache=this.getPageCache().get(ORG_CACHE);
        if(StringUtils.isNotEmpty(orgCache)) {
            orgList=SerializationUtils.deSerializeFromBase64(orgCache);
        } else {
            MappingValueDao dao=new MappingValueDaoImpl();
            orgList=dao.queryOrgRecordsByTypeId(getPKId());
        }
        getView().setVisible(Boolean.TRUE,"treepanel");
        buildLeftTree(orgList);
    }

    private Long getPKId() {
        return (Long)this.getModel().getValue("id");
    }
    /**
     * Returns masterid, but falls back to the record's own id when masterid is null or 0. For
     * example, masterid 0 with id 42 gives 42; validateCanSave and the duplicate-org query both
     * use this value.
     */
    private Long getMasterId() {
        Long masterId = (Long)this.getModel().getValue("masterid");
        if(masterId == null || masterId == 0L)
        {
            return (Long)this.getModel().getValue("id");
        }
        return masterId;
    }

    private boolean isEdit() {
        return OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus());

    }

    /**
     * Deserializes the org cache, sets the custom flag on the entry whose id equals the numeric
     * node id, and writes the list back. It expects ORG_CACHE to be populated and the node id to
     * be a number.
     */
    private void switchCustomStatus(Boolean isCustom, String focusNodeId) {
        String orgCache=this.getPageCache().get(ORG_CACHE);
        List<MappingValueTypeOrg> orgList=SerializationUtils.deSerializeFromBase64(orgCache);
        for(MappingValueTypeOrg org : orgList) {
            if (((Long) org.getId()).longValue() == ObjectConverterFactory.getLong(focusNodeId).longValue()) {
                org.setCustom(isCustom);
            }
        }
        this.getPageCache().put(ORG_CACHE, SerializationUtils.serializeToBase64(orgList));

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        String orgIdStr=(String)evt.getNodeId();
        String zone = (String) this.getModel().getValue("zone");
        Long exOrgId=getOrgId();

        // Pending edits are flushed under the previously focused org and the current zone before
        // ORG_ID moves. updateTempData tags rows with the org passed in, so the edits must not
        // land on the new org.
        updateTempData(exOrgId,zone,true);

        getPageCache().put(ORG_ID,orgIdStr);

        Long orgId;
        // The root node shows every org at once: orgId becomes null, row add and delete are
        // disabled, and buildEntryEntity locks most columns of each row.
        if("root".equals(orgIdStr)) {
            orgId=null;
            getView().setEnable(Boolean.FALSE,"btn_addrow","btn_deleterow");
        } else {
            orgId=ObjectConverterFactory.getLong(orgIdStr);
            getView().setEnable(Boolean.TRUE,"btn_addrow","btn_deleterow");
        }

        // The grid and the duplicate panel are rebuilt only once a value zone has been chosen.
        if(StringUtils.isNotEmpty((String)this.getModel().getValue("zone"))) {
            buildEntryEntity(orgId, zone,null);
            showDuplicateMessage(orgIdStr,zone);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key=((Control)evt.getSource()).getKey();
        FormShowParameter parameter=new FormShowParameter();
        switch (key) {
            // When the selected row already points to an event scheme set, that bill is opened for
            // editing. Otherwise a multi-select lookup of fah_evt_gen_rule opens, filtered to the
            // current zone as sourceentry and the source bill number as group. Its result comes
            // back as "event_rule_f7_select".
            case "event_scheme_set":
                String eventSchemeId=(String)this.getModel().getValue("event_scheme_id",getSelectedRow());
                if(StringUtils.isNotEmpty(eventSchemeId)) {
                    parameter = new BillShowParameter();
                    parameter.setFormId("fah_evt_disp_en");
                    ((BillShowParameter) parameter).setPkId(ObjectConverterFactory.getLong(eventSchemeId));
                    parameter.setCustomParam("sourceBill", getSourceBillNo());
                    parameter.setCustomParam("zone", this.getModel().getValue("zone"));
                    parameter.setCustomParam("dispatchId", this.getPKId());

                    parameter.setCloseCallBack( new CloseCallBack(this, "event_scheme_set"));

                } else {
                    parameter= new ListShowParameter() ;
                    parameter.setFormId("bos_templatetreelistf7");
                    ((ListShowParameter)parameter).setLookUp(true);
                    ((ListShowParameter)parameter).setBillFormId("fah_evt_gen_rule");
                    ((ListShowParameter)parameter).setMultiSelect(true);

                    QFilter qFilter = new QFilter("sourceentry", "=", this.getModel().getValue("zone"));
                    qFilter.and("group", "=", getSourceBillNo());
                    ((ListShowParameter)parameter).getListFilterParameter().setFilter(qFilter);
                    StyleCss css=new StyleCss();
                    css.setWidth("960");
                    css.setHeight("580");
                    parameter.getOpenStyle().setInlineStyleCss(css);
                    parameter.setCloseCallBack(new CloseCallBack(this, "event_rule_f7_select"));

                }
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(parameter);
                break;

            // Opens the field-setting editor for this scheme. closedCallBack receives the edited
            // setting as a JSON string.
            case "fieldsettingview":
                parameter.setFormId("fah_disp_field_setting");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("pk",getPKId());
                parameter.setCustomParam("sourceBill",getSourceBillNo());
                parameter.setCustomParam("fieldSetting",getModel().getValue("fieldSetting"));
                parameter.setCloseCallBack(new CloseCallBack(this, "fieldsettingview"));
                getView().showForm(parameter);
                break;

            default:
                break;

        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // Any action that returns nothing, such as a form closed without confirming, is ignored
        // here.
        if(StringUtils.isEmpty(returnData)) {
            return;
        }

        switch (event.getActionId()) {

            case "bar_org":
                this.getPageCache().put(ORG_CACHE, (String)returnData);
                break;

            // Each selected org is looked up by id in the cached list and flagged custom;
            // selections missing from the cache are skipped. The tree is rebuilt from the updated
            // list, which is then cached again.
            case "tree_addrow":
                List<MappingValueTypeOrg> selectRows= SerializationUtils.deSerializeFromBase64((String)returnData);
                String orgCache=this.getPageCache().get(ORG_CACHE);
                if(StringUtils.isNotEmpty(orgCache)) {
                    List<MappingValueTypeOrg> orgList=SerializationUtils.deSerializeFromBase64(orgCache);
                    if(orgList!=null && !orgList.isEmpty()) {
                        for(MappingValueTypeOrg selectRow:selectRows) {
                            MappingValueTypeOrg org= EventDispatchSchemeUtils.findOrgById(orgList,(Long)selectRow.getId());
                            if(org!=null) {
                                org.setCustom(true);
                            }
                        }

                        buildLeftTree(orgList);
                        this.getPageCache().put(ORG_CACHE,SerializationUtils.serializeToBase64(orgList));
                    }
                }
                break;

            case "event_scheme_set":
                // After the scheme-set bill closes, the selected row's display name is refreshed
                // from its stored id.
                Long eventSchemeId= ObjectConverterFactory.getLong(this.getModel().getValue("event_scheme_id",getSelectedRow()));
                this.getModel().setValue("event_scheme_set", EventDispatchSchemeUtils.getFullName(eventSchemeId),this.getSelectedRow());
                break;

            case "event_rule_f7_select":
                // The chosen rule primary keys become a new scheme-set record. Its id goes into
                // the hidden event_scheme_id column and its full name into the visible column of
                // the selected row.
                Set<Long> evtRulePks=new HashSet<>(((ListSelectedRowCollection) returnData).size());
                for(ListSelectedRow row:(ListSelectedRowCollection) returnData) {
                    evtRulePks.add((Long)row.getPrimaryKeyValue());
                }

                DynamicObject schemeSet = EventDispatchSchemeUtils.generateSchemeSetData(getPKId(), evtRulePks);
                this.getModel().setValue("event_scheme_set",EventDispatchSchemeUtils.getFullName((Long)schemeSet.getPkValue()),this.getSelectedRow());
                this.getModel().setValue("event_scheme_id", ObjectConverterFactory.getString(schemeSet.getPkValue()),this.getSelectedRow());
                break;

            case "fieldsettingview":
                // The old setting must be read before "fieldsetting" is overwritten so that
                // dealingOldSetting can compare the two. The zone list is then rebuilt, and
                // rebuildEntryEntity may switch the zone.
                DispatchZoneFieldSettingInfo oldInfo=getFieldSettingInfo();

                this.getModel().setValue("fieldsetting",returnData);
                DispatchZoneFieldSettingInfo newInfo=FahSerializeHelper.fromJsonString((String)returnData,DispatchZoneFieldSettingInfo.class);
                this.getModel().setValue("fieldsettingview",generateShowText(newInfo));
                dealingOldSetting(oldInfo,newInfo);
                rebuildZoneComboList(newInfo);
                rebuildEntryEntity(newInfo);

                break;

            default:
                break;

        }


    }

    /**
     * Collects the zones in the new setting, limits the zone combo to those zones for the current
     * source bill, and updates the multi-zone tip with the item count.
     */
    private void rebuildZoneComboList(DispatchZoneFieldSettingInfo newInfo) {
        Set<String> zoneSet=new HashSet<>(newInfo.size());
        for (DispatchZoneInfo zoneInfo : newInfo) {
            zoneSet.add(zoneInfo.getZone());
        }
        List<ComboItem> items=EventDispatchSchemeUtils.getComboItemList(getSourceBillNo(),zoneSet);
        ComboEdit comboEdit=this.getView().getControl("zone");
        comboEdit.setComboItems(items);
        setValueZoneTips(items.size());
    }

    /**
     * Keeps the current zone if the new setting still contains it; otherwise it switches to the
     * zone of newInfo.get("0"). It rebuilds the columns for that zone's fields. The stored rows
     * reload only after the user acknowledges the dialog, in confirmCallBack
     * "zoneFieldSettingChange".
     */
    private void rebuildEntryEntity(DispatchZoneFieldSettingInfo newInfo) {
        String zone=(String)getModel().getValue("zone");
        DispatchZoneInfo zoneInfo= EventDispatchSchemeUtils.findZoneInfoByZone(zone,newInfo);
        if(zoneInfo==null) {
            zoneInfo=(DispatchZoneInfo)newInfo.get("0");
            getModel().setValue("zone",zoneInfo.getZone());
        }
        cacheEntryElement(getElementList(zoneInfo.getFieldSettings()));
        entryBuild();
        getView().showConfirm(ResManager.loadKDString("分流取值设置改变，需要重新构建列表。","FahEventDispatchSchemePlugin_24","fi-ai-formplugin"),MessageBoxOptions.OK,new ConfirmCallBackListener("zoneFieldSettingChange"));

    }




    /**
     * Column order is: serial number, applicable org, one optional 50-character text column per
     * field setting, then the fixed columns. A null or empty setting gives only the fixed columns.
     * The last two columns are hidden and carry the scheme-set id and the row's primary key, which
     * updateTempData needs.
     */
    private LinkedList<Element> getElementList(List<DispatchFieldInfo> fieldSettings) {
        LinkedList<Element> entryElementList =new LinkedList<>();
        entryElementList.add(new TextElement("serialnumber",
                ResManager.loadKDString("流水号", "FahEventDispatchSchemePlugin_5", "fi-ai-formplugin"),ENTRYENTITY,false));
        entryElementList.add(new BaseDataElement("eorg",
                ResManager.loadKDString("适用组织", "FahEventDispatchSchemePlugin_6", "fi-ai-formplugin"),"bos_org", ENTRYENTITY,false,false));

        if(fieldSettings!=null && !fieldSettings.isEmpty()) {
            for(DispatchFieldInfo info:fieldSettings){
                String fieldNumber=DYN_FIELD_PREFIX + info.getDbfield();
                String fieldName=info.getFieldname();
                boolean isMustInput = false;
                Element element=new TextElement(fieldNumber,fieldName, ENTRYENTITY,isMustInput,50);
                // Marks each generated condition column with flex field type "2".
                element.setFlexFieldType("2");
                entryElementList.add(element);
            }
        }
        entryElementList.add(new BooleanElement("need_gen_evt",
                ResManager.loadKDString("产生事件", "FahEventDispatchSchemePlugin_23", "fi-ai-formplugin"), ENTRYENTITY));
        entryElementList.add(new TextElement("event_scheme_set", ResManager.loadKDString("事件规则", "FahEventDispatchSchemePlugin_02", "fi-ai-formplugin"), ENTRYENTITY,1));
        entryElementList.add(new DateElement("effectdate",
                ResManager.loadKDString("开始日期", "FahEventDispatchSchemePlugin_7", "fi-ai-formplugin"),ENTRYENTITY));
        entryElementList.add(new DateElement("expiredate",
                ResManager.loadKDString("结束日期", "FahEventDispatchSchemePlugin_8", "fi-ai-formplugin"),ENTRYENTITY));
        entryElementList.add(new ComboElement("check",
                ResManager.loadKDString("校验重复", "FahEventDispatchSchemePlugin_9", "fi-ai-formplugin"), ENTRYENTITY,"fah_evt_dispatch_scheme","combostatus",false,"A",false));
        entryElementList.add(new BooleanElement("enable_en",
                ResManager.loadKDString("启用", "FahEventDispatchSchemePlugin_10", "fi-ai-formplugin"), ENTRYENTITY));
        TextElement eventSchemeSetId=new TextElement("event_scheme_id", "EventSchemeSetId",ENTRYENTITY);
        eventSchemeSetId.setVisible(false);
        entryElementList.add(eventSchemeSetId);
        TextElement entryID=new TextElement("entry_pk", "EventPK",ENTRYENTITY);
        entryID.setVisible(false);
        entryElementList.add(entryID);
        return entryElementList;
    }

    /**
     * 对比新旧字段设置，把已被移除的取值区域和字段对应的数据删除。
     * @param oldInfo 原来的字段设置
     * @param newInfo 新的字段设置
     */
    private void dealingOldSetting(DispatchZoneFieldSettingInfo oldInfo,DispatchZoneFieldSettingInfo newInfo) {
        if(oldInfo==null) {
            return;
        }
        // Zones missing from the new setting are collected whole. For zones that survive, only the
        // db fields they dropped are collected. Example: old zone Z with fields a and b and new
        // zone Z with only a gives deletedDBfieldMap {Z=[b]}.
        Set<String> deletedZoneSet=new HashSet<>(1);
        Map<String,Set<String>> deletedDBfieldMap=new HashMap<>(1);

        for(DispatchZoneInfo oldZoneInfo:oldInfo) {
            DispatchZoneInfo newZoneInfo=EventDispatchSchemeUtils.findZoneInfoByZone(oldZoneInfo.getZone(),newInfo);
            if(newZoneInfo==null) {
                deletedZoneSet.add(oldZoneInfo.getZone());
                continue;
            }
            if(oldZoneInfo.getFieldSettings()==null) {
                continue;
            }
            for(DispatchFieldInfo oldFieldSetting:oldZoneInfo.getFieldSettings()) {
                boolean exist=existDBfield(oldFieldSetting.getDbfield(),newZoneInfo);
                if(!exist) {
                    deletedDBfieldMap.computeIfAbsent(oldZoneInfo.getZone(),o->new HashSet<>(1)).add(oldFieldSetting.getDbfield());
                }
            }
        }
        // The DAO is called even when both collections are empty, with the batch id so that
        // temporary rows are covered too.
        FahDispatchRuleDaoImpl.deleteDataByZoneAndDbFields(getPKId(),deletedZoneSet,deletedDBfieldMap,getBatchId());
    }

    /**
     * Scans the new zone's field settings for an equal db field name. Returns false when the new
     * zone has no field settings at all.
     */
    private boolean existDBfield(String dbfield, DispatchZoneInfo newZoneInfo) {
        boolean flag=false;
        if(newZoneInfo.getFieldSettings()!=null&&!newZoneInfo.getFieldSettings().isEmpty()) {
            for(DispatchFieldInfo fieldSetting:newZoneInfo.getFieldSettings()) {
                if(dbfield.equals(fieldSetting.getDbfield())) {
                    flag=true;
                }
            }
        }
        return flag;
    }

    /**
     * Joins the display names of all zones with ';' and strips the final separator. For zones A
     * and B this gives "nameA;nameB", which is shown in the fieldsettingview field.
     */
    private String generateShowText(DispatchZoneFieldSettingInfo info) {
        StringBuilder sb=new StringBuilder();
        for(DispatchZoneInfo zoneInfo:info) {
            sb.append(EventDispatchSchemeUtils.findFieldNameByNumber(getSourceBillNo(),zoneInfo.getZone())).append(';');
        }
        sb.deleteCharAt(sb.lastIndexOf(";"));
        return sb.toString();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        switch (callBackId){
            // Both acknowledgment dialogs lead here, and the grid is reloaded for the focused org
            // and the now-current zone.
            case "zoneFieldSettingChange":
            case "valueZoneChange":
                Long orgID=getOrgId();
                buildEntryEntity(orgID,(String)getModel().getValue("zone"),null);
                break;
            case "tree_deleterow":
                // Only on Yes: the org's rows are written as deletions for this batch, the org is
                // unflagged and its node removed. Focus and ORG_ID then move to the creating org,
                // whose grid is loaded. The change sets are dropped because they belonged to the
                // deleted org.
                if(result == MessageBoxResult.Yes){
                    TreeView tree = this.getControl("treeviewap");
                    String focusNodeId=tree.getTreeState().getFocusNodeId();
                    Long orgId=ObjectConverterFactory.getLong(focusNodeId);
                    EventDispatchSchemeUtils.gengerateDeleteData(getPKId(),getBatchId(),orgId,null);

                    switchCustomStatus(false, focusNodeId);
                    tree.deleteNode(focusNodeId);

                    TreeNode treeNode=new TreeNode();
                    Object createOrgId=getModel().getValue("org_id");
                    treeNode.setId(ObjectConverterFactory.getString(createOrgId));
                    tree.focusNode(treeNode);
                    getPageCache().put(ORG_ID,ObjectConverterFactory.getString(createOrgId));
                    buildEntryEntity(ObjectConverterFactory.getLong(createOrgId), (String) this.getModel().getValue("zone"),null);
                    clearChangedSetCache();
                }
            default:
                break;
        }
    }

    /**
     * Returns the first selected row index, or null when nothing is selected.
     */
    private Integer getSelectedRow() {
        EntryGrid entryGrid=this.getView().getControl(ENTRYENTITY);
        if(entryGrid.getSelectRows()!=null && entryGrid.getSelectRows().length>0) {
            return entryGrid.getSelectRows()[0];
        }
        return null;
    }


    /**
     * Clears the tree and adds a root built by EventDispatchSchemeUtils.getRoot from the org list,
     * the creating org's id and name, and the page cache. Focus is placed on the creating org's
     * node.
     */
    private void buildLeftTree(List<MappingValueTypeOrg> orgList) {
        TreeView treev = getControl("treeviewap");
        treev.deleteAllNodes();
        TreeNode node =EventDispatchSchemeUtils.getRoot(orgList,(Long) getModel().getValue("org_id"),((DynamicObject)getModel().getValue("org")).getString("name"),getPageCache());

        treev.addNode(node);
        treev.updateNode(node);
        String nodeId=ObjectConverterFactory.getString(getModel().getValue("org_id"));
        treev.focusNode(node.getTreeNode(nodeId));
    }


    /**
     * The source bill number is the number of the "group" base-data value, or null while that
     * field is empty.
     */
    private String getSourceBillNo() {
        DynamicObject sourcebill=(DynamicObject)getModel().getValue("group");
        return sourcebill==null?null:sourcebill.getString("number");
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        TreeView tree = this.getControl("treeviewap");
        if(StringUtils.isEmpty(searchText)) {
            return;
        }
        List<String> treeIdList=new ArrayList<>(16);

        // The node map is read from the page-cache entry "treeNodeMap"; a node matches when its
        // long number or text contains the search text.
        Map<String, TreeNode> treeNodeMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("treeNodeMap"));

        for(Map.Entry<String,TreeNode> entry: treeNodeMap.entrySet()) {
            if (entry.getValue().getLongNumber().contains(searchText)||entry.getValue().getText().contains(searchText)) {
                treeIdList.add(entry.getKey());
            }
        }
        if(treeIdList.isEmpty()) {
            return;
        }

        // Pressing Enter repeatedly cycles through the matches. If the focused node is a match,
        // the next one is chosen, wrapping from the last back to the first. With matches [a, b, c]
        // and focus on c, focus moves to a; otherwise it goes to the first match.
        String selectedGroup = tree.getTreeState().getFocusNodeId();
        if (StringUtils.isNotEmpty(selectedGroup) && treeIdList.contains(selectedGroup)) {
            int i = treeIdList.indexOf(selectedGroup);
            if (i == treeIdList.size() - 1) {
                TreeNode treeNode = treeNodeMap.get(treeIdList.get(0));
                tree.focusNode(treeNode);
                tree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            } else {
                TreeNode treeNode = treeNodeMap.get(treeIdList.get(i+1));
                tree.focusNode(treeNode);
                tree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            }
        } else {
            TreeNode treeNode = treeNodeMap.get(treeIdList.get(0));
            tree.focusNode(treeNode);
            tree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        }
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        // The grid is a runtime-built custom control, so it must be registered before metadata and
        // controls are requested.
        this.getView().addCustomControls(ENTRYENTITY);

        // The "isInit" page-cache marker makes the loading below run once per page. For an
        // existing record it loads the stored setting and caches the columns of its first zone, or
        // an empty layout when there is none, so getEntityType has a layout to register.
        boolean isInit=StringUtils.isEmpty(getPageCache().get("isInit"));
        if(isInit&&!isAddNew()) {
            Long pk =ObjectConverterFactory.getLong(String.valueOf(((BillShowParameter)getView().getFormShowParameter()).getPkId()));
            DispatchZoneFieldSettingInfo info = FahDispatchRuleDaoImpl.queryDispatchZoneFieldSettingInfo(pk);
            if(info!=null && info.size()>0) {
                cacheEntryElement(getElementList(info.get(0).getFieldSettings()));
            } else {
                cacheEntryElement(new LinkedList<>());
            }
        }
        getPageCache().put("isInit","true");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initBizOrgComboItems();
        initUserInfo();
        // The max-serial-number map is reset on every bind; buildEntryEntity seeds it again for
        // each org and zone it loads.
        this.getPageCache().put(ORG_ZONE_MAX_SERIALNUMBER,SerializationUtils.serializeToBase64(new HashMap<String,Integer>()));

        if(!isAddNew()) {
            // The ThreadCache flag makes propertyChanged skip its zone handler while the zone is
            // set below.
            ThreadCache.put("isInit", true);
            entryBuild();
            this.getView().updateView(ENTRYENTITY);
            setHelpText();
            MappingValueDao dao=new MappingValueDaoImpl();
            List<MappingValueTypeOrg> orglist=dao.queryOrgRecordsByTypeId(getPKId());
            this.getPageCache().put(ORG_CACHE,SerializationUtils.serializeToBase64(orglist));

            DispatchZoneFieldSettingInfo info = getFieldSettingInfo();
            // The first zone of the setting is shown first, for the creating org.
            // checkDuplicate(true) only caches and displays the result, without writing statuses
            // or showing a message.
            if (info != null) {
                    getModel().setValue("fieldsettingview", generateShowText(info));
                    rebuildZoneComboList(info);
                    String zone = info.get(0).getZone();

                    getModel().setValue("zone",zone);
                    this.getPageCache().put(ORG_ID,ObjectConverterFactory.getString(getModel().getValue("org_id")));
                    buildEntryEntity((Long)getModel().getValue("org_id"), zone,null);
                    checkDuplicate(true);
            }

            setFieldStyle((String) getModel().getValue("checkstatus"));
        }

        // The tree starts hidden and ORG_ID is reset to the creating org on every bind, including
        // for new records.
        this.getView().setVisible(Boolean.FALSE,"treepanel","bar_hidecustom");
        this.getPageCache().put(ORG_ID,ObjectConverterFactory.getString(getModel().getValue("org_id")));
    }

    /**
     * Parses the "fieldsetting" JSON, or returns null when the field is empty.
     */
    private DispatchZoneFieldSettingInfo getFieldSettingInfo() {
        String fieldsetting=(String) getModel().getValue("fieldsetting");
        if(!StringUtils.isEmpty(fieldsetting)) {
            DispatchZoneFieldSettingInfo info=FahSerializeHelper.fromJsonString(fieldsetting,DispatchZoneFieldSettingInfo.class);
            return info;
        }
        return null;
    }

    private void buildEntryEntity(Long orgId, String valueZone, Set<Integer> serialNumSet) {
        // The "false" flag is written only if the key is absent and is removed at the end. The
        // model writes below therefore never reach the change sets through propertyChanged.
        String updateFlag=this.getView().getPageCache().get(UPDATE_FLAG);
        if(StringUtils.isEmpty(updateFlag)) {
            this.getView().getPageCache().put(UPDATE_FLAG,"false");
        }

        // The grid is cleared before reloading, so unflushed edits are lost. Callers that need to
        // keep them call updateTempData first.
        this.getModel().deleteEntryData(ENTRYENTITY);
        String fieldsetting=(String) getModel().getValue("fieldsetting");
        DispatchZoneFieldSettingInfo info= FahSerializeHelper.fromJsonString(fieldsetting,DispatchZoneFieldSettingInfo.class);

        DispatchZoneInfo zoneInfo=EventDispatchSchemeUtils.findZoneInfoByZone(valueZone,info);

        // serialNumSet is null except when called from entryRowClick, where it holds the serial
        // numbers of one duplicate group.
        DataSet dataSet=FahDispatchRuleDaoImpl.queryDataSet(getPKId(),getBatchId(),orgId,valueZone,serialNumSet,zoneInfo);
        // The copy is used up by the counting loop, leaving the original available for filling the
        // rows.
        DataSet copy=dataSet.copy();
        Row row;
        Map<String, Integer> orgMaxSerialNumber = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(ORG_ZONE_MAX_SERIALNUMBER));
        String key = orgId + "$" + valueZone;
        // The counter is seeded only for a real org whose key is missing, and it keeps the serial
        // number of the last row read. Rows read as 1, 2, 5 seed 5. With no rows it is seeded with
        // 1, matching the blank row created below.
        boolean needInitMaxSerialNum = orgId != null && (orgMaxSerialNumber.isEmpty() ||  orgMaxSerialNumber.get(key) == null);
        int size=0;
        for(Object o : copy) {
            row = (Row)o;
            size++;
            if(needInitMaxSerialNum) {
                orgMaxSerialNumber.put(key, row.getInteger("serialnumber"));
            }
        }
        if(size == 0 && needInitMaxSerialNum){
            orgMaxSerialNumber.put(key, 1);
        }
        this.getPageCache().put(ORG_ZONE_MAX_SERIALNUMBER,SerializationUtils.serializeToBase64(orgMaxSerialNumber));

        // Serial numbers loaded from stored data are kept here and cached, so deleteentry can tell
        // stored rows from rows added in this session.
        Set<Integer> serialNumberSet=new LinkedHashSet<>();
        if(size>0) {
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY,size);
            Iterator<Row> iterator = dataSet.iterator();
            int index=0;
            List<String> fields=new LinkedList<>();
            while(iterator.hasNext()) {
                row=iterator.next();
                int serialNumber=row.getInteger("serialnumber");
                this.getModel().setValue("entry_pk",row.getLong("id"),index);
                this.getModel().setValue("serialnumber",serialNumber,index);
                this.getModel().setValue("eorg",row.getLong("orgid"),index);
                serialNumberSet.add(serialNumber);

                // Each condition column takes the value of the row column with the same db field
                // name.
                if(zoneInfo!=null&&zoneInfo.getFieldSettings()!=null&&!zoneInfo.getFieldSettings().isEmpty()) {
                    for(DispatchFieldInfo cfg: zoneInfo.getFieldSettings()) {
                        this.getModel().setValue(DYN_FIELD_PREFIX+cfg.getDbfield(),row.getString(cfg.getDbfield()),index);
                        fields.add(DYN_FIELD_PREFIX+cfg.getDbfield());
                    }
                }

                Long dispgrp=row.getLong("dispgrp");
                // A dispatch group of null or 0 means no scheme set, and both scheme-set columns
                // stay empty.
                if(dispgrp!=null&&dispgrp!=0) {
                    this.getModel().setValue("event_scheme_id",dispgrp,index);
                    this.getModel().setValue("event_scheme_set",EventDispatchSchemeUtils.getFullName(dispgrp),index);
                }

                this.getModel().setValue("effectdate",row.getDate("effectdate"),index);
                this.getModel().setValue("expiredate",row.getDate("expiredate"),index);
                this.getModel().setValue("check",row.getString("status"),index);
                setCellStyle(this.getView(),index,row.getString("status"));

                this.getModel().setValue("enable_en",row.getString("enable_en"),index);
                this.getModel().setValue("need_gen_evt",row.getString("need_gen_evt"),index);

                // In the all-orgs view, the row's condition columns plus scheme set, both dates,
                // enable and need_gen_evt are locked. The field list is cleared after each row.
                if(orgId==null) {
                    fields.add("event_scheme_set");
                    fields.add("effectdate");
                    fields.add("expiredate");
                    fields.add("enable_en");
                    fields.add("need_gen_evt");

                    getView().setEnable(Boolean.FALSE,index,fields.toArray(new String[]{}));
                }
                index++;
                fields.clear();
            }
        } else {
            // An empty result still shows one row with serial number 1. That number is recorded as
            // added, so the row is saved by the next flush.
            this.getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue("serialnumber",1);
            Set<Integer>set=getChangedSerialNumSet(ADD_SERIALNUMS);
            set.add(1);
            cacheChangedSerialNumberInfo(ADD_SERIALNUMS,set);
        }
        cacheSerialNumberSet(serialNumberSet);

        copy.close();
        dataSet.close();
        this.getView().getPageCache().remove(UPDATE_FLAG);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex=e.getChangeSet()[0].getRowIndex();

        // Unless afterBindData is setting the zone, the old zone's edits are flushed using
        // oldValue. The columns are then rebuilt for the new zone, and its data loads after the
        // dialog closes in confirmCallBack "valueZoneChange".
        if("zone".equals(propertyName)&&newValue!=oldValue) {
            Boolean isInit = (Boolean) ThreadCache.get("isInit");
            if(isInit==null||!isInit) {
                updateTempData(getOrgId(), (String) oldValue, true);
                this.getModel().deleteEntryData(ENTRYENTITY);

                DispatchZoneInfo zoneInfo = EventDispatchSchemeUtils.findZoneInfoByZone((String) newValue, getFieldSettingInfo());
                cacheEntryElement(getElementList(zoneInfo==null?null:zoneInfo.getFieldSettings()));
                entryBuild();
                setHelpText();

                getView().showConfirm(ResManager.loadKDString("取值区域改变，需要重新构建列表。", "FahEventDispatchSchemePlugin_16", "fi-ai-formplugin"), MessageBoxOptions.OK, new ConfirmCallBackListener("valueZoneChange"));
            }
        } else if ("checkstatus".equals(propertyName)) {
            setFieldStyle((String)newValue);

        } else if ("event_scheme_set".equals(propertyName)&&StringUtils.isEmpty(newValue)) {
            this.getModel().setValue("event_scheme_id",null,rowIndex);
        } else if(e.getProperty().getParent().getName().equals(ENTRYENTITY)) {
            String updateFlag = this.getView().getPageCache().get(UPDATE_FLAG);
            if("false".equals(updateFlag)) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            int serialnumber =((DynamicObject)entryEntity.get(rowIndex)).getInt("serialnumber");

            Set<Integer>addSet=getChangedSerialNumSet(ADD_SERIALNUMS);
            Set<Integer>editSet=getChangedSerialNumSet(EDIT_SERIALNUMS);
            if(addSet==null||!addSet.contains(serialnumber)) {
                editSet.add(serialnumber);
            }
            cacheChangedSerialNumberInfo(EDIT_SERIALNUMS,editSet);
        }
    }


    /**
     * The tip naming the zone count appears only when more than one zone is configured; otherwise
     * the label is cleared.
     */
    private void setValueZoneTips(int size) {
        Label lblTip=getControl("labelap");
        if(size>1) {
            lblTip.setText(String.format(ResManager.loadKDString("共设置%s个分流区域，请切换查看。", "FahEventDispatchSchemePlugin_17", "fi-ai-formplugin"),size));
        } else {
            lblTip.setText("");
        }
    }

    private void cacheChangedSerialNumberInfo(String pageCacheId,Object obj) {
        this.getPageCache().put(pageCacheId, SerializationUtils.serializeToBase64(obj));
    }

    private boolean isAddNew() {
        return OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus());
    }

    /**
     * Rebuilds the grid control from the cached column layout.
     */
    private void entryBuild() {
        getEntryElement().build(this.getView());
    }

    /**
     * When no layout is cached yet, an empty one is cached and returned, so later calls always
     * find a layout.
     */
    private EntryElement getEntryElement() {
        String elements = this.getPageCache().get(ENTRYENTITY + "_element");
        if (elements == null) {
            LinkedList<Element> elementList = new LinkedList<>();
            return cacheEntryElement(elementList);
        }
        return SerializationUtils.deSerializeFromBase64(elements);
    }


    /**
     * Wraps the columns in a paged grid element for ENTRYENTITY and replaces the cached layout;
     * the element is returned for immediate use.
     */
    private EntryElement cacheEntryElement(LinkedList<Element> elementList) {
        EntryElement entryElement =new EntryElement(ENTRYENTITY);
        entryElement.setItems(elementList);
        entryElement.setSplitPage(true);
        this.getPageCache().put(ENTRYENTITY+"_element",SerializationUtils.serializeToBase64(entryElement));
        return entryElement;
    }


    @Override
    public void initialize() {
        super.initialize();
        getView().addCustomControls(ENTRYENTITY);
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // 复制oldMainType创建一个新的MainEntityType，确保缓存元数据不会因加载明细实体自定义属性而被改变
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try
        {
            newMainType = (MainEntityType)oldMainType.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            // A clone failure is rethrown as a KDException whose error code carries the original
            // message.
            throw new KDException(ex, new ErrorCode("LoadCustomControlMetasSample", ex.getMessage()), new Object[0]);
        }


        // 获取目标实体类型
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRYENTITY);

        // 注册自定义属性
        getEntryElement().registerEntryProp(entryType);

        // 设置新的实体类型
        e.setNewEntityType(newMainType);

    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The grid element itself is searched along with its columns, so the grid and every
        // dynamic column get their control here. Keys that match nothing are left to the default
        // handling.
        EntryElement entryElement = getEntryElement();
        List<Element>items=new ArrayList<>(entryElement.getItems());
        items.add(entryElement);
        Optional<Element> first = items.stream().filter(x -> x.getName().equals(e.getKey())).findFirst();
        if (first.isPresent()) {
            // 动态设置对应名称的自定义控件
            Element element = first.get();
            Control control = element.getControl(getView());
            e.setControl(control);

        }

    }

    private void initBizOrgComboItems() {
        // The combo is filled only when the registered bill names a source org field. That field
        // must be an OrgProp or a base-data field pointing to bos_org or bos_adminorg.
        String sourcebill=((DynamicObject)getModel().getValue("group")).getString("number");
        if(StringUtils.isEmpty(sourcebill)) {
            return;
        }

        String srcOrgField=FahRegBillDao.querySrcOrg(sourcebill);
        if(srcOrgField.isEmpty()) {
            return;
        }

        List<ComboItem> items = new LinkedList<>();

        IDataEntityProperty orgPrt = EntityMetadataCache.getDataEntityType(sourcebill).getAllFields().get(srcOrgField);
        if (orgPrt instanceof OrgProp || isOrgBaseProp(orgPrt))
        {
            ComboItem comboItem = new ComboItem();
            StringBuilder caption=new StringBuilder();
            // The caption is the chain of parent captions followed by the field's display name.
            // The value is the parent path followed by the property name, and that single item is
            // selected.
            EventRuleUtils.generateParentCaption(caption,orgPrt.getParent());
            String displayName=orgPrt.getDisplayName().toString();
            caption.append(displayName==null?"":displayName);
            comboItem.setCaption(new LocaleString(caption.toString()));

            StringBuilder value=new StringBuilder();
            EventRuleUtils.generateParentValue(value, orgPrt.getParent());
            comboItem.setValue(value + orgPrt.getName());

            items.add(comboItem);
        }
        if(items.isEmpty()) {
            return;
        }
        ComboEdit comboEdit=this.getView().getControl("orgsrcfield");
        comboEdit.setComboItems(items);
        this.getModel().setValue("orgsrcfield",items.get(0).getValue());

    }

    /**
     * True only for a base-data property whose base entity is bos_org or bos_adminorg, ignoring
     * case.
     */
    private boolean isOrgBaseProp(IDataEntityProperty property) {
        return property instanceof BasedataProp && ("bos_org".equalsIgnoreCase(((BasedataProp)property).getBaseEntityId()) || "bos_adminorg".equalsIgnoreCase(((BasedataProp)property).getBaseEntityId()));
    }

    /**
     * Builds the one-element org list for a new scheme from the creating org's id, number and
     * name, with a caption saying it cannot be deleted.
     */
    private List<MappingValueTypeOrg> initOrgCache() {
        DynamicObject orgObj=(DynamicObject)getModel().getValue("org");
        MappingValueTypeOrg org=new MappingValueTypeOrg(orgObj.getLong("id"),orgObj.getString("number"),orgObj.getString("name"),
                ResManager.loadKDString("创建组织，不能删除。", "FahEventDispatchSchemePlugin_11", "fi-ai-formplugin"),"10",true);

        return Collections.singletonList(org);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key=((AbstractOperate)args.getSource()).getOperateKey();
        if("save".equals(key)) {
            // Save flushes the current grid to temporary rows before validating, because
            // validation and the later merge read temporary data for this batch. If validation
            // fails, the save is cancelled and the grid reloaded.
            LicenseUtil.checkFahLicenseWithTips(this.getView());

            Long orgId=getOrgId();
            updateTempData(orgId,(String)getModel().getValue("zone"),true);

            if(!validateCanSave()) {
                args.setCancel(true);
                buildEntryEntity(getOrgId(),(String)getModel().getValue("zone"),null);
            }
        } else if("newentry".equals(key)) {
            // New rows require a value zone. A zone whose condition fields are not enabled may
            // hold one row only, and any zone is capped at 100 rows.
            String zone=(String) getModel().getValue("zone");
            if(StringUtils.isEmpty(zone)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请设置取值区域。","FahEventDispatchSchemePlugin_04","fi-ai-formplugin"));
                return;
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            DispatchZoneInfo zoneInfo=EventDispatchSchemeUtils.findZoneInfoByZone(zone,getFieldSettingInfo());
            if(!zoneInfo.getEnable()&&entryEntity.size()>=1) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("该取值区域未启用条件字段，不允许新增多行。","FahEventDispatchSchemePlugin_07","fi-ai-formplugin"));
                return;
            }


            if(entryEntity.size()>=100) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("每个取值区域最大数量不能超过100行。","FahEventDispatchSchemePlugin_06","fi-ai-formplugin"));
            }
        } else if("deleteentry".equals(key)) {
            EntryGrid entryGrid=this.getView().getControl(ENTRYENTITY);
            int[] selectRows=entryGrid.getSelectRows();

            // The serial number and entry_pk of each selected row are added to the delete map,
            // which accumulates across deletions until the next flush.
            String chache=this.getPageCache().get(DELETE_SERIALNUMS);
            Map<Integer,Long> deleteMap=StringUtils.isEmpty(chache)?new HashMap<>(selectRows.length):(Map<Integer,Long>)SerializationUtils.deSerializeFromBase64(chache);

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            for (int selectRow : selectRows) {
                deleteMap.put(((DynamicObject) entryEntity.get(selectRow)).getInt("serialnumber"), ((DynamicObject) entryEntity.get(selectRow)).getLong("entry_pk")
                );
            }
            cacheChangedSerialNumberInfo(DELETE_SERIALNUMS,deleteMap);

            // Indexes are processed from last to first, so the counter can step down through a run
            // of trailing new rows. Example: stored {1,2}, added 3 and 4 (max 4); deleting both
            // handles 4 first (max 3) and then 3 (max 2).
            List<Integer> sortIndex = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
            sortIndex.sort(Comparator.reverseOrder());

            Map<String, Integer> orgMaxSerialNumber = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(ORG_ZONE_MAX_SERIALNUMBER));
            Long orgId = this.getOrgId();
            String serialNumberKey = orgId + "$" + getModel().getValue("zone");
            Set<Integer> serialNumberSet = getSerialNumberSet();
            for (int rowIndex : sortIndex) {
                if (orgMaxSerialNumber.get(serialNumberKey) == null) {
                    continue;
                }
                int maxserialnumber = orgMaxSerialNumber.get(serialNumberKey);
                int serialnumber = Integer.parseInt(getModel().getValue("serialnumber", rowIndex).toString());
                // The counter drops only when the deleted row holds the current maximum and was
                // not loaded from stored data. A stored number is never handed out again.
                if (maxserialnumber == serialnumber && !serialNumberSet.contains(serialnumber)) {
                    orgMaxSerialNumber.put(serialNumberKey, --serialnumber);
                }
            }
            this.getPageCache().put(ORG_ZONE_MAX_SERIALNUMBER,SerializationUtils.serializeToBase64(orgMaxSerialNumber));
        }

    }

    private void cacheSerialNumberSet(Set<Integer>serialNumberSet) {
        this.getPageCache().put(SERIALNUMBERSET,SerializationUtils.serializeToBase64(serialNumberSet));
    }

    /**
     * Returns the loaded serial numbers. When none are cached, an empty set is cached and
     * returned.
     */
    protected Set<Integer> getSerialNumberSet() {
        Set<Integer> serialNumberSet;
        if(!StringUtils.isEmpty(this.getView().getPageCache().get(SERIALNUMBERSET))) {
            serialNumberSet = SerializationUtils.deSerializeFromBase64(this.getView().getPageCache().get(SERIALNUMBERSET));
        } else {
            serialNumberSet = new LinkedHashSet();
            cacheSerialNumberSet(serialNumberSet);
        }
        return serialNumberSet;
    }

    /**
     * Checks run in order and stop at the first failure: code format, uniqueness of the code
     * outside this master id, temporary rows whose end date is before their start date, and orgs
     * already used by another scheme.
     */
    private boolean validateCanSave() {
        String number = (String)this.getModel().getValue("number");
        if(!isNumberMatch(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码只能由字母、数字和下划线组成。", "EventRuleSaveValidator_1", "fi-ai-opplugin"));
            return false;
        }
        if(FahDispatchRuleDaoImpl.isNumberExist(number,getMasterId()))
        {
            this.getView().showTipNotification(ResManager.loadKDString("编码已存在，保存失败。","FahEventDispatchSchemePlugin_05","fi-ai-formplugin"));
            return false;
        }

        Map<String, Set<Integer>> timeIllegal=FahDispatchRuleDaoImpl.queryTimeIllegalTempData(getPKId(),getBatchId());
        if(!timeIllegal.isEmpty()) {
            // Keys of the invalid-date map are "orgId$zone"; the org part is resolved to names for
            // the message.
            Set<Long> orgIds=timeIllegal.keySet().stream().map(s->ObjectConverterFactory.getLong(s.split("\\$")[0])).collect(Collectors.toSet());
            Map<Long, PairTuple<String, String>> nameNumberMap =new MappingValueDaoImpl().queryOrgNameNumberMap(orgIds);

            StringBuilder errorMsg=new StringBuilder();
            StringBuilder errorMsgBody=new StringBuilder();

            for(Map.Entry<String,Set<Integer>> entry:timeIllegal.entrySet()) {
                String[] split= entry.getKey().split("\\$");

                Long orgId=ObjectConverterFactory.getLong(split[0]);
                String orgName= nameNumberMap.get(orgId).getValue();
                String zoneName=EventDispatchSchemeUtils.findFieldNameByNumber(getSourceBillNo(),split[1]);
                StringBuilder seralNumStr=new StringBuilder();
                for(Integer integer:entry.getValue()) {
                    // Serial numbers are joined with '、' and the trailing separator removed, so
                    // {3,7} prints as "3、7". Each org and zone pair goes on its own line.
                    seralNumStr.append(integer).append('、');
                }
                if(seralNumStr.length()>0) {
                    seralNumStr.deleteCharAt(seralNumStr.lastIndexOf("、"));
                }
                errorMsgBody.append(String.format(ResManager.loadKDString("组织：%1$s，取值区域：%2$s，流水号：%3$s；%4$s", "FahEventDispatchSchemePlugin_19", "fi-ai-formplugin"),
                        orgName,zoneName,seralNumStr,"\r\n"));
            }
            errorMsg.append(String.format(ResManager.loadKDString("以下组织及取值区域内存在结束日期小于开始日期的数据，请修改：%1$s%2$s。","FahEventDispatchSchemePlugin_20","fi-ai-formplugin"),"\r\n",errorMsgBody));

            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(false);
            parameters.setCustomParam("title", ResManager.loadKDString("保存失败", "FahValMapEdit_35", "fi-ai-formplugin"));
            parameters.setCustomParam("errorMsg", errorMsg.toString());
            this.getView().showForm(parameters);
            return false;
        }


        // The duplicate-org check runs against the cached org list, excluding this master id. The
        // message lists the conflicting org numbers and the scheme codes that already use them.
        String orgCache=this.getPageCache().get(ORG_CACHE);
        List<MappingValueTypeOrg> orgList=(List<MappingValueTypeOrg>)SerializationUtils.deSerializeFromBase64(orgCache);

        DynamicObjectCollection collection = FahDispatchRuleDaoImpl.queryDuplicateRecord(orgList,getSourceBillNo(),getMasterId());
        if (!collection.isEmpty()) {
            Set<String> orgs = collection.stream()
                    .map(o -> o.getString("ownorg.number"))
                    .collect(Collectors.toSet());
            Set<Long> schemeIds = collection.stream().map(o -> o.getLong("maptype")).collect(Collectors.toSet());
            DynamicObjectCollection schemes = QueryServiceHelper.query("fah_evt_dispatch_scheme","number", new QFilter[]{new QFilter("id", "in", schemeIds)});

            Set<String> schemeNums = schemes.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
            String orgStr=String.join(",", orgs);
            String schemeStr=String.join(",", schemeNums);
            getView().showErrorNotification(String.format(ResManager.loadKDString("组织“%1$s”已适用于分流规则“%2$s”中，不能再设为适用组织。","FahEventDispatchSchemePlugin_03","fi-ai-formplugin"),orgStr,schemeStr));
            return false;
        }

        return true;

    }

    /**
     * One or more letters, digits or underscores: "ab_1" passes, while null, "" and "a-b" fail.
     */
    private boolean isNumberMatch(String number) {
        Pattern pattern = Pattern.compile("[a-zA-Z0-9_]+");
        return number != null && pattern.matcher(number).matches();
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key=((AbstractOperate)args.getSource()).getOperateKey();
        if("save".equals(key) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            // After a successful save, three steps run in a new transaction: org assignments are
            // stored, this batch's temporary rows are merged into the scheme, and unreferenced
            // scheme-set entries are removed. Any exception logs, notifies the user and marks the
            // transaction for rollback.
            try(TXHandle tx = TX.requiresNew()){
                try{
                    saveOrg(getPKId());
                    FahDispatchRuleDaoImpl.insertDisSchemaData(getPKId(),getBatchId());
                    FahDispatchRuleDaoImpl.clearUnreferredSchemeEntryRec(getPKId());
                } catch (Exception e1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败，请联系管理员。","FahEventDispatchSchemePlugin_08","fi-ai-formplugin"));
                    log.error(e1);
                    tx.markRollback();
                }
            }
            // Duplicates are checked again with statuses written back. The stored last check time
            // is copied into the model, and the duplicate panel and grid are refreshed for the
            // focused org.
            checkDuplicate(false);
            Date date=QueryServiceHelper.queryOne("fah_evt_dispatch_scheme","lastchecktime",new QFilter[]{new QFilter("id","=",getPKId())}).getDate("lastchecktime");
            getModel().setValue("lastchecktime",date);
            showDuplicateMessage(getPageCache().get(ORG_ID),(String)getModel().getValue("zone"));
            Long orgId=getOrgId();
            buildEntryEntity(orgId, (String) getModel().getValue("zone"),null);
            if(orgId!=null) {
                getView().setEnable(Boolean.TRUE,"btn_addrow","btn_deleterow");
            }
        } else if("newentry".equals(key)) {
            // A new row takes the cached maximum plus one, counting a missing maximum as 0. A
            // maximum of 5 gives 6, which is recorded as added and written into the new row.
            Map<String, Integer> orgMaxSerialNumber = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(ORG_ZONE_MAX_SERIALNUMBER));
            Long orgId = this.getOrgId();
            String serialNumberKey = orgId + "$" + getModel().getValue("zone");
            Integer maxserialnumber = orgMaxSerialNumber.get(serialNumberKey);
            if(maxserialnumber ==null){
                maxserialnumber = 0;
            }
            orgMaxSerialNumber.put(serialNumberKey, ++maxserialnumber);

            this.getPageCache().put(ORG_ZONE_MAX_SERIALNUMBER,SerializationUtils.serializeToBase64(orgMaxSerialNumber));
            Set<Integer> set = getChangedSerialNumSet(ADD_SERIALNUMS);
            set.add(maxserialnumber);
            cacheChangedSerialNumberInfo(ADD_SERIALNUMS,set);

            this.getModel().setValue("serialnumber",maxserialnumber);
        }

    }

    /**
     * Turns the focused node id into an org id, with "root" mapped to null.
     */
    private Long getOrgId() {
        String orgIdStr=getPageCache().get(ORG_ID);
        Long orgId;
        if("root".equals(orgIdStr)) {
            orgId=null;
        } else {
            orgId=ObjectConverterFactory.getLong(orgIdStr);
        }
        return orgId;
    }


    /**
     * Persists the cached applicable-org list against this scheme id.
     */
    private void saveOrg(Long pkid) {
        String orgCache=this.getPageCache().get(ORG_CACHE);
        List<MappingValueTypeOrg> orgList=(List<MappingValueTypeOrg>)SerializationUtils.deSerializeFromBase64(orgCache);
        MappingValueDao dao=new MappingValueDaoImpl();
        dao.saveValMapOrg(orgList,pkid,"fah_evt_dispatch_scheme");
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // New grid rows colour their check cell. They take the scheme org when the tree has no
        // focus or focus is on root, otherwise the focused node's org, and default their dates
        // from DateValueUtils.
        if (ENTRYENTITY.equals(e.getEntryProp().getName())) {
            int index=e.getRowDataEntities()[0].getRowIndex();
            setCellStyle(this.getView(),index,(String)this.getModel().getValue("check",index));
            TreeView treev =this.getControl("treeviewap");
            if(treev.getTreeState().getFocusNodeId()==null||"root".equals(treev.getTreeState().getFocusNodeId())) {
                this.getModel().setValue("eorg",getModel().getValue("org"),index);
            } else {
                this.getModel().setValue("eorg",treev.getTreeState().getFocusNodeId(),index);
            }
            this.getModel().setValue("effectdate", DateValueUtils.getFirstDate(),index);
            this.getModel().setValue("expiredate", DateValueUtils.getLastDate(),index);
        }
    }



    /**
     * Colours the "check" cell of one row red when its status is "A" and green otherwise.
     */
    protected void setCellStyle(IFormView view, int rownum, String status) {
        EntryGrid grid = (EntryGrid)view.getControl(ENTRYENTITY);
        CellStyle item = new CellStyle();
        item.setFieldKey("check");
        item.setRow(rownum);
        item.setForeColor("A".equals(status)?"red":"green");
        List<CellStyle> cellStyles = new ArrayList();
        cellStyles.add(item);
        grid.setCellStyle(cellStyles);
    }

    /**
     * Colours the header check status green for "0", meaning no duplicates, and red for anything
     * else.
     */
    private void setFieldStyle(String newValue) {
        HashMap<String, Object> fieldMap = new HashMap();
        fieldMap.put("fc", "0".equals(newValue)?"green":"red");
        this.getView().updateControlMetadata("checkstatus", fieldMap);
    }

    /**
     * Turns the grid's pending changes into temporary rows for one org and zone. Nothing happens
     * when either is null or the zone is not in the field setting.
     */
    private void updateTempData(Long orgId, String zone,boolean clearCache) {
        if(orgId==null||zone==null) {
            return;
        }
        DispatchZoneInfo zoneInfo=EventDispatchSchemeUtils.findZoneInfoByZone(zone,getFieldSettingInfo());
        if(zoneInfo==null) {
            return;
        }
        List<DispatchFieldInfo> fieldInfos=zoneInfo.getFieldSettings();
        Set<Integer> addSet=getChangedSerialNumSet(ADD_SERIALNUMS);
        Set<Integer> editSet=getChangedSerialNumSet(EDIT_SERIALNUMS);

        Map<DataChangeTypeEnum,List<EventDispatchRuleData>> tempData=new HashMap<>();
        List<EventDispatchRuleData> addData=new LinkedList<>();
        List<EventDispatchRuleData> editData=new LinkedList<>();
        List<EventDispatchRuleData> deleteData=new LinkedList<>();

        SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
        // One id is drawn per added serial number and handed out in grid order. An added number
        // whose row is no longer in the grid leaves its id unused.
        Long[] id = (Long[]) sReader.getSequences(new Long[addSet.size()], "fah_evt_disp_rule", addSet.size());

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        int index=0;
        for(DynamicObject obj:entryEntity) {
            Integer serialnumber=obj.getInt("serialnumber");
            // Rows neither added nor edited are skipped. The condition values are taken in
            // field-setting order, which the DAO receives alongside as fieldInfos.
            if(!addSet.contains(serialnumber)&&!editSet.contains(serialnumber)) {
                continue;
            }
            EventDispatchRuleData data=new EventDispatchRuleData();

            if(fieldInfos!=null) {
                List<Object> input=new ArrayList<>(fieldInfos.size());
                for(DispatchFieldInfo fieldInfo:fieldInfos) {
                    input.add(obj.get(DYN_FIELD_PREFIX+fieldInfo.getDbfield()));
                }
                data.setInParamKey(input);
            }

            data.setDispatchId(getPKId());
            data.setSerialNumber(serialnumber);
            data.setOrgId(orgId);
            data.setValueZone(zone);
            data.setEffectDate(obj.getDate("effectdate"));
            Date expiredate=obj.getDate("expiredate");
            // Only a non-null end date is passed through DateValueUtils.appendTime; an empty one
            // stays unset.
            if(expiredate!=null) {
                data.setExpireDate(DateValueUtils.appendTime(expiredate,true));
            }
            data.setDispGrp(obj.getLong("event_scheme_id"));
            data.setBatchId(getBatchId());
            data.setEnable(obj.getBoolean("enable_en")?"1":"0");
            data.setNeedGenEvt(obj.getBoolean("need_gen_evt")?"1":"0");
            data.setStatus("A");

            if(addSet.contains(serialnumber)) {
                data.setId(id[index]);
                index++;
                data.setChangeType(DataChangeTypeEnum.ADD.getCode());
                addData.add(data);
            } else {
                data.setId(ObjectConverterFactory.getLong(obj.getString("entry_pk")));
                data.setChangeType(DataChangeTypeEnum.UPDATE.getCode());
                editData.add(data);
            }
        }

        // Deletions carry only the stored pk with blank values (disabled, no event generation,
        // group 0) and are tagged with the org and zone passed in.
        String deleteCache=getPageCache().get(DELETE_SERIALNUMS);
        if(StringUtils.isNotEmpty(deleteCache)) {
            Map<Integer,Long>deleteMap= SerializationUtils.deSerializeFromBase64(deleteCache);
            for(Map.Entry<Integer,Long>entry:deleteMap.entrySet()) {
                if(entry.getValue()==null||entry.getValue()==0) {
                    continue;
                }
                EventDispatchRuleData data=new EventDispatchRuleData();
                data.setId(entry.getValue());
                data.setInParamKey(new LinkedList <>());
                data.setDispatchId(getPKId());
                data.setSerialNumber(entry.getKey());
                data.setOrgId(orgId);
                data.setValueZone(zone);
                data.setBatchId(getBatchId());
                data.setEnable("0");
                data.setNeedGenEvt("0");
                data.setStatus("A");
                data.setChangeType(DataChangeTypeEnum.DELETE.getCode());
                data.setDispGrp(0L);

                deleteData.add(data);
            }
        }

        if(!addData.isEmpty()) {
            tempData.put(DataChangeTypeEnum.ADD,addData);
        }
        if(!editData.isEmpty()) {
            tempData.put(DataChangeTypeEnum.UPDATE,editData);
        }
        if(!deleteData.isEmpty()) {
            tempData.put(DataChangeTypeEnum.DELETE,deleteData);
        }

        // The DAO is called only when there is at least one change; the change sets are then
        // dropped when clearCache is true.
        if(!tempData.isEmpty()) {
            FahDispatchRuleDaoImpl.insertTempData(fieldInfos,tempData);
        }

        if(clearCache) {
            clearChangedSetCache();
        }

    }

    /**
     * Drops all three change sets; called after every flush and after an org's data is deleted.
     */
    private void clearChangedSetCache() {
        getPageCache().remove(ADD_SERIALNUMS);
        getPageCache().remove(EDIT_SERIALNUMS);
        getPageCache().remove(DELETE_SERIALNUMS);
    }

    /**
     * The first 15 characters of a dash-free random UUID, created on first use and then fixed for
     * the page. All temporary rows from this page share it.
     */
    private String  getBatchId() {
        String pageId=getPageCache().get(UNIQUE_PAGE_ID);
        if(StringUtils.isEmpty(pageId)) {
            String uuid = UUID.randomUUID().toString().replaceAll("-","");
            pageId=uuid.substring(0,15);
            getPageCache().put(UNIQUE_PAGE_ID,pageId);
        }
        return pageId;
    }

    /**
     * A missing set returns a new empty set that is not cached, so callers must write their
     * changes back with cacheChangedSerialNumberInfo.
     */
    private Set<Integer> getChangedSerialNumSet(String pageCacheId) {
        String str=getPageCache().get(pageCacheId);
        if(StringUtils.isEmpty(str)) {
            return new HashSet<>(1);
        }
        return (Set<Integer>)SerializationUtils.deSerializeFromBase64(str);
    }

    /**
     * The old result is always discarded first. In init mode the new result is only cached and
     * shown for the creating org, and the method returns whether duplicates exist.
     */
    private boolean checkDuplicate(boolean isInit) {
        getPageCache().remove(DUP_CHECK_RESULT);
        DuplicateDispatchChecker checker=new DuplicateDispatchChecker();
        Map<String, List<Set<Integer>>> checkResultMap=checker.checkDuplicate(getPKId());

        if(isInit) {
            if(!checkResultMap.isEmpty()) {
                getPageCache().put(DUP_CHECK_RESULT, SerializationUtils.serializeToBase64(checkResultMap));
                showDuplicateMessage(ObjectConverterFactory.getString(getModel().getValue("org_id")),(String) getModel().getValue("zone"));
            } else {
                SplitContainer splitContainer = this.getControl("splitcontainerap");
                splitContainer.setCollapse("splitpanelap1",true);
            }
            return !checkResultMap.isEmpty();
        }

        // Without duplicates, the tab is hidden, every entry's check status becomes "C" and the
        // scheme's status becomes "0".
        if(checkResultMap.isEmpty()) {
            getView().setVisible(Boolean.FALSE,"tabap");
            FahDispatchRuleDaoImpl.updateEntryCheckStatus(getPKId(), "C", null, null, null);
            FahDispatchRuleDaoImpl.updateCheckStatus(getPKId(),"0");
            getModel().setValue("checkstatus","0");
            return false;
        }
        // With duplicates, the scheme status becomes "1" and the result is cached. For the
        // permitted orgs, entries are first reset to "C" and then the duplicated serial numbers of
        // each org and zone are set to "A". The method returns true even when no org is permitted.
        FahDispatchRuleDaoImpl.updateCheckStatus(getPKId(),"1");
        this.getModel().setValue("checkstatus","1");
        getPageCache().put(DUP_CHECK_RESULT, SerializationUtils.serializeToBase64(checkResultMap));
        Set<Long> orgSet = PermUtils.getAllPermOrgs(getModel(),getPageCache().get(ORG_CACHE),true,"fah_evt_dispatch_scheme",getPKId());
        if(!orgSet.isEmpty()) {
            FahDispatchRuleDaoImpl.updateEntryCheckStatus(getPKId(),"C",orgSet,null,null);
            Map<Long, PairTuple<String, String>>  nameNumberMap =new MappingValueDaoImpl().queryOrgNameNumberMap(orgSet);
            Map<String,String> valueZoneInfoMap=EventDispatchSchemeUtils.getValueZoneInfoMap(getSourceBillNo());
            StringBuilder errorMsg=new StringBuilder();
            for(Map.Entry<String, List<Set<Integer>>> entry:checkResultMap.entrySet()) {
                String[] split= entry.getKey().split("\\$");

                Long orgId=ObjectConverterFactory.getLong(split[0]);
                String valueZone=split[1];
                PairTuple<String, String> orgNumberName=nameNumberMap.get(orgId);

                // Each result key "orgId$zone" becomes one message line with the org name, org
                // number, zone name and zone code.
                errorMsg.append(String.format(ResManager.loadKDString("组织：%1$s(%2$s)，取值区域：%3$s(%4$s)", "FahEventDispatchSchemePlugin_14", "fi-ai-formplugin"),
                        orgNumberName.getValue(),orgNumberName.getKey(),valueZoneInfoMap.get(valueZone),valueZone
                        )).append("\r\n");
                Set<Integer> serialNumbers=new HashSet<>(16);
                entry.getValue().stream().forEach(o->serialNumbers.addAll(o));
                Set<Long> orgs=new HashSet<>(1);
                orgs.add(orgId);
                FahDispatchRuleDaoImpl.updateEntryCheckStatus(getPKId(), "A",orgs,valueZone,serialNumbers);
            }
            if(!isInit) {
                String errorMsgResult=String.format(ResManager.loadKDString("维护的映射取值中存在重复项。存在重复项的组织及取值区域有：%1$s%2$s。", "FahEventDispatchSchemePlugin_13", "fi-ai-formplugin"),"\r\n",errorMsg);
                this.getView().showMessage(errorMsgResult);
            }
        }
        return true;
    }

    /**
     * Fills the duplicate grid with one row per colliding group of the given org and zone, serial
     * numbers comma-joined. The panel stays collapsed for root, for a missing result and for a key
     * with no groups.
     */
    private void showDuplicateMessage(String orgIdStr,String zone) {
        getModel().deleteEntryData("dupentry");
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        if("root".equals(orgIdStr)) {
            splitContainer.setCollapse("splitpanelap1",true);
            return;
        }

        String cache=getPageCache().get(DUP_CHECK_RESULT);
        if(StringUtils.isEmpty(cache)) {
            splitContainer.setCollapse("splitpanelap1",true);
            return;
        }

        Map<String, List<Set<Integer>>> checkResultMap=SerializationUtils.deSerializeFromBase64(cache);
        String key=orgIdStr+'$'+zone;
        List<Set<Integer>>serialNumsList= checkResultMap.get(key);
        if(serialNumsList==null||serialNumsList.isEmpty()) {
            splitContainer.setCollapse("splitpanelap1",true);
            return;
        }

        getView().setVisible(Boolean.TRUE,"tabap");
        splitContainer.setCollapse("splitpanelap1",false);
        this.getModel().batchCreateNewEntryRow("dupentry",serialNumsList.size());
        int index=0;
        for (Set<Integer> serialNumbers : serialNumsList) {
            if(serialNumbers.isEmpty()) {
                continue;
            }
            StringBuilder sb=new StringBuilder();
            for(Integer integer:serialNumbers) {
                sb.append(integer).append(',');
            }
            if(sb.length()>0) {
                sb.deleteCharAt(sb.lastIndexOf(","));
            }
            this.getModel().setValue("serialnums",sb.toString(),index);
            index++;
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // Works only for the duplicate grid while a real org is focused. Pending edits are flushed
        // first because the grid is reloaded.
        Long orgId=getOrgId();
        if(orgId==null) {
            return;
        }
        String zone=(String)getModel().getValue("zone");

        EntryGrid source = (EntryGrid)evt.getSource();
        if(source.getKey().equals("dupentry")) {
            int row = evt.getRow();
            updateTempData(orgId,zone,true);
            // Row -1 reloads every row and enables adding. Any other row reloads only the serial
            // numbers of the selected group, with adding disabled while that subset is shown.
            if(row==-1 ) {
                getView().setEnable(Boolean.TRUE,"btn_addrow");
                buildEntryEntity(orgId, zone,null);
            } else {
                getView().setEnable(Boolean.FALSE,"btn_addrow");
                String s=(String)getModel().getValue("serialnums");
                String[] serialNums=s.split(",");
                Set<Integer> serialNumSet=new HashSet<>(serialNums.length);
                Arrays.stream(serialNums).forEach(o->serialNumSet.add(ObjectConverterFactory.getInteger(o)));
                buildEntryEntity(orgId, zone,serialNumSet);
            }
        }
    }
}
