/*
 * Hooks for the manual write-off screen: extra filter grid fields, a confirmation message, extra
 * bill filters, and post-processing of the loaded grid values.
 */
package kd.bos.ext.scmc.wirteoff.wfmanual;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;

/**
 * 手工核销扩展服务：界面上的其他插件实现它，以增加过滤字段、过滤条件、确认提示及处理加载的数据
 */
public interface IWfManualExtService {

    List<Map<String, Object>> addFilterGrid(String entityNumber);

    String wfManualConfirmMessage();

    /**
     * Returns nothing. Implementations add their conditions to the billFilters list they are
     * given.
     */
    void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters);

    void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey);
}
