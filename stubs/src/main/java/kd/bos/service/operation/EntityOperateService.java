// Stand-in for the Kingdee platform's EntityOperateService: the server side of an entity operation.
// The host creates it, gives it the bill's entity type, operation key, operation metadata and option
// (initialize, setOperateMetaMap, setOption) and calls excute(ids): it loads the bills (invokeOperation: the
// bills handed in), runs the validators
// (addDefaultValidator, through the ValidationService), calls the operation on the bills that passed
// (beforeCallOperationTransaction, callOperationTransaction, callOperation, executeOperate; rollback when it
// fails) and answers the OperationResult.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.service.operation.validate.ValidationService;

public abstract class EntityOperateService {

    protected MainEntityType billEntityType;

    protected MainEntityType subEntityType;

    protected String operationKey;

    protected Map<String, Object> operateMetaMap = new HashMap<>();

    protected final OpBizRuleService opBizRuleService = new OpBizRuleService();

    private OperateOption option = OperateOption.create();

    private OperationResult operationResult;

    private DynamicObject[] dataEntities = new DynamicObject[0];

    private DynamicObject[] successDataEntities = new DynamicObject[0];

    /** The bills the operation began with, as the validators see them. */
    private ExtendedDataEntitySet extendDataEntitySet = new ExtendedDataEntitySet();

    private final EntityOperationContext operationContext = new EntityOperationContext();

    private final OperateLog operateLog = new OperateLog();

    private final OperationServicePlugInProxy plugInProxy = new OperationServicePlugInProxy();

    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        this.billEntityType = entityType;
        this.subEntityType = entityType;
        this.operationKey = operationKey;
        this.operationContext.setEntityTypeId(entityType.getName());
        if (dataEntities != null) {
            setDataEntities(dataEntities);
        }
    }

    public void setOperateMetaMap(Map<String, Object> operateMetaMap) {
        this.operateMetaMap = operateMetaMap;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public EntityOperationContext getOperationContext() {
        return operationContext;
    }

    public OperateLog getOperateLog() {
        return operateLog;
    }

    public OperationServicePlugInProxy getPlugInProxy() {
        return plugInProxy;
    }

    public OperationResult getOperationResult() {
        if (operationResult == null) {
            operationResult = new OperationResult();
            operationResult.setSuccess(true);
        }
        return operationResult;
    }

    /** The result of the operation as it ends. */
    protected OperationResult createOperationResult() {
        return getOperationResult();
    }

    /** The operation's name, from its metadata (its key when it has none). */
    public String getOpName() {
        Object name = operateMetaMap.get("name");
        return name == null ? operationKey : name.toString();
    }

    /** Loads the bills of the ids with the fields the operation asks for and runs the operation on them. */
    public OperationResult excute(Object[] ids) throws Exception {
        getOperationResult().setBillCount(ids.length);
        List<String> fieldKeys = new ArrayList<>();
        preparePropertys(fieldKeys);
        preparePropertys(ids, fieldKeys);
        subEntityType = EntityMetadataCache.getSubDataEntityType(billEntityType.getName(), fieldKeys);
        try {
            excute(BusinessDataReader.load(ids, subEntityType, Boolean.TRUE));
            writeLog(getOperationResult());
        } finally {
            release();
        }
        return createOperationResult();
    }

    /** Runs the operation on the bills the client hands in as they are (a save sends its changed bill). */
    public OperationResult invokeOperation(DynamicObject[] dataEntities) throws Exception {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = dataEntities[i].getPkValue();
        }
        getOperationResult().setBillCount(ids.length);
        List<String> fieldKeys = new ArrayList<>();
        preparePropertys(fieldKeys);
        preparePropertys(ids, fieldKeys);
        try {
            excute(dataEntities);
            writeLog(getOperationResult());
        } finally {
            release();
        }
        return createOperationResult();
    }

    /** Runs the validators, then the operation on the bills that passed them. */
    protected void excute(DynamicObject[] dataEntities) throws Exception {
        setDataEntities(dataEntities);
        extendDataEntitySet = extend(dataEntities);
        validate();
        Set<Object> refused = new HashSet<>(getOperationResult().getValidateResult().getErrorPkIds());
        List<DynamicObject> passed = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            if (!refused.contains(dataEntity.getPkValue())) {
                passed.add(dataEntity);
            }
        }
        if (!passed.isEmpty()) {
            DynamicObject[] objs = passed.toArray(new DynamicObject[0]);
            beforeCallOperationTransaction(objs);
            try {
                callOperationTransaction(objs);
            } catch (Exception ex) {
                rollback(objs, ex);
                throw ex;
            }
        }
        if (!refused.isEmpty()) {
            getOperationResult().setSuccess(false);
        }
    }

    /** Validates the bills set now. */
    protected void validate() {
        List<AbstractValidator> validators = new ArrayList<>();
        addDefaultValidator(validators);
        ValidationService validationService = createValidationService();
        validationService.getValidators().addAll(validators);
        ExtendedDataEntity[] extendedDataEntities = extend(dataEntities).FindByEntityKey(billEntityType.getName());
        ValidateResultCollection result = validationService.validate(
                new ValidateContext(billEntityType, operationKey, option, extendedDataEntities));
        for (OperateErrorInfo errorInfo : result.getAllErrorInfo()) {
            getOperationResult().getValidateResult().addErrorInfo(errorInfo);
            getOperationResult().getAllErrorOrValidateInfo().add(errorInfo);
        }
    }

    protected ValidationService createValidationService() {
        return new ValidationService();
    }

    protected void callOperationTransaction(DynamicObject[] dataEntities) throws Exception {
        DynamicObject[] done = callOperation(dataEntities);
        List<Object> successPkIds = getOperationResult().getSuccessPkIds();
        for (DynamicObject dataEntity : done) {
            if (!successPkIds.contains(dataEntity.getPkValue())) {
                successPkIds.add(dataEntity.getPkValue());
            }
        }
        successDataEntities = done;
    }

    /** Counts the bills as done, then runs the operation on them (which may take some back). */
    protected DynamicObject[] callOperation(DynamicObject[] dataEntities) {
        List<Object> successPkIds = getOperationResult().getSuccessPkIds();
        for (DynamicObject dataEntity : dataEntities) {
            if (!successPkIds.contains(dataEntity.getPkValue())) {
                successPkIds.add(dataEntity.getPkValue());
            }
        }
        executeOperate(dataEntities);
        return dataEntities;
    }

    protected abstract void executeOperate(DynamicObject[] dataEntities);

    protected void preparePropertys(List<String> fieldKeys) {
    }

    protected void preparePropertys(Object[] ids, List<String> fieldKeys) {
    }

    protected void addDefaultValidator(List<AbstractValidator> validators) {
    }

    /** Before the operation's transaction, on the bills that passed the validators. */
    protected void beforeCallOperationTransaction(DynamicObject[] dataEntities) {
    }

    /** The operation's transaction failed: it is rolled back. */
    protected void rollback(DynamicObject[] dataEntities, Exception ex) {
    }

    /** Writes the operation log once the operation is done; the stand-in's base writes none. */
    protected void writeLog(OperationResult opResult) {
    }

    /** A line of the operation log about the operation, for the org given. */
    protected kd.bos.log.api.AppLogInfo buildLogInfo(String message, Long orgId) {
        kd.bos.log.api.AppLogInfo logInfo = new kd.bos.log.api.AppLogInfo();
        logInfo.setBizAppID(billEntityType.getBizAppNumber());
        logInfo.setBizObjID(billEntityType.getName());
        logInfo.setOpName(getOpName());
        logInfo.setOpDescription(message);
        logInfo.setOrgID(orgId);
        logInfo.setUserID(kd.bos.context.RequestContext.get().getCurrUserId());
        logInfo.setOpTime(new java.util.Date());
        return logInfo;
    }

    protected void release() {
    }

    protected void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getSuccessDataEntities() {
        return successDataEntities;
    }

    /** All the bills the operation began with, under the bill's entity key. */
    public ExtendedDataEntitySet getExtendDataEntitySet() {
        return extendDataEntitySet;
    }

    private ExtendedDataEntitySet extend(DynamicObject[] dataEntities) {
        List<ExtendedDataEntity> extended = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            extended.add(new ExtendedDataEntity(dataEntities[i], i, 0));
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(billEntityType.getName(), extended);
        return set;
    }
}
