// Stand-in for the Kingdee platform's AbstractFormDataModel: what every form data model does over IDataModel.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Creates the setter's rows at the end of the entry with their values; the new rows' indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter tableValueSetter) {
        int[] rows = batchCreateNewEntryRow(entryKey, tableValueSetter.getCount());
        for (int i = 0; i < rows.length; i++) {
            for (String field : tableValueSetter.getFields()) {
                getEntryRowEntity(entryKey, rows[i]).set(field, tableValueSetter.get(field, i));
            }
        }
        return rows;
    }
}
