// Stand-in for the Kingdee platform's FilterBuilder: turns the rows of a filter into a formula script,
// field compareType "value" joined with AND / OR (read by FormulaEngine); no rows make TRUE. buildFilter makes the
// same rows a QFilter (getQFilter; null when there are none).
package kd.bos.entity.filter;

import kd.bos.servicehelper.user.UserService;
import kd.bos.service.TimeService;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition filterCondition;

    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        if (filterCondition != null && filterCondition.getFilterRow() != null) {
            for (SimpleFilterRow row : filterCondition.getFilterRow()) {
                if (script.length() > 0) {
                    script.append("or".equalsIgnoreCase(row.getLogic()) ? " OR " : " AND ");
                }
                String value = row.getValue() == null ? "" : row.getValue().replace("\"", "\"\"");
                script.append(row.getFieldName()).append(' ').append(row.getCompareType()).append(" \"").append(value).append('"');
            }
        }
        return new String[]{script.length() == 0 ? "TRUE" : script.toString()};
    }

    /** Builds the filter as a QFilter, its rows joined from left to right (getQFilter; null when no rows). */
    public void buildFilter() {
        qFilter = null;
        if (filterCondition != null && filterCondition.getFilterRow() != null) {
            for (SimpleFilterRow row : filterCondition.getFilterRow()) {
                QFilter one = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
                if (qFilter == null) {
                    qFilter = one;
                } else if ("or".equalsIgnoreCase(row.getLogic())) {
                    qFilter.or(one);
                } else {
                    qFilter.and(one);
                }
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private UserService userService;

    private TimeService timeService;

    /** isPrivacy: whether privacy fields are left out; the stand-in has none. */
    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition, boolean isPrivacy) {
        this(entityType, filterCondition);
    }

    /** The service that answers "current user" in the filter's rows. */
    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /** The service that answers "now" and "today" in the filter's rows. */
    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    /** Builds the QFilter; noCheckField: the fields are not checked against the entity (the stand-in never does). */
    public void buildFilter(boolean noCheckField) {
        buildFilter();
    }

    public FilterObject getFilterObject() {
        return new FilterObject(getQFilter());
    }
}
