/*
 * Declares the fixed set of background task types for finance modules and the thread pool settings
 * of each: a string key, a priority level, a task queue capacity, a thread cap and an
 * ExtThreadStrategy. Each constant stores its TaskPriority as a plain int level. build turns a
 * constant into the unified thread pool's own TaskType, mapping that level back through
 * Priority.getByLevel and limiting by thread number. Only getName is public; the other getters and
 * build are package-private, so code in this package can read every setting while code elsewhere
 * sees only the key.
 */
package kd.bos.ext.fi.thread;

import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

/**
 * Constant arguments are, in order: key, priority, queue capacity, thread cap and an optional
 * strategy. Queue capacity comes before thread cap here, so FA_DEPRE_SPLIT's 100000,3 means a
 * queue of 100000 tasks and 3 threads. Nothing here checks that keys are distinct, so a new entry
 * needs a key of its own.
 */
public enum TaskType {
    /**
     * 正式仓折旧拆分-任务类型
     */
    FA_DEPRE_SPLIT("fi.fa.depreSplit", TaskPriority.second,100000,3, ExtThreadStrategy.BLOCKED),

    /**
     * 正式仓折旧单日折旧-任务类型
     */
    FA_DAILY_DEPRE("fi.fa.dailyDepre", TaskPriority.second,100000,3,ExtThreadStrategy.BLOCKED),

    /**
     * 正式仓卡片查询升级-任务类型
     */
    FA_QUERY_UPGRADE("fi.fa.queryUpgrade", TaskPriority.second,100000,3,ExtThreadStrategy.BLOCKED),

    /**
     * 正式仓折旧单编辑异步执行-任务类型
     */
    FA_DEPRE_EDIT("fi.fa.depreEdit", TaskPriority.second,100000,3,ExtThreadStrategy.BLOCKED),

    /**
     * 数据批量导出任务
     */
    FEA_EXPORT_TASK ("fi.fea.exportTask", TaskPriority.second,100000,10,ExtThreadStrategy.BLOCKED),

    /**
     * 数据批量导出任务 明细
     */
    FEA_EXPORT_TASK_DETAIL ("fi.fea.exportTaskDetail", TaskPriority.second,100000,10,ExtThreadStrategy.BLOCKED),
    /**
     * 数据归档-任务类型
     */
    AEF_ARCHIVE_TASK ("fi.aef.archiveTask", TaskPriority.third,5000,5,ExtThreadStrategy.BLOCKED),

    /**
     * 维护辅助资料/核算维度-使用异步执行批量添加会计科目
     */
    FIBD_ACCOUNT_BATCH_ADDING_ASSIST_ASYNC_TASK("fi.bd.batchAddingAssistBTN", TaskPriority.second, 500, 2, ExtThreadStrategy.BLOCKED),
    /**
     * 会计科目-分配-任务类型
     */
    FIBD_ACCOUNT_ASSIGN_ASYNC_TASK("fi.bd.account.assignBTN", TaskPriority.second, 500, 2),
    /**
     * 会计科目-取消分配-任务类型
     */
    FIBD_ACCOUNT_UNASSIGN_ASYNC_TASK("fi.bd.account.unassignBTN", TaskPriority.second, 500, 2),

    /**
     * 会计科目-版本控制还原版本 -任务类型
     */
    FIBD_ACCOUNT_REVERT_VERSION_REPLACE_ASYNC("fi.bd.account.revertVersionAsync", TaskPriority.third, 500, 2, ExtThreadStrategy.BLOCKED),

    /**
     * 会计科目-版本控制保存版本 -任务类型
     */
    FIBD_ACCOUNT_SAVE_VERSION_REPLACE_ASYNC("fi.bd.account.saveVersionAsync", TaskPriority.third, 500, 2, ExtThreadStrategy.BLOCKED),

    /**
     * 会计科目-查看接入系统与科目产品等没有共用表的情况-任务类型
     */

    FIBD_ACCOUNT_ASSIST_VERSION_CONTROL_CHECK_ASYNC("fi.bd.accountCheckByTableBTN", TaskPriority.fifth, 500, 2),

    /**
     * 会计科目体系批量增加辅助
     */
    FIBD_ACCOUNT_ADDING_ASSIST_TASK ("fi.bd.accountAddingAssistTask", TaskPriority.third, 10000, 3,ExtThreadStrategy.BLOCKED),

    /**
     * 会计科目体系-升级后使用：异步执行批量修复
     */
    FIBD_ACCOUNT_ASYNC_REPAIR_ALL_TASK("fi.bd.account.repairAll", TaskPriority.fifth, 500, 1),
    /**
     * 会计科目体系-清缓存：
     */
    FIBD_ACCOUNT_ASYNC_CLEAN_CACHE_TASK("fi.bd.account.cleanCache", TaskPriority.fifth, 500, 1),

    /**
     * 会计科目辅助资料检查订阅通知 -任务类型
     */
    FIBD_ACCOUNT_ASST_CHECK_SUBSCRIBE_TASK("fi.bd.asstCheckSubscribeTask", TaskPriority.fifth, 10000, 2),


    /**
     * 正式仓科目分配-任务类型
     */
    FIBD_ACCOUNT_ASSIGN_TASK("fi.bd.account.assignTask", TaskPriority.second,10000,4,ExtThreadStrategy.BLOCKED),

    /**
     * 正式仓科目取消分配-任务类型
     */
    FIBD_ACCOUNT_UNASSIGN_TASK("fi.bd.account.unassignTask", TaskPriority.second,10000,4,ExtThreadStrategy.BLOCKED),

    /**
     * 科目表版本控制-任务类型
     */
    FIBD_ACCT_TABLE_VERSION_ENABLE_TASK("fi.bd.account.accountTableVersionEnableTask", TaskPriority.second,10000,2,ExtThreadStrategy.BLOCKED),

    /**
     * 核算项目归属管理员同步引入-任务类型
     */
    FIBD_CHECK_ITEM_EXECUTOR_TASK("fi.bd.checkItemExecutorTask", TaskPriority.second,10000,3,ExtThreadStrategy.BLOCKED),

    /**
     * 影像生凭生成凭证任务类型
     */
    AI_BUILD_VOUCHER("fi.ai.buildVoucher",TaskPriority.first,10000,8,ExtThreadStrategy.BLOCKED),
    /**
     * 主数据获取与校验
     */
    FAH_MASTER_DATA_VALIDATE("fi.ai.fah.masterDataValidate", TaskPriority.second,1000,8,ExtThreadStrategy.BLOCKED),

    /**
     * No doc comment; the thread cap of 1 is passed to the pool unchanged by build, and the queue
     * still holds up to 10000 tasks.
     */
    FAH_TASK_STATUS("fi.ai.fah.taskStatus", TaskPriority.second,10000,1,ExtThreadStrategy.BLOCKED),

    /**
     * 费用影像商家导入值域
     */
    FAH_ASYNC_TASK_VALMAP_IMPORT("fi.ai.fah.asyncTaskValmapImport", TaskPriority.second,1000,4,ExtThreadStrategy.BLOCKED),

    /**
     * 总账-期末初始化-科目余额表初始化相关
     */
    GL_ACCOUNT_CURRENT_END_INIT("fi.gl.endInitCurrent", TaskPriority.second,50,2,ExtThreadStrategy.BLOCKED),
    /**
     * The detail entry gets a larger queue (500 against 50) and more threads (4 against 2) than
     * GL_ACCOUNT_CURRENT_END_INIT above it.
     */
    GL_ACCOUNT_CURRENT_END_INIT_DETAIL("fi.gl.endInitCurrentDetail", TaskPriority.second,500,4,ExtThreadStrategy.BLOCKED),
    /**
     * 接入系统数据拉取
     */
    ICT_SYNDATA_PUCLLDATA("fi.ict.syndata.pulldate",TaskPriority.second,100,3,ExtThreadStrategy.BLOCKED),
    /**
     * 节税评估重新计算
     */
    FATVS_BENEFIT_ESTI_RECAL("fi.fatvs.recalculate",TaskPriority.second,500,2),
    /**
     * 评估技能升级科大讯飞：调用科大讯飞
     */
    FATVS_REQUEST_IFLYTEK("fi.fatvs.requestIFlyTek",TaskPriority.third,5000,2),

    /**
     * 保存科大讯飞回调结果
     */
    FATVS_IFLYTEK_CALLBACK_SAVE("fi.fatvs.saveIFlyTekCallback",TaskPriority.second,5000,2),


    /**
     * 自动更新技能告警状态:重新计算技能close
     */
    FATVS_UPDATE_SKILL_WARN("fi.fatvs.updateSkillWarn",TaskPriority.second,500,2),

    /**
     * 同步其他组织
     */
    SSC_SYNC_OTHER_GROUP("ssc.task.syncOtherGroup",TaskPriority.second,500,2),

    /**
     * 单据短时处理服务
     */
    FBD_SHOR_TIME_TASK("tmc.fbd.ShortTimeTask",TaskPriority.second,500,4),

    /**
     * 单据长时处理服务
     */
    FBD_LONG_TIME_TASK("tmc.fbd.LongTimeTask",TaskPriority.second,500,4),

    /**
     * 资金异动插入到订阅日志
     */
    FBD_ADD_SUBSCRIBE_LOG("tmc.fbd.AddSubscribeLog",TaskPriority.third,200,2),

    /**
     * 资金异动当日数据插入到历史表
     */
    FBD_COPY_DATA_TO_HISTORY("tmc.fbd.CopyDataToHistory",TaskPriority.third,200,2),

    /**
     * 归档服务
     */
    FCS_ARCHIVE_SERVICE("tmc.fcs.ArchiveService",TaskPriority.second,1000,5,ExtThreadStrategy.BLOCKED),

    /**
     * 资金列表批量暂存
     */
    FBP_SAVE_FOR_THREAD("tmc.fbp.SaveForThread",TaskPriority.first,1000,3,ExtThreadStrategy.BLOCKED),

    /**
     * 作业平台，EBEP调用
     */
    FBP_EBSERVICE_BATCH_EXECUTOR("tmc.fbp.EBServiceBatchExecutor",TaskPriority.first,200,3,ExtThreadStrategy.BLOCKED),

    /**
     * 现金盘点差异分录拆分
     */
    CAS_SPLIT_TASK("fi.cas.SplitTask",TaskPriority.second,1000,5),

    /**
     * 跨云团队 内部协同 工作项异步长链接
     */
    FAF_WORK_TASK("macc.faf.workTask",TaskPriority.second,100000,8,ExtThreadStrategy.BLOCKED),
    /**
     * 跨云团队 内部协同 辅助类异步调用 与其他服务交互 如流程
     */
    FAF_HELPER_TASK("macc.faf.helperTask",TaskPriority.third,200,8,ExtThreadStrategy.BLOCKED),

    /**
     * 跨云团队 大财务和bip协同 工作项异步长链接
     */
    PA_WORK_TASK("macc.pa.workTask",TaskPriority.second,1000,8,ExtThreadStrategy.BLOCKED),
    /**
     * 跨云团队 大财务和bip协同 辅助类异步调用 与其他服务交互 如流程
     */
    PA_HELPER_TASK("macc.pa.helperTask",TaskPriority.third,200,8,ExtThreadStrategy.BLOCKED),

    /**
     * 跨云数据 数据同步 工作项异步长链接
     */
    FSA_WORK_TASK("data.fsa.workTask",TaskPriority.second,100000,8,ExtThreadStrategy.BLOCKED),
    /**
     * 跨云数据 数据同步 辅助类异步调用 与其他服务交互 如流程
     */
    FSA_HELPER_TASK("data.fsa.helperTask",TaskPriority.third,200,8,ExtThreadStrategy.BLOCKED),


    /**
     * 智能预算 ai_task 任务
     */
    IDI_AI_TASK("data.idi.aiTask",TaskPriority.second,200,8,ExtThreadStrategy.BLOCKED),
    /**
     * 智能预算 courier_task 任务
     */
    IDI_COURIER_TASK("data.idi.courierTask",TaskPriority.second,200,8,ExtThreadStrategy.BLOCKED),
    /**
     * 智能预算 decision_task 任务
     */
    IDI_DECISION_TASK("data.idi.decisionTask",TaskPriority.second,10000,8,ExtThreadStrategy.BLOCKED),

    /**
     * 差旅报销 work_task 任务
     */
    ER_WORK_TASK("fi.er.work",TaskPriority.first,10000,5,ExtThreadStrategy.BLOCKED),
    /**
     * 查询发票 invoice_task 任务
     */
    ER_INVOICE_TASK("fi.er.invoicetask",TaskPriority.first,10000,8,ExtThreadStrategy.BLOCKED),
    /**
     * 查询行程 trip_task 任务
     */
    ER_TRIP_TASK("fi.er.triptask",TaskPriority.second,10000,5,ExtThreadStrategy.BLOCKED),
    /**
     * 查询查验 trip_task 任务
     */
    ER_TRIP_CHECKING_TASK("fi.er.tripcheckingtask",TaskPriority.second,10000,8,ExtThreadStrategy.BLOCKED),
    /**
     * 差旅报销差异分析 查询
     */
    ER_REPORT_QUERY("fi.er.reportQuery",TaskPriority.third,1000,8,ExtThreadStrategy.BLOCKED),

    /**
     * 差旅报销低频率任务相关
     */
    ER_LOWFREQUENCYTASK_TASK("fi.er.lowFrequency",TaskPriority.third,10000,8,ExtThreadStrategy.BLOCKED),

    /**
     * 差旅报销日志记录 task
     */
    ER_LOG_TASK("fi.er.logtask",TaskPriority.fifth,10000,5,ExtThreadStrategy.DEFAULT),

    /**
     * 总账-重算余额
     */
    GL_BALANCE_CALCULATED("fi.gl.calculate_balance", TaskPriority.second,10000,6,ExtThreadStrategy.BLOCKED),

    /**
     * 总账-重算过账记录
     */
    GL_ACCT_CALCULATED("fi.gl.calculate_acct",TaskPriority.second,10000,5,ExtThreadStrategy.BLOCKED),

    /**
     * 总账-公用异步任务
     */
    GL_COMMON_ASYNC_TASK("fi.gl.common_async",TaskPriority.second,10000,6,ExtThreadStrategy.BLOCKED),

    /**
     * 总账报表异步任务
     */
    GL_PAGE_ASYNC_TASK("fi.gl.page_async",TaskPriority.second,10000,4,ExtThreadStrategy.BLOCKED),

    /**
     * 总账-并行计算
     */
    GL_PARELLEL_COMPUTE("fi.gl.paralleling_compute",TaskPriority.second,10000,8,ExtThreadStrategy.BLOCKED),
    /**
     * Producer and consumer are separate types, so each gets its own thread cap of 2 and its own
     * queue of 10000. With no strategy given, the four-argument constructor makes them BLOCKED.
     */
    GL_CHECK_VOUCHER_PRODUCER("fi.gl.checkVoucher.producer",TaskPriority.fifth,10000,2),
    /**
     * The key adds a .main suffix, which keeps it apart from the key of
     * GL_QUERY_AC_ACCT_BALANCE_ASYN further down.
     */
    GL_CHECK_VOUCHER_CONSUMER("fi.gl.checkVoucher.consumer.main",TaskPriority.fifth,10000,2),

    /**
     * 总账：期末生成凭证
     */
    GL_CREATE_VOUCHER_ASYN("fi.gl.endingProcess.createVoucher",TaskPriority.second,10000,4,ExtThreadStrategy.BLOCKED),

    /**
     * This is another producer/consumer pair at fifth priority with two threads each. It falls
     * back to BLOCKED because no strategy is passed.
     */
    GL_UPDATE_ENTRY_REDUNDANT_PRODUCER("fi.gl.updateEntryRedundant.producer",TaskPriority.fifth,10000,2),
    /**
     * The consumer has the same settings as its producer, so neither side can take more pool
     * threads than the other.
     */
    GL_UPDATE_ENTRY_REDUNDANT_CONSUMER("fi.gl.updateEntryRedundant.consumer",TaskPriority.fifth,10000,2),

    /**
     * The key "fi.gl.checkVoucher.consumer" does not follow the constant's name and differs from
     * GL_CHECK_VOUCHER_CONSUMER's key only by the .main suffix. The two stay separate entries
     * because the strings are not equal.
     */
    GL_QUERY_AC_ACCT_BALANCE_ASYN("fi.gl.checkVoucher.consumer",TaskPriority.second,10000,2,ExtThreadStrategy.BLOCKED),
    /**
     * 总账-总账报表全部导出
     */
    GL_REPORT_EXPORT_ALL_BACKGROUND_MONITOR("fi.gl.report_export_all_background_monitor",TaskPriority.fourth,10000,4,ExtThreadStrategy.BLOCKED),
    /**
     * 总账-明细账报表全部导出
     */
    GL_SUBSIDIARY_REPORT_EXPORT_ALL_BACKGROUND_MONITOR("fi.gl.subsidiary.report_export_all_background_monitor",TaskPriority.fourth,10000,4,ExtThreadStrategy.BLOCKED),
    /**
     * 总账-其他任务
     */
    GL_JOB_EXECUTOR_BACKGROUND_MONITOR("fi.gl.job_executor_background_monitor",TaskPriority.fourth,10000,2,ExtThreadStrategy.BLOCKED),

    /**
     * 总账异步：期初&期末初始化 或 账套拆分
     */
    GL_RECIPROCAL_INIT_END_INIT_SERVICE("fi.gl.reciprocalInitEndInitService",TaskPriority.second,10000,4,ExtThreadStrategy.BLOCKED),

    /**
     * 基础模块账扣预占反审核逻辑异步回写未审核单据占用金额 task
     */
    GL_ACCOUNT_REF_UNTRANS_BAL("fi.gl.accountref.untransBal",TaskPriority.first,5000,3,ExtThreadStrategy.BLOCKED),

    /**
     * 期初未完成和 期初查询 期初未完成滞纳金跑批
     */
    GL_FUTURE_VCH_BATCH_UPDATE("fi.gl.futurevoucher.batchupdate",TaskPriority.third,5000,3,ExtThreadStrategy.BLOCKED),

    /**
     * 消息发送服务异步任务
     */
    GL_NOTICE_SEND_EXECUTOR("fi.gl.notice.sendExecutore",TaskPriority.third,5000,2,ExtThreadStrategy.BLOCKED),

    /**
     * 核销模拟试算异步任务
     */
    GL_ACCCURRENT_SIMULATE_WRITEOFF("fi.gl.accCurrent.simulateWriteOff",TaskPriority.first,5000,3,ExtThreadStrategy.BLOCKED),
    /**
     * 计税中心 结果报告处理相关
     */
    GL_TAX_REPORT_DATA_HANDLER("fi.gl.tax.reportDataHandler",TaskPriority.first,5000,3,ExtThreadStrategy.BLOCKED),

    /**
     * 批处理平台 生产者消费者异步执行相关
     */
    GL_BATCH_PROCESS_PRODUCER_CONSUMER("fi.gl.batchProcess.producerConsumer",TaskPriority.second,5000,4,ExtThreadStrategy.BLOCKED),

    /**
     * 科目余额表 - 科目余额表余额collectBal 线程数
     */
    GL_BALANCE_SHEET_COLLECT_BAL("fi.gl.balanceSheet.collectBal",TaskPriority.first,5000,3,ExtThreadStrategy.BLOCKED),

    /**
     * 会计指标 - 预算指标值 - 沙盘计算FinancialMainIndexCollector 线程数
     */
    GL_FINANCIAL_MAIN_INDEX_COLLECTOR("fi.gl.financialMainIndex.collector",TaskPriority.first,5000,3,ExtThreadStrategy.BLOCKED),

    /**
     * 利润表 - 利润表余额collectBal 线程数
     */
    GL_INCOME_COLLECT_BAL("fi.gl.income.collector",TaskPriority.first,5000,3,ExtThreadStrategy.BLOCKED),
    /**
     * 自定义分析表 - FdaTaskExecutor 线程数
     */
    GL_FDA_TASK_EXECUTOR("fi.gl.fda.taskExecutor",TaskPriority.first,5000,3,ExtThreadStrategy.BLOCKED),

    /**
     * 期初检查点异步任务
     */
    GL_CHECK_POINT_SAVE_VOUCHER("fi.gl.checkPoint.saveVoucher",TaskPriority.third,5000,3,ExtThreadStrategy.BLOCKED),
    /**
     * 期初检查点异步任务-保存间断编号
     */
    GL_CHECK_POINT_SAVE_INTERMIT_NO("fi.gl.checkPoint.saveIntermitNo",TaskPriority.third,5000,3,ExtThreadStrategy.BLOCKED),

    /**
     * 结账初始化 -对账反馈生成分录后更新核算维度余额表
     */
    GL_CLOSE_INIT_UPDATE_BAL("fi.gl.closeInit.updateBal",TaskPriority.first,5000,3,ExtThreadStrategy.BLOCKED),

    /**
     * 往来核销不平跳录
     */
    GL_RECIPROCAL_WRITE_OFF("fi.gl.reciprocal.writeOff",TaskPriority.first,5000,2,ExtThreadStrategy.BLOCKED),

    /**
     * 凭证统计 - 从科目余额或者核算维度余额获取数据
     */
    GL_VOUCHER_SUMMARY_ASYNC_CAL_DATA("fi.gl.voucherSummary.asyncCalData",TaskPriority.third,5000,1,ExtThreadStrategy.BLOCKED),

    /**
     * 现金流量查询任务
     */
    GL_CASH_FLOW_QUERY_DATA("fi.gl.cashFlow.queryData",TaskPriority.first,5000,3,ExtThreadStrategy.BLOCKED),
    /**
     * 科目余额表查询任务
     */
    GL_ACCOUNT_BALANCE_QUERY_DATA("fi.gl.accountBalance.queryData",TaskPriority.first,5000,3,ExtThreadStrategy.BLOCKED),

    /**
     * The three FRM entries run at first priority with a queue of 100000. This one has 4 threads,
     * while the next two have 3.
     */
    FRM_PLAN_ENTRY_TASK("fi.frm.planEntry",TaskPriority.first,100000,4,ExtThreadStrategy.BLOCKED),

    /**
     * The settings match FRM_DETAIL_TASK, but the two are separate keys and so are separate task
     * types.
     */
    FRM_SUMMARY_BIZ("fi.frm.summaryBiz",TaskPriority.first,100000,3,ExtThreadStrategy.BLOCKED),

    /**
     * This entry ends the FRM group, with 3 threads and a queue of 100000 under BLOCKED.
     */
    FRM_DETAIL_TASK("fi.frm.detail",TaskPriority.first,100000,3,ExtThreadStrategy.BLOCKED),

    /**
     * 订阅总账结账变化mq消息消费任务
     */
    FI_GL_CLOSE_PERIOD_MESSAGE_CONSUMER("fi.gl.closeperiod.mq.consumer",TaskPriority.first,5000,2,ExtThreadStrategy.BLOCKED),
    /**
     * 维护辅助资料/核算维度-现金分类-批量增加辅助
     */
    FIBD_CASHFLOWITEM_ADDING_ASSIST_TASK("fi.bd.cashflowAddingAssistTask", TaskPriority.third, 10000, 3, ExtThreadStrategy.BLOCKED),
    /**
     * 判断n天前（都在线程池里异步处理）
     */
    BD_BIZHAPPENUTILS_ISEXISTWRAP("kd.fi.bd.util.BizHappenUtils.isExistWrap", TaskPriority.first, 5000, 4, ExtThreadStrategy.BLOCKED),
    /**
     * 会计科目体系-健康检查-任务类型
     */
    FIBD_ACCOUNT_HEALTH_CHECK_TASK("fi.bd.accounthealth.check", TaskPriority.second, 5000, 3, ExtThreadStrategy.BLOCKED),
    /**
     * 往来核销跑账龄,账龄分析，析借，变清，账龄倒挂跑批，平手，账扣
     */
    GL_RECIPROCAL_AGINGSERVICE("fi.gl.reciprocal.AgingService",TaskPriority.second,4,4,ExtThreadStrategy.BLOCKED);

    /**
     * The key passed to the pool. It is also the only setting that code outside this package can
     * read, through getName.
     */
    private final String name;
    /**
     * Holds the int level taken from TaskPriority.getPriority at construction, not the
     * TaskPriority itself. build turns it back into a pool Priority.
     */
    private final int priority;
    /**
     * The capacity of the pool queue for this type, which build passes as its last argument.
     */
    private final int taskQueueMaxSize;
    /**
     * The thread cap, which build passes together with ThreadLimitedModel.NUMBER. For example,
     * GL_PARELLEL_COMPUTE passes 8.
     */
    private final int maxThreadNum;
    /**
     * ER_LOG_TASK is the only entry with DEFAULT; every other entry ends up BLOCKED, either
     * explicitly or through the four-argument constructor. build does not read this field, so it
     * reaches callers only through getExtStrategy.
     */
    private final ExtThreadStrategy extStrategy;

    /**
     * This constructor is for entries that give no strategy, such as
     * FIBD_ACCOUNT_ASSIGN_ASYNC_TASK.
     */
    TaskType(String name,TaskPriority priority, int taskQueueMaxSize, int maxThreadNum) {
        // It delegates to the full constructor so that all fields are set in one place, with
        // BLOCKED as the strategy.
        this(name,priority,taskQueueMaxSize,maxThreadNum,ExtThreadStrategy.BLOCKED);
    }

    /**
     * The full constructor. It copies the settings as given and does not check ranges, so a queue
     * or thread count of zero would reach the pool unchanged.
     */
    TaskType(String name, TaskPriority priority, int taskQueueMaxSize, int maxThreadNum, ExtThreadStrategy extStrategy) {
        this.name = name;
        // It converts the priority to its int level right away, so the TaskPriority object is not
        // kept.
        this.priority =  priority.getPriority();
        this.taskQueueMaxSize = taskQueueMaxSize;
        this.maxThreadNum = maxThreadNum;
        this.extStrategy = extStrategy;
    }

    /**
     * This is the one public accessor. build also reads the key through it.
     */
    public String getName() {
        return name;
    }

    /**
     * It returns the stored level, not a TaskPriority or a pool Priority.
     */
    int getPriority() {
        return priority;
    }

    /**
     * It returns the queue capacity. build passes this value as its last argument, after the
     * thread cap.
     */
    int getTaskQueueMaxSize() {
        return taskQueueMaxSize;
    }

    /**
     * It returns the thread cap, which build passes as the fourth argument.
     */
    int getMaxThreadNum() {
        return maxThreadNum;
    }

    /**
     * This is the only way to reach the strategy, because build leaves it out.
     */
    ExtThreadStrategy getExtStrategy() {
        return extStrategy;
    }

    /**
     * Each call creates a new pool TaskType, so two calls on the same constant give two separate
     * objects with equal settings.
     */
    kd.bos.unifiedthreadpool.tasktype.TaskType build(){
        // The argument order is key, Priority, limiting model, thread cap, then queue capacity,
        // which reverses the order this enum's constructor uses. For GL_ACCOUNT_CURRENT_END_INIT,
        // the call passes 2 threads and then a queue of 50.
        return new kd.bos.unifiedthreadpool.tasktype.TaskType(getName(), Priority.getByLevel(getPriority()), ThreadLimitedModel.NUMBER,getMaxThreadNum(),getTaskQueueMaxSize());
    }
}
