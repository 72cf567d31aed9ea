// Stand-in for the Kingdee platform's ConditionValidation: the metadata of a condition validation (enabled,
// description, message and the condition each bill must meet); createValidate gives the runtime rule.
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.validate.Validation;

public class ConditionValidation {

    private boolean enabled;

    private LocaleString description;

    private LocaleString message;

    private FilterCondition condition;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public LocaleString getMessage() {
        return message;
    }

    public void setMessage(LocaleString message) {
        this.message = message;
    }

    public FilterCondition getCondition() {
        return condition;
    }

    public void setCondition(FilterCondition condition) {
        this.condition = condition;
    }

    public Validation createValidate() {
        return new Validation(condition, message == null ? null : message.getLocaleValue());
    }
}
