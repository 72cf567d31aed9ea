package kd.bos.ext.scmc.creditcontrol.operation.validation;

import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/**
 * 单据信控校验插件
 *
 */
public interface CheckResultHandler {

    /**
     * 处理校验结果
     * @param results           校验结果
     * @param dataEntities      操作的单据信息
     * @param validator         校验器
     */
    @Deprecated
    void handle(List<Map<String, Object>> results, ExtendedDataEntity[] dataEntities, CheckCreditValidator validator);

}
