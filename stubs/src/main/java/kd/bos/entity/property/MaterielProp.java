// Stand-in for the Kingdee platform's MaterielProp: a field that refers to a material (base data).
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {

    public MaterielProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
