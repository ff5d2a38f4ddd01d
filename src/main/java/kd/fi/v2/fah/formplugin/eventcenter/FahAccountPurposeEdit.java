/*
 * Edit-form plugin that keeps a per-page, Base64-serialized set of the account book ids already
 * used in the entry grid. It uses that set to filter the accountbook picker with "id not in", so
 * the same book cannot be picked for two rows. Changing a row's book, loading an existing record
 * and deleting rows each read the set from the page cache, update it, write it back and reset the
 * picker filter. Each row's descriptive columns are filled from its chosen book. On save, the
 * plugin checks the licence, number uniqueness, books used by other purposes, and accounting
 * organizations that appear on more than one row, and cancels the save when a check fails.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.util.EventUtil;
import kd.fi.v2.fah.utils.FahMappingUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 核算目的编辑页插件
 *
 */
public class FahAccountPurposeEdit extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only changes to the account book column update the id set and the picker filter; other
        // property changes only reach the base class.
        if ("accountbook".equals(e.getProperty().getName())) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // The first change entry gives the row whose book was changed; that row's display
            // columns are refilled.
            int index = e.getChangeSet()[0].getRowIndex();

            // 已经选择的账簿
            Set<Long> selectAcctbook = getSelectAcctbook();
            // 核算目的分录
            if (newValue != oldValue) {
                setValueToEntry((DynamicObject) newValue, index);
            }
            // 移除旧值，添加新值
            if (oldValue != null) {
                // Removing the old id frees that book for the picker on every row. Removing and
                // then adding the same id leaves the set unchanged.
                selectAcctbook.remove(((DynamicObject) oldValue).getLong("id"));
            }
            if (newValue != null) {
                selectAcctbook.add(((DynamicObject) newValue).getLong("id"));
            }
            // The cache holds a serialized copy, so changes to the deserialized set are kept only
            // once it is written back.
            cacheSelectAcctbook(selectAcctbook);
            // 设置账簿过滤条件
            BasedataEdit acctBookEdit = (BasedataEdit) this.getControl("accountbook");
            // The picker then hides every book used in any row, including the row being edited.
            acctBookEdit.setQFilter(new QFilter("id", "not in", selectAcctbook));
        }
    }

    /**
     * Returns the cached id set. When nothing is cached yet, it creates, caches and returns an
     * empty set. Callers must call cacheSelectAcctbook after changing it.
     */
    private Set<Long> getSelectAcctbook() {
        Set<Long> selectAcctbook;
        if (!StringUtils.isEmpty(getPageCache().get("selectAcctbook"))) {
            selectAcctbook = SerializationUtils.deSerializeFromBase64(getPageCache().get("selectAcctbook"));
        } else {
            selectAcctbook = new HashSet<>();
            cacheSelectAcctbook(selectAcctbook);
        }
        return selectAcctbook;
    }

    /**
     * Stores the set as a Base64 string under the same key that getSelectAcctbook reads.
     */
    private void cacheSelectAcctbook(Set<Long> selectAcctbook) {
        getPageCache().put("selectAcctbook", SerializationUtils.serializeToBase64(selectAcctbook));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 修改和查看初始化账簿分录
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            // 已经被选择的账簿
            Set<Long> selectAcctbook = getSelectAcctbook();
            // 遍历所有账簿
            for (int i = 0; i < getModel().getEntryRowCount("entryentity"); i++) {
                // Refills each saved row's display columns from its book and adds that book's id
                // to the set.
                DynamicObject accountBook = (DynamicObject) getModel().getValue("accountbook", i);
                setValueToEntry(accountBook, i);
                selectAcctbook.add(accountBook.getLong("id"));
            }
            // 核算目的被核算组使用后不可编辑
            if (QueryServiceHelper.exists("fah_evt_acctgroup", new QFilter[]{new QFilter("acctpurpose.id", "=", this.getModel().getValue("id"))})) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"number", "name"});
            }
            // The setValue calls in setValueToEntry mark the model as changed; clearing the flag
            // keeps a record that was just opened from counting as edited.
            getModel().setDataChanged(false);
            cacheSelectAcctbook(selectAcctbook);
            // 设置过滤条件
            BasedataEdit acctBookEdit = (BasedataEdit) this.getControl("accountbook");
            acctBookEdit.setQFilter(new QFilter("id", "not in", selectAcctbook));
        }
        if (!OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            // The save button is made visible for add and edit; in view mode it is left as
            // configured.
            this.getView().setVisible(true, new String[]{"bar_save"});
        }
    }

    /**
     * Copies names from the book's accounting system, book type, account table, period type, base
     * currency and exchange rate table into the row, and the organization as an id. A null book
     * clears all seven columns.
     */
    private void setValueToEntry(DynamicObject value, int index) {
        IDataModel dataModel = getModel();
        if (value == null) {
            dataModel.setValue("accountingsys", null, index);
            dataModel.setValue("accountorg", null, index);
            dataModel.setValue("accounttype", null, index);
            dataModel.setValue("accounttable", null, index);
            dataModel.setValue("periodtype", null, index);
            dataModel.setValue("basecurrency", null, index);
            dataModel.setValue("exratetable", null, index);
        } else {
            dataModel.setValue("accountingsys", value.getString("accountingsys.name"), index);
            dataModel.setValue("accountorg", value.getLong("org.id"), index);
            dataModel.setValue("accounttype", value.getString("bookstype.name"), index);
            dataModel.setValue("accounttable", value.getString("accounttable.name"), index);
            dataModel.setValue("periodtype", value.getString("periodtype.name"), index);
            dataModel.setValue("basecurrency", value.getString("basecurrency.name"), index);
            dataModel.setValue("exratetable", value.getString("exratetable.name"), index);
        }
    }

    /**
     * 1）核算目的编码不可重复；
     * 2）账簿不可已在其他核算目的中配置；
     * 3）同一核算目的下，某一核算组织不可配置多个账簿；
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            LicenseUtil.checkFahLicenseWithTips(this.getView());
            // Blank rows are removed first, so they are not checked for duplicate organizations.
            getModel().clearNoDataRow();
            if (FahMappingUtils.isNumberRepeat("fah_evt_accountpurpose", (String) getModel().getValue("number"), getModel().getValue("id"))) {
                getView().showTipNotification(ResManager.loadKDString("\u201c\u7f16\u7801\u201d\u5df2\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002", "FahAccountPurposeEdit_0", "fi-ai-formplugin"));
                // Cancelling does not return early. The later checks still run, so the user can
                // see several messages from one save.
                args.setCancel(true);
            }
            // 校验账簿是否已在其他核算目的中配置
            Map<String, String> numbers = EventUtil.getAcctBookNumbers(getSelectAcctbook(), getModel().getValue("id"));
            if (!numbers.isEmpty()) {
                StringBuilder msg = new StringBuilder();
                numbers.forEach((k, v) -> {
                    msg.append(String.format(ResManager.loadKDString("\u8d26\u7c3f\uff1a\u201c%1$s\u201d \u5df2\u5728\u5176\u4ed6\u6838\u7b97\u76ee\u7684\uff1a\u201c%2$s\u201d \u4e2d\u914d\u7f6e\uff0c\u8bf7\u4fee\u6539\u914d\u7f6e\u3002", "FahAccountPurposeEdit_11", "fi-ai-formplugin"), k, v)).append("\n");
                });
                getView().showErrorNotification(msg.toString());
                args.setCancel(true);
            }
            // Walks the rows in order. The first row of each organization id registers it, and
            // each later row with the same id adds a name(number) label. For example, rows for A,
            // B, A, A give a single label for A, because the label set removes duplicates and
            // keeps first-seen order.
            Set<Long> accountOrgIds = new LinkedHashSet<>(16);
            Set<String> accountOrgNumbers = new LinkedHashSet<>(16);
            for (DynamicObject row : this.getModel().getEntryEntity("entryentity")) {
                Long accountOrgId = row.getLong("accountorg.id");
                if (accountOrgIds.contains(accountOrgId)) {
                    String number = row.getString("accountorg.name") + "(" + row.getString("accountorg.number") + ")";
                    accountOrgNumbers.add(number);
                } else {
                    accountOrgIds.add(accountOrgId);
                }
            }
            if (!accountOrgNumbers.isEmpty()) {
                // All labels are joined with commas into one tip message.
                getView().showTipNotification(String.format(ResManager.loadKDString("\u4ee5\u4e0b\u6838\u7b97\u7ec4\u7ec7\u5728\u5f53\u524d\u6838\u7b97\u76ee\u7684\u4e0b\u6709\u591a\u4e2a\u8d26\u7c3f\uff0c\u8bf7\u4fee\u6539\u914d\u7f6e\uff1a\u201c%1$s\u201d\u3002", "FahAccountPurposeEdit_12", "fi-ai-formplugin"), String.join(",", accountOrgNumbers)));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // The deleted rows' book ids are removed from the set while the rows can still be read.
        // The picker filter is then reset, so those books can be picked again.
        int[] rowIndexs = e.getRowIndexs();
        Set<Long> selectAcctbook = getSelectAcctbook();
        for (int i : rowIndexs) {
            selectAcctbook.remove(getModel().getValue("accountbook_id", i));
        }
        cacheSelectAcctbook(selectAcctbook);
        BasedataEdit acctBookEdit = (BasedataEdit) this.getControl("accountbook");
        acctBookEdit.setQFilter(new QFilter("id", "not in", selectAcctbook));
    }
}
