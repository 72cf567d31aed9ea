/*
 * Sends a warning through the message center to the single user held in a schedule's
 * "inforeceiver" field when a fund schedule run fails. One entry point reports an operation
 * summary and sends only when that operation has failed rows. The other reports a task log's error
 * details. Each one checks for a receiver, formats localized text, builds a MessageInfo with a
 * private builder, sends it, and logs the result. A send exception is logged and not rethrown, so
 * callers continue unaware of the failure.
 */
package kd.bos.ext.tmc.task;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.tmc.model.ScheduleExceOperInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 任务调度日志发信服务
 */
public class MessageService {
    private static final Log logger = LogFactory.getLog(MessageService.class.getName());

    /**
     * 操作执行有失败数据时发送通知
     * @param schemaSum 资金执行计划录记表信息数据
     * @param exceOperInfo 操作执行信息
     */
    public static void sendScheduleShemaExecMessage(DynamicObject schemaSum,ScheduleExceOperInfo exceOperInfo) {

        // With no receiver nothing is sent; the later builders call receiver.getLong, so this
        // check must come first.
        DynamicObject receiver = schemaSum.getDynamicObject("inforeceiver");
        if(null == receiver){
            logger.info("info receiver is empty");
            return;
        }
        long failLogCnt = exceOperInfo.getOperRTFC();
        // Zero failed rows sends nothing. For example, 10 succeeded and 0 failed means no message,
        // while 8 succeeded and 2 failed sends one.
        if (failLogCnt > 0) {
            String messContent = buildMessageContent(schemaSum, exceOperInfo);
            //创建消息实体
            MessageInfo waitingMessage =  buildMessage(schemaSum, messContent, exceOperInfo.getSumLogId());
            //发送消息
            try {
                long sendMsgId = MessageCenterServiceHelper.sendMessage(waitingMessage);
                logger.info(String.format("successToSendMessagePlanExecutionSummarySendTask: %s, messageID: %s", SerializationUtils.toJsonString(waitingMessage), sendMsgId));
            }catch (Exception e){
                // Only the message JSON is logged here, so callers cannot tell a send that
                // succeeded from one that failed.
                logger.error("FailedSendMessagePlanExecutionSummarySendTask: "+SerializationUtils.toJsonString(waitingMessage));
            }
        }
    }

    /**
     * Unlike the summary path, there is no failure count check, so a message is sent whenever a
     * receiver is set.
     */
    public static void sendScheduleTaskErrorMessage(DynamicObject sche,DynamicObject taskLog) {

        DynamicObject receiver = sche.getDynamicObject("inforeceiver");
        if(null == receiver){
            logger.info("info receiver is empty");
            return;
        }
        // The placeholders are the schedule number, the schedule name, the task name and the log's
        // execution details, in that order.
        String messContent = String.format(ResManager.loadKDString("%1$s %2$s：【%3$s】任务执行异常，执行详情：%4$s", "MessageService_4", "bos-ext-tmc"),
                sche.getString("number"),
                sche.getString("name"),
                taskLog.getString("taskname"),
                taskLog.getString("executedetails"));

        //创建消息实体
        MessageInfo waitingMessage =  buildTaskMessage(sche, messContent, sche.getPkValue().toString());
        //发送消息
        try {
            long sendMsgId = MessageCenterServiceHelper.sendMessage(waitingMessage);
            logger.info(String.format("successToSendMessagePlanExecutionSummarySendTask: %s, messageID: %s", SerializationUtils.toJsonString(waitingMessage), sendMsgId));
        }catch (Exception e){
            logger.error("FailedSendMessagePlanExecutionSummarySendTask: "+SerializationUtils.toJsonString(waitingMessage));
        }
    }

    /**
     * 创建消息实体
     * @param schemaSum 调度方案数据
     * @param messContent 消息内容
     * @param sumLogId 头表id
     * @return 消息实体
     */
    private static MessageInfo buildMessage(DynamicObject schemaSum, String messContent, Long sumLogId) {

        // This is read again, not passed in; callers have already returned when it is null, so
        // getLong below cannot hit a null receiver.
        DynamicObject receiver = schemaSum.getDynamicObject("inforeceiver");
        MessageInfo message = new MessageInfo();
        //单据key值用id
        Long schemaId = schemaSum.getLong("id");
        message.setTitle(String.format(ResManager.loadKDString("资金任务调度方案%s执行异常通知", "MessageService_1", "bos-ext-tmc"), schemaSum.getString("number")));
        message.setContent(messContent);
        message.setTag(ResManager.loadKDString("资金任务调度方案", "MessageService_2", "bos-ext-tmc"));
        // The message has exactly one recipient, the receiver's id.
        message.setUserIds(Collections.singletonList(receiver.getLong("id")));
        message.setType("warning");
        message.setEntityNumber("fcs_schedule_log");
        message.setOperation("modify");
        // The business data id is the schedule id, while the link carries the summary log id; the
        // two refer to different records.
        message.setBizDataId(schemaId);

        String clientUrl = UrlService.getDomainContextUrl();
        // Example: domain +
        // "/index.html?formId=fcs_schedule_log&type=list&list_formId=bos_list&sumlogid=42". A null
        // sumLogId is formatted as the text "null".
        String contentUrl = clientUrl + String.format("/index.html?formId=%s&type=list&list_formId=bos_list&sumlogid=%s", "fcs_schedule_log", sumLogId);
        message.setContentUrl(contentUrl);
        // Delivery uses only the message-center channel.
        message.setNotifyType(MessageChannels.MC.getNumber());
        return message;
    }

    /**
     * 创建消息实体
     * @param schemaSum 调度方案数据
     * @param content 消息内容
     * @param redirectId 调度方案单据id
     * @return 消息实体
     */
    private static MessageInfo buildTaskMessage(DynamicObject schemaSum, String content, String redirectId) {

        DynamicObject receiver = schemaSum.getDynamicObject("inforeceiver");
        MessageInfo message = new MessageInfo();
        //单据key值用id
        Long schemaId = schemaSum.getLong("id");
        message.setTitle(String.format(ResManager.loadKDString("资金任务调度方案%s执行异常通知", "MessageService_1", "bos-ext-tmc"), schemaSum.getString("number")));
        message.setContent(content);
        message.setTag(ResManager.loadKDString("资金任务调度方案", "MessageService_2", "bos-ext-tmc"));
        message.setUserIds(Collections.singletonList(receiver.getLong("id")));
        message.setType("warning");
        // This differs from buildMessage only in the target form and the id placed in the link.
        message.setEntityNumber("fcs_schedule_proposal");
        message.setOperation("modify");
        message.setBizDataId(schemaId);

        String clientUrl = UrlService.getDomainContextUrl();
        // The redirect id is put into the same "sumlogid" parameter even though it holds a
        // schedule id here.
        String contentUrl = clientUrl + String.format("/index.html?formId=%s&type=list&list_formId=bos_list&sumlogid=%s", "fcs_schedule_proposal", redirectId);
        message.setContentUrl(contentUrl);
        message.setNotifyType(MessageChannels.MC.getNumber());
        return message;
    }

    /**
     * 创建通知内容
     * @param schemaSum 调度方案数据
     * @param exceOperInfo 操作执行信息
     * @return 通知内容
     */
    private static String buildMessageContent(DynamicObject schemaSum, ScheduleExceOperInfo exceOperInfo) {

        // Positional placeholders keep each argument tied to its slot, even if a translation
        // reorders them.
        return String.format(ResManager.loadKDString("%1$s %2$s：【%3$s】任务执行异常。执行详情：本任务执行成功【%4$s】条数据，异常【%5$s】条数据。", "MessageService_3", "bos-ext-tmc"),
                schemaSum.getString("number"),
                schemaSum.getString("name"),
                exceOperInfo.getOperName(),
                exceOperInfo.getOperRTSC(),
                exceOperInfo.getOperRTFC());
    }
}
