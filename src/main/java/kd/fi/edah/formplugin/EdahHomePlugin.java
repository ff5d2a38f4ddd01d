/*
 * Event library home page: when a new page opens, it picks a default accounting org from the orgs
 * the user may view, writes it to the model and to a shared cache, and, under the new-client flag,
 * keeps a set of old menu ids in the page cache. When the user changes the org field,
 * propertyChanged passes the new id to refreshView, which stores it the same way and asks the grid
 * container on the client to reload. Clicks and double clicks on the navigation tree both go to
 * isAllowOpenForm, which reads the stored menu ids back from the page cache.
 */
package kd.fi.edah.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.mservice.builder.helper.CacheHelper;
import kd.fi.bd.util.QFBuilder;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class EdahHomePlugin extends AbstractFormPlugin implements ClickListener, TreeMenuClickListener {
    /**
     * Serves as the model field key, as the property in the account book filter and as the key
     * passed to CacheHelper.putOrg.
     */
    private static final String ORG ="org";

    /**
     * Default org chosen in afterCreateNewData; it stays 0 when the user has permitted orgs but no
     * account book is found for any of them.
     */
    private Long org =0L;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Orgs the user may view for this entity; if there are none, the page shows a tip and
        // returns before any org is set or cached.
        List<Long> hasPermOrgIds = AccSysUtil.getAcctOrgPkList(getView().getEntityId(),false, PermissonType.VIEW);
        if(hasPermOrgIds.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("您没有事件库首页的权限，请联系管理员。", "EdahHomePlugin_0", "fi-ai-formplugin", new Object[0]));
            return;
        }

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(ORG,"in",hasPermOrgIds);
        // 加载所有业务账簿
        Map<Object, DynamicObject> mainBooks = BusinessDataServiceHelper.loadFromCache("gl_accountbook", ORG, qfBuilder.toArray());
        // Only orgs that own an account book are candidates for the default, so the default is
        // always an org with a book.
        List<Long> mainOrgIds = mainBooks.values().stream().map(x -> x.getLong("org_id")).collect(Collectors.toList());
        if (!mainOrgIds.isEmpty()) {
            org = AccSysUtil.getDefaultAcctOrg(mainOrgIds);
            this.getModel().setValue(ORG, org);
            // The cache holds the org id as a string, the same form setCacheDate writes when the
            // user switches org.
            CacheHelper.putOrg(ORG, org.toString());
        }
        if(ParamUtils.isNewClientOfBizVoucher()){
            Set<String> ids = ParamUtils.getOldMenuIds();
            // The page cache holds only strings, so the set is stored as JSON; isAllowOpenForm
            // parses it back into a set.
            this.getPageCache().put("oldMenuIds", JSON.toJSONString(ids));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        IDataEntityProperty prop = e.getProperty();

        ChangeData[] change = e.getChangeSet();

        // Only the first change entry is read, and a cleared field (null value) leaves the cache
        // and the list as they were.
        DynamicObject newValue = (DynamicObject)change[0].getNewValue();
        //组织下拉框修改，过滤列表数据。
        if (ORG.equals(prop.getName()) && newValue != null) {
            String org = newValue.getString("id");
            refreshView(org);

        }
    }
    private void setCacheDate(String org) {
        //记录默认使用组织，在凭证模板过滤使用。
        if(null!=org) {
            this.getModel().setValue(ORG, org);
            CacheHelper.putOrg(ORG, org);
        }
    }

    private void refreshView(String org) {
        // 保存用户切换的组织
        setCacheDate(org);
        // 组织字段发生变更的情况下，实时加载列表
        IClientViewProxy proxy =(IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        HashMap dataMap = new HashMap();
        proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[] { dataMap });
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both single and double clicks on this tree menu reach this plugin through treeMenuClick
        // and treeMenuDoubleClick.
        TreeMenu treeMenu = this.getControl("navigationbar");
        treeMenu.addTreeMenuClickListener(this);
    }


    public void treeMenuClick(TreeNodeEvent treeNodeEvent) {
        isAllowOpenForm(treeNodeEvent.getNodeId());
    }

    public void treeMenuDoubleClick(TreeNodeEvent treeNodeEvent) {
        isAllowOpenForm(treeNodeEvent.getNodeId());
    }

    private void isAllowOpenForm(Object menuId){
        // The value is present only if afterCreateNewData ran with the new-client flag on;
        // otherwise the lookup is skipped.
        String oldMenu = this.getPageCache().get("oldMenuIds");
        if(!StringUtils.isEmpty(oldMenu)){
            Set<String> oldMenuIds = JSON.parseObject(oldMenu, HashSet.class);
            if(oldMenuIds.contains(menuId)){
            }
        }
    }
}
