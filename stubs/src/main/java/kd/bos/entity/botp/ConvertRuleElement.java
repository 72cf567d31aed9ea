// Stand-in for the Kingdee platform's ConvertRuleElement: a BOTP convert rule (its id, whether the targets are
// saved at once, how rows are merged, how fields are mapped). The host builds it.
package kd.bos.entity.botp;

public class ConvertRuleElement {

    private String id;

    private boolean autoSave;

    private final GroupByPolicy groupByPolicy = new GroupByPolicy();

    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();

    private CRCondition runCondition;

    public CRCondition getRunCondition() {
        return runCondition;
    }

    public void setRunCondition(CRCondition runCondition) {
        this.runCondition = runCondition;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}
