/*
 * Handles a request task list: it turns clicks on count and task number columns into navigation,
 * and rewrites bill number searches into id filters. Every hyperlink click cancels the default
 * handling and passes the focused row's primary key as requestId to the opened form. Depending on
 * the column, that form is a bill list, an event list, a list of bills with no generated event, or
 * the generation result report. When filtering, a value of the form billno#<text> is resolved to
 * matching task ids through the DAO and replaced by an id "in" filter, capped by a configurable
 * maximum.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.dao.task.FahRequestTaskDaoImpl;

public class FahRequestTaskList extends AbstractTreeListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //取消默认的超链接处理
        args.setCancel(true);
        // The primary key comes from the focused row of the list that raised the click. The cast
        // expects a Long key.
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Long pkId = (Long) billList.getFocusRowPkId();
        // The request count and the failed count both open the same request bill list, and only
        // requestId is passed to it.
        if ("requestbillcnt".equals(args.getFieldName()) || "failbillcnt".equals(args.getFieldName())) {
            //进入单据列表
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fah_request_bill_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("requestId",pkId);
            getView().showForm(showParameter);
        } else if ("processevtcnt".equals(args.getFieldName())) {
            //事件列表
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("fah_event");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("requestId",pkId);
            getView().showForm(showParameter);
        } else if ("nogenevtcnt".equals(args.getFieldName())) {
            //未生成事件单据列表
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("fah_task_noevt_bills");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("requestId",pkId);
            getView().showForm(showParameter);
        } else if ("taskno".equals(args.getFieldName())) {
        	//跳转生成结果
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fah_gen_result");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("requestId",pkId);
            getView().showForm(showParameter);
		}
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //把按单据编号查询的过滤条件转换为按Id过滤
        int index = -1;
        QFilter newQfilter = null;
        for (int i = 0; i < e.getQFilters().size(); i++) {
            QFilter qFilter = e.getQFilters().get(i);
            Object value = qFilter.getValue();
            // Only string values starting with billno# are rewritten. The text after the first #
            // is the bill number, and it is trimmed before the lookup. For example, "billno# AR001
            // " looks up "AR001".
            if (value instanceof String && ((String) value).startsWith("billno#")) {
                index = i;
                String billNo = ((String) value).split("#")[1];
                /*
                  根据单据编号查询请求任务单
                 */
                List<Long> pks = FahRequestTaskDaoImpl.queryTaskByBillNo(billNo.trim());
                //最多查询的单据数量，默认10000
                String maxStr = SysParamConfig.get("fah.requesttask.billno.like.max", "10000");
                int max = Integer.parseInt(maxStr);
                // When there are too many matches, the user is warned and the bill number filter
                // is removed. The method then returns before any id filter or ordering is applied,
                // so the list runs on the remaining filters.
                if (pks.size() > max) {
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("输入的条件查询返回单据数量大于%1$d，请修改条件后重新查询。", "FahRequestTaskList1", "fi-ai-formplugin"), max));
                    e.getQFilters().remove(index);
                    return;
                }
                newQfilter = new QFilter("id", "in", pks);
            }
        }
        // The removal and replacement happen after the loop, so the filter list is not changed
        // while it is being iterated. The id filter takes the position of the removed bill number
        // filter's slot at the end of the list.
        if (index >= 0) {
            e.getQFilters().remove(index);
            e.getQFilters().add(newQfilter);
        }
        // Newest tasks come first whenever the method gets this far.
        e.setOrderBy("createtime desc");
    }
}
