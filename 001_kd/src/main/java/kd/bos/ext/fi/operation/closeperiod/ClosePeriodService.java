/*
 * Runs a close-period operation over a batch of book records for the business app registered for
 * the bill entity. initialize looks up that registration and creates a lock-id list and an
 * org/book-type table of CloseData, and hands both to the validators. The validators may be split:
 * some run before the transaction, and the others run inside it from executeOperate. Inside the
 * same transaction, each book without a blocking error either has its opened-period row deleted or
 * has its current period moved to the next one. release unlocks the collected ids, and writeLog
 * writes one app log per error message and per successful book.
 */
package kd.bos.ext.fi.operation.closeperiod;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultServiceHelper;
import kd.bos.ext.fi.operation.closeperiod.validator.AbstractClosePeriodValidator;
import kd.bos.ext.fi.operation.closeperiod.validator.BookInitialize;
import kd.bos.ext.fi.operation.closeperiod.validator.ClosePeriodCheckItemValidator;
import kd.bos.ext.fi.operation.closeperiod.validator.ClosePeriodLockValidator;
import kd.bos.ext.fi.operation.closeperiod.validator.IntellCheckValidator;
import kd.bos.ext.fi.operation.closeperiod.validator.ReachPeriodValidator;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.service.ServiceFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.service.operation.validate.ValidationService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class ClosePeriodService extends EntityOperateService {
    private static final Log LOG = LogFactory.getLog(ClosePeriodService.class);

    /**
     * Registration for the business app; every other method reads field names, the app code and
     * flags from it, so initialize must run before any of them.
     */
    private BookRegisterInfo bookRegisterInfo;
    /**
     * Ids held under the close-period mutex; given to ClosePeriodLockValidator, then released and
     * emptied in release.
     */
    private List<String> lockedDataList;
    /**
     * Row key is the org id and column key is the book type id, which is 0 when the close entity
     * has no book type field. updateCurPeriodIdToNext and writeLog need an entry for each book
     * they process; a missing entry makes requireNonNull throw.
     */
    private Table<Long, Long, CloseData> closeDataTable;

    @Override
    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        super.initialize(entityType, operationKey, dataEntities);
        // The app number is resolved through ClosePeriodOption from the operation option together
        // with the bill entity's own app number.
        bookRegisterInfo = BookRegisterService.queryByBizApp(ClosePeriodOption.getBizAppNumber(getOption(), billEntityType.getBizAppNumber()));
        lockedDataList = new ArrayList<>(10);
        closeDataTable = HashBasedTable.create();
        // When the caller passes a closeCacheKey variable, whatever is stored under that key is
        // cleared so this run starts from an empty result.
        String closeCacheKey = getOption().getVariableValue("closeCacheKey", "");
        if (StringUtils.isNotEmpty(closeCacheKey)) {
            ClosePeriodResultServiceHelper.clear(closeCacheKey);
        }
    }

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
        // The org field is always loaded because later steps read orgProp + ".id" from every book;
        // the book type field is added only when registered, matching the 0L fallback used as the
        // table column key.
        fieldKeys.add(bookRegisterInfo.getOrgFieldOnCloseEntity());
        String bookTypeFieldOnBookMetaData = bookRegisterInfo.getBookTypeFieldOnCloseEntity();
        if (StringUtils.isNotEmpty(bookTypeFieldOnBookMetaData)) {
            fieldKeys.add(bookRegisterInfo.getBookTypeFieldOnCloseEntity());
        }
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        super.addDefaultValidator(validators);

        // Only the two validators built below are flagged to run in the transaction here; these
        // three keep whatever run-in-transaction setting they have.
        validators.add(new ClosePeriodLockValidator(lockedDataList));
        validators.add(new BookInitialize(closeDataTable));
        validators.add(new ReachPeriodValidator(closeDataTable));

        List<AbstractClosePeriodValidator> nonBlockingValidators = Arrays.asList(
                new IntellCheckValidator(closeDataTable),
                new ClosePeriodCheckItemValidator(closeDataTable)
        );
        // When the registration does not ask for validation before the transaction, these two are
        // flagged. ClosePeriodValidationService then leaves them out of the first pass and runs
        // only them from executeOperate.
        if (!bookRegisterInfo.isValidateBeforeTX()) {
            nonBlockingValidators.forEach(x -> x.setRunInTX(true));
        }
        validators.addAll(nonBlockingValidators);

        LOG.info("ClosePeriodService validate run before TX: {}, validators: {}. ",
                bookRegisterInfo.isValidateBeforeTX(),
                validators.stream().map(x -> x.getClass().getSimpleName()).collect(Collectors.joining(",")));
    }

    @Override
    protected void callOperationTransaction(DynamicObject[] books) throws Exception {
        // The base transaction work and the period update share one handle, so a failure in either
        // marks the whole transaction for rollback.
        try (TXHandle h = TX.required(billEntityType.getName() + "." + operationKey)) {
            try {
                // The listener runs whether the transaction committed or rolled back. For gl it
                // drops the cached gl_openedperiod and gl_accountbook data so later reads see the
                // rows changed here.
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onEnded(boolean rollbacked) {
                        if ("gl".equalsIgnoreCase(bookRegisterInfo.getBizApp())) {
                            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("gl_openedperiod"));
                            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("gl_accountbook"));
                        }
                    }
                });
                super.callOperationTransaction(books);
                // Runs after the base work so that getFailedIds sees every error recorded during
                // it.
                updateCurPeriodIdToNext(books);
            } catch (Throwable ex) {
                // The handle is marked for rollback before rethrowing, so the caller still gets
                // the original exception.
                h.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Only books of these apps get their period moved; for any other app updateCurPeriodIdToNext
     * stops after setting the success flag.
     */
    private static final Set<String> UPDATE_PERIOD_APPS = ImmutableSet.of("gl", "fa", "ar", "ap");

    /**
     * Collects the pk of every error or validate info except an OperateErrorInfo whose code equals
     * SUGGESTION_0001, ignoring case, so a suggestion does not block a book. For example, if book
     * 1 has only a suggestion and book 2 has a validation error, the result is {2}.
     */
    private Set<Object> getFailedIds() {
        return getOperationResult().getAllErrorOrValidateInfo().stream()
                .filter(x -> !(x instanceof OperateErrorInfo)
                        || !AbstractClosePeriodValidator.ClosePeriodErrorCode.SUGGESTION_0001.name().equalsIgnoreCase(((OperateErrorInfo) x).getErrorCode()))
                .map(IOperateInfo::getPkValue).collect(Collectors.toSet());
    }

    private void updateCurPeriodIdToNext(DynamicObject[] books) {
        Set<Object> failedIds = getFailedIds();
        // One blocking error marks the whole operation unsuccessful, yet the other books still
        // advance below.
        if (!failedIds.isEmpty()) {
            getOperationResult().setSuccess(false);
        }

        String bizApp = bookRegisterInfo.getBizApp();
        if (!UPDATE_PERIOD_APPS.contains(bizApp)) {
            return;
        }

        String orgProp = bookRegisterInfo.getOrgFieldOnCloseEntity();
        String bookTypeProp = bookRegisterInfo.getBookTypeFieldOnCloseEntity();

        List<Object[]> openedPeriodDeleteParams = new ArrayList<>(books.length);
        Map<Long, Long> curPeriodIdUpdateMap = new HashMap<>(books.length);

        for (DynamicObject book : books) {
            if (failedIds.contains(book.getPkValue())) {
                continue;
            }

            // Same key convention as the table: the book type id falls back to 0 when no book type
            // field is registered.
            long orgId = book.getLong(orgProp + ".id");
            long bookTypeId = StringUtils.isNotEmpty(bookTypeProp) ? book.getLong(bookTypeProp + ".id") : 0L;
            CloseData closeData = closeDataTable.get(orgId, bookTypeId);
            // An opened-period entry is closed by deleting its t_gl_openedperiod row for the
            // closed period; any other book collects book id → next period id.
            if (Objects.requireNonNull(closeData).isGLOpenedPeriod) {
                openedPeriodDeleteParams.add(new Object[] { orgId, bookTypeId, closeData.getClosePeriodId() });
            } else {
                curPeriodIdUpdateMap.put(book.getLong("id"), closeData.getNextPeriodId());
            }
        }

        if (CollectionUtils.isNotEmpty(openedPeriodDeleteParams)) {
            // One parameter array per book, in the order org, book type, period, run as a single
            // batch on the fi route.
            DB.executeBatch(DBRoute.of("fi"), "delete from t_gl_openedperiod where forgid = ? and fbooktypeid = ? and fperiodid = ?", openedPeriodDeleteParams);
        }

        if (!curPeriodIdUpdateMap.isEmpty()) {
            // The books are reloaded through the close entity of the registration instead of using
            // the passed objects. curperiod is then set and saved while the handle from
            // callOperationTransaction is still open.
            DynamicObject[] bookDyns = BusinessDataServiceHelper.load(
                    curPeriodIdUpdateMap.keySet().toArray(),
                    (DynamicObjectType) EntityMetadataCache.getDataEntityType(bookRegisterInfo.getCloseEntityOfCloseOp()));
            for (DynamicObject bookDyn: bookDyns) {
                bookDyn.set("curperiod", curPeriodIdUpdateMap.get(bookDyn.getLong("id")));
            }
            SaveServiceHelper.save(bookDyns);
        }
    }

    @Override
    protected void executeOperate(DynamicObject[] books) {
        // The only work done inside the transaction is the second validation pass; the period
        // changes happen in updateCurPeriodIdToNext.
        validateInTx(books);
    }

    /**
     * Does nothing when validation ran before the transaction. Otherwise it opens a
     * ClosePeriodContext flagged as in-transaction so that ClosePeriodValidationService keeps only
     * the flagged validators. The validated entities are set to the books passed in, and the
     * context is closed once validation returns.
     */
    private void validateInTx(DynamicObject[] books) {
        if (!bookRegisterInfo.isValidateBeforeTX()) {
            try (ClosePeriodContext closePeriodContext = ClosePeriodContext.create()) {
                closePeriodContext.setValidateInTX(true);
                setDataEntities(books);
                super.validate();
            }
        }
    }

    @Override
    protected ValidationService createValidationService() {
        // Swaps in the service that filters validators by pass and forwards their suggestions.
        return new ClosePeriodValidationService(getOperationResult());
    }

    /**
     * Runs only the validators that belong to the current pass, then puts the full list back so
     * the other pass can choose its own subset.
     */
    private static class ClosePeriodValidationService extends ValidationService {
        private final OperationResult operationResult;

        private ClosePeriodValidationService(OperationResult operationResult) {
            this.operationResult = operationResult;
        }

        @Override
        public ValidateResultCollection validate(ValidateContext validateContext) {
            // The filtering works by editing the list that super.validate reads, so a copy is kept
            // for restoring it.
            List<AbstractValidator> validators = getValidators();
            List<AbstractValidator> originalValidators = new ArrayList<>(validators);
            ClosePeriodContext closePeriodContext = ClosePeriodContext.get();
            // No context, or a context without the flag, means the pass before the transaction.
            boolean validateInTX = closePeriodContext != null && closePeriodContext.isValidateInTX();

            // 事务内只执行标记为事务内运行的校验器，事务外则排除这些校验器
            if (validateInTX) {
                validators.removeIf(x -> !(x instanceof AbstractClosePeriodValidator) || !((AbstractClosePeriodValidator) x).isRunInTX());
            } else {
                validators.removeIf(x -> x instanceof AbstractClosePeriodValidator && ((AbstractClosePeriodValidator) x).isRunInTX());
            }

            ValidateResultCollection validateResultCollection = super.validate(validateContext);
            // Suggestions from each validator run in this pass are added to the operation result's
            // error info, where getFailedIds skips those carrying the suggestion code.
            for (AbstractValidator validator : validators) {
                if (validator instanceof AbstractClosePeriodValidator) {
                    ((AbstractClosePeriodValidator)validator).getSuggestions().forEach(x -> operationResult.getAllErrorInfo().add(x));
                }
            }

            // Without this restore, the in-transaction pass would find the flagged validators
            // already removed by the first pass.
            getValidators().clear();
            getValidators().addAll(originalValidators);
            return validateResultCollection;
        }
    }

    @Override
    protected void release() {
        // super.release runs even if unlocking throws.
        try {
            releaseCloseLock();
        } finally {
            super.release();
        }
    }

    private void releaseCloseLock() {
        // Nothing was locked, so there is no mutex call.
        if (CollectionUtils.isEmpty(lockedDataList)) {
            return;
        }

        // One parameter map per locked id, built by buildReleaseParam.
        List<Map<String, Object>> releaseParamList = lockedDataList.stream().map(this::buildReleaseParam).collect(Collectors.toList());
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> releaseResults = dataMutex.batchRelease(releaseParamList);
            // Ids whose release returned false are only logged, and an IOException is logged too,
            // so a failed unlock never fails the operation.
            String failedIds = releaseResults.entrySet().stream().filter(x -> !x.getValue()).map(Map.Entry::getKey).collect(Collectors.joining(","));
            if (StringUtils.isNotEmpty(failedIds)) {
                LOG.error("ClosePeriod release lock failed, failedIds: {}.", failedIds);
            }
        } catch (IOException e) {
            LOG.error("ClosePeriod release lock failed.", e);
        } finally {
            // The list is cleared in every case, so a second release does not try to unlock the
            // same ids again.
            lockedDataList.clear();
        }
    }

    /**
     * Identifies the lock by the book id, used as both object id and number, plus the
     * registration's entity and operation keys. The group is the app code + "_closeperiod"; for
     * example, gl gives "gl_closeperiod".
     */
    private Map<String, Object> buildReleaseParam(Object bookId) {
        Map<String, Object> requireParam = new HashMap<>(16);
        requireParam.put("dataObjId", bookId.toString());
        requireParam.put("dataObjNumber", bookId.toString());
        requireParam.put("groupId", bookRegisterInfo.getBizApp() + "_closeperiod");
        requireParam.put("entityKey", bookRegisterInfo.getCloseEntityOfCloseOp());
        requireParam.put("operationKey", bookRegisterInfo.getCloseOperationKey());
        return requireParam;
    }

    /**
     * Replaces the base log writing. It sets the cancel flag at the end, so a later call returns
     * at the first check.
     */
    @Override
    protected void writeLog(OperationResult opResult) {
        if (opResult.isCancelWriteLog()) {
            getOperateLog().info("EntityOperateService.writeLog: isCancelWriteLog");
            return;
        }
        this.getOperateLog().info("EntityOperateService.writeLog: begin");

        ILogService logService = ServiceFactory.getService(ILogService.class);

        IDataEntityProperty billNoProp = null;
        MainOrgProp mainOrgProp = null;

        // The number and main-org properties come from a base data or bill entity type; for any
        // other type both stay null, so logs carry no bill number and org id 0.
        if (this.subEntityType instanceof BasedataEntityType) {
            BasedataEntityType bdType = (BasedataEntityType)this.subEntityType;
            if (StringUtils.isNotEmpty(bdType.getNumberProperty())) {
                billNoProp = this.subEntityType.findProperty(bdType.getNumberProperty());
            }

            mainOrgProp = bdType.getMainOrgProperty();
        } else if (this.subEntityType instanceof BillEntityType) {
            billNoProp = this.subEntityType.findProperty(((BillEntityType)this.subEntityType).getBillNo());
            mainOrgProp = ((BillEntityType)this.subEntityType).getMainOrgProperty();
        }

        List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
        List<AppLogInfo> appLogInfoList = new ArrayList<>(10);

        Set<Long> errorIds = new HashSet<>();
        if (!errorInfos.isEmpty()) {
            // Error infos carry only a pk, so entities of the sub entity are indexed by id to find
            // the book each error belongs to.
            ExtendedDataEntity[] billDataEntitys = this.getExtendDataEntitySet().FindByEntityKey(this.subEntityType.getName());
            Map<Object, DynamicObject> map = new HashMap<>(billDataEntitys.length);

            for (ExtendedDataEntity dataEntity : billDataEntitys) {
                map.put(dataEntity.getDataEntity().get("id"), dataEntity.getDataEntity());
            }

            for (IOperateInfo errorInfo : errorInfos) {
                Long mainOrgId = 0L;
                DynamicObject billObj = map.get(errorInfo.getPkValue());
                if (mainOrgProp != null) {
                    Object value = mainOrgProp.getValue(billObj);
                    if (value instanceof DynamicObject) {
                        DynamicObject mainOrg = (DynamicObject)value;
                        mainOrgId = (Long)mainOrg.getPkValue();
                    }
                }

                String msg = errorInfo.getMessage();
                if (!StringUtils.isEmpty(msg)) {
                    // With a book type field registered, the message is prefixed with the book
                    // type name, for example "<book type name>: <message>".
                    String message = appendBookTypeName(msg, billObj);
                    AppLogInfo logInfo = this.buildLogInfo(message, mainOrgId);
                    appLogInfoList.add(logInfo);
                    // Only infos with a message add their book here; those books get no success
                    // entry in the loop below.
                    errorIds.add(billObj.getLong("id"));
                }
            }
        }

        String orgProp = bookRegisterInfo.getOrgFieldOnCloseEntity();
        String bookTypeProp = bookRegisterInfo.getBookTypeFieldOnCloseEntity();

        // Close and next period ids of all entries are loaded in one call, with nulls dropped and
        // duplicates removed.
        Object[] periodIds = closeDataTable.values().stream()
                .flatMap(x -> Stream.of(x.getClosePeriodId(), x.getNextPeriodId()))
                .filter(Objects::nonNull).distinct().toArray();
        Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache(periodIds, "bd_period");

        for (DynamicObject successObj : this.getSuccessDataEntities()) {
            if (errorIds.contains(successObj.getLong("id"))) {
                continue;
            }

            long orgId = successObj.getLong(orgProp + ".id");
            long bookTypeId = StringUtils.isNotEmpty(bookTypeProp) ? successObj.getLong(bookTypeProp + ".id") : 0L;
            CloseData closeData = closeDataTable.get(orgId, bookTypeId);
            Long closePeriodId = Objects.requireNonNull(closeData).getClosePeriodId();
            Long nextPeriodId = closeData.getNextPeriodId();

            DynamicObject closePeriod = periodMap.get(closePeriodId);
            DynamicObject nextPeriod = periodMap.get(nextPeriodId);
            // A period that was not found, or a next period that was never set, gives an empty
            // name instead of failing.
            String closePeriodName = closePeriod == null ? "" : closePeriod.getString("name");
            String nextPeriodName = nextPeriod == null ? "" : nextPeriod.getString("name");

            String msg;
            // A per-book success message is written when the operation succeeded or when some
            // books were listed as failed. It is also written when every recorded failure was only
            // a suggestion. When the result is unsuccessful with no failed ids, every remaining
            // book is logged as failed.
            if (opResult.isSuccess() || !getFailedIds().isEmpty()) {
                String billNo = billNoProp == null ? "" : (String)billNoProp.getValue(successObj);
                // A blank or absent bill number uses the format without the number.
                if (StringUtils.isBlank(billNo)) {
                    msg = String.format(ResManager.loadKDString("%1$s成功，操作前期间: %2$s，操作后期间: %3$s", "ClosePeriodService_0", "bos-ext-fi"),
                            this.getOpName(), closePeriodName, nextPeriodName);
                } else {
                    msg = String.format(ResManager.loadKDString("编号%1$s，%2$s成功，操作前期间: %3$s，操作后期间: %4$s", "ClosePeriodService_1", "bos-ext-fi"),
                            billNo, this.getOpName(), closePeriodName, nextPeriodName);
                }
            } else {
                msg = String.format(ResManager.loadKDString("%s失败", "ClosePeriodService_2", "bos-ext-fi"), this.getOpName());
            }

            // The org lookup is the same as in the error loop; it falls back to 0 when there is no
            // main-org property or it holds no object.
            Long mainOrgId = 0L;
            if (mainOrgProp != null) {
                Object value = mainOrgProp.getValue(successObj);
                if (value instanceof DynamicObject) {
                    DynamicObject mainOrg = (DynamicObject)value;
                    mainOrgId = (Long)mainOrg.getPkValue();
                }
            }

            AppLogInfo logInfo = this.buildLogInfo(msg, mainOrgId);
            appLogInfoList.add(logInfo);
        }

        if (!appLogInfoList.isEmpty()) {
            logService.addBatchLog(appLogInfoList);
        }

        opResult.setCancelWriteLog(true);
        this.getOperateLog().info("EntityOperateService.writeLog: end");
    }

    /**
     * Reads the book type name through the registered field; without that field the message is
     * returned unchanged.
     */
    private String appendBookTypeName(String message, DynamicObject billObj) {
        if (StringUtils.isNotEmpty(bookRegisterInfo.getBookTypeFieldOnCloseEntity())) {
            return billObj.getString(bookRegisterInfo.getBookTypeFieldOnCloseEntity() + ".name") + ": " + message;
        }
        return message;
    }

    /**
     * Period state for one org/book type pair. closePeriodId starts at the book's current period,
     * and nextPeriodId stays null until something sets it.
     */
    public static class CloseData {
        private final BookVO bookVO;
        private Long closePeriodId;
        private Long nextPeriodId;
        /**
         * With the default false, updateCurPeriodIdToNext moves curperiod; with true, it deletes
         * the opened-period row instead.
         */
        private boolean isGLOpenedPeriod = false;

        public CloseData(BookVO bookVO) {
            this.bookVO = bookVO;
            this.closePeriodId = bookVO.getCurPeriodId();
        }

        public BookVO getBookVO() {
            return bookVO;
        }
        public Long getClosePeriodId() {
            return closePeriodId;
        }

        public void setClosePeriodId(Long closePeriodId) {
            this.closePeriodId = closePeriodId;
        }

        public Long getNextPeriodId() {
            return nextPeriodId;
        }

        public void setNextPeriodId(Long nextPeriodId) {
            this.nextPeriodId = nextPeriodId;
        }

        public boolean isGLOpenedPeriod() {
            return isGLOpenedPeriod;
        }

        public void setGLOpenedPeriod(boolean GLOpenedPeriod) {
            isGLOpenedPeriod = GLOpenedPeriod;
        }
    }
}
