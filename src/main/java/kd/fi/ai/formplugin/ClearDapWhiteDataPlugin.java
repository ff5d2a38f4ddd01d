/*
 * Lets a user pick a bill type in the "main" field, then count the rows of that bill type's
 * "<alias>_dapw" table or truncate it, finding the table and its database route through the entity
 * metadata. After new data is created, a client keyUp shortcut (shift+m) is registered and a panel
 * is hidden; customEvent shows the panel again only when the client reports the key codes
 * "[16,77]". That panel's button runs a statement built from the "name" and "data" fields. All
 * three buttons go through click, which stops while "main" is empty, and truncation runs only from
 * the confirm box callback.
 */
package kd.fi.ai.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ClearDapWhiteDataPlugin extends AbstractFormPlugin {

    private Log logger = LogFactory.getLog(ClearDapWhiteDataPlugin.class);

    /**
     * 生命周期函数之初始化。
     */
    @Override
    public void initialize() {

        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // Registers the client shortcut first, so that pressing it later raises the "shortCuts"
        // custom event handled in customEvent.
        this.setShortCuts();
        // 设置节点不可见
        this.getView().setVisible(false, new String[] { "flexpanelap111" });

    }

    /* 设置快捷键 */
    private void setShortCuts() {
        // 设置keyUp触发自定义事件的快捷键为shift+m
        JSONArray arrayItem = new JSONArray();
        // The client action payload is an array holding one array of {type, shortCuts} items, and
        // it is sent under the action name "setShortCuts".
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = ((IClientViewProxy) formView.getService(IClientViewProxy.class));
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    /**
     * 获取页面自定义事件参数。
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // The event name is compared ignoring case, but the arguments must equal "[16,77]"
        // exactly, so any other reported key combination leaves the panel hidden.
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            if ("[16,77]".equals(key)) {
                // 设置节点可见
                this.getView().setVisible(true, new String[] { "flexpanelap111" });
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册按钮的click事件。
        Button selectdapw = this.getControl("selectdapw");
        // Each of the three buttons is routed to this plugin's click method.
        selectdapw.addClickListener(this);

        Button btndapw = this.getControl("btndapw");
        btndapw.addClickListener(this);

        Button btnexecute = this.getControl("btnexecute");
        btnexecute.addClickListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The empty check applies to every button, including btnexecute, although executeSql never
        // reads "main".
        Object value = this.getModel().getValue("main");
        if (null == value) {
            this.getView().showMessage("billType can not be empty...");
            return;
        }

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Any other control key falls through and does nothing.
        switch (key) {
            case "btnexecute":
                this.executeSql();
                break;
            case "selectdapw":
                this.selectData();
                break;
            case "btndapw":
                this.truncateData();
                break;
        }

    }

    /* 查询dap数据条数 */
    private void selectData() {
        // The bill type's primary key is cast to String and used as the entity number for the
        // metadata lookup, so alias "t_x" gives table "t_x_dapw".
        DynamicObject value = (DynamicObject)this.getModel().getValue("main");
        String pkValue = (String)value.getPkValue();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(pkValue);
        String alias = entityType.getAlias();
        String routeKey = entityType.getDBRouteKey();
        String table = alias + "_dapw";
        // The table's existence is checked on the entity's own route before querying, so a missing
        // table produces a message rather than a database error.
        boolean exitsTable = DB.exitsTable(DBRoute.of(routeKey), table);
        if (!exitsTable) {
            this.getView().showMessage("billType _dapw is not exist...");
            return;
        }

        // The count comes back as one row whose column is aliased "count", and the loop writes it
        // into "billdapwcount".
        String sql = "select count(1) count from " + table;
        DataSet queryDataSet = DB.queryDataSet(ClearDapWhiteDataPlugin.class.getName(),
            DBRoute.of(routeKey), sql);
        // t holds any failure so that an error from close is attached to it as suppressed instead
        // of replacing it; when there is no failure, a close error propagates.
        Throwable t = null;
        try {
            Iterator<Row> iterator = queryDataSet.iterator();
            Object count;
            while(iterator.hasNext()){
                Row row = iterator.next();
                count = row.get("count");
                this.getModel().setValue("billdapwcount",count);
            }
        } catch (Throwable error) {
            t = error;
            throw error;
        } finally {
            if (queryDataSet != null) {
                if (null != t) {
                    try {
                        queryDataSet.close();
                    } catch (Throwable closeError) {
                        t.addSuppressed(closeError);
                    }
                } else {
                    queryDataSet.close();
                }
            }
        }
    }

    private void truncateData() {
        // Nothing is deleted here; the callback id "clearDapw" brings the answer back to
        // confirmCallBack.
        this.getView().showConfirm(
            ResManager.loadKDString("确定删除该单据的dap白名单全表数据？", "ClearDapWhiteDataPlugin_01", "fi-ai-formplugin", new Object[0]),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearDapw", this));
    }

    /**
     * 确认框返回值监听器
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {

        MessageBoxResult result = evt.getResult();
        // Only a Yes result proceeds; the metadata, route and table are resolved again from "main"
        // because nothing is kept from the click.
        if (MessageBoxResult.Yes.equals(result)) {
            DynamicObject value = (DynamicObject)this.getModel().getValue("main");
            String pkValue = (String)value.getPkValue();
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(pkValue);
            String alias = entityType.getAlias();
            String routeKey = entityType.getDBRouteKey();
            String table = alias  + "_dapw";
            boolean exitsTable = DB.exitsTable(DBRoute.of(routeKey), table);
            if (!exitsTable) {
                this.getView().showMessage("billType _dapw is not exist...");
                return;
            }

            // Truncate empties the whole table with no row filter.
            String sql = "truncate table " + table;
            DB.execute(DBRoute.of(routeKey), sql);
            this.getView().showSuccessNotification("success...");
        }


    }


    /**
     * execute the sql
     */
    private void executeSql(){

        // Only the current user's super-user status lets execution continue; everyone else gets a
        // message.
        if (!PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            this.getView().showMessage("not support...");
            return;
        }

        String name = (String)this.getModel().getValue("name");
        String data = (String)this.getModel().getValue("data");

        if(StringUtils.isEmpty(name) || StringUtils.isEmpty(data)){
            this.getView().showMessage("not support...");
            return;
        }

        // Both fields must begin with "&&", otherwise the method returns without any message.
        if(!(name.startsWith("&&") && data.startsWith("&&"))){
            return;
        }

        // replace strips every "&&", not just the prefix: name "&&r1" gives route "r1", and data
        // "&&update t set a=1 WHERE b=2" gives the statement without the marker.
        String rou = name.replace("&&", "");
        String sql = data.replace("&&", "");

        // The route must be non-empty after stripping, and the statement must contain uppercase
        // "WHERE" (the check is case-sensitive), or the method returns silently.
        if (!StringUtils.isNotEmpty(rou) || !StringUtils.isNotEmpty(sql) || !sql.contains("WHERE")) {
            return;
        }
        // The raw field values are logged before execution; if DB.execute throws, the success
        // notice and the end log are skipped.
        logger.info("start execute :" + name + "xxx:"+ data);
        DB.execute(DBRoute.of(rou), sql);
        this.getView().showSuccessNotification("success...");
        logger.info("end sql execute");
    }


}
