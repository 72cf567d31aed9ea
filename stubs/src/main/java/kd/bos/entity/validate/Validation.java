// Stand-in for the Kingdee platform's Validation, the runtime validation rule made from a validation's metadata: the
// condition each data entity must meet and the message when it does not.
package kd.bos.entity.validate;

import kd.bos.entity.filter.FilterCondition;

public class Validation {

    private final FilterCondition condition;

    private final String message;

    public Validation(FilterCondition condition, String message) {
        this.condition = condition;
        this.message = message;
    }

    public FilterCondition getCondition() {
        return condition;
    }

    public String getMessage() {
        return message;
    }
}
