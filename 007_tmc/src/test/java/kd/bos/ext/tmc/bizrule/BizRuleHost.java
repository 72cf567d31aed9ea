/*
 * Drives a business-rule action through an operation's hooks for the action tests. reset clears
 * the store, services, EC sessions and MQ and sets a new request context. billType and stored
 * prepare metadata and saved data. run sets up the action, collects its field keys and validators,
 * and validates the bills. It then runs the transaction hooks on the bills that were not refused
 * and finishes with either the rollback or the after hook, and then the return hook. Run collects
 * what happened so tests can assert on it.
 */
package kd.bos.ext.tmc.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.mq.MQFactory;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;

/** Plays the platform's operation for the tests of the business-rule actions: hooks in the operation's order. */
public final class BizRuleHost {

    /** What the operation did with the action. */
    public static class Run {
        /**
         * Field keys the action asked for in onPreparePropertys.
         */
        public final List<String> fieldKeys = new ArrayList<>();
        /**
         * Validators the action added; run calls each of them on every bill.
         */
        public final List<AbstractValidator> validators = new ArrayList<>();
        /**
         * Every error the validators reported, warnings included.
         */
        public final List<OperateErrorInfo> errors = new ArrayList<>();
        /**
         * The RuntimeException thrown by the begin or end transaction hook, or null if both
         * returned normally.
         */
        public RuntimeException failure;
        /** The operation failed and its TX was marked for rollback (its SQL undone, the store's writes kept). */
        public boolean rolledBack;
    }

    /**
     * Only static helpers; no instances.
     */
    private BizRuleHost() {
    }

    /** The host starts again: store, services, EC registrations, MQ and the request context. */
    public static void reset() {
        DataStore.clear();
        DispatchServiceHelper.reset();
        ECGlobalSession.reset();
        ECSession.reset();
        MQFactory.get().reset();
        // A new context, so nothing set by an earlier test carries over.
        RequestContext.set(new RequestContext());
    }

    public static BillEntityType billType(String name) {
        // Registers a bill type with billno as its bill-number field, the tmc route and the table
        // alias t_ plus the name, so a type x gets t_x.
        BillEntityType type = new BillEntityType(name);
        type.setBillNo("billno");
        type.setDBRouteKey("tmc");
        type.setAlias("t_" + name);
        EntityMetadataCache.registerDataEntityType(type);
        return type;
    }

    public static DynamicObject bill(BillEntityType type, long id, String billno) {
        // Builds an unsaved bill with the given id and bill number.
        DynamicObject bill = new DynamicObject(type);
        bill.set("id", id);
        bill.set("billno", billno);
        return bill;
    }

    /** An object of the store's entity with the values given as name, value pairs, saved. */
    public static DynamicObject stored(String entity, Object... nameValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // Takes nameValues as alternating name and value; an odd count fails at nameValues[i + 1],
        // and a non-String name fails the cast.
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        // Returns the object from DataStore.save's result array, not obj itself.
        return DataStore.save(new DynamicObject[]{obj})[0];
    }

    /** Runs the operation opKey with the action on the bills; bills refused by a validator are not operated. */
    public static Run run(AbstractOpBizRuleAction action, BillEntityType type, String opKey, OperateOption option,
                          DynamicObject... bills) {
        Run run = new Run();
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", opKey);
        // The operation name maps zh_CN to the op key.
        meta.put("name", new HashMap<>(java.util.Collections.singletonMap("zh_CN", opKey)));
        action.setBillEntityType(type);
        action.setOperateMeta(meta);
        action.setOption(option);
        // The type, meta and option are set before initialize so the action can read them there.
        action.initialize(new InitOperationArgs(opKey));
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        action.onPreparePropertys(prepare);
        run.fieldKeys.addAll(prepare.getFieldKeys());
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        action.onAddValidators(addValidators);
        run.validators.addAll(addValidators.getValidators());
        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            // Index i gives each bill its position in the operation's data.
            extended[i] = new ExtendedDataEntity(bills[i], i, 0);
        }
        Set<Object> refused = new HashSet<>();
        // Every validator sees all the bills, including ones an earlier validator refused, so
        // errors from several validators add up.
        for (AbstractValidator validator : run.validators) {
            validator.setDataEntities(extended);
            validator.setOperateKey(opKey);
            validator.setOption(option);
            validator.validate();
            for (OperateErrorInfo error : validator.getValidateResult().getAllErrorInfo()) {
                run.errors.add(error);
                // Only errors above Warning refuse a bill; a warning is recorded and the bill is
                // still operated.
                if (error.getLevel() != kd.bos.entity.validate.ErrorLevel.Warning) {
                    refused.add(error.getPkValue());
                }
            }
        }
        // Refusals are matched by primary key: with bills 1 and 2 and an error on 2, only bill 1
        // is operated.
        DynamicObject[] operated = Arrays.stream(bills).filter(b -> !refused.contains(b.getPkValue())).toArray(DynamicObject[]::new);
        // An empty result; onReturnOperation gets it whether or not anything ran.
        OperationResult result = new OperationResult();
        // If every bill was refused, no transaction hook runs, but the return hook below still
        // does.
        if (operated.length > 0) {
            // Runs outside the TX and outside the catch, so an exception here leaves run without
            // calling the later hooks.
            action.beforeExecuteOperationTransaction(new BeforeOperationArgs(opKey, operated));
            // markRollback is called inside the block, before the handle closes.
            try (TXHandle tx = TX.required()) {
                try {
                    action.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, operated));
                    action.endOperationTransaction(new EndOperationTransactionArgs(opKey, operated));
                } catch (RuntimeException e) {
                    tx.markRollback();
                    run.failure = e;
                }
            }
            // Runs after the TX has closed: rollbackOperation on failure,
            // afterExecuteOperationTransaction only on success.
            if (run.failure != null) {
                run.rolledBack = true;
                action.rollbackOperation(new RollbackOperationArgs(opKey, operated));
            } else {
                action.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, operated));
            }
        }
        action.onReturnOperation(new ReturnOperationArgs(result));
        return run;
    }
}
