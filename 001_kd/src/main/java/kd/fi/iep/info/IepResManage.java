/*
 * Holds the localised prompt shown when no data was fetched but the retry strategy held back
 * failed records.
 */
package kd.fi.iep.info;

import kd.bos.dataentity.resource.ResManager;

/**
 * 智能核算提示信息
 */
public class IepResManage {

    public static final String FAIL_DATA_FOUND = ResManager.loadKDString("本次未获取到可执行数据，存在按失败重试策略未执行的失败数据，请查看执行明细。",
        "IepResManage_0", "fi-iep-formplugin");

    private IepResManage() {
    }
}
