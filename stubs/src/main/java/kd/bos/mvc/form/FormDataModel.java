// Stand-in for the Kingdee platform's FormDataModel, the form data model: values of the form's data entity; a
// base-data field set to an id holds the referred object, loaded from the store.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Holds a form's data entity and reads and writes head and entry fields on it, turning a base-data
 * id into the loaded object and keeping a changed flag that setDataEntity clears. A setValue here
 * only stores the value and sets that flag and raises no property-changed event to plug-ins. The
 * platform's model does raise that event outside a beginInit/endInit span, so the empty beginInit
 * and endInit change nothing in this stub.
 */
public class FormDataModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements IDataModel {

    private DynamicObject dataEntity;

    private boolean dataChanged;

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        dataEntity.set(name, referred(name, value));
        dataChanged = true;
    }

    /** A base-data field given an id holds the referred object, loaded (a query object's row from its main entity);
     *  null for null or 0. */
    private Object referred(String name, Object value) {
        IDataEntityProperty property = getProperty(name);
        if (!(property instanceof BasedataProp) || value instanceof DynamicObject) {
            return value;
        }
        if (value == null || "0".equals(value.toString())) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
        String entity = type instanceof QueryEntityType ? ((QueryEntityType) type).getEntityName() : type.getName();
        return BusinessDataServiceHelper.loadSingle(value, entity);
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The data entity the model holds now (a bill model loads another). */
    protected void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.dataChanged = false;
    }

    /** The host raised createNewData: the data a plug-in gave in the event becomes the model's data. */
    public void createNewData(BizDataEventArgs e) {
        if (e.getDataEntity() != null) {
            setDataEntity(e.getDataEntity());
        }
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** Whether a value was set since the data was loaded (or the flag was set). */
    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** The entry a field belongs to; null for a field of the head. */
    private String entryOf(String name) {
        IDataEntityProperty property = dataEntity.getDataEntityType().findProperty(name);
        if (property == null || property.getParent() == null || property.getParent() == dataEntity.getDataEntityType()) {
            return null;
        }
        return property.getParent().getName();
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entryKey = entryOf(name);
        if (entryKey == null) {
            return getValue(name);
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex).get(name) : null;
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entryKey = entryOf(name);
        if (entryKey == null) {
            setValue(name, value);
            return;
        }
        getEntryEntity(entryKey).get(rowIndex).set(name, referred(name, value));
        dataChanged = true;
    }

    /** While the model initializes (beginInit to endInit) the platform raises no change events. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return dataEntity.getDataEntityType().findProperty(name);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(rowIndex, new DynamicObject(rows.getDynamicObjectType()));
        return rowIndex;
    }

    @Override
    public int[] copyEntryRow(String entryKey, int[] rowIndexes, boolean isCopyLink) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] newRows = new int[rowIndexes.length];
        for (int i = 0; i < rowIndexes.length; i++) {
            DynamicObject copy = (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(rows.get(rowIndexes[i]), false, true);
            for (IDataEntityProperty property : copy.getDynamicObjectType().getProperties()) {
                if (!isCopyLink && copy.get(property.getName()) instanceof DynamicObjectCollection) {
                    copy.getDynamicObjectCollection(property.getName()).clear();
                }
            }
            rows.add(copy);
            newRows[i] = rows.size() - 1;
        }
        return newRows;
    }

    private final java.util.Map<String, Integer> entryCurrentRows = new java.util.HashMap<>();

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        entryCurrentRows.put(entryKey, rowIndex);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return entryCurrentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        getEntryEntity(entryKey).remove(rowIndex);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }
}
