// Stand-in for the Kingdee platform's DateRangeEdit: a date range control, made of a start and an end date field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {

    private final String startDateFieldKey;

    private final String endDateFieldKey;

    public DateRangeEdit(String key, String startDateFieldKey, String endDateFieldKey) {
        super(key);
        this.startDateFieldKey = startDateFieldKey;
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
