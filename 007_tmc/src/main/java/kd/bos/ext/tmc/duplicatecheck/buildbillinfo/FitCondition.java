/*
 * Filters duplicate-check rule settings down to those that apply to one source and target bill
 * pair. A setting is kept when its source and target entity names match the two bills (ignoring
 * case) and its source condition string fits the source bill. For payment bills and receipt bills,
 * flags on the source bill decide which condition string fits; other types pass once the names
 * match.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;

/**
 * 过滤生效防重规则
 */
public class FitCondition {
    /**
     * Holder class: the shared instance is built when getInstance first reads this field.
     */
    public static class Singleton {
        private static FitCondition instance = new FitCondition();
    }
    public static FitCondition getInstance() {
        return Singleton.instance;
    }

    public Set<DuplicateSetInfo> fitSetInfos(DynamicObject sbill, DynamicObject tbill,Set<DuplicateSetInfo> setInfos)
    {
        // Null or empty input gives an empty set, never null.
        Set<DuplicateSetInfo> returns = new HashSet<>(setInfos == null ? 16 : setInfos.size());
        if (setInfos != null && setInfos.size() > 0) {
            for (DuplicateSetInfo setInfo : setInfos) {
                if (isFit(sbill, tbill, setInfo))
                    returns.add(setInfo);
            }
        }
        return returns;
    }

    private boolean isFit(DynamicObject sbill, DynamicObject tbill,DuplicateSetInfo setInfo)
    {
        String sbillType = sbill.getDataEntityType().getName();
        String tbillType = tbill.getDataEntityType().getName();
        if (!(sbillType.equalsIgnoreCase(setInfo.getsType()) && tbillType.equalsIgnoreCase(setInfo.gettType())))
            return false;
        return isFitCondition(sbill,tbill,setInfo);
    }

    private boolean isFitCondition(DynamicObject sbill, DynamicObject tbill,DuplicateSetInfo setInfo) {
        String sConditions = setInfo.getsConditions();
        String sbillType = sbill.getDataEntityType().getName();
        String tbillType = tbill.getDataEntityType().getName();
        if ("cas_paybill".equalsIgnoreCase(sbillType) && "cas_paybill".equalsIgnoreCase(tbillType))
        {
            // Checked in this order, so a bill with singlestream set and a positive entrustorg id
            // fits only "singlestream = true".
            if (sbill.getBoolean("singlestream"))
                return "singlestream = true".equalsIgnoreCase(sConditions);
            if (sbill.getLong("entrustorg.id") >0)
                return "entrustorg.id > 0".equalsIgnoreCase(sConditions);
            // A plain payment bill fits any rule without either special condition, including a
            // null condition.
            return !"singlestream = true".equalsIgnoreCase(sConditions) && !"entrustorg.id > 0".equalsIgnoreCase(sConditions);
        }
        else if ("cas_recbill".equalsIgnoreCase(sbillType) && "cas_recbill".equalsIgnoreCase(tbillType))
            if (sbill.getBoolean("isagent"))
                return "isagent = true".equalsIgnoreCase(sConditions);
            else
                return !"isagent = true".equalsIgnoreCase(sConditions);
        // Reached only for bill type pairs other than these two.
        return true;
    }
}
