/*
 * Declares the contract for turning an array of bill DynamicObjects, a bill type and an operation
 * into a collection of BillDataInfo.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;

public interface IBuildBillInfo {
    Collection<BillDataInfo> doBuildBillInfo(DynamicObject[] billObjs,String billType, OperateEnum operate);
}
