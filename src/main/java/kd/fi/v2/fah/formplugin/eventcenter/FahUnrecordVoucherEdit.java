/*
 * Shows a ledger voucher's lines in an entry grid and mirrors the selected line's cash flow data
 * into header fields. Each row click copies that row's main and supplementary cash flow item,
 * assist group and amount into the matching header fields. After binding, row 0's cash flow data
 * is copied into the header fields by calling the row click handler with row 0, and each row's
 * "oriamount" is filled with its original debit plus its original credit.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 未记账总账凭证查看
 */
public class FahUnrecordVoucherEdit extends AbstractFormPlugin implements RowClickEventListener, EntryGridBindDataListener {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String BUSINESS_NUM = "businessnum";
    private static final String EXPIRE_DATE = "expiredate";
    private static final String MEASURE_UNIT = "measureunit";
    private static final String QUANTITY = "quantity";
    private static final String PRICE = "price";
    private static final String ORIAMOUNT = "oriamount";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here makes entryRowClick run on every grid row click. It is also called
        // directly after binding.
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Calling the click handler with row 0 makes the header cash flow fields show the first
        // line as soon as the form opens.
        entryRowClick(new RowClickEvent(entryGrid, 0));
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (rows != null && rows.size() > 0) {
            int index = 0;
            for (DynamicObject row : rows) {
                BigDecimal oridebit = row.getBigDecimal("oridebit");
                BigDecimal oricredit = row.getBigDecimal("oricredit");
                // Example: debit 150.00 and credit 0 give 150.00. Both values are added as they
                // stand, without checking which side is used.
                BigDecimal oriamount = oridebit.add(oricredit);
                // The counter follows the collection's order, so each sum is written to the row it
                // came from.
                this.getModel().setValue(ORIAMOUNT,oriamount,index);
                index++;
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        IDataModel model = this.getModel();
        // The header fields hold only one row's values, so each click overwrites what the previous
        // click wrote.
        model.setValue("maincf", model.getValue("maincf_item", row));
        model.setValue("maincfassgrp", model.getValue("maincf_assgrp", row));
        model.setValue("maincfamount", model.getValue("maincf_amount", row));
        model.setValue("supcf", model.getValue("supcf_itemid", row));
        model.setValue("supcfamount", model.getValue("supcf_amount", row));
    }
}
