// Stand-in for the host platform (kd.bos): the data a form shows: head fields and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** Sets a field of a subentry row under the given row of its parent entry. */
    default void setValue(String key, Object value, int row, int parentRow) {
        setValue(key, value, row);
    }

    void setItemValueByNumber(String key, String number);

    void setItemValueByNumber(String key, String number, int row);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryRowCount(String entry);

    int createNewEntryRow(String entry);

    /** Adds a row to the entry holding the values of the given row; returns its index. */
    default int createNewEntryRow(String entry, kd.bos.dataentity.entity.DynamicObject row) {
        int index = createNewEntryRow(entry);
        kd.bos.dataentity.entity.DynamicObject target = getEntryRowEntity(entry, index);
        for (java.util.Map.Entry<String, Object> e : row.values().entrySet()) {
            target.set(e.getKey(), e.getValue());
        }
        return index;
    }

    int insertEntryRow(String entry, int row);

    int[] batchCreateNewEntryRow(String entry, int count);

    void deleteEntryRow(String entry, int row);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryData(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void beginInit();

    void endInit();

    void updateCache();

    void createNewData();

    void createNewData(DynamicObject dataEntity);

    void clearNoDataRow();

    void load(Object pk);

    /** The paging of the entry, as the data entity's state holds it. */
    default EntryPageInfo getEntryPageInfo(String entry) {
        kd.bos.dataentity.entity.DataEntityState state = getDataEntity().getDataEntityState();
        return new EntryPageInfo(state.getEntryStartRowIndex(entry), state.getEntryPageSize(entry), state.getEntryRowCount(entry));
    }
}
