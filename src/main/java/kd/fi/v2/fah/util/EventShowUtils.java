package kd.fi.v2.fah.util;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

/**
 * Shows a page of event lines in the event view's line entries.
 */
public class EventShowUtils {
    private static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * Replaces the rows of the entry ("eventlineentry" or "erroreventlineentry") with the page of
     * lines and records the paging: the page's first row (startRowIndex), the page size and the
     * count of all lines. Temporary lines show their line status, formal ones their business data
     * status. With firstPage the grid moves to page 1.
     */
    public static void setValueToPageBySplitPage(IFormView view, String entry, IDataModel model, DataSet lines,
                                                 boolean isTemp, int startRowIndex, int count, boolean firstPage) {
        boolean errorEntry = "erroreventlineentry".equals(entry);
        model.beginInit();
        try {
            model.deleteEntryData(entry);
            try (DataSet rows = lines) {
                for (Row line : rows) {
                    int i = model.createNewEntryRow(entry);
                    if (errorEntry) {
                        model.setValue("erroreventlineid", line.getLong("fentryid"), i);
                        model.setValue("errorlinetype", line.getLong("flinetypeid"), i);
                        model.setValue("errorcurrency", line.getLong("fcurrencyid"), i);
                        model.setValue("erroramount", line.getBigDecimal("famount"), i);
                        model.setValue("errorreason", line.getString("fmsg"), i);
                    } else {
                        model.setValue("eventlineid", line.getLong("fentryid"), i);
                        model.setValue("linetype", line.getLong("flinetypeid"), i);
                        model.setValue("currency", line.getLong("fcurrencyid"), i);
                        model.setValue("amount", line.getBigDecimal("famount"), i);
                        if (isTemp) {
                            model.setValue("linestatus", line.getString("flinestatus"), i);
                        } else {
                            model.setValue("bizlinestatus", line.getString("fbizlinestatus"), i);
                        }
                        model.setValue("failurereason", line.getString("fmsg"), i);
                    }
                }
            }
        } finally {
            model.endInit();
        }
        DataEntityState state = model.getDataEntity(true).getDataEntityState();
        if (state.getEntryPageSize(entry) == 0) {
            state.setEntryPageSize(entry, DEFAULT_PAGE_SIZE);
        }
        state.setEntryStartRowIndex(entry, startRowIndex);
        state.setEntryRowCount(entry, count);
        Control grid = view.getControl(entry);
        if (firstPage && grid instanceof EntryGrid) {
            ((EntryGrid) grid).getEntryState().setCurrentPageIndex(1);
        }
        view.updateView(entry);
    }
}
