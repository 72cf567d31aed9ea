package kd.bos.ext.tmc.duplicatecheck.check;

import java.util.Collection;

import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;

/**
 * <h1>泛行业业务防重服务</h1>
 *
 */
public interface IDuplicatePushCheck {

    /**
     *  提供业务防重校验服务
     *  <p>【注意】该服务自动校验数据合法性，如果不足以满足您的场景，请自行在调用前本地校验防重参数</p>
     * @param targetBillType  目标单据类型
     * @param billDataInfos  参与防重校验的目标单据数据集合
     * @param operate 当前防重操作类型
     */
    void duplicatePushCheck(String targetBillType, Collection<BillDataInfo> billDataInfos, OperateEnum operate);


}
