// Stand-in for the Kingdee platform's RowDataModel: the entity whose row a formula reads.
package kd.bos.entity.formula;

import kd.bos.entity.MainEntityType;

public class RowDataModel {

    private final String entityNumber;

    private final MainEntityType entityType;

    public RowDataModel(String entityNumber, MainEntityType entityType) {
        this.entityNumber = entityNumber;
        this.entityType = entityType;
    }
}
