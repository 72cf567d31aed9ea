// Stand-in for the Kingdee platform's IDataModel: the data of a form, one DynamicObject of its entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String name);

    void setValue(String name, Object value);

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    /** The value of a field on a row of its entry (a head field: the head's value). */
    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value, int rowIndex);

    void beginInit();

    void endInit();

    IDataEntityProperty getProperty(String name);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    int insertEntryRow(String entryKey, int rowIndex);

    void deleteEntryData(String entryKey);

    /** Deletes a row of the entry. */
    void deleteEntryRow(String entryKey, int rowIndex);

    /** Copies the rows to the end of the entry (with their link rows when isCopyLink); the new rows' indexes. */
    int[] copyEntryRow(String entryKey, int[] rowIndexes, boolean isCopyLink);

    /** Makes the row the entry's current row (the one the user is on). */
    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    /** The row of the entry the user is on (the first row here). */
    default int getEntryCurrentRowIndex(String entryKey) {
        return 0;
    }
}
