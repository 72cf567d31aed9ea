// Stand-in for the Kingdee platform's QtyProp: a quantity field, with the unit field it is counted in.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {

    private String relatedUnit;

    public QtyProp(String name, String relatedUnit) {
        super(name);
        this.relatedUnit = relatedUnit;
    }

    /** The unit field of the quantity. */
    public String getRelatedUnit() {
        return relatedUnit;
    }
}
