// Stand-in for the Kingdee platform's ConvertContext: the context of a conversion, its source entity type.
package kd.bos.service.botp.convert;

import kd.bos.entity.BillEntityType;

public class ConvertContext {

    private BillEntityType sourceMainType;

    public BillEntityType getSourceMainType() {
        return sourceMainType;
    }

    public void setSourceMainType(BillEntityType sourceMainType) {
        this.sourceMainType = sourceMainType;
    }
}
