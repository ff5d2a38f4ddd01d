/*
 * Entry grid that fills each page by querying event header and line rows, joined to entry headers
 * and lines, limited to the line ids cached under "totalDataCache". Rows are loaded through
 * FahBizDataQuery.queryRows, using the "DimColumnList" page-cache value. A one-shot
 * "resetCurrentPageIndex" flag in the page cache forces page 1, and setPageRows raises it, so a
 * change in rows per page reloads from the first page.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.utils.StringUtils;

public class FahBizDimEntryGridControl extends EntryGrid {

    private static final String RESET_CURRENT_PAGE_INDEX = "resetCurrentPageIndex";


    protected boolean onFetchPageData(int pageIndex, int pageRows) {

        // The reset flag is used once: it forces page 1 and is removed, so later page turns keep
        // their own index.
        String reset = getView().getPageCache().get(RESET_CURRENT_PAGE_INDEX);
        //重置pageIndex为1
        if (StringUtils.isEquals(Boolean.TRUE.toString(), reset)) {
            pageIndex = 1;
            getView().getPageCache().remove(RESET_CURRENT_PAGE_INDEX);
        }

        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = getModel().getEntryEntity(getKey());
        // The entry collection holds only the current page, so it is cleared before refilling.
        entryEntities.clear();
        // Zero-based offset of the page's first row, e.g. page 3 with 20 rows starts at 40.
        int startRowIndex = (pageIndex - 1) * pageRows;
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select tr.fnumber,tr.forgid,tr.fcreatetime,tr.fid eventid,tr.fsrc_billno," +
                "tr.fsrc_billid,tr.fevtclassid,tr.fevttypeid,te.fentryid evtlineid,te.flinetypeid," +
                "te.fsrcbillentryid,te.fdimgrpvalid,th.fbooktypeid,th.forgid org,th.fperiodid,tl.faccountid,tl.fassgrpid " +
                "from t_fah_event_header tr join t_fah_event_line te " +
                "on tr.fid = te.fid " +
                "left join t_fah_ae_headers th on tr.fid = th.fsrceventid " +
                "left join t_fah_ae_lines tl on th.fid = tl.fid ");
        String totalDataIdsCache = getView().getPageCache().get("totalDataCache");
        if (!StringUtils.isEmpty(totalDataIdsCache)) {
            // The cached value is a Base64-serialized set of line ids, and only lines in it are
            // selected.
            Set<Long> totalDataIds = (Set) SerializationUtils.deSerializeFromBase64(totalDataIdsCache);
            //按筛选出的数据id集合过滤
            sqlBuilder.appendIn(" where te.fentryid", totalDataIds.toArray());
        } else {
            // With no cached ids this always-false condition returns no rows, while still giving
            // the following "and" clauses a where to attach to.
            sqlBuilder.append("where 1!=1");
        }
        // Both the event header and the entry header must have status "4".
        sqlBuilder.append(" and tr.fstatus = ?", "4");
        sqlBuilder.append(" and th.fstatus = ?", "4");

        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), FAHCommonConstant.AI, sqlBuilder)) {
            // Indexes within the collection restart at 0, while the absolute offset is recorded on
            // the entity state below.
            entryEntities.setStartRowIndex(0);
            IDataModel model = this.getModel();
            model.beginInit();
            // queryRows receives the page size, the offset and the cached DimColumnList, and fills
            // rows from the result set while the model is between beginInit and endInit.
            FahBizDataQuery.queryRows(model, pageRows, startRowIndex, dataSet, getView().getPageCache().get("DimColumnList"));
            model.endInit();
            //设置分页信息
            dataEntity.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
            dataEntity.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);

        }
        return true;
    }

    @Override
    public void setPageRows(int rows) {
        //更新行数一定会重新加载数据
        AbstractGrid.GridState entryState = this.getEntryState();
        // The flag is set before fetching, so a new page size always reloads from page 1, whatever
        // page is current.
        getView().getPageCache().put(RESET_CURRENT_PAGE_INDEX, Boolean.TRUE.toString());
        boolean doFetch = this.onFetchPageData(entryState.getCurrentPageIndex(), rows);
        // The base setter runs only after the fetch reports success.
        if (doFetch) {
            super.setPageRows(rows);
        }
    }

}
