// Stand-in for the Kingdee platform's BarItemAp: the metadata of a toolbar button; createControl gives the
// control as the client gets it: a map of its id, key, name, tips, operation style and drop-down items.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<BarItemAp> {

    private String id;

    private String key;

    private LocaleString name;

    private Tips ctlTips;

    private int operationStyle;

    private String operationKey;

    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public void setOperationStyle(int operationStyle) {
        this.operationStyle = operationStyle;
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("name", name == null ? null : name.getLocaleValue());
        control.put("operationStyle", operationStyle);
        if (ctlTips != null) {
            Map<String, Object> tips = new HashMap<>();
            tips.put("content", ctlTips.getContent() == null ? null : ctlTips.getContent().getLocaleValue());
            tips.put("type", ctlTips.getType());
            tips.put("showIcon", ctlTips.isShowIcon());
            tips.put("triggerType", ctlTips.getTriggerType());
            control.put("ctlTips", tips);
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (DropdownItem item : dropdownItems) {
            Map<String, Object> itemMap = new HashMap<>();
            itemMap.put("id", item.getId());
            itemMap.put("key", item.getKey());
            itemMap.put("title", item.getTitle() == null ? null : item.getTitle().getLocaleValue());
            items.add(itemMap);
        }
        control.put("items", items);
        return control;
    }

    @Override
    public String getKey() {
        return key;
    }

    /** The operation the button runs. */
    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
