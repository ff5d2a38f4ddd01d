/*
 * Supplies one page of event lines to an entry grid. It reads paging flags and a serialized filter
 * set from the view's page cache, then picks one of two query paths by entry key. onFetchPageData
 * fetches the rows and the total count, writes them into the model, and refreshes the grid. It
 * then restores the grid's page index and the model's paging state without leaving the form dirty.
 * setPageRows sets a cache flag before fetching, so a page-size change restarts at page one, and
 * only then applies the new size through the base class.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.SqlBuilder;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.fi.v2.fah.dao.engine.event.FahEventDaoImpl;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterGroupCollection;
import kd.fi.v2.fah.util.EventShowUtils;
import kd.fi.v2.fah.utils.FilterUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 事件行数据grid
 *
 */
public class EventLineEntryGrid extends EntryGrid {

    /**
     * 每页显示数据
     *
     * @param pageIndex 页码
     * @param pageRows  条数
     * @return 是否已取到分页数据
     */
    @Override
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        // The flag is set by setPageRows. Reading and removing it here forces only the next fetch
        // after a page-size change back to page one.
        String reset = this.getView().getPageCache().get("resetCurrentPageIndex");
        if ("true".equals(reset)) {
            pageIndex = 1;
            this.getView().getPageCache().remove("resetCurrentPageIndex");
        }
        // Offset of the first row of the page; for example, page 3 with 20 rows gives (3-1)*20 =
        // 40.
        int startRowIndex = (pageIndex - 1) * pageRows;
        // parseBoolean gives false when nothing is cached, so the non-temp query is the default.
        boolean isTemp = Boolean.parseBoolean(view.getPageCache().get("isQueryLineTemp"));
        // Any non-empty cached value turns on the fail-only filter, not just the text true.
        boolean isOnlyShowFailData = !StringUtils.isEmpty(view.getPageCache().get("isOnlyShowFailData"));
        SimpleQFilterGroupCollection qFilters = JSON.parseObject(view.getPageCache().get("qFilters"), SimpleQFilterGroupCollection.class);
        SqlBuilder querySql = FilterUtils.getSqlBuilder(qFilters);

        DataSet pageDateSet;
        int count;
        String entryentity = getEntryKey();
        // An entry keyed eventlineentry uses the filtered query with the temp and fail-only
        // options. Any other key loads error lines for the same id and ignores the filters and
        // both flags.
        if ("eventlineentry".equals(entryentity)) {
            pageDateSet = FahEventDaoImpl.getEventLineData((Long) getModel().getValue("id"), isTemp, isOnlyShowFailData, querySql, startRowIndex, pageRows);
            count = FahEventDaoImpl.getDataRowCount((Long) getModel().getValue("id"), isTemp, isOnlyShowFailData, querySql);
        } else {
            pageDateSet = FahEventDaoImpl.getErrorEventLineData((Long) getModel().getValue("id"), startRowIndex, pageRows);
            count = FahEventDaoImpl.getErrorEventLineDataRowCount((Long) getModel().getValue("id"));
        }

        // 设置页面分录数据
        EventShowUtils.setValueToPageBySplitPage(getView(), entryentity, this.getModel(), pageDateSet, isTemp, startRowIndex, count, false);

        // 设置显示第一页
        int hisPageIndex = getEntryState().getCurrentPageIndex();
        // The page index is set to 1 only for the refresh and is restored right after, so the grid
        // state keeps its previous page index.
        getEntryState().setCurrentPageIndex(1);
        getView().updateView(entryentity);
        getEntryState().setCurrentPageIndex(hisPageIndex);

        // 静默方式修改，set数据会导致数据changed，需要重新设置
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The entity state records which slice of this grid's entry is loaded, using the offset
        // and size of this fetch.
        dataEntity.getDataEntityState().setEntryStartRowIndex(getKey(), startRowIndex);
        dataEntity.getDataEntityState().setEntryPageSize(getKey(), pageRows);
        getModel().setDataChanged(false);

        return true;
    }

    @Override
    public void setPageRows(int rows) {
        AbstractGrid.GridState entryState = getEntryState();
        this.getView().getPageCache().put("resetCurrentPageIndex", "true");
        // The fetch always returns true, so the base page size is applied after the data has been
        // reloaded with the new row count. The current index passed here is overridden to 1 by the
        // flag set just before.
        if (onFetchPageData(entryState.getCurrentPageIndex(), rows)) {
            super.setPageRows(rows);
        }
    }
}
