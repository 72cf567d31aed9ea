// Stand-in for the Kingdee platform's BasedataEdit: a base data field; selectF7 is the user opening its list.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The user opens the selection list: the listeners hear it with the list's show parameter. */
    public void selectF7(IDataEntityProperty property, FormShowParameter listShowParameter) {
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(new BeforeF7SelectEvent(this, property, listShowParameter));
        }
    }

    private IDataEntityProperty property;

    /** The fields the value shows, as the designer set them. */
    protected String displayProp;

    protected List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();

    private boolean f7Click;

    private String layoutId;

    private int displayStyle;

    /** A field the host builds from the form's metadata (setKey, setView, setProperty). */
    public BasedataEdit() {
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    /** 0: the drop-down list shows a page of the setting's size. */
    public int getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(int displayStyle) {
        this.displayStyle = displayStyle;
    }

    /** The entity the field refers to. */
    public String getBaseEntityId() {
        return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
    }

    public BasedataEntityType getMainEntityType() {
        String baseEntityId = getBaseEntityId();
        MainEntityType type = baseEntityId == null ? null : EntityMetadataCache.getDataEntityType(baseEntityId);
        return type instanceof BasedataEntityType ? (BasedataEntityType) type : null;
    }

    /** Whether the list is being opened by the user's click (not by a typed text). */
    public boolean isF7Click() {
        return f7Click;
    }

    /** The filter the field puts on what it lists; none of its own here. */
    public QFilter getSearchFilter() {
        return null;
    }

    /** The show parameter of the list to pick from: the referred entity, with the field's search filter. */
    protected ListShowParameter createAndSetListShowParameter(String sourceMethod) {
        ListShowParameter para = new ListShowParameter();
        para.setFormId("bos_listf7");
        para.setBillFormId(getBaseEntityId());
        para.setParentPageId(view.getPageId());
        para.getOpenStyle().setShowType(ShowType.Modal);
        QFilter searchFilter = getSearchFilter();
        if (searchFilter != null) {
            para.getListFilterParameter().getQFilters().add(searchFilter);
        }
        return para;
    }

    /** The user's click: the click listeners hear it, then the list to pick from is shown (its listeners heard first). */
    @Override
    public void click() {
        super.click();
        if (view == null) {
            return;
        }
        f7Click = true;
        ListShowParameter para;
        try {
            para = createAndSetListShowParameter("click");
        } finally {
            f7Click = false;
        }
        if (para != null) {
            selectF7(property, para);
            para.setCloseCallBack(new CloseCallBack(getClass().getName(), key));
            view.showForm(para);
        }
    }

    /** The list closed: the model is given the primary key of the row picked as the field's value. */
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            Object pk = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            if (isEntryProperty(property)) {
                getModel().setValue(property.getName(), pk, getModel().getEntryCurrentRowIndex(getEntryKey()));
            } else {
                getModel().setValue(property.getName(), pk);
            }
        }
    }

    /** The primary key of the value on a row (-1: the head). */
    public Object getPkId(int rowKey) {
        Object value = rowKey < 0 ? getModel().getValue(property.getName()) : getModel().getValue(property.getName(), rowKey);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    protected boolean isEntryProperty(IDataEntityProperty property) {
        return property != null && property.getParent() instanceof EntryType;
    }

    public String getEntryKey() {
        return property.getParent().getName();
    }

    /** Columns with no caption are captioned with their property's name in the entity. */
    protected void setComboFieldCaption(BasedataEntityType refBDType, FuzzySearch setting) {
        for (ShowColumn column : setting.getComboListFields()) {
            IDataEntityProperty prop = refBDType.findProperty(column.getId());
            if ((column.getCaption() == null || column.getCaption().isEmpty()) && prop != null && prop.getDisplayName() != null) {
                column.setCaption(prop.getDisplayName().getLocaleValue());
            }
        }
    }
}
