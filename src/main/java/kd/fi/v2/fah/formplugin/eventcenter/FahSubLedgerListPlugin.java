/*
 * Adds two computed columns to each page of a subledger list and opens related forms when list
 * hyperlinks are clicked. The custom data provider gives every row a localized "operation" link
 * label and a voucher number, which it fills in one EventTrackerDao lookup keyed by the page's row
 * primary keys. The click handler uses the focused row's primary key. It opens the list's own bill
 * for "operation" or "number", the linked gl_voucher for the voucher number, or the fah_groupmerge
 * merge rule for "mergeruleid_name", each in view mode in a new main tab. The data provider and
 * the click handler share only the VOUCHER_NUMBER field name.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.dao.event.EventTrackerDao;

/**
 * @Description 分录清单查询
 */
public class FahSubLedgerListPlugin extends AbstractListPlugin {

    /**
     * Used both as the name of the column added to each page and as the hyperlink field that opens
     * the voucher, so the two must stay the same.
     */
    private static final String VOUCHER_NUMBER = "vouchernumber";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        // Replaces the default provider with a subclass so that every page fetch, including paging
        // and refresh, passes through the column-adding code below.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);

                // No row ever sets "operation", so the label each row shows is the value this
                // property is created with.
                rows.getDynamicObjectType()
                        .addProperty(new DynamicSimpleProperty("operation", String.class, ResManager.loadKDString("查看详情", "FahSubLedgerListPlugin_01", "fi-ai-formplugin")));

                rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(VOUCHER_NUMBER, String.class, ""));
                // Only the current page's primary keys are collected, so the voucher lookup costs
                // one query per page rather than one per row.
                List<Object> ids = rows.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                Map<Long, String> vocuherMap = EventTrackerDao.queryGLVchByXlaIds(ids);
                // When no row has a voucher, rows keep the empty default. Rows missing from a
                // non-empty map are set to whatever get returns for an absent key.
                if (!vocuherMap.isEmpty()) {
                    for (DynamicObject row : rows) {
                        // The map is keyed by the row's "id" value, which is assumed to match the
                        // primary key collected above.
                        row.set(VOUCHER_NUMBER, vocuherMap.get(row.getLong("id")));
                    }
                }

                return rows;
            }

        });
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled first, so only the cases below open anything
        // and unknown fields do nothing.
        args.setCancel(true);
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        // The target comes from the focused row, not from the event's own row object.
        Object pkId = billList.getFocusRowPkId();
        String fieldName = args.getFieldName();

        if (null != fieldName) {
            BillShowParameter showParameter = new BillShowParameter();
            switch (fieldName) {
                // 查看详情
                case "operation":
                // Both the link label and the bill number open the same record from this list's
                // own bill form.
                case "number":
                    String formId = billList.getBillFormId();
                    showParameter.setFormId(formId);
                    showParameter.setPkId(pkId);
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                    break;
                // 查看总账凭证
                case VOUCHER_NUMBER:
                    showParameter.setFormId("gl_voucher");
                    // The voucher id is looked up again per click instead of reusing the page's
                    // map. When no voucher is linked, the id is null and no form opens.
                    Long glVchId = EventTrackerDao.queryGLVchIdByXlaId((Long)pkId);
                    if (null != glVchId) {
                        showParameter.setPkId(glVchId);
                        showParameter.setStatus(OperationStatus.VIEW);
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(showParameter);
                    }
                    break;
                // 查看合并规则
                case "mergeruleid_name":
                    showParameter.setFormId("fah_groupmerge");
                    // The merge rule id is read directly from fah_subledger for this row. If the
                    // row no longer exists, nothing is opened.
                    DynamicObject subLedger = QueryServiceHelper.queryOne("fah_subledger", "mergeruleid",
                        new QFilter("id", QCP.equals, pkId).toArray());
                    if (null != subLedger) {
                        showParameter.setPkId(subLedger.getLong("mergeruleid"));
                        showParameter.setStatus(OperationStatus.VIEW);
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(showParameter);
                    }
                    break;
                // Any other hyperlink field is ignored, and it stays cancelled.
                default:
                    break;
            }
        }
    }
}
