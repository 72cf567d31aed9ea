/*
 * Single-method contract for producing the split payment plan rows.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.List;

/**
 * 还款计划拆分服务
 */
public interface IPlanSplitService {

    List<PlanRowData> execute();
}
