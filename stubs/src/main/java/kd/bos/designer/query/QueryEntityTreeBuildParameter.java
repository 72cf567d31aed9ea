// Stand-in for the Kingdee platform's QueryEntityTreeBuildParameter: what a field tree of a query object is built from.
package kd.bos.designer.query;

import java.util.List;

import kd.bos.entity.MainEntityType;

public class QueryEntityTreeBuildParameter {

    private final MainEntityType mainType;

    private final List<QueryEntityTreeNode> queryEntityList;

    private boolean includePKField;

    private boolean dynamicText;

    public QueryEntityTreeBuildParameter(MainEntityType mainType, List<QueryEntityTreeNode> queryEntityList) {
        this.mainType = mainType;
        this.queryEntityList = queryEntityList;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isDynamicText() {
        return dynamicText;
    }

    public void setDynamicText(boolean dynamicText) {
        this.dynamicText = dynamicText;
    }
}
