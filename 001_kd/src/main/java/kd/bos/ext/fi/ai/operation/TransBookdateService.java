/*
 * Moves a bill's booking date to the first day of the next month and records each change.
 * preparePropertys resolves the bill type, DB route, table alias and the name of the BookdateProp
 * field, and requests that field and billstatus. The validator and executeOperate read these
 * fields, so preparePropertys must run first. The validator rejects bills with no booking date,
 * bills not past status C, bills that already have a voucher or are marked for none, and bills
 * still in an unfinished distributed transaction. executeOperate builds one BookdateReconds per
 * bill, sets the new date, and inside a new local transaction registers the records with an EC
 * session before saving the bills. The session is committed after that transaction closes.
 */
package kd.bos.ext.fi.ai.operation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.BookdateReconds;
import kd.bos.ext.fi.ai.BookdateRecondsParam;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.entity.property.BookdateProp;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 * 转入下月 操作服务，功能：将单据记账日期改为下月第一天并记录记账日期变更
 * </p>
 */
public class TransBookdateService extends EntityOperateService {

    private static Log logger = LogFactory.getLog(TransBookdateService.class);

    private String billType;

    private DBRoute route;

    private String tableName;

    /**
     * Name of the booking-date field; it stays null when the entity has no BookdateProp property.
     */
    private String bookdate;

    private static String BILLSTATUS = "billstatus";

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        billType = this.billEntityType.getName();
        route = DBRoute.of(this.billEntityType.getDBRouteKey());
        tableName = this.billEntityType.getAlias();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
        DataEntityPropertyCollection propertys = mainEntityType.getProperties();
        // If several BookdateProp properties exist, the last one found sets bookdate, while every
        // one of them is added to the loaded fields.
        for (IDataEntityProperty property : propertys) {
            if (property instanceof BookdateProp) {
                bookdate = property.getName();
                fieldKeys.add(bookdate);
            }
        }
        // billstatus is always loaded because the validator compares it for every bill.
        fieldKeys.add(BILLSTATUS);
        super.preparePropertys(fieldKeys);
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {

        // 校验记账日期、单据状态、凭证生成情况及未完成的分布式事务
        validators.add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] entities = this.getDataEntities();
                List<ExtendedDataEntity> list = Arrays.asList(entities);
                List<Object> pkIds = list.stream().map(p -> p.getBillPkId()).collect(Collectors.toList());
                List<String> ids = new ArrayList<String>(pkIds.size());
                // inDap holds bills that already have vouchers; inDapn holds bills marked not to
                // generate one.
                Set<Long> inDap = new HashSet<>(DapVoucherUtil.getBuildedBill(pkIds, billType));
                Set<Long> inDapn =
                    new HashSet<>(DapVoucherUtil.getNogenVch(route, pkIds, tableName));
                for (ExtendedDataEntity entity : entities) {
                    // The booking-date check and the status check are separate chains, so one bill
                    // can get two messages.
                    if (StringUtils.isBlank(bookdate)) {
                        addMessage(entity,
                            ResManager.loadKDString("该单据没有记账日期类型字段，不能执行转入下月操作。",
                                "TransBookdateService_1", "bos-ext-fi", new Object[] {}),
                            ErrorLevel.Error);
                    } else if (StringUtils.isBlank(entity.getDataEntity().getString(bookdate))) {
                        addMessage(entity,
                            ResManager.loadKDString("该单据记账日期为空，不能执行转入下月操作。", "TransBookdateService_6",
                                "bos-ext-fi", new Object[] {}),
                            ErrorLevel.Error);
                    }

                    String status = entity.getDataEntity().getString(BILLSTATUS);
                    Long tempId = (Long)entity.getBillPkId();
                    // The comparison is on strings: "A" and "B" sort before "C" and fail, e.g.
                    // "B".compareTo("C") is -1, while "C" and later codes pass.
                    if (status.compareTo("C") < 0) {
                        addMessage(entity,
                            ResManager.loadKDString("只有审核状态之后的单据才能执行转入下月操作。",
                                "TransBookdateService_2", "bos-ext-fi", new Object[] {}),
                            ErrorLevel.Error);
                    } else if (inDap.contains(tempId)) {
                        addMessage(entity,
                            ResManager.loadKDString("该单据已经生成凭证，不能执行转入下月操作。", "TransBookdateService_3",
                                "bos-ext-fi", new Object[] {}),
                            ErrorLevel.Error);
                    } else if (inDapn.contains(tempId)) {
                        addMessage(entity, ResManager
                            .loadKDString("该单据已设置不生成凭证，不能执行转入下月操作。", "TransBookdateService_4", "bos-ext-fi", new Object[] {}),
                            ErrorLevel.Error);
                    }
                    // Every id is collected, including bills that already failed, so the
                    // transaction check covers the whole batch.
                    ids.add(tempId.toString());
                }
                // An empty batch returns before the distributed-transaction lookup.
                if (pkIds.isEmpty()) {
                    return;
                }
                // Looks up unfinished transactions of the business type "transbookdate" that
                // executeOperate registers, matched on the string form of the ids.
                Set<String> listinTx = new HashSet<>(TxCheckUtil.loadUnfinishedTx("transbookdate", ids));
                if (listinTx == null || listinTx.size() <= 0) {
                    return;
                }
                for (ExtendedDataEntity entity : dataEntities) {
                    DynamicObject v = entity.getDataEntity();
                    // Bills are matched by their id read as a string, the same form used in ids.
                    if (listinTx.contains(v.getString("id"))) {
                        addMessage(entity,
                            ResManager.loadKDString("该单据还在分布式中，不能执行转入下月操作。",
                                "TransBookdateService_5", "bos-ext-fi", new Object[] {}),
                            ErrorLevel.Error);
                    }
                }
            }
        });

        super.addDefaultValidator(validators);
    }

    @Override
    protected void executeOperate(DynamicObject[] dataEntities) {
        // 单据ID -> 记账日期变更记录
        Map<Long, BookdateReconds> mapReconds = new HashMap<>(dataEntities.length);
        // The Long list goes into the record parameter, and the String list serves as the EC
        // session's business info.
        List<Long> sourcebillids = new ArrayList<Long>(dataEntities.length);
        List<String> sourebillidStrings = new ArrayList<String>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            sourcebillids.add(dataEntities[i].getLong("id"));
            sourebillidStrings.add(dataEntities[i].getString("id"));
        }
        // Earlier change records for these bills, used below to number each new record.
        List<HashMap<String, Object>> indexLists =
            DapVoucherUtil.getBookdateReconds(sourcebillids, billType);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            for (int i = 0; i < dataEntities.length; i++) {
                Long id = dataEntities[i].getLong("id");
                BookdateReconds reconds = new BookdateReconds();
                reconds.setBillno(id);
                reconds.setSourcebillid(id);
                reconds.setBilltype(billType);
                // The old date must parse as yyyy-MM-dd; a ParseException becomes an
                // IllegalStateException before any transaction starts, so nothing is saved.
                reconds.setOldbookdate(sdf.parse(dataEntities[i].getString(bookdate)));
                // A date in the middle of a month becomes day 1 of the following month, and the
                // bill field is overwritten with it.
                Date newDate =
                    DateUtils.getFirstDayOfNextMonth(dataEntities[i].getString(bookdate), "yyyy-MM-dd");
                reconds.setBookdate(newDate);
                dataEntities[i].set(bookdate, newDate);
                // The first earlier record whose sourcebillid equals this id gives index + 1, e.g.
                // a stored index of 2 gives 3. With no match, the index is 1. equals needs the
                // stored value to be a Long.
                boolean flag = true;
                for (HashMap<String, Object> map : indexLists) {
                    if (id.equals(map.get("sourcebillid"))) {
                        reconds.setIndex((Integer)map.get("index") + 1);
                        flag = false;
                    }
                    if (!flag) {
                        break;
                    }
                }
                if (flag) {
                    reconds.setIndex(1);
                }
                mapReconds.put(id, reconds);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        // The EC session uses the fi route and carries the bill ids as business info.
        ECSession ecSession = DtxFactory.createEC("trans_bookdate");
        ecSession.setDbRoute(DBRoute.of("fi"));
        // The new transaction ties the session registration and the bill save together, so a
        // failure in either undoes both.
        try (TXHandle h = TX.requiresNew()) {
            try {
                ecSession.setBusinessType("transbookdate");
                ecSession.setBusinessInfo(sourebillidStrings);
                ecSession.begin();
                String cloudId = "fi";
                String appId = "ai";
                BookdateRecondsParam param = new BookdateRecondsParam();
                param.setOperation(VoucherOperation.TransBookdate);
                param.setMap(mapReconds);
                param.setList(sourcebillids);
                ecSession.register(cloudId, appId,
                    "TransbookdateUtilService",
                    param, null, sourebillidStrings);
                SaveServiceHelper.save(dataEntities);
            } catch (Throwable e) {
                // On any failure, the local transaction is marked for rollback and the EC session
                // is rolled back. A rollback error is only logged, and the original error is
                // rethrown.
                h.markRollback();
                try {
                    ecSession.rollback();
                } catch (Exception exception) {
                    logger.error("tcc rollback error.", exception);
                }
                throw e;
            }
        }
        // The commit runs only after the local transaction has closed without error. A commit
        // failure is logged and not thrown, so the operation still returns normally.
        try {
            ecSession.commit();
        } catch (Exception e) {
            logger.error("tcc commit error.", e);
        }
    }
}
