/*
 * A validator is added to the operation that looks up risk-trade warning messages for the whole
 * batch in one call and records each message as an error against its bill. Bill ids are collected
 * into a set and passed to RiskTradeWarnHelper. The returned id-to-message map is then matched
 * back bill by bill.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.utils.helper.RiskTradeWarnHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 * <p>风险交易预警--事务级校验逻辑</p>
 *
 */
public class RiskTradeWarnAction extends AbstractOpBizRuleAction {

    private static final Log logger = LogFactory.getLog(RiskTradeWarnAction.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                try{
                    logger.info("开始风险交易预警服务");
                    // Duplicate ids collapse in the set, so one helper call covers the batch and
                    // bills sharing an id get the same message.
                    Set<Long> idSet = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong("id")).collect(Collectors.toSet());
                    Map<Long, String> messageMap = RiskTradeWarnHelper.getErrorMessageInfo(idSet);
                    if (!messageMap.isEmpty()) {
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject bill = dataEntity.getDataEntity();
                            Long pkId = bill.getLong("id");
                            // A bill whose id has no entry in the map gets no error; for example,
                            // with ids {1,2} and a map holding only 2, only bill 2 is flagged.
                            String controlMessage = messageMap.getOrDefault(pkId, null);
                                    if (controlMessage != null) {
                                logger.info("严控提示信息："+ controlMessage);
                                this.addErrorMessage(dataEntity, controlMessage);
                            }
                        }
                    }
                    logger.info("结束风险交易预警服务");
                }catch (Exception ex){
                    logger.info(ExceptionUtils.getExceptionStackTraceMessage(ex));
                    // Business exceptions are rethrown. Any other exception is only logged, so
                    // errors added before the failure remain and no others are added.
                    if (ex instanceof KDBizException){
                        throw ex;
                    }
                }
            }

        });


    }
}
