// Stand-in for the Kingdee platform's GroupByPolicy of a convert rule: how entry rows are merged (mode and field).
package kd.bos.entity.botp;

public class GroupByPolicy {

    private GroupByMode groupByMode2 = GroupByMode.NONE;

    private String groupByField2;

    public GroupByMode getGroupByMode2() {
        return groupByMode2;
    }

    public void setGroupByMode2(GroupByMode groupByMode2) {
        this.groupByMode2 = groupByMode2;
    }

    public String getGroupByField2() {
        return groupByField2;
    }

    public void setGroupByField2(String groupByField2) {
        this.groupByField2 = groupByField2;
    }
}
