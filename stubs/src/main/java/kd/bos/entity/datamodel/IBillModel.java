// Stand-in for the Kingdee platform's IBillModel: the data model of a bill form, with the bill's primary key.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    Object getPKValue();
}
