// Stand-in for the Kingdee platform's IParameterModel: the data model of an app parameter form, for one org.
package kd.bos.entity.datamodel;

public interface IParameterModel extends IDataModel {

    Long getOrgId();
}
