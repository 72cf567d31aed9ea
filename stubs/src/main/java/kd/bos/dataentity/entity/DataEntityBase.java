// Stand-in for the Kingdee platform's DataEntityBase: what every data entity has, its primary key value.
package kd.bos.dataentity.entity;

public interface DataEntityBase extends java.io.Serializable {

    Object getPkValue();
}
