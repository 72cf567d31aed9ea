package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 核心单据（销售订单、采购订单）收付款计划加载器
 */
public interface ICoreBillLoader {

    /** 核心单据id --> 计划（占比合计100%的单据才返回） */
    Map<Long, List<ConditionInfo>> load(Set<Long> coreBillIds);
}
