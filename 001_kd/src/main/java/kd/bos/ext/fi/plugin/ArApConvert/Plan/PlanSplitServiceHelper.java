/*
 * Reads three switches from StdConfig and turns each into a boolean; each call asks StdConfig
 * again.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import kd.bos.ext.fi.plugin.ArApConvert.util.StdConfig;

public class PlanSplitServiceHelper {

    public static boolean isSplitByCoreBill(){

        String isSplitByCoreBill = StdConfig.get("isSplitByCoreBill");

        // A missing or empty value counts as on; matching is case-sensitive, so "TRUE" or "false"
        // gives false.
        return isSplitByCoreBill == null || "".equals(isSplitByCoreBill) || "true".equals(isSplitByCoreBill);
    }

    public static boolean isLoadOrderPlanInfo(){

        String isLoadOrderPlanInfo = StdConfig.get("isLoadOrderPlanInfo");

        return isLoadOrderPlanInfo == null || "".equals(isLoadOrderPlanInfo) || "true".equals(isLoadOrderPlanInfo);
    }

    public static boolean allowMaterialSplitPlanEntry(){

        String allowMaterialSplitPlanEntry = StdConfig.get("allowMaterialSplitPlanEntry");

        // Unlike the two switches above, this one is off unless the value is exactly "true".
        return "true".equals(allowMaterialSplitPlanEntry);
    }
}
