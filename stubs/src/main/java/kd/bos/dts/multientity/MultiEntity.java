// Stand-in for the Kingdee platform's MultiEntity: the main entity of a mapper's multi-entity object.
package kd.bos.dts.multientity;

public interface MultiEntity {

    String getMainEntityNumber(String special);

    boolean isMainEntity(String special);
}
