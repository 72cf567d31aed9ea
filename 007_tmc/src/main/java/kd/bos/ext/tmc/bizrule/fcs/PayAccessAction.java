/*
 * Checks bills against payment-access rules during an operation, records the outcome and releases
 * the locks it took. onPreparePropertys loads the fields the enabled rules read. The validator
 * sends bills that have no access record yet to the remote payAccessService check, adds an error
 * for any blocking result, and stores what it found in the operation's option variables.
 * endOperationTransaction reads those variables to delete records on delete, or to save records
 * and run the repeat check for the bills that passed. onReturnOperation releases the locks whose
 * request ids that save returned, so the validator must run first in the same operation.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.model.PayAccessCheckResult;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.MutexServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>支付检查</p>
 */
public class PayAccessAction extends AbstractOpBizRuleAction {

    private static final Log logger = LogFactory.getLog(PayAccessAction.class);
    /**
     * Results that do not block the bill; any other non-empty result text becomes the bill's error
     * message in the validator.
     */
    private static final List<String> CHECK_RESULT = Arrays.asList("no_repeat", "pass");
    /**
     * Option variable holding either the DESTBILLNOPAYACCESS marker or the JSON map of check
     * results keyed by bill id; endOperationTransaction and filterNoCheckRepeatBill branch on it.
     */
    private static final String PAYACCESSCHECKRESULT = "payAccessCheckResult";
    /**
     * Marker meaning no enabled rule targets this entity and neither full-link nor blacklist
     * control applies, so the save and delete steps are skipped.
     */
    private static final String DESTBILLNOPAYACCESS = "destBillNoPayAccess";

    /**保存validator转存到option的map的key，表示目标单据对应的源单据是否存在对应的支付检查记录表*/
    private static final String HASPAYACCESSRECORDSET = "hasPayAccessRecordSet";

    public static final String REPEATCTRL = "repeatctrl";

    /**用于释放锁*/
    private List<String> requestIds;


    /**
     * Adds to the loaded field keys every field named by the enabled rules for this entity: the
     * link key field of each fcs_payaccess rule, and the source-bill id and target amount fields
     * of each fcs_checkctrl rule. This lets the remote calls read those fields from the bills;
     * blank names are dropped and the set removes duplicates.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fields = e.getFieldKeys();

        DynamicObjectCollection payAccess = queryPayAccess(this.billEntityType.getName());
        QFilter qFilter = new QFilter("ctrlentity.number", "=", this.billEntityType.getName());
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection checkctrl =  QueryServiceHelper.query("fcs_checkctrl", "srcbillidfield,entryentity.targetamtfield", qFilter.toArray());
        Set<String> fieldSet = payAccess.stream().filter(s -> EmptyUtil.isNoEmpty(s.getString("destlkpkfield"))).map(s -> s.getString("destlkpkfield")).collect(Collectors.toSet());
        fieldSet.addAll(checkctrl.stream().filter(s -> EmptyUtil.isNoEmpty(s.getString("srcbillidfield"))).map(s -> s.getString("srcbillidfield")).collect(Collectors.toSet()));
        fieldSet.addAll(checkctrl.stream().filter(s -> EmptyUtil.isNoEmpty(s.getString("entryentity.targetamtfield"))).map(s -> s.getString("entryentity.targetamtfield")).collect(Collectors.toSet()));
        fields.addAll(fieldSet);

    }

    /**
     *
     *<p>仅运行环节检查链路，不做重复检查</p>
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                try {

                    //运行环节
                    if (dataEntities.length > 0){
                        logger.info(dataEntities[0].getDataEntity().getDynamicObjectType().getDisplayName()+"call PayAccessAction");
                    }
                    //节点控制是否全链路
                    boolean isFullNodeCtrl = isFullNodeCtrl();
                    //判断目标单在不在黑名单中
                    String entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
                    boolean isBlackList = isInBlackList(entityName);

                    // The rule table is consulted only when neither full-link control nor the
                    // blacklist applies. With no enabled rule, the marker is stored and the check
                    // is skipped. Full-link or blacklisted entities go on to the check even with
                    // no rules.
                    if (!(isFullNodeCtrl || isBlackList)) {

                        DynamicObjectCollection payAccess = queryPayAccess(billEntityType.getName());
                        boolean isEmptyPayAccess = EmptyUtil.isEmpty(payAccess);
                        logger.info("Action:支付节点，目标单不在黑名单内,不走检查链路逻辑。"+isEmptyPayAccess);
                        if (isEmptyPayAccess){
                            getOption().setVariableValue(PAYACCESSCHECKRESULT, DESTBILLNOPAYACCESS);
                            return;
                        }
                    }


                    DynamicObjectCollection colls = new DynamicObjectCollection();
                    // One query finds which of these bills already have a payment-access record;
                    // only bills without one are sent to the check.
                    Set<Object> idSet = Arrays.stream(dataEntities).map(v->v.getDataEntity().getPkValue()).collect(Collectors.toSet());
                    Set<Long> hasPayAccessRecordIdSet = getHasPayAccessRecordIdSet(idSet);
                    for (ExtendedDataEntity dataEntity : dataEntities) {

                        // 删除的单据不用检查链路
                        if ("delete".equals(this.getOperateKey())) {
                            continue;
                        }

                        DynamicObject bill = dataEntity.getDataEntity();
                        boolean hasNoRecord = !hasPayAccessRecordIdSet.contains(bill.getLong("id"));

                        //没有支付检查记录的单据需要检查链路
                        if (hasNoRecord) {
                            colls.add(bill);
                        }
                    }

                    // filterNoCheckRepeatBill reads this and lets a bill with no check result be
                    // saved only if it already has a record.
                    getOption().setVariableValue(HASPAYACCESSRECORDSET, JSON.toJSONString(hasPayAccessRecordIdSet));

                    if (colls.size() > 0) {

                        // Returns a map from bill id to a JSON PayAccessCheckResult; the full-link
                        // and blacklist flags go along so the service can take the same branch.
                        Map<Object, String> checkResult = (Map<Object, String>) DispatchServiceHelper.invokeBizService(
                                "tmc", "fcs", "payAccessService", "checkPayAccess",
                                new Object[]{colls.toArray(new DynamicObject[0]), this.getOption().getVariables(), isFullNodeCtrl, isBlackList});
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            Object id = dataEntity.getDataEntity().getPkValue();

                            if (checkResult.containsKey(id)) {
                                PayAccessCheckResult result = JSON.parseObject(checkResult.get(id), PayAccessCheckResult.class);
                                // For example, "pass", "no_repeat" or an empty result leaves the
                                // bill valid, while any other text becomes its error message.
                                if (EmptyUtil.isNoEmpty(result.getCheckResult()) && !CHECK_RESULT.contains(result.getCheckResult())) {

                                    this.addErrorMessage(dataEntity, result.getCheckResult());
                                }
                            }
                        }

                        this.getOption().setVariableValue(PAYACCESSCHECKRESULT, JSON.toJSONString(checkResult));
                    }

                } catch (Exception ex) {
                    // Only KDBizException is rethrown and stops the operation; any other failure
                    // is logged and the bills are let through.
                    logger.info(ex.getMessage(), ex);
                    if (ex instanceof KDBizException){
                        throw ex;
                    }
                }
            }
        });
    }

    /**
     *
     *<p>destBillNoPayAccess：目标单不在黑名单中将不往下走链路逻辑</p>
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        try {
            logger.info("variables:{"+getOption().getVariables().keySet()+"->"+getOption().getVariables().values()+"}");
            // 目标单不在黑名单中将不往下走链路逻辑
            if (this.getOption().getVariables().containsKey(PAYACCESSCHECKRESULT)) {
                // The validator's marker means there is nothing to save or delete for this entity.
                if (DESTBILLNOPAYACCESS.equals(this.getOption().getVariableValue(PAYACCESSCHECKRESULT))) {
                    return;
                }
            }

            String operationKey = e.getOperationKey();
            // On delete, the records of the deleted bills are removed by pk. Otherwise only the
            // bills kept by filterNoCheckRepeatBill are saved and repeat-checked, and the returned
            // request ids are kept for onReturnOperation.
            if ("delete".equals(operationKey)) {
                Set<Object> idSet = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                DispatchServiceHelper.invokeBizService("tmc", "fcs", "payAccessService", "deletePayAccess", new Object[]{idSet});
            } else {
                DynamicObject[] bills = this.filterNoCheckRepeatBill(e.getDataEntities());
                if (bills.length > 0) {
                    this.requestIds = (List<String>) DispatchServiceHelper.invokeBizService("tmc", "fcs", "payAccessService", "savePayAccessAndCheckRepeat", new Object[]{bills, operationKey, this.getOption().getVariables()});
                }
            }

        } catch (Exception ex){
            logger.info(ex.getMessage(), ex);
            if (ex instanceof KDBizException){
                throw ex;
            }
        }
    }

    /**
     * With no stored check result, all bills are returned. Otherwise a bill with a result under
     * its own id, or else under key 0, is kept when that result is empty or "pass" and dropped
     * when it is "no_repeat" or an error text. A bill with no result is kept only if it already
     * had a payment-access record.
     */
    private DynamicObject[] filterNoCheckRepeatBill(DynamicObject[] bills) {
        DynamicObjectCollection newCol = new DynamicObjectCollection();
        if (this.getOption().getVariables().containsKey(PAYACCESSCHECKRESULT)) {
            String payAccessCheckResult = this.getOption().getVariables().get(PAYACCESSCHECKRESULT);
            Map resultMap = JSON.parseObject(payAccessCheckResult, Map.class);


            String hasPayAccessRecordIdSet = getOption().getVariableValue(HASPAYACCESSRECORDSET);
            Set PayAccessRecordIdSet = JSON.parseObject(hasPayAccessRecordIdSet, Set.class);

            for (DynamicObject bill : bills) {
                Object id = bill.getPkValue();
                //检查结果以0或单据id为key，0表示第一次新增
                if (resultMap.containsKey(0)||resultMap.containsKey(id)) {
                    Object getId = 0;
                    if (resultMap.containsKey(id)){
                        getId = id;
                    }
                    logger.info("Map中传入的Key:getId={},0表示第一次新增",getId);
                    PayAccessCheckResult result = JSON.parseObject(resultMap.get(getId).toString(), PayAccessCheckResult.class);
                    if (!"no_repeat".equals(result.getCheckResult()) && (!EmptyUtil.isNoEmpty(result.getCheckResult()) || CHECK_RESULT.contains(result.getCheckResult()))) {
                        newCol.add(bill);
                    }else {
                        logger.info(id+": no_repeat");
                    }

                } else {
                    // 没有检查结果时，存在记录表则可以保存，
                    // 否则不用保存
                    if (PayAccessRecordIdSet.contains(id)) {
                        newCol.add(bill);
                    }
                }
            }

            return newCol.toArray(new DynamicObject[0]);
        } else {
            return bills;
        }
    }

    /**
     * Returns the destination-bill ids that appear in fcs_payaccess_record for the given pks; an
     * id missing from the result has no record.
     */
    private static Set<Long> getHasPayAccessRecordIdSet(Set<Object> pks) {
        QFilter qFilter = new QFilter("destbillpkid", "in", pks);
        Map<Object, DynamicObject> payAccessRecord = BusinessDataServiceHelper.loadFromCache("fcs_payaccess_record", qFilter.toArray());
        return payAccessRecord.values().stream().map(v -> v.getLong("destbillpkid")).collect(Collectors.toSet());
    }

    /**
     * <p>节点控制是否全链路</p>
     */
    private static boolean isFullNodeCtrl() {
        // Full-link control comes from the single enabled fcs_payaccess_set record; when none is
        // enabled it is off.
        DynamicObject ctrlNode = getPayAccessNode();
        if(ctrlNode != null){
            return ctrlNode.getBoolean("isfulllink");
        }
        return false;
    }
    private static DynamicObject getPayAccessNode(){
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("fcs_payaccess_set", qFilter.toArray());
        return  dynamicObject;
    }

    /**
     *
     *<p>是否在黑名单内</p>
     */
    private static boolean isInBlackList(String destEntity){
        // An entity is blacklisted when an enabled fcs_payaccess_blacklist entry names it as the
        // destination.
        DynamicObject entity = getBlackListByEntity(destEntity);
        return EmptyUtil.isNoEmpty(entity);
    }

    /**
     *
     *<p>按目标单查询启用的黑名单</p>
     */
    private static DynamicObject getBlackListByEntity(String destEntity){
        QFilter qFilter = new QFilter("destentity.number", "=", destEntity);
        qFilter.and("enable", "=", "1");
        return BusinessDataServiceHelper.loadSingleFromCache("fcs_payaccess_blacklist", qFilter.toArray());
    }


    /**
     * Returns the enabled fcs_payaccess rules whose destination is this entity, with only their
     * link key field.
     */
    private DynamicObjectCollection queryPayAccess(String entityName) {
        QFilter qFilter = new QFilter("destentity.number", "=", entityName);
        qFilter.and("enable", "=", "1");
        return QueryServiceHelper.query("fcs_payaccess", "destlkpkfield", qFilter.toArray());
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // Locks are released only when the save step returned request ids, under this entity's
        // name and the repeatctrl key; on delete, or when no bill was saved, the list stays null.
        if (this.requestIds != null && this.requestIds.size() > 0) {
            MutexServiceHelper.batchRelease(this.requestIds, this.billEntityType.getName(), "repeatctrl");
            logger.info("释放分布式锁:" + JSON.toJSONString(this.requestIds));
        }

    }
}
