/*
 * Runs period-close check items for one organization, business application and period, and returns
 * one result per item. execute validates the parameters and resolves the period dates. It then
 * loads the item definitions from the fcm check-item microservice, submits every item as its own
 * ThreadService task and waits on each future with a configurable timeout. Standard items build
 * QFilters from entity metadata through buildFiltersForStandardCheckitem and pass when no matching
 * row exists; plugin items load a class implementing the platform or the SDK plugin interface and
 * let it decide. The collected results are written to fcm_checklog, and PLUGIN_CACHE is static
 * state shared by all tasks.
 */
package kd.bos.ext.fi.fcm;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.fcm.CheckExecutionResult.CheckResultWrapper;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.ext.fi.fcm.mservice.CheckItemQueryParam;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.core.InnerFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class ClosePeriodCheckExecutor {

    private static final Log LOG = LogFactory.getLog(ClosePeriodCheckExecutor.class);
    public static final String EXECUTOR_MSERVICE_CALLBACK_SERVICE = "CheckItemExecuteCallBackService";
    public static final String EXECUTOR_MSERVICE_CALLBACK_METHOD = "executeCheckItems";

    private static final String CHECK_ITEM_PROVIDER_APP = "fcm";
    private static final String APP_GL = "gl";
    private static final String CHECK_ITEM_SERVICE_NAME = "CheckItemMService";
    private static final String CURR_APP = "bos-ext-fi";
    private static final String CHECK_METHOD_STANDARD = "1";
    private static final String CHECK_METHOD_PLUGIN = "2";
    private static final Integer INT_FALSE = 0;
    private static final String PROP_ID = "id";
    private static final String ENTITY_NAME_APP = "bos_devportal_bizapp";

    private static final String FORM_ID_PERIOD = "bd_period";
    private static final String PERIOD_P_START_DATE = "begindate";
    private static final String PERIOD_P_END_DATE = "enddate";

    /**
     * Only these two method codes can be executed; execute rejects the whole batch, before
     * submitting anything, if any item carries another code.
     */
    private static final List<String> AVAILABLE_CHECK_METHODS = Arrays.asList(CHECK_METHOD_STANDARD, CHECK_METHOD_PLUGIN);
    private static final String RES_KEY_MISSING_PARAMETER = "ClosePeriodCheckExecutorOp_1";
    /**
     * Maps a plugin's qualified class name to a weakly held Class, so a class collected by the
     * garbage collector is looked up again through TypesContainer on its next run.
     */
    private static final Map<String, WeakReference<Class<?>>> PLUGIN_CACHE = new HashMap<>();

    // 多期间主业务实体项目
    private static final String MULTIPLE_PERIOD_GL_BALANCE = "gl_balance";

    /**
     * Builds the missing-parameter error for a given parameter name; execute uses it for the
     * application id and organization id checks.
     */
    private static Function<String, ErrorCode> MISS_PARAM_ERR_GEN = (paraName) -> new ErrorCode(RES_KEY_MISSING_PARAMETER, ResManager.loadKDString(String.format("参数:%s 没有进行初始设置，不能执行结账检查项", paraName), RES_KEY_MISSING_PARAMETER, CURR_APP));

    /**
     * Single shared executor; with the constructor private, this field is the only way to obtain
     * one.
     */
    public static ClosePeriodCheckExecutor instance = new ClosePeriodCheckExecutor();

    private ClosePeriodCheckExecutor() {}

    /**
     * Validation runs in a fixed order before any task starts: application id, organization id,
     * period, item list, method codes, then license. Each failure throws KDBizException, while an
     * empty item list returns an empty result without writing any log.
     */
    public CheckExecutionResult execute(CheckItemExecutionParam executionParam) {
        LOG.info(String.format("executing close period check with %s", executionParam));

        if (StringUtils.isEmpty(executionParam.getBizAppId())) {
            throw new KDBizException(MISS_PARAM_ERR_GEN.apply("bizAppCode"));
        }

        if (Objects.isNull(executionParam.getOrgId())) {
            throw new KDBizException(MISS_PARAM_ERR_GEN.apply("orgId"));
        }

        // When either date is missing, both are re-derived from the bd_period record, so a caller
        // giving only periodId, or one date plus periodId, gets both dates from the period.
        if (Objects.isNull(executionParam.getPeriodStartDate()) || Objects.isNull(executionParam.getPeriodEndDate())) {
            if (Objects.isNull(executionParam.getPeriodId())) {
                throw new KDBizException(ResManager.loadKDString("参数periodId或者periodStartDate/periodEndDate必须指定一项。", "ClosePeriodCheckExecutorOp_14", CURR_APP));
            } else {
                DynamicObject periodRecord = BusinessDataServiceHelper.loadSingle(executionParam.getPeriodId(), FORM_ID_PERIOD);
                // The flag passed to DateUtils.getDataFormat is true for the start date and false
                // for the end date.
                executionParam.setPeriodStartDate(DateUtils.getDataFormat(periodRecord.getDate(PERIOD_P_START_DATE), true));
                executionParam.setPeriodEndDate(DateUtils.getDataFormat(periodRecord.getDate(PERIOD_P_END_DATE), false));
            }
        }

        List<CheckItemDetail> checkItemDetails = null;
        // With no explicit ids, only effective items (isEffective true) configured for the
        // application, sub-application and organization are queried.
        if (CollectionUtils.isEmpty(executionParam.getCheckItemIds())) {
            checkItemDetails = queryCheckItemList(executionParam.getBizAppId(), executionParam.getSubBizAppCode(), executionParam.getOrgId(), true);
        } else {
            checkItemDetails = queryCheckItemByIds(executionParam.getCheckItemIds());
        }

        if (CollectionUtils.isEmpty(checkItemDetails)) {
            return new CheckExecutionResult(Collections.EMPTY_LIST);
        }

        if (checkItemDetails.stream().anyMatch(x -> !AVAILABLE_CHECK_METHODS.contains(x.getMethod()))) {
            throw new KDBizException(ResManager.loadKDString("无法识别的期末检查项类型", "ClosePeriodCheckExecutorOp_5", CURR_APP));
        }

        // The license is consulted only when at least one item is not system preset; the error
        // then lists the names of all such items joined by the localized separator.
        if (checkItemDetails.stream().anyMatch(item -> !item.getIsSysPreset()) && !checkLisenceIsRight()) {
            String selfDefinedItemNameJoin = checkItemDetails.stream().filter(item -> !item.getIsSysPreset()).map(CheckItemDetail::getName).collect(Collectors.joining(ResManager.loadKDString("，", "ClosePeriodCheckExecutorOp_20", "fi-bd-common")));
            throw new KDBizException(String.format(ResManager.loadKDString("存在未禁用的自定义检查项，请购买结账监控特性许可，或禁用以下检查项：%s", "ClosePeriodCheckExecutorOp_21", "fi-bd-common"), selfDefinedItemNameJoin));
        }

        // Shared by all standard-item tasks, which only read it; plugin tasks get their own
        // CheckContext because executeCheckPlugin writes the plugin's parameters into the context
        // it receives.
        CheckContext checkContext = new CheckContext(executionParam.getOrgId(), executionParam.getBizAppId(), executionParam.getSubBizAppCode(), executionParam.getPeriodId(), executionParam.getPeriodStartDate(), executionParam.getPeriodEndDate());

        try (TraceSpan span = Tracer.create("executeCheckItem", String.format("bizAppId: %s, subBizAppCode: %s, orgId: %s, periodId: %s, startDate: %s, endDate: %s", executionParam.getBizAppId(),
            executionParam.getSubBizAppCode(), executionParam.getOrgId(), executionParam.getPeriodId(), executionParam.getPeriodStartDate(), executionParam.getPeriodEndDate()))) {
            Map<CheckItemDetail, Future<CheckResultWrapper>> taskFutureMap = new HashMap<>(checkItemDetails.size());
            for (CheckItemDetail checkItem : checkItemDetails) {
                Callable<CheckResultWrapper> task = CHECK_METHOD_STANDARD.equals(checkItem.getMethod()) ? () -> executeStandardCheckItem(checkContext, checkItem)
                    : () -> executePluginCheckItem(new CheckContext(executionParam.getOrgId(), executionParam.getBizAppId(), executionParam.getSubBizAppCode(),
                        executionParam.getPeriodId(), executionParam.getPeriodStartDate(), executionParam.getPeriodEndDate()), checkItem);
                // Each task is wrapped by the tracer and submitted together with the current
                // RequestContext; all tasks are submitted before any result is awaited, so the
                // items can run concurrently.
                taskFutureMap.put(checkItem, ThreadService.submit(InnerFactory.getTracer().wrap(task), TaskType.FIBD_CHECK_ITEM_EXECUTOR_TASK, RequestContext.get()));
            }

            List<CheckResultWrapper> resultList = new ArrayList<>(checkItemDetails.size());
            // Results are collected in HashMap iteration order, which need not match the order of
            // checkItemDetails.
            for (Map.Entry<CheckItemDetail, Future<CheckResultWrapper>> entry : taskFutureMap.entrySet()) {
                CheckItemDetail checkItem = entry.getKey();
                Future<CheckResultWrapper> future = entry.getValue();
                CheckResultWrapper itemResult;
                try {
                    // Each get waits up to the timeout counted from when it is called, so with the
                    // default of 60 seconds a slow item is not charged for time already spent
                    // waiting on earlier futures.
                    itemResult = future.get(getCheckItemTimeOut(), TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                    String errMsg = null;
                    if (ex instanceof ExecutionException) {
                        errMsg = ResManager.loadKDString("检查项插件配置不正确，请联系开发人员处理。", "ClosePeriodCheckExecutorOp_6", "fi-bd-common");
                    } else if (ex instanceof TimeoutException) {
                        errMsg = ResManager.loadKDString("检查项执行超时，请重新执行。", "ClosePeriodCheckExecutorOp_12", "fi-bd-common");
                    } else {
                        errMsg = ResManager.loadKDString("检查项执行中断，请联系开发人员处理。", "ClosePeriodCheckExecutorOp_22", "fi-bd-common");
                    }
                    LOG.error(errMsg, ex);
                    itemResult = CheckResultWrapper.error(checkItem, errMsg);
                }
                resultList.add(itemResult);
            }
            CheckExecutionResult executionResult = new CheckExecutionResult(resultList);

            LOG.info("executed result as: " + executionResult.toString());
            // writeCheckLog handles its own failures, so the result is still returned when logging
            // fails.
            writeCheckLog(executionParam, executionResult);
            return executionResult;
        } catch (Exception e) {
            String errMsg = String.format(ResManager.loadKDString("检查项执行失败：%s","ClosePeriodCheckExecutor_101", "fi-bd-opplugin", new Object[0]), e.getMessage());
            throw new KDBizException(ResManager.loadKDString(errMsg, "ClosePeriodCheckExecutorOp_4", CURR_APP, e.getMessage()));
        }
    }

    /**
     * Returns true without a license lookup when the mode type is 3 and the product version is one
     * of the three listed; otherwise the answer is the hasLicense flag of the PRO_FCM
     * performance-group check.
     */
    private boolean checkLisenceIsRight() {
        String version = LicenseServiceHelper.getProductVersion();
        boolean isConstellation = LicenseServiceHelper.getModeType() == 3;
        boolean needNoCheck = isConstellation && ImmutableSet.of("1.0", "2.0", "3.0").contains(version);
        if (needNoCheck) {
            return true;
        }
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_FCM");
        return result.getHasLicense();
    }

    /**
     * Timeout in seconds, read from the system property on every call and defaulting to 60; a
     * non-numeric value throws NumberFormatException.
     */
    private long getCheckItemTimeOut() {
        return Long.parseLong(System.getProperty("prop.fi.fcm.checkitem.timeout", "60"));
    }

    /**
     * PASS means no row of the check bill matches the filters, and FAIL means at least one does.
     * Configuration problems found while building filters return an ERROR result, while an
     * unparsable condition or a failing query throws, which execute turns into an error result for
     * this item.
     */
    private CheckResultWrapper executeStandardCheckItem(CheckContext context, CheckItemDetail standardCheckItem) {

        // The bill entity and the serialized condition are both required; if either is missing,
        // ERROR is returned before any metadata is read.
        if (StringUtils.isEmpty(standardCheckItem.getCheckCondition()) || StringUtils.isEmpty(standardCheckItem.getCheckBillId())) {
            return new CheckResultWrapper(standardCheckItem, ExecuteStatus.ERROR, ResManager.loadKDString("检查项配置不正确：业务对象或检查条件不能为空。","ClosePeriodCheckExecutorOp_13", CURR_APP));
        }

        List<QFilter> filters = null;
        try {
            // The item's orgPropValue is passed as the name of the organization property on the
            // bill.
            filters = buildFiltersForStandardCheckitem(context, standardCheckItem.getCheckBillId(), standardCheckItem.getPeriodPropName(), standardCheckItem.getOrgPropValue());
        } catch (KDBizException ke) {
            // 暂不处理，但是不能因为异常，导致后续数据没检查完
            return new CheckResultWrapper(standardCheckItem, ExecuteStatus.ERROR, ke.getMessage());
        }

        // 在线查看为外部页面时，不处理“检查条件”
        if(StringUtils.isNotEmpty(standardCheckItem.getCheckCondition()) && !standardCheckItem.isOnlineViewExternal()) {
            try {
                // The parsed condition is appended after the period, book and organization filters
                // built above; a parse failure throws, with the raw condition text in the message.
                filters.add(QFilter.fromSerializedString(standardCheckItem.getCheckCondition()));
            } catch (Exception e) {
                ErrorCode errCode = new ErrorCode("ClosePeriodCheckExecutorOp_7", ResManager.loadKDString(String.format("检查项检查条件解析失败[%1$s] - %2$s", standardCheckItem.getCheckCondition(), e.getMessage()), "ClosePeriodCheckExecutorOp_7", CURR_APP, standardCheckItem.getCheckCondition(), e.getMessage()));
                throw new KDBizException(errCode);
            }
        }

        boolean isExistData = false;
        try {
            isExistData = QueryServiceHelper.exists(standardCheckItem.getCheckBillId(), filters.toArray(new QFilter[filters.size()]));
        } catch (Exception e){
            // On query failure the filters are logged joined by "|", so the failing condition can
            // be found, and the original exception is rethrown.
            StringBuilder sb = new StringBuilder();
            filters.stream().forEach(x -> sb.append(x.toString()).append("|"));
            LOG.error("possible wrong sql filter: " + sb, e);
            throw e;
        }
        // Note the inversion: finding matching data means the check fails.
        CheckResultWrapper checkResult = new CheckResultWrapper(standardCheckItem, !isExistData ? ExecuteStatus.PASS : ExecuteStatus.FAIL);

        checkResult.setOnlineViewId(standardCheckItem.getCheckBillId());
        // The filters and the bill id, stored as the online view id, stay on the result; the trace
        // id is the one of the worker thread that ran the query.
        checkResult.setBillFilters(filters.toArray(new QFilter[0]));
        checkResult.setExecutionTraceId(RequestContext.get().getTraceId());

        LOG.info(String.format("execute_standard_check_item done[%s], bill: %s, status: %s, filter condition: %s on org: %s, period: %s", standardCheckItem.getName(),
            standardCheckItem.getCheckBillId(), checkResult.getExecuteStatus().name(), kd.bos.dataentity.utils.StringUtils.join(filters.stream().map(x -> x.toString()).toArray(), "|"),
            context.getOrgId(), context.getPeriodId()));

        // A FAIL gets a default message only when none is set yet, and writeCheckLog later records
        // that message as failcause.
        if (ExecuteStatus.FAIL == checkResult.getExecuteStatus() && StringUtils.isEmpty(checkResult.getErrMsg())) {
            checkResult.setErrMsg(ResManager.loadKDString("存在满足检查项配置条件的数据","ClosePeriodCheckExecutorOp_10", CURR_APP));
        }

        return checkResult;
    }

    /**
     * 构造检查项执行的数据过滤条件
     * */
    public static List<QFilter> buildFiltersForStandardCheckitem(CheckContext context, String billEntityNumber, String billPeriodPropName, String billOrgPropName) {

        List<QFilter> filters = new ArrayList<>(8);

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billEntityNumber);
        // 日期类型
        if (java.util.Date.class == mainEntityType.getProperties().get(billPeriodPropName).getPropertyType()) {
            filters.add(new QFilter(billPeriodPropName, ">=", context.getPeriodStartDate()));
            filters.add(new QFilter(billPeriodPropName, "<=", context.getPeriodEndDate()));
        }
        // 期间类型
        else if (mainEntityType.getProperties().get(billPeriodPropName) instanceof BasedataProp
            && FORM_ID_PERIOD.equals(((BasedataProp) mainEntityType.getProperties().get(billPeriodPropName)).getBaseEntityId())) {
            // Rows match when their period id is at most the context's period id and endperiod is
            // greater than it; for example, period 5 with endperiod 8 matches period ids 5, 6 and
            // 7 but not 8.
            if (!StringUtils.isBlank(billEntityNumber) && MULTIPLE_PERIOD_GL_BALANCE.equals(billEntityNumber)) {
                //多期间核算
                filters.add(new QFilter(billPeriodPropName, "<=", context.getPeriodId()));
                filters.add(new QFilter("endperiod", ">", context.getPeriodId()));
            } else {
                filters.add(new QFilter(billPeriodPropName, "=", context.getPeriodId()));
            }
        }
        // 未知类型
        else {
            throw new KDBizException(ResManager.loadKDString("检查项配置的期间规则为非期间或非日期类型", "ClosePeriodCheckExecutorOp_11", CURR_APP));
        }

        // Book filters apply only to applications whose books are not organization-based and that
        // have a book registration; otherwise only the period and organization filters are used.
        final String bizAppNumber = AppMetadataCache.getAppNumberById(context.getBizAppId());

        if (!BookRegisterService.isBookOnOrg(bizAppNumber)) {
            BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(bizAppNumber);
            if (Objects.nonNull(bookRegisterInfo)) {
                String accountEntityName = bookRegisterInfo.getBookEntityId();
                String accountType = bookRegisterInfo.getBookTypeFieldOnBookEntity();
                // The book-type property on the book entity is cast to BasedataProp, and its base
                // entity is the book-type entity looked for first on the bill.
                String accountTypeEntityName = ((BasedataProp) EntityMetadataCache.getDataEntityType(accountEntityName).getProperty(accountType)).getBaseEntityId();
                // The context's sub-application id is the value matched. A column of the book-type
                // entity is preferred, and the book-entity filter is tried only when the bill has
                // no such column.
                Optional<QFilter> possibleQFilter = tryToAddAccountTypeQFilter(mainEntityType, accountTypeEntityName, context.getSubBizAppId());
                if (!possibleQFilter.isPresent()) {
                    possibleQFilter = tryToAddAccountBookQFilter(mainEntityType, accountEntityName, accountType, context.getSubBizAppId());
                }
                if (possibleQFilter.isPresent()) {
                    filters.add(possibleQFilter.get());
                }
            }
        }

        // The organization filter always comes last, after the optional book filter.
        filters.add(new QFilter(billOrgPropName, "=", context.getOrgId()));

        return filters;
    }

    /**
     * Uses the first filter column of the bill whose entityId is the book-type entity and filters
     * on its id. For fieldName "booktype.name" the last segment is dropped, giving "booktype.id",
     * or "entryentity.booktype.id" inside entry entryentity. A single-segment name such as
     * "booktype" is kept whole. A non-numeric value makes Long.parseLong throw
     * NumberFormatException.
     */
    private static Optional<QFilter> tryToAddAccountTypeQFilter(MainEntityType mainEntityType, String accountTypeEntityName, String accountTypeFilterValue) {
        List<Map<String, Object>> accountTypeRelativeCols = buildFilterColumns(mainEntityType, null).stream()
            .filter(x -> accountTypeEntityName.equals(x.get("entityId"))).collect(Collectors.toList());
        if (!accountTypeRelativeCols.isEmpty()) {
            // 可能存在多个匹配列，使用第一个列
            Map<String, Object> useColItem = accountTypeRelativeCols.get(0);
            String oneFieldName = (String)useColItem.get("fieldName");
            String entryEntity = (String)useColItem.get("entryEntity");
            List<String> nameItems = Arrays.asList(oneFieldName.split("\\.")).stream().filter(x -> StringUtils.isNotEmpty(x))
                .collect(Collectors.toList());
            // 1，移除最后一个字段
            if (nameItems.size() > 1) {
                nameItems = nameItems.subList(0, nameItems.size() - 1);
            }
            String varPrefix = kd.bos.dataentity.utils.StringUtils.join(nameItems.toArray(new String[0]), ".");

            // 2, 若在子实体内，下面拼接当前所属子实体key
            Optional<String> entryEntityFullName = parseEntryFullName(mainEntityType, entryEntity);
            if (entryEntityFullName.isPresent()) {
                varPrefix = entryEntityFullName.get() + "." + varPrefix;
            }

            return Optional.of(new QFilter(varPrefix + ".id", "=", Long.parseLong(accountTypeFilterValue)));
        }
        return Optional.empty();
    }

    /**
     * Builds the path the same way as tryToAddAccountTypeQFilter, but matches columns of the book
     * entity and compares its book-type property. For example, fieldName "book.number" with
     * accountType "booktype" yields the filter field "book.booktype".
     */
    private static Optional<QFilter> tryToAddAccountBookQFilter(MainEntityType mainEntityType, String accountEntityName, String accountType, String accountTypeFilterValue) {
        List<Map<String, Object>> accountRelativeCols = buildFilterColumns(mainEntityType, null).stream()
            .filter(x -> accountEntityName.equals(x.get("entityId"))).collect(Collectors.toList());
        if (!accountRelativeCols.isEmpty()) {
            // 可能存在多个匹配列，使用第一个列
            Map<String, Object> useColItem = accountRelativeCols.get(0);
            String oneFieldName = (String)useColItem.get("fieldName");
            String entryEntity = (String)useColItem.get("entryEntity");
            List<String> nameItems = Arrays.asList(oneFieldName.split("\\.")).stream().filter(x -> StringUtils.isNotEmpty(x))
                .collect(Collectors.toList());
            // 1，移除最后一个字段
            if (nameItems.size() > 1) {
                nameItems = nameItems.subList(0, nameItems.size() - 1);
            }
            String varPrefix = kd.bos.dataentity.utils.StringUtils.join(nameItems.toArray(new String[0]), ".");

            // 2, 若在子实体内，下面拼接当前所属子实体key
            Optional<String> entryEntityFullName = parseEntryFullName(mainEntityType, entryEntity);
            if (entryEntityFullName.isPresent()) {
                varPrefix = entryEntityFullName.get() + "." + varPrefix;
            }

            return Optional.of(new QFilter(varPrefix + "." + accountType, "=", Long.parseLong(accountTypeFilterValue)));
        }
        return Optional.empty();
    }

    /**
     * Walks from the named entity up its parents until it reaches the main entity, then pops the
     * stack to write the names outermost first. For a subentry under entry under the main entity
     * the result is "entry.subentry"; for a header field, whose entity is the main entity, the
     * builder stays empty and Optional.empty is returned.
     */
    private static Optional<String> parseEntryFullName(MainEntityType mainEntityType, String entityKey) {
        StringBuilder fullNameBuilder = new StringBuilder();
        Stack<String> parentStack = new Stack<>();
        Map<String, EntityType> allEntityType = mainEntityType.getAllEntities();
        IDataEntityType curEntityType = allEntityType.get(entityKey);
        while (!mainEntityType.getName().equals(curEntityType.getName())) {
            parentStack.push(curEntityType.getName());
            curEntityType = curEntityType.getParent();
        }
        while (!parentStack.empty()) {
            fullNameBuilder.append(parentStack.pop()).append(".");
        }
        if (fullNameBuilder.length() == 0) {
            return Optional.empty();
        }
        // Removes the trailing dot left by the last append.
        fullNameBuilder.deleteCharAt(fullNameBuilder.length() - 1);
        return Optional.of(fullNameBuilder.toString());
    }

    /**
     * Any Throwable, including a class that cannot be loaded or one implementing neither
     * interface, is logged and rethrown as KDBizException carrying only the message; execute then
     * sees it as an ExecutionException.
     */
    private CheckResultWrapper executePluginCheckItem(CheckContext context, CheckItemDetail pluginCheckItem) {
        try {
            // A missing cache entry and a cleared weak reference both fall through to
            // TypesContainer.getOrRegister, whose class is then stored in the cache again.
            Class<?> pluginClass = Optional.ofNullable(PLUGIN_CACHE.get(pluginCheckItem.getPluginQualifiedName())).map(Reference::get).orElseGet(() -> {
                Class pluginClazz = TypesContainer.getOrRegister(pluginCheckItem.getPluginQualifiedName());
                PLUGIN_CACHE.put(pluginCheckItem.getPluginQualifiedName(), new WeakReference<>(pluginClazz));
                return pluginClazz;
            });

            // 必须是平台 或者 sdk的接口 二选其一
            if (!(IClosePeriodCheckPlugin.class.isAssignableFrom(pluginClass))
                && !(kd.sdk.fi.fcm.extpoint.checkitem.IClosePeriodCheckPlugin.class.isAssignableFrom(pluginClass))) {
                ErrorCode errCode = new ErrorCode("ClosePeriodCheckExecutorOp_2",
                        ResManager.loadKDString(String.format("插件类:%1$s未实现指定的插件接口", pluginCheckItem.getPluginQualifiedName()),
                                "ClosePeriodCheckExecutorOp_2", CURR_APP, pluginCheckItem.getPluginQualifiedName()));
                throw new KDBizException(errCode);
            }

            // A class implementing the platform interface takes this path even if it also
            // implements the SDK one; only classes implementing just the SDK interface get the
            // converted context.
            if (IClosePeriodCheckPlugin.class.isAssignableFrom(pluginClass)) {
                return executeCheckPlugin(context, pluginCheckItem, pluginClass);
            }
            return executeSDKCheckPlugin(context.toSpiContext(), pluginCheckItem, pluginClass);

        } catch (Throwable e) {
            LOG.error("execute plugin check item failed:" + e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Creates a new plugin instance for each execution and passes the item's plugin parameters
     * through the context. It maps isSuccess to PASS or FAIL and joins all messages with newlines,
     * using an empty string when there are none, while a null result throws. A returned online
     * view id and query params are also copied onto the CheckItemDetail, and the query params are
     * parsed as one serialized QFilter for the result.
     */
    private CheckResultWrapper executeSDKCheckPlugin(kd.sdk.fi.fcm.extpoint.checkitem.CheckContext context,
                                                     CheckItemDetail pluginCheckItem,
                                                     Class<?> pluginClass) throws Throwable {
        kd.sdk.fi.fcm.extpoint.checkitem.IClosePeriodCheckPlugin instance = (kd.sdk.fi.fcm.extpoint.checkitem.IClosePeriodCheckPlugin) TypesContainer.createInstance(pluginClass);
        context.setPluginDefineParams(pluginCheckItem.getPluginDefineParams());
        kd.sdk.fi.fcm.extpoint.checkitem.CheckResult checkResult = instance.execute(context);
        if (Objects.isNull(checkResult)) {
            LOG.error(String.format("check item plugin return null, check item detail: %s, context: %s", pluginCheckItem.toString(), context.toString()));
            throw new KDBizException(String.format(ResManager.loadKDString("插件-%1$s(%2$s) 返回空结果", "ClosePeriodCheckExecutor_100", "fi-bd-opplugin"), pluginCheckItem.getPluginAlias(), pluginCheckItem.getPluginQualifiedName()));
        }
        if (StringUtils.isNotEmpty(checkResult.getOnlineViewId())) {
            pluginCheckItem.setOnlineViewId(checkResult.getOnlineViewId());
        }
        if (StringUtils.isNotEmpty(checkResult.getOnlineQueryParams())) {
            pluginCheckItem.setCheckCondition(checkResult.getOnlineQueryParams());
        }
        CheckResultWrapper resultWrapper = new CheckResultWrapper(pluginCheckItem, checkResult.getIsSuccess() ? ExecuteStatus.PASS : ExecuteStatus.FAIL,
            CollectionUtils.isEmpty(checkResult.getMessages()) ? "" : kd.bos.dataentity.utils.StringUtils.join(checkResult.getMessages().toArray(), "\n"));
        resultWrapper.setOnlineViewId(checkResult.getOnlineViewId());
        if (StringUtils.isNotEmpty(checkResult.getOnlineQueryParams())) {
            resultWrapper.setBillFilters(new QFilter[]{QFilter.fromSerializedString(checkResult.getOnlineQueryParams())});
        }
        LOG.info(String.format("execute_plugin_check_item done[%s], status: %s on org: %s, period: %s with params: %s", pluginCheckItem.getName(), resultWrapper.getExecuteStatus().name(),
            context.getOrgId(), context.getPeriodId(), context.getPluginDefineParams()));
        resultWrapper.setExecutionTraceId(RequestContext.get().getTraceId());
        return resultWrapper;
    }

    /**
     * Same flow as executeSDKCheckPlugin for the platform interface, using the platform
     * CheckContext and CheckResult; because the parameters are set on the context, execute gives
     * each plugin task a context of its own.
     */
    private CheckResultWrapper executeCheckPlugin(CheckContext context, CheckItemDetail pluginCheckItem, Class<?> pluginClass) throws Throwable {
        IClosePeriodCheckPlugin instance = (IClosePeriodCheckPlugin) TypesContainer.createInstance(pluginClass);
        context.setPluginDefineParams(pluginCheckItem.getPluginDefineParams());
        CheckResult checkResult = instance.execute(context);
        if (Objects.isNull(checkResult)) {
            LOG.error(String.format("check item plugin return null, check item detail: %s, context: %s", pluginCheckItem.toString(), context.toString()));
            throw new KDBizException(String.format(ResManager.loadKDString("插件-%1$s(%2$s) 返回空结果", "ClosePeriodCheckExecutor_100", "fi-bd-opplugin"), pluginCheckItem.getPluginAlias(), pluginCheckItem.getPluginQualifiedName()));
        }
        if (StringUtils.isNotEmpty(checkResult.getOnlineViewId())) {
            pluginCheckItem.setOnlineViewId(checkResult.getOnlineViewId());
        }
        if (StringUtils.isNotEmpty(checkResult.getOnlineQueryParams())) {
            pluginCheckItem.setCheckCondition(checkResult.getOnlineQueryParams());
        }
        CheckResultWrapper resultWrapper = new CheckResultWrapper(pluginCheckItem, checkResult.getIsSuccess() ? ExecuteStatus.PASS : ExecuteStatus.FAIL,
            CollectionUtils.isEmpty(checkResult.getMessages()) ? "" : kd.bos.dataentity.utils.StringUtils.join(checkResult.getMessages().toArray(), "\n"));
        resultWrapper.setOnlineViewId(checkResult.getOnlineViewId());
        if (StringUtils.isNotEmpty(checkResult.getOnlineQueryParams())) {
            resultWrapper.setBillFilters(new QFilter[] {QFilter.fromSerializedString(checkResult.getOnlineQueryParams())});
        }
        LOG.info(String.format("execute_plugin_check_item done[%s], status: %s on org: %s, period: %s with params: %s", pluginCheckItem.getName(), resultWrapper.getExecuteStatus().name(), context.getOrgId(), context.getPeriodId(), context.getPluginDefineParams()));
        resultWrapper.setExecutionTraceId(RequestContext.get().getTraceId());
        return resultWrapper;
    }

    /**
     * Sends the query parameters, serialized with toString, to the queryCheckItems method of the
     * fcm check-item service and parses the JSON string it returns; an empty reply throws
     * KDBizException from parseCheckItemList.
     */
    public static List<CheckItemDetail> queryCheckItemList(String bizAppCode, String subBizAppCode, Long orgId, Boolean isEffective) {
        CheckItemQueryParam param = new CheckItemQueryParam();
        param.setBizAppId(bizAppCode);
        param.setEffective(isEffective);
        param.setOrgId(orgId);
        param.setSubbizAppCode(subBizAppCode);
        String result = (String) DispatchServiceHelper.invokeBizService("fi", CHECK_ITEM_PROVIDER_APP, CHECK_ITEM_SERVICE_NAME,
            "queryCheckItems", new Object[] {param.toString()});
        return parseCheckItemList(result);
    }

    /**
     * Serializes the ids as a JSON array for listCheckItemsByIdList; a serialization failure
     * becomes a system-error KDException.
     */
    private List<CheckItemDetail> queryCheckItemByIds(List<Long> ids) {
        String idsString;
        try {
            idsString = JSONUtils.toString(ids);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            throw new KDException(BosErrorCode.systemError, e);
        }

        String result = (String) DispatchServiceHelper.invokeBizService("fi", CHECK_ITEM_PROVIDER_APP, CHECK_ITEM_SERVICE_NAME,
            "listCheckItemsByIdList", new Object[] {idsString});

        if (StringUtils.isEmpty(result)) {
            String errMsg = ResManager.loadKDString("期末检查项列表获取返回为空：", "ClosePeriodService_3", "fi-fcm-common");
            LOG.error(errMsg);
            throw new KDBizException(errMsg);
        }

        return parseCheckItemList(result);
    }

    /**
     * Expects a JSON array of CheckItemDetail objects; an empty string or a parse failure throws
     * KDBizException with a localized message.
     */
    private static List<CheckItemDetail> parseCheckItemList(String queryResult) {
        if (StringUtils.isEmpty(queryResult)) {
            String errMsg = ResManager.loadKDString("期末检查项列表获取返回为空：", "ClosePeriodService_3", "fi-fcm-common");
            LOG.error(errMsg);
            throw new KDBizException(errMsg);
        }

        try {
            return (List) JSONUtils.cast(queryResult, List.class, CheckItemDetail.class);
        } catch (IOException e) {
            String errMsg = ResManager.loadKDString("期末检查项列表获取失败。", "ClosePeriodService_1", "fi-fcm-common");
            LOG.error(errMsg);
            throw new KDBizException(errMsg);
        }
    }

    /**
     * Writes one fcm_checklog row per result, all sharing one serial number and timestamp so a
     * batch can be grouped. Null or empty results write nothing, and any failure is logged and
     * swallowed, so logging never changes what execute returns.
     */
    private void writeCheckLog(CheckItemExecutionParam executionParam, CheckExecutionResult executionResult) {
        Date now = new Date();
        // The serial number is "CIE" followed by the time to the millisecond in yyyyMMddHHmmssSSS
        // form.
        String serialNum = String.format("CIE%s", DateUtils.formatString(now, "yyyyMMddHHmmssSSS"));
        if (Objects.isNull(executionResult) || CollectionUtils.isEmpty(executionResult.getItemCheckResultList())) {
            return;
        }
        try {
            List<DynamicObject> checkLogDynamicObjs = executionResult.getItemCheckResultList().stream().map(x -> {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fcm_checklog");
                dynamicObject.set("billno", serialNum);
                dynamicObject.set("checkitemid", x.getCheckItem().getId());
                dynamicObject.set("checkitemcode", x.getCheckItem().getNumber());
                dynamicObject.set("checkitemname", x.getCheckItem().getName());
                dynamicObject.set("suggesttype", x.getCheckItem().getSuggestType());
                dynamicObject.set("createtime", now);
                dynamicObject.set("modifytime", now);
                dynamicObject.set("executor", RequestContext.get().getUserId());
                dynamicObject.set("org", executionParam.getOrgId());
                dynamicObject.set("bizappid", executionParam.getBizAppId());
                dynamicObject.set("executionperiod", executionParam.getPeriodId());
                dynamicObject.set("subbiztypeid", executionParam.getSubBizAppCode());
                // note: 前缀记录本次检查调用链的trace id，后缀记录实际检查执行链trace id
                dynamicObject.set("executiontraceid", String.format("%s|%s", RequestContext.get().getTraceId(), x.getExecutionTraceId()));
                dynamicObject.set("operationid", executionParam.getOperationId());
                // Only results with a status get result and failcause, and a PASS never stores a
                // failcause.
                if (Objects.nonNull(x.getExecuteStatus())) {
                    dynamicObject.set("result", x.getExecuteStatus().getCode());
                    // A non-PASS message longer than 50 characters is cut: an 80-character message
                    // keeps its first 50, and a 30-character one is kept whole.
                    if (ExecuteStatus.PASS != x.getExecuteStatus() && StringUtils.isNotEmpty(x.getErrMsg())) {
                        // 按字符数截取，最多保留50个字符
                        dynamicObject.set("failcause", x.getErrMsg().substring(0, Math.min(50, x.getErrMsg().length())));
                    }
                }
                // Every log row is saved with bill status A.
                dynamicObject.set("billstatus", "A");
                return dynamicObject;
            }).collect(Collectors.toList());
            // All rows are saved in one BusinessDataWriter call.
            BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("fcm_checklog"), checkLogDynamicObjs.toArray(new DynamicObject[checkLogDynamicObjs.size()]));
        } catch (Exception e) {
            // swallow
            LOG.error("failed to log check item execution log:" + e.getMessage(), e);
        }
    }

    /**
     * onlyHeadField is a string parsed as a boolean; null, blank or anything but "true" (ignoring
     * case) includes entry fields as well. Both callers pass null, so entry-entity columns are
     * also searched, which is why they resolve entry paths. Each FilterField becomes a column map
     * whose entityId, fieldName and entryEntity keys the callers read.
     */
    private static List<Map<String, Object>> buildFilterColumns(MainEntityType entityType, String onlyHeadField) {
        boolean isOnlyMainEntityField = (!StringUtils.isBlank(onlyHeadField)) && (Boolean.parseBoolean(onlyHeadField));

        EntityTypeUtil helper = new EntityTypeUtil();
        List<FilterField> filterFields = helper.getFilterFields(true, entityType, isOnlyMainEntityField);

        List<Map<String, Object>> cols = new ArrayList<>(filterFields.size());
        for (FilterField filterField : filterFields) {
            Map<String, Object> filterColumn = filterField.createFilterColumn();
            cols.add(filterColumn);
        }
        return cols;
    }
}
