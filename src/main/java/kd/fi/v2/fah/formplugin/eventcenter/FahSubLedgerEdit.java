/*
 * Drives a subledger record form that has an entry grid of lines. After binding, it shows the
 * first line's cash flow details in header fields and hides the business number and expiry columns
 * unless some line has data there. It does the same for the unit, quantity and price columns, and
 * fills a label with the linked ledger voucher number; clicking that label opens the voucher
 * read-only. As grid rows bind, each row's original amount is set to original debit plus original
 * credit before the row values go to the grid. Clicking a row copies that row's cash flow values
 * into the header fields.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.BindingContext;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.dao.event.EventTrackerDao;

/**
 * 根据分录数据显示不同项
 *
 */
public class FahSubLedgerEdit extends AbstractFormPlugin implements RowClickEventListener, EntryGridBindDataListener {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String BUSINESS_NUM = "businessnum";
    private static final String EXPIRE_DATE = "expiredate";
    private static final String MEASURE_UNIT = "measureunit";
    private static final String QUANTITY = "quantity";
    private static final String PRICE = "price";
    //点击跳转到凭证上
    private static final String VOUCHER_NUMBER_LABLE = "vouchernumber_lable";

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin as the grid's bind listener so that entryGridBindData can rewrite
        // row values as rows are bound.
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addRowClickListener(this);
        this.addClickListeners(new String[] {VOUCHER_NUMBER_LABLE});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Simulates a click on row 0 so the header cash flow fields show the first line without
        // any user action.
        this.entryRowClick(new RowClickEvent(entryGrid, 0));
        DynamicObjectCollection dyns = this.getModel().getEntryEntity(ENTRY_ENTITY);
        boolean businessVisible = false, priceVisible = false;
        // A column group is shown if any line has a value in it. The business group needs a
        // non-blank business number or an expiry date. The price group needs a unit, or a quantity
        // or price other than zero. The loop stops as soon as both groups are known to be visible.
        for (DynamicObject dyn : dyns) {
            if (!businessVisible
                    && (StringUtils.isNotBlank(dyn.getString(BUSINESS_NUM)) || null != dyn.getDate(EXPIRE_DATE))) {
                businessVisible = true;
            }
            // For example, a line with no unit, quantity 0 and price 0 leaves the price columns
            // hidden unless another line differs.
            if (!priceVisible && (null != dyn.get(MEASURE_UNIT) || BigDecimal.ZERO.compareTo(dyn.getBigDecimal(QUANTITY)) != 0
                    || BigDecimal.ZERO.compareTo(dyn.getBigDecimal(PRICE)) != 0)) {
                priceVisible = true;
            }
            if (businessVisible && priceVisible) {
                break;
            }
        }

        this.getView().setVisible(businessVisible, BUSINESS_NUM, EXPIRE_DATE);
        this.getView().setVisible(priceVisible, MEASURE_UNIT, QUANTITY, PRICE);
        // The voucher lookup takes a list of ids and returns a map, and the label shows its first
        // value. With no linked voucher, the label keeps its existing text.
        Long id = (Long) this.getModel().getValue("id");
        Map<Long, String> vchMap = EventTrackerDao.queryGLVchByXlaIds(Collections.singletonList(id));
        if (!vchMap.isEmpty()) {
            Label label = this.getView().getControl(VOUCHER_NUMBER_LABLE);
            label.setText(vchMap.values().iterator().next());
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        for(RowDataEntity row : rows) {
            DynamicObject entity = row.getDataEntity();

            // The original amount is debit plus credit; for example, debit 100 and credit 0 gives
            // 100. It is written onto the row entity, and the values sent to the grid are rebuilt
            // below so they include it.
            BigDecimal oriDebit = entity.getBigDecimal("oridebit");
            BigDecimal oriCredit = entity.getBigDecimal("oricredit");
            entity.set("oriamount", oriDebit.add(oriCredit));
        }
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Each row's values are recomputed from its entity through a binding context that carries
        // its row index. The result replaces the rows payload of the event.
        List<List<Object>> newRows = (List<List<Object>>) e.getRows().stream().map(x -> {
            BindingContext bindCtx = new BindingContext(x.getDataEntity().getDataEntityType(), x.getDataEntity(), x.getRowIndex());
            return entryGrid.getRowBindValue(bindCtx);
        }).collect(Collectors.toList());
        e.getData().put("rows", newRows);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        IDataModel model = getModel();
        // Copies the clicked row's cash flow values into the header fields: the main item, its
        // assist group and amount, and the supplementary item and amount.
        model.setValue("maincf", model.getValue("maincf_item", row));
        model.setValue("maincfassgrp", model.getValue("maincf_assgrp", row));
        model.setValue("maincfamount", model.getValue("maincf_amount", row));
        model.setValue("supcf", model.getValue("supcf_itemid", row));
        model.setValue("supcfamount", model.getValue("supcf_amount", row));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (VOUCHER_NUMBER_LABLE.equals(source.getKey())) {
            Long id = (Long) this.getModel().getValue("id");
            // Nothing opens when the record has no id or no linked voucher id is found.
            if (null == id) {
                return;
            }
            Long glVchId = EventTrackerDao.queryGLVchIdByXlaId(id);
            if (null == glVchId) {
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("gl_voucher");
            showParameter.setPkId(glVchId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

}
