/*
 * Blocks an operation on bills flagged as suspected repeats, using messages looked up through
 * SuspectRepeatHelper. The validator first applies strict-control messages. It then applies either
 * landing messages or, when the isCheck option variable is set, an error for each bill listed as
 * not yet confirmed. A message blocks a bill only when the lookup map holds a message under the
 * bill's id and its "operateKey" list contains the current operation key.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.utils.helper.SuspectRepeatHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 * <p>疑似防重控制--事务级校验逻辑</p>
 *
 */
public class SuspectRepeatCtrlAction extends AbstractOpBizRuleAction {

    private static final Log logger = LogFactory.getLog(SuspectRepeatCtrlAction.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                try{
                    logger.info("开始疑似防重控制服务");
                    Set<Long> idSet = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong("id")).collect(Collectors.toSet());
                    String operateKey = this.getOperateKey();
                    // The map mixes two kinds of key: each bill id maps to its message text, and
                    // the string "operateKey" maps to the list of operation keys the messages
                    // apply to. An empty map skips the loop.
                    Map<Object, Object> controlMap = SuspectRepeatHelper.getControlMessageInfo(idSet);
                    if (!controlMap.isEmpty()) {
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject bill = dataEntity.getDataEntity();
                            Long pkId = bill.getLong("id");
                            String controlMessage = (String) controlMap.getOrDefault(pkId, null);
                            List<String> controlList = (List<String>)controlMap.get("operateKey");
                            // For example, with a message for bill 100 and an operateKey list of
                            // submit and audit, bill 100 fails on submit but passes on save.
                            if (controlMessage != null && controlList != null && controlList.contains(operateKey)) {
                                logger.info("严控提示信息："+ controlMessage);
                                this.addErrorMessage(dataEntity, controlMessage);
                            }
                        }
                    }
                    String isCheck = getOption().getVariables().get("isCheck");
                    logger.info("isCheck:["+isCheck+"]");
                    // Without isCheck, the landing messages are applied with the same id and
                    // operateKey rule. With isCheck set, landing messages are skipped and only
                    // unconfirmed bills are blocked.
                    if (isCheck == null){
                        Map<Object, Object> landingMap = SuspectRepeatHelper.getLandingMessageInfo(idSet);
                        if (!landingMap.isEmpty()) {
                            for (ExtendedDataEntity dataEntity : dataEntities) {
                                DynamicObject bill = dataEntity.getDataEntity();
                                Long pkId = bill.getLong("id");
                                String landingMessage = (String) landingMap.getOrDefault(pkId, null);
                                List<String> landingList = (List<String>)landingMap.get("operateKey");
                                if (landingMessage != null && landingList != null && landingList.contains(operateKey)) {
                                    logger.info("落地提示信息："+ landingMessage);
                                    this.addErrorMessage(dataEntity, landingMessage);
                                }

                            }
                        }
                    } else {
                        //带有isCheck时提示未确认的重复单据
                        showNoConfirmDataMessage(dataEntities);
                    }

                    logger.info("结束疑似防重控制服务");
                }catch (Exception ex){
                    // Only KDBizException stops the operation; other failures are logged with
                    // their stack trace and the bills pass.
                    logger.info(ExceptionUtils.getExceptionStackTraceMessage(ex));
                    if (ex instanceof KDBizException){
                        throw ex;
                    }
                }
            }
            // Reads the JSON list in notConfirmBilllIds and adds a fixed error, saying a repeat
            // exists that has not been confirmed, to each bill whose id is listed. When the
            // variable is absent, nothing is added.
            private void showNoConfirmDataMessage(ExtendedDataEntity[] dataEntities) {
                String strNoConfirmIds = getOption().getVariables().get("notConfirmBilllIds");
                if (strNoConfirmIds != null) {
                    List noConfirmBilllIds = SerializationUtils.fromJsonString(strNoConfirmIds, List.class);
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject bill = dataEntity.getDataEntity();
                        if (noConfirmBilllIds.contains(bill.getLong("id"))) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("存在重复未进行确认", "SuspectRepeatCtrlAction_1", "bos-ext-tmc"));
                        }
                    }
                }
            }

        });


    }
}
