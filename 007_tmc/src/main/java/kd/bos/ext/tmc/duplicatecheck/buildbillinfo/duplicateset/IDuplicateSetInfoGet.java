/*
 * Declares the lookup of push settings by source and target bill type, implemented by the
 * code-registered and database sources.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset;

import java.util.List;

import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;

public interface IDuplicateSetInfoGet {
    List<DuplicateSetInfo> getDuplicateSetInfo(String souceBillType,String targetBillType);
}
