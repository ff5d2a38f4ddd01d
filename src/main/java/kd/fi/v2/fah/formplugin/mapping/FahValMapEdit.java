package kd.fi.v2.fah.formplugin.mapping;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.utils.FahMappingUtils;

/**
 * The value mapping form (fah_valmap_typenew): its value rows are shown page by page in the entry
 * grid (MapValEntryGrid), per applicable org.
 */
public class FahValMapEdit extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";

    /** The id of the mapping the page shows; null for a new one or when the plug-in has no page. */
    public Long getPKId() {
        if (getView() == null) {
            return null;
        }
        Object pk = getModel().getDataEntity().getPkValue();
        return pk == null || Long.valueOf(0L).equals(pk) ? null : Long.valueOf(pk.toString());
    }

    /** The key of the page's own queries: the page's id. */
    public String getUniquePageId(IFormView view) {
        return view.getPageId();
    }

    /**
     * An org with personalised values (custom among the mapping's applicable orgs) starts from the
     * values of the mapping's create org: when it has no value rows yet, the create org's rows are
     * copied to it as its template.
     */
    public void updateTemplateData(Long orgId) {
        Long typeId = getPKId();
        DynamicObject createOrg = (DynamicObject) getModel().getValue("org");
        if (typeId == null || orgId == null || createOrg == null || orgId.equals(createOrg.getLong("id"))) {
            return;
        }
        boolean custom = false;
        for (MappingValueTypeOrg org : new MappingValueDaoImpl().queryOrgRecordsByTypeId(typeId)) {
            custom |= orgId.equals(org.getId()) && org.isCustom();
        }
        String table = FahMappingUtils.MAPVAL_TABLE;
        if (!custom || DB.query(FAHCommonConstant.FI, "select 1 from " + table + " where fmaptypeid = ? and forgid = ?",
                new Object[]{typeId, orgId}, rs -> rs.next())) {
            return;
        }
        List<Map<String, Object>> rows = DB.query(FAHCommonConstant.FI, "select * from " + table
                + " where fmaptypeid = ? and forgid = ? order by fserialnum", new Object[]{typeId, createOrg.getLong("id")}, rs -> {
            List<Map<String, Object>> out = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                out.add(row);
            }
            return out;
        });
        if (rows.isEmpty()) {
            return;
        }
        List<String> columns = new ArrayList<>(rows.get(0).keySet());
        String insert = "insert into " + table + " (" + String.join(", ", columns) + ") values ("
            + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        long[] ids = DB.genLongIds(table, rows.size());
        List<Object[]> params = new ArrayList<>(rows.size());
        for (int r = 0; r < rows.size(); r++) {
            Map<String, Object> row = rows.get(r);
            row.put("fid", ids[r]);
            row.put("forgid", orgId);
            params.add(row.values().toArray());
        }
        DB.executeBatch(FAHCommonConstant.FI, insert, params);
    }

    /**
     * Shows one page of the value rows on the page's entry: the page size of its grid, from row
     * startRowIndex of the data set. Each map of flexFieldNumMap names the entry field that shows a
     * flex column; an account field (accountSetMap: field to account table) shows the account of
     * that number, a value set field (factSetMap) the value as it is. A row keeps the entry row id
     * that entryIds gives for its serial number. Unless fireChange, the plug-ins are not told of
     * the values set.
     */
    public void setValueToPageBySplitPage(IFormView view, int startRowIndex, DataSet dataSet, Map<Integer, Long[]> entryIds,
            HashMap<String, String>[] flexFieldNumMap, HashMap<String, Long> factSetMap, HashMap<String, Long> accountSetMap,
            boolean fireChange) {
        IDataModel model = view.getModel();
        int pageRows = ((EntryGrid) view.getControl(ENTRY)).getPageRow();
        if (!fireChange) {
            model.beginInit();
        }
        try {
            model.deleteEntryData(ENTRY);
            int index = 0;
            while (dataSet.hasNext() && index < startRowIndex + pageRows) {
                Row data = dataSet.next();
                if (index++ < startRowIndex) {
                    continue;
                }
                int row = model.createNewEntryRow(ENTRY);
                Integer serialNum = data.getInteger("fserialnum");
                Long[] ids = entryIds == null ? null : entryIds.get(serialNum);
                if (ids != null && ids.length > 0 && ids[0] != null) {
                    model.getEntryRowEntity(ENTRY, row).set("id", ids[0]);
                }
                model.setValue("serialnum", serialNum, row);
                model.setValue("entryorg", data.getLong("forgid"), row);
                for (HashMap<String, String> fields : flexFieldNumMap == null ? new HashMap[0] : flexFieldNumMap) {
                    for (Map.Entry<String, String> field : fields == null ? new HashMap<String, String>().entrySet() : fields.entrySet()) {
                        String value = data.getString(field.getKey());
                        Long accountTable = accountSetMap == null ? null : accountSetMap.get(field.getValue());
                        model.setValue(field.getValue(), accountTable == null ? value : getAccountId(value, accountTable), row);
                    }
                }
            }
        } finally {
            if (!fireChange) {
                model.endInit();
            }
        }
    }

    private static Long getAccountId(String number, Long accountTable) {
        if (number == null) {
            return null;
        }
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "id",
            new QFilter[]{new QFilter("number", "=", number), new QFilter("accounttable", "=", accountTable)});
        return account == null ? null : account.getLong("id");
    }
}
