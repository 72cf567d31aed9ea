/*
 * Combines the built-in settings from DuplicateSetCode with the database settings from
 * DuplicateSetDB into one list for a source and target bill type. It also provides the factory
 * both sources use to build a DuplicateSetInfo. The code list is fetched first, and database rows
 * are appended only if their key is not already present. A built-in setting therefore takes
 * precedence over a database row with the same key.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.tmc.duplicatecheck.enums.DealCheckTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;

/**
 * 获取DuplicateSetInfo信息，合并代码注册与数据库中的配置信息
 */
public class DuplicateSetService {

    static class Singleton{
        private static DuplicateSetService instance = new DuplicateSetService();
    }

    public static DuplicateSetService getInstance(){
        return Singleton.instance;
    }

    /**
     * Both sources receive the same filter. The returned list is the code list after mixSetInfo
     * has appended to it in place, which leaves the registry untouched because DuplicateSetCode
     * hands out a copy.
     */
    public List<DuplicateSetInfo> getDuplicateSetInfo(String souceBillType,String targetBillType) {
        List<DuplicateSetInfo> firsts = DuplicateSetCode.getInstance().getDuplicateSetInfo(souceBillType,targetBillType);
        List<DuplicateSetInfo> seconds = DuplicateSetDB.getInstance().getDuplicateSetInfo(souceBillType,targetBillType);
        mixSetInfo(firsts,seconds);
        return firsts;
    }

    //合并的策略：firsts : seconds = 0 : n ;firsts : seconds = 1 : n 对于firsts : seconds = 1 : n 以firsts为主
    private void mixSetInfo(List<DuplicateSetInfo> firsts,List<DuplicateSetInfo> seconds){
        // With no database rows, the code list is returned as it is.
        if( seconds == null || seconds.size() == 0 ) return;
        // With no code entries, every database row is appended without any key check, so duplicate
        // keys among them stay.
        if( firsts == null || firsts.size() == 0 ) {
            firsts.addAll(seconds);
            return;
        }
        // Keys already taken. Adding each accepted key in the loop also drops later database rows
        // that share a key. For example, code keys A and B with database keys B, C, C produce A,
        // B, C.
        Set<String> temp = firsts.stream().map(o -> o.getKey()).collect(Collectors.toSet());
        for(DuplicateSetInfo second : seconds){
            if( temp.contains(second.getKey()) ) continue;
            temp.add(second.getKey());
            firsts.add(second);
        }
    }

    /**
     * Copies each argument into a new DuplicateSetInfo. Only the target field for the source entry
     * id is normalised, with a blank value becoming an empty string; the rest are stored as
     * passed.
     */
    public DuplicateSetInfo buildDuplicateSetInfo(String sBillType,
                                                   String sPushEntity,
                                                   String sTotalField,
                                                   String sPushField,
                                                   String tBillType,
                                                   String tPushedEntity,
                                                   String tPushedField,
                                                   int verId,
                                                   String tsEntryidField,
                                                   String tsidPos,
                                                   String tsidField,
                                                   String tsTypePos,
                                                   String tsTypeField,
                                                   DealCheckTypeEnum headCheckType,
                                                   DealCheckTypeEnum entryCheckType,
                                                   String sConditions,//源单过滤条件
                                                   String tConditions)//目标单过滤条件
    {
        DuplicateSetInfo dupInfo = new DuplicateSetInfo();
        dupInfo.setsType(sBillType);
        dupInfo.setsPushEntity(sPushEntity);
        dupInfo.setsTotalField(sTotalField);
        dupInfo.setsPushField(sPushField);
        dupInfo.settType(tBillType);
        dupInfo.settPushedEntity(tPushedEntity);
        dupInfo.settPusedField(tPushedField);
        dupInfo.setVer(verId);
        dupInfo.settsEntryidField(StringUtils.isBlank(tsEntryidField)?"":tsEntryidField);
        dupInfo.settsIdPos(tsidPos);
        dupInfo.settsIdField(tsidField);
        dupInfo.settsTypePos(tsTypePos);
        dupInfo.settsTypeField(tsTypeField);
        dupInfo.setHeadCheckType(headCheckType);
        dupInfo.setEntryCheckType(entryCheckType);
        dupInfo.setsConditions(sConditions);
        dupInfo.settConditions(tConditions);
        return dupInfo;
    }

}
