/*
 * Lists, in an entry grid, the business bills covered by one generation request whose id arrives
 * as the requestId custom parameter. On new data and on the refresh button, it loads the request's
 * bill ids grouped by string key and looks up source org and source date for those keys. It then
 * merges both into display rows and rewrites the grid. Clicking a bill number opens that bill
 * read-only in a new tab, using the row's bill id and the form id taken from its bill type.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.dao.task.FahRequestTaskDaoImpl;
import kd.fi.v2.fah.dto.RequestTaskBillDto;

/**
 * 单据事件生成请求单据列表
 */
public class FahRequestTaskBillList extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick and grid hyperlink clicks reach hyperLinkClick, so both
        // registrations are needed for those handlers to run.
        this.addItemClickListeners(new String[]{"toolbarap"});
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //刷新列表
        refreshList();
    }

    private void refreshList() {
        Long requestId = getRequestId();
        //查询请求的单据相关数据
        Map<String, List<Long>> map = FahRequestTaskDaoImpl.queryBillInfoByRequestId(requestId);
        //查询单据源组织和事件日期
        Map<String, PairTuple<String, String>> regInfo = FahRegBillDao.batchQuerySrcOrgAndSrcDate(map.keySet());
        //匹配数据
        List<RequestTaskBillDto> billListDisplayInfo = FahRequestTaskDaoImpl.getBillListDisplayInfo(regInfo, map);
        //构建分录数据
        if (!billListDisplayInfo.isEmpty()) {
            // Entries are rebuilt when rows come back; an empty result clears the grid.
            buildEntry(billListDisplayInfo);
        } else {
            getModel().deleteEntryData("entryentity");
        }
    }

    /**
     * 设置分录数据
     * @param billListDisplayInfo
     */
    private void buildEntry(List<RequestTaskBillDto> billListDisplayInfo) {
        // Existing rows are deleted first, so repeated refreshes do not append duplicates. Then
        // exactly one row is created per display item and filled by index, so grid row i matches
        // list element i.
        getModel().deleteEntryData("entryentity");
        getModel().batchCreateNewEntryRow("entryentity", billListDisplayInfo.size());
        for (int i = 0; i <billListDisplayInfo.size(); i++) {
            getModel().setValue("billid", billListDisplayInfo.get(i).getId(), i);
            getModel().setValue("org", billListDisplayInfo.get(i).getOrgId(),i);
            getModel().setValue("billtype", billListDisplayInfo.get(i).getBillType(), i);
            getModel().setValue("billstatus", billListDisplayInfo.get(i).getBillStatus(), i);
            getModel().setValue("billnumber", billListDisplayInfo.get(i).getBillNumber(), i);
            getModel().setValue("sourcedate", billListDisplayInfo.get(i).getSrcDate(), i);
        }
    }

    /**
     * The id comes only from the show parameters, so this form depends on being opened with
     * requestId set.
     */
    private Long getRequestId() {
        return (Long) getView().getFormShowParameter().getCustomParam("requestId");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // 根据按钮标识实现事件处理
        switch (key) {
            case "btn_refresh":// 刷新
                refreshList();
                break;
            case "btn_close":// 关闭
                getView().close();
                break;
            // Any other toolbar item is ignored here.
            default:
                break;
        }
    }

    //处理列表上单据编号的单击事件
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        switch (key) {
            case "billnumber":
                //获取单据表单类型
                //跳转到对应单据
                //获取当前行数据
                int rowIndex = evt.getRowIndex();
                //billid
                Long billid = (Long) getModel().getValue("billid", rowIndex);
                //billtype
                String billType = ((DynamicObject) getModel().getValue("billtype", rowIndex)).getString("id");
                //打开单据
                BillShowParameter showParameter = new BillShowParameter();
                // The bill type field holds a reference object, and its id is used as the form id.
                // This opens the bill in its own form in view mode.
                showParameter.setPkId(billid);
                showParameter.setFormId(billType);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

}
