/*
 * Builds and sends the notification that follows one run of an intelligent accounting scheme.
 * sendIntellShemaExecMessage loads the scheme's recipients, channels and conditions, then reads
 * the operation summary rows for the run and the detail rows linked to them. From the conditions
 * and status counts it decides whether to notify, then composes a success text from the summaries
 * or a failure text from the failed details. The text, recipients and channels go into one alarm
 * MessageInfo sent through the message center, and the outcome is only logged.
 */
package kd.fi.iep.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.util.LogORMHelper;

public class MessageService {

	private final static Log logger = LogFactory.getLog("MessageService");

	public static void sendIntellShemaExecMessage(Long intelschemaId, Long sumLogId) {
		QFilter fintelschemaidFilter = new QFilter("id", "=", intelschemaId);
		// Only the listed fields are loaded, so any other scheme property read below must be added
		// to this field list.
		DynamicObject schemaSum = BusinessDataServiceHelper.loadSingle("gl_intellexecschema", StringUtils.join(new String[]{"id,number,name,executor", "notificationtypes", "notificationusers","notificationconditions"}, ","), new QFilter[]{fintelschemaidFilter});

		// 接收消息用户
		DynamicObjectCollection receivers = schemaSum.getDynamicObjectCollection("notificationusers");
		String name = schemaSum.getString("name");
		String msgSendTypes = schemaSum.getString("notificationtypes");
		// Without at least one recipient and a non-empty channel setting, the method returns
		// before any log is queried.
		if (!receivers.isEmpty() && !StringUtils.isEmpty(msgSendTypes)) {

			long schemaId = schemaSum.getLong("id");

			// 智能核算组操作汇总表
			List<OperSumLog> operSumLogs = operSumLog(schemaId, sumLogId);
			// Detail rows are fetched only for the summary ids of this scheme and run, so the
			// counts and texts cover only this run's operations.
			List<Long> opersumlogids = operSumLogs.stream().map(OperSumLog::getId).collect(Collectors.toList());
			List<Intellexecdetaillog> intellexecdetaillogs = intellexecdetaillogs(opersumlogids,sumLogId);
			// 失败数量
			long failLogCnt = intellexecdetaillogs.stream().filter(s-> Objects.equals((s.execstatus),"3")).count();

			// 成功数量
			long finishedFiledLogCnt = intellexecdetaillogs.stream().filter(s-> Objects.equals(s.execstatus,"2")).count();
			String sendConditions = schemaSum.getString("notificationconditions");
			// The failure count comes from detail rows, while the all-success test inside the
			// check uses the summary rows.
			if (isNeedSendNotification(sendConditions, failLogCnt, operSumLogs)) {
				String schemaName = schemaSum.getLocaleString("name").getLocaleValue();
				// Each comma-separated code is matched against MessageChannels numbers, and
				// unknown codes are dropped. If none match, only a warning is logged, and the
				// message is still built and sent.
				String[] channelStrs = msgSendTypes.split(",");
				List<MessageChannels> effectiveChannels = new ArrayList<>();
				for (String channleItem : channelStrs) {
					Optional<MessageChannels> validatedChannel = channelNumberOf(channleItem);
					if (validatedChannel.isPresent()) {
						effectiveChannels.add(validatedChannel.get());
					}
				}
				if (effectiveChannels.isEmpty()) {
					logger.warn(String.format("for intell schema: %s[%s], No effective message channel available.", schemaName, schemaId));
				}

				// Recipient ids come from each notification user entry's fbasedataid_id, and the
				// scheme's executor is set as sender.
				List<Long> userIds = receivers.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
				MessageInfo waitingMessage = buildMessage(schemaId,
						buildMessageContent(operSumLogs, name, intellexecdetaillogs),
						userIds,
						effectiveChannels);
				waitingMessage.setSenderId(schemaSum.getLong("executor_id"));
		
				List<MessageInfo> waitingMessageList = Collections.singletonList(waitingMessage);
				try {
					// The result map's "success" and "description" are logged. Under "data", the
					// ids of delivered messages and each failed message with its reason are logged
					// one by one.
					Map<String, Object> sendMsgResult = MessageCenterServiceHelper.batchSendMessages(waitingMessageList);

					boolean success = (Boolean) sendMsgResult.get("success");
					String description = (String)sendMsgResult.get("description");
					logger.info(String.format("successToSendMessagePlanExecutionSummarySendTask: waitingMessageList.size: %s, success: %s, description: %s",
							waitingMessageList.size(),success, description));

					Map<String, Object> data = (Map<String, Object>)sendMsgResult.getOrDefault("data", new HashMap<>());
					if (!data.isEmpty()) {
						List<Long> successMsgIds = (List<Long>)data.getOrDefault("successMsgIds", new ArrayList<>());
						for(Long successMsgId: successMsgIds) {
							logger.info(String.format("successToSendMessagePlanExecutionSummarySendTask-success: %s, messageID: %s"
									, null, successMsgId));
						}

						Map<MessageInfo, String> failMsgs = (Map<MessageInfo, String>)data.getOrDefault("failMsgs", new HashMap<>());
						for (Map.Entry<MessageInfo, String> failMsg: failMsgs.entrySet()) {
							MessageInfo failMessageInfo = failMsg.getKey();
							String failDescription = failMsg.getValue();
							logger.info(String.format("successToSendMessagePlanExecutionSummarySendTask-fail: %s, messageID: %s, description: %s"
									, JSONUtils.toString(failMessageInfo), failMessageInfo.getId(), failDescription));
						}
					}
				} catch (Exception e) {
					// Any send error is caught and logged with the message as JSON, falling back
					// to the list's toString if serialisation throws. Nothing is rethrown to the
					// caller.
					try {
						logger.error("FailedSendMessagePlanExecutionSummarySendTask: " + JSONUtils.toString(waitingMessageList));
					} catch (IOException ex) {
						logger.error("Failed to parse message: " + waitingMessageList);
					}
				}
			}
		}
	}

	/**
	 * 获取成功失败详细日志
	 * @param opersumlogids
	 * @param sumLogId
	 * @return
	 */
	private static List<Intellexecdetaillog> intellexecdetaillogs(List<Long> opersumlogids,Long sumLogId){
		// A detail row must match both the run's summary log id and one of the given operation
		// summary ids.
		QFilter schemasumlogid=new QFilter("schemasumlogid","=",sumLogId);
		QFilter opersumlogid=new QFilter("opersumlogid","in",opersumlogids);
		DynamicObjectCollection intellexecdetaillog = LogORMHelper.query("iep_intellexecdetaillog","id,srcbillnumber,execdetail,execstatus,oper,bussiness",new QFilter[]{schemasumlogid,opersumlogid},1000, 0);

		// One map caches form names, keyed by form, and operation names, keyed by form plus
		// operation. Each distinct lookup therefore calls FormDesignDao once per call of this
		// method.
		Map<String,String> cache=new HashMap<>(4);
		return intellexecdetaillog.stream().map(s->{
			Intellexecdetaillog intellexecdetail=new Intellexecdetaillog();
			intellexecdetail.id=s.getLong("id");
			intellexecdetail.srcbillnumber=s.getString("srcbillnumber");
			// Shortening the reason with groupString lets rows whose reasons differ only before
			// the first colon share one group in the failure text.
			intellexecdetail.execdetail= groupString(s.getString("execdetail"));
			intellexecdetail.execstatus=s.getString("execstatus");
			intellexecdetail.oper=s.getString("oper");
			intellexecdetail.bussiness=s.getString("bussiness");
			intellexecdetail.bussinessName=cache.computeIfAbsent(intellexecdetail.bussiness,k-> FormDesignDao.getFormName(intellexecdetail.bussiness));
			intellexecdetail.opername=cache.computeIfAbsent(intellexecdetail.bussiness+intellexecdetail.oper,k-> FormDesignDao.getOperationNameWithVoucher(intellexecdetail.bussiness,intellexecdetail.oper));
			return intellexecdetail;
		}).collect(Collectors.toList());
	}

	/**
	 * Returns the text after the first colon, or the whole text when there is no colon or the
	 * colon is the last character; empty or null input becomes "unknow reason". For example,
	 * "E01:no period" gives "no period"; "abc" stays "abc" because indexOf returns -1 and
	 * substring(0) keeps everything; "abc:" stays "abc:".
	 */
	public static String groupString(String details) {
		String safeExecDetail = StringUtils.isEmpty(details) ? "unknow reason" : details;
		if (safeExecDetail.indexOf(":")==safeExecDetail.length()-1){
			return safeExecDetail;
		}
		return safeExecDetail.substring(safeExecDetail.indexOf(":") + 1);
	}

	/**
	 * 智能核算组操作汇总表
	 * @param fintelschemaid
	 * @param sumLogId
	 * @return
	 */
	private static List<OperSumLog> operSumLog(Long fintelschemaid, Long sumLogId) {
		// Summary rows are selected by scheme id and run together, and form and operation names
		// are resolved through the same kind of shared per-call cache as the detail rows.
		QFilter intelschemaidEqual = new QFilter("intelschemaid", "=", fintelschemaid);
		QFilter schemasumlogidEqual = new QFilter("schemasumlogid", "=", sumLogId);
		DynamicObjectCollection opersumlog = QueryServiceHelper.query("gl_intellopersumlog","id,execstatus,execdetail,oper,bussiness",new QFilter[]{intelschemaidEqual,schemasumlogidEqual});
		Map<String,String> cache=new HashMap<>(4);
		return opersumlog.stream().map(s->{
			OperSumLog operSumLog=new OperSumLog();
			operSumLog.setId(s.getLong("id"));
			operSumLog.setExecdetail(s.getString("execdetail"));
			operSumLog.setExecstatus(s.getString("execstatus"));
			operSumLog.setBussiness(s.getString("bussiness"));
			operSumLog.setBussinessName(cache.computeIfAbsent(operSumLog.bussiness, k-> FormDesignDao.getFormName(operSumLog.bussiness)));
			operSumLog.setOper(s.getString("oper"));
			operSumLog.setOpername(cache.computeIfAbsent(operSumLog.bussiness+operSumLog.oper,k-> FormDesignDao.getOperationNameWithVoucher(operSumLog.bussiness,operSumLog.oper)));
			return operSumLog;
		}).collect(Collectors.toList());
	}

	/**
	 * Picks the success text only when every summary row has status "2". An empty summary list
	 * also counts as all success and yields a success text with no operation names.
	 */
	private static String buildMessageContent(List<OperSumLog> operSumLogs, String name, List<Intellexecdetaillog> intellexecdetaillogs) {
		boolean allSuccess = isAllSuccess(operSumLogs);
		if(allSuccess){
			return buildSuccessMessageContent(name, operSumLogs);
		}else{
			return buildFailMessageContent(name,intellexecdetaillogs);
		}
	}

	/**
	 * Joins, with commas, the operation names of summary rows with status "2" into the localised
	 * template. For operations A and B the bracket holds "A,B".
	 */
	private static String buildSuccessMessageContent(String planName, List<OperSumLog> operSumLogs) {
		StringBuilder successMsg = new StringBuilder();
		successMsg.append(String.format(
				ResManager.loadKDString("智能方案【%1$s】的", "PlanExecutionSummarySendTask_4", "fi-iep-formplugin"), planName));
		String success = operSumLogs.stream().filter(s -> Objects.equals(s.getExecstatus(), ("2"))).map(s -> s.getOpername()).collect(Collectors.joining(","));
		successMsg.append(String.format(
				ResManager.loadKDString("【%1$s】任务执行成功。", "PlanExecutionSummarySendTask_6", "fi-iep-formplugin"), success));
		return successMsg.toString();
	}

	/**
	 * Keeps only detail rows with status "3" and groups them by operation name, then by shortened
	 * reason. Each reason group adds one clause with the first row's form name and all its bill
	 * numbers joined by a full-width comma. For example, two rows with one reason and bills 001
	 * and 002 give a single clause with 【001，002】. Group order in the text is not fixed, since
	 * groupingBy builds hash maps.
	 */
	private static String buildFailMessageContent(String name, List<Intellexecdetaillog> intellexecdetaillogs) {
		StringBuilder msgContent = new StringBuilder();

		msgContent.append(String.format(ResManager.loadResFormat("智能方案【%1$s】的", "PlanExecutionSummarySendTask_4"), name));
		//根据操作分组
		Map<String, List<Intellexecdetaillog>> groupByOper = intellexecdetaillogs.stream().filter(s-> Objects.equals(s.execstatus,"3")).collect(Collectors.groupingBy(Intellexecdetaillog::getOpername, Collectors.toList()));
		for (Map.Entry<String, List<Intellexecdetaillog>> entry : groupByOper.entrySet()) {
			String opername = entry.getKey();
			List<Intellexecdetaillog> value = entry.getValue();
			msgContent.append(String.format(ResManager.loadResFormat("【%1$s】任务执行失败,", "PlanExecutionSummarySendTask_5"), opername));
			//相同操作下的报错原因相同的分组
			Map<String, List<Intellexecdetaillog>> collect = value.stream().collect(
					Collectors.groupingBy(Intellexecdetaillog::getExecdetail, Collectors.toList()));

			for(Map.Entry<String,List<Intellexecdetaillog>> e:collect.entrySet()){
				String execdetail = e.getKey();
				List<Intellexecdetaillog> v = e.getValue();
				//某某资产卡片【单号1，单号2】因为【原因】执行失败
				String operFailReason = String.format(
						ResManager.loadResFormat("%1$s%2$s因为【%3$s】执行失败,",
								"PlanExecutionSummarySendTask_7"),
						v.get(0).bussinessName,'【'+v.stream().map(Intellexecdetaillog::getSrcbillnumber).collect(Collectors.joining("，"))+'】' ,execdetail);
				msgContent.append(operFailReason);
			}
		}
		// The closing request is appended even when no detail row has status "3".
		msgContent.append(ResManager.loadResFormat("请处理。", "PlanExecutionSummarySendTask_8"));
		return msgContent.toString();
	}

	/**
	 * Fills one alarm message tied to the scheme record, using the scheme id as business data id.
	 * The detail URL appends formId, pkId and a localised caption to the domain context URL.
	 */
	private static MessageInfo buildMessage(Long schemaId,
											String msgContent,
											List<Long> receiveUserIds,
											List<MessageChannels> sendChannels) {
		MessageInfo message = new MessageInfo();

		message.setTitle(ResManager.loadKDString("智能方案执行提醒", "PlanExecutionSummarySendTask_1", "fi-iep-formplugin"));
		message.setContent(msgContent);

		// An empty LocaleString is set as message tag, while the visible urgency label is set
		// through setTag.
		ILocaleString tag = new LocaleString();
		message.setMessageTag(tag);
		message.setTag(ResManager.loadKDString("紧急", "PlanExecutionSummarySendTask_2", "fi-iep-formplugin")); // 设置重要性
		message.setUserIds(receiveUserIds);
		
		// type为alarm
		message.setType("alarm");

		// 配置业务实体编码
		message.setEntityNumber("gl_intellexecschema");
		// 业务操作标识
		message.setOperation("modify");
		message.setBizDataId(schemaId);
		message.setPubaccNumber("flowassist");
		//获取域名
		String clientUrl = UrlService.getDomainContextUrl();
		String contentUrl = clientUrl
				+ String.format(
				"/index.html?formId=%s&type=base&&pkId=%s&caption=%s",
				"gl_intellexecschema", schemaId, ResManager.loadKDString("智能核算方案", "PlanExecutionSummarySendTask_3", "fi-iep-formplugin"));
		message.setContentUrl(contentUrl); // 消息详情的URL
		message.setNotifyType(StringUtils.join(sendChannels.toArray(new MessageChannels[sendChannels.size()]), ","));

		return message;
	}

	private static boolean isNeedSendNotification(String sendConditions,long failedCnt, long finishedCnt) {
		if (StringUtils.isEmpty(sendConditions)) {
			return false;
		}

		List<String> conditionList = Arrays.asList(sendConditions.split(","));
		if (failedCnt > 0 && conditionList.contains("fail")) {
			return true;
		}

		return conditionList.contains("success");
	}

	/**
	 *  gl_intellopersumlog执行状态-》1待执行，2，执行成功，3执行失败 4，正在执行
	 * @param sendConditions
	 * @param failedCnt
	 * @param operSumLogs
	 * @return
	 */
	private static boolean isNeedSendNotification(String sendConditions,long failedCnt, List<OperSumLog> operSumLogs) {
		// A blank condition setting never notifies.
		if (StringUtils.isEmpty(sendConditions)) {
			return false;
		}

		// "fail" notifies when any failed detail row exists, and "success" notifies only when
		// every summary row has status "2". With "fail,success", one failed row returns true at
		// once; with only "success", three summaries of which one is "4" return false.
		List<String> conditionList = Arrays.asList(sendConditions.split(","));
		if (failedCnt > 0 && conditionList.contains("fail")) {
			return true;
		}
		return conditionList.contains("success") && operSumLogs.stream().filter(s -> ("2".equals(s.getExecstatus()))).count() == operSumLogs.size();
	}

	private static boolean isAllSuccess(List<OperSumLog> operSumLogs) {
		return operSumLogs.stream().filter(s -> ("2".equals(s.getExecstatus()))).count() == operSumLogs.size();
	}

	/**
	 * Linear search over all MessageChannels for an exact, case-sensitive number match.
	 */
	private static Optional<MessageChannels> channelNumberOf(final String number) {
		for (MessageChannels channel : MessageChannels.values()) {
			if (channel.getNumber().equals(number)) {
				return Optional.of(channel);
			}
		}
		return Optional.empty();
	}

	/**
	 * Holds one detail log row with its shortened reason and resolved form and operation names.
	 * The enclosing class reads its fields both directly and through the getters.
	 */
	private static class Intellexecdetaillog {
		private Long id;
		private String srcbillnumber;
		private String execdetail;
		private String execstatus;
		private String oper;
		private String opername;
		private String bussiness;
		private String bussinessName;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getSrcbillnumber() {
			return srcbillnumber;
		}

		public void setSrcbillnumber(String srcbillnumber) {
			this.srcbillnumber = srcbillnumber;
		}

		public String getExecdetail() {
			return execdetail;
		}

		public void setExecdetail(String execdetail) {
			this.execdetail = execdetail;
		}

		public String getExecstatus() {
			return execstatus;
		}

		public void setExecstatus(String execstatus) {
			this.execstatus = execstatus;
		}

		public String getOper() {
			return oper;
		}

		public void setOper(String oper) {
			this.oper = oper;
		}

		public String getBussiness() {
			return bussiness;
		}

		public void setBussiness(String bussiness) {
			this.bussiness = bussiness;
		}

		public String getBussinessName() {
			return bussinessName;
		}

		public void setBussinessName(String bussinessName) {
			this.bussinessName = bussinessName;
		}

		public String getOpername() {
			return opername;
		}

		public void setOpername(String opername) {
			this.opername = opername;
		}
	}

	/**
	 * Holds one operation summary row with its status, detail and resolved form and operation
	 * names.
	 */
	private static class OperSumLog{
		private Long id;
		private String execstatus;
		private String execdetail;
		private String oper;
		private String opername;
		private String bussiness;
		private String bussinessName;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getExecstatus() {
			return execstatus;
		}

		public void setExecstatus(String execstatus) {
			this.execstatus = execstatus;
		}

		public String getExecdetail() {
			return execdetail;
		}

		public void setExecdetail(String execdetail) {
			this.execdetail = execdetail;
		}

		public String getOper() {
			return oper;
		}

		public void setOper(String oper) {
			this.oper = oper;
		}

		public String getOpername() {
			return opername;
		}

		public void setOpername(String opername) {
			this.opername = opername;
		}

		public String getBussiness() {
			return bussiness;
		}

		public void setBussiness(String bussiness) {
			this.bussiness = bussiness;
		}

		public String getBussinessName() {
			return bussinessName;
		}

		public void setBussinessName(String bussinessName) {
			this.bussinessName = bussinessName;
		}
	}
}
