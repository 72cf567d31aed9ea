/*
 * Renders the strings held in inValiadInfos into one localized message saying the operation was
 * stopped because the source bill would be pushed beyond its amount.
 */
package kd.bos.ext.tmc.duplicatecheck.check.pojo;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class DuplicateCheckResult {

    private Set<String> inValiadInfos;

    public Set<String> getInValiadInfos() {
        return inValiadInfos;
    }

    public void setInValiadInfos(Set<String> inValiadInfos) {
        this.inValiadInfos = inValiadInfos;
    }

    /**
     * A null set gives an empty string; otherwise entries are comma-joined in the Set's iteration
     * order into the %1$s slot, so {A,B} may show as 【A,B】.
     */
    public String getErrMsg() {
        if (inValiadInfos == null) {
            return "";
        }
        String inValiadInfo = StringUtils.join(inValiadInfos.toArray(), ",");
        return String.format(ResManager.loadKDString(
                "本次操作将导致源单出现超额下推，操作已被中止 【%1$s】", "DuplicateCheckResult_1", "bos-ext-tmc", new Object[0]),
                inValiadInfo);
    }
}
