/*
 * Shows the physical table names used by one extended data model. Row 0 holds the model's own
 * table, code and name. The rows after it list the model's field groups of grouptype "2", leaving
 * out the default entry group, ordered by table name. The entry grid is always disabled, so the
 * dialog is view-only.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

public class FahExtViewtblName extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");

        // queryOne is filtered by the id passed from the caller. The result is dereferenced
        // straight away, so the model must exist.
        DynamicObject datamodel = QueryServiceHelper.queryOne("fah_ext_datamodel",
                "number,name",
                new QFilter[]{new QFilter("id", "=", id)});
        IDataModel model = this.getModel();
        //数据模型表名
        model.setValue("tablename", DataModelDaoImpl.getTableName(datamodel.getString("number")), 0);
        model.setValue("number", datamodel.getString("number"), 0);
        model.setValue("name", datamodel.getString("name"), 0);
        //字段分组表名
        QFilter filter = new QFilter("model", "=", id);
        filter.and(new QFilter("grouptype", "=", "2"));
        filter.and(new QFilter("groupnumber", "!=", DefaultDataFieldGroupEnum.ENTRY.getKey()));
        DynamicObjectCollection dataModelEntry = QueryServiceHelper.query("fah_ext_model_fldgrp",
                "groupname,groupnumber,tableName",
                new QFilter[]{filter},
                "tablename");
        // With no qualifying groups, only row 0 is shown.
        if (dataModelEntry == null || dataModelEntry.isEmpty()) {
            getView().setEnable(false, "entryentity");
            return;
        }
        // Group rows start at index 1 because row 0 already holds the model. For example, two
        // groups fill rows 1 and 2 after the newly created rows are added.
        int i = 1;
        this.getModel().batchCreateNewEntryRow("entryentity", dataModelEntry.size());
        for (DynamicObject d : dataModelEntry) {
            model.setValue("tablename", d.get("tablename"), i);
            model.setValue("number", d.get("groupnumber"), i);
            model.setValue("name", d.get("groupname"), i);
            i++;
        }
        getView().setEnable(false, "entryentity");
    }
}
