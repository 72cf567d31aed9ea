/*
 * Runs the duplicate-push check of source bills against one target bill type. It locks the source
 * bills, rewrites the head, entry and detail duplicate tables inside the caller's transaction,
 * removes zero-balance rows on return, and throws when any table reports an excess.
 * duplicatePushCheck validates the input, takes one mutex group per source type, fills the static
 * handler list and calls doCheck; its finally block releases the locks. Every handler turns its
 * work into TableSaveSql batches, which saveTable passes to SqlUtil. The handler list is a static
 * field reassigned on each call, and every method that iterates it relies on duplicatePushCheck
 * having set it first.
 */
package kd.bos.ext.tmc.duplicatecheck.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.check.CheckTable.DealDetailTable;
import kd.bos.ext.tmc.duplicatecheck.check.CheckTable.DealEntryTable;
import kd.bos.ext.tmc.duplicatecheck.check.CheckTable.DealHeadTable;
import kd.bos.ext.tmc.duplicatecheck.check.CheckTable.IDealTable;
import kd.bos.ext.tmc.duplicatecheck.check.pojo.DetailTableDataInfo;
import kd.bos.ext.tmc.duplicatecheck.check.pojo.DuplicateCheckResult;
import kd.bos.ext.tmc.duplicatecheck.check.pojo.TableSaveSql;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.ext.tmc.utils.helper.MutexServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <h1>处理出票单据、占用开立单据防重校验</h1>
 *
 * 1、更新防重表（出票或者占用明细），在doCheck中执行dealTables方法；
 * <p><br>
 * 2、退回时删除剩余额度为0的防重记录，在doCheck中执行doZeroDelete；
 * <p><br>
 * 3、校验各表数据是否超出，该步骤在checkAmount方法中实现；
 * <p><br>
 * 4、如果检测到数据超出，则抛出异常，在doCheck中执行；
 * <p>
 */
public class DuplicatePushCheckService implements IDuplicatePushCheck {
    private static final Log logger = LogFactory.getLog(DuplicatePushCheckService.class);
    /**
     * Joined with the source bill type to form the mutex group name, so locks taken for one source
     * type never share a group with another type.
     */
    private static final String MUTEX_KEY = "dup_";
    private static List<IDealTable> tables;

    /**
     * Each call builds a new handler bound to the target type; dealTables and doZeroDelete use
     * fresh detail handlers rather than the list entries.
     */
    private static DealHeadTable dealHeadTable(String targetBillType){
        return new DealHeadTable(targetBillType);
    }
    private static DealEntryTable dealEntryTable(String targetBillType){
        return new DealEntryTable(targetBillType);
    }
    private static DealDetailTable dealDetailTable(String targetBillType){
        return new DealDetailTable(targetBillType);
    }

    @Override
    public void duplicatePushCheck(String targetBillType, Collection<BillDataInfo> billDataInfos,
        OperateEnum operate) {
        // Null or empty input, or a null operation, is a no-op; because this returns before the
        // try, no lock is taken or released.
        if(billDataInfos==null||billDataInfos.size()==0||operate==null){

            return;
        }
        try {
            logger.info("duplicatePushCheck:begin duplicatePushCheck." + RequestContext.get().getTraceId());

            //校验参数合法性（目标单是否为同一类型，源单是否可加锁）
            valiadCheck(billDataInfos);

            logger.info("duplicatePushCheck:begin saveAndCheck.");
            // The list order is head, entry, detail, and every forEach over it processes the
            // handlers in that order.
            tables = Arrays.asList(dealHeadTable(targetBillType),
                    dealEntryTable(targetBillType),
                    dealDetailTable(targetBillType));

            doCheck(targetBillType,billDataInfos,operate);

            logger.info("duplicatePushCheck:end duplicatePushCheck.");
        }catch (KDBizException ex){
            throw ex;
        }
        catch (Exception ex){
            logger.info("{}duplicatePushCheck_error:{}","duplicatePushCheck:",
                ex.getMessage()+Arrays.toString(ex.getStackTrace()));
            logger.error(ex);
            throw new KDBizException(String.format(ResManager.loadKDString("防重校验发生异常，请联系管理员查看日志[traceId:%1$s]。",
                "DuplicatePushCheckService_1", "bos-ext-tmc", new Object[0]), RequestContext.get().getTraceId()));
        }finally {
            //释放互斥处理
            releaseTMutex(billDataInfos);
        }

    }
    private void doCheck(String targetBillType, Collection<BillDataInfo> billDataInfos, OperateEnum operate) {
        DuplicateCheckResult checkResult = new DuplicateCheckResult();
        // Writes and the excess check are refused outside a transaction, so both always run within
        // the caller's transaction.
        if(TX.inTX()){
            //防重处理逻辑
            dealTables(targetBillType, billDataInfos, operate);
            // Runs after dealTables, so rows brought to zero by a return are gone before
            // checkAmount reads the tables; it deletes only when operate is RETURN.
            doZeroDelete(targetBillType, billDataInfos, operate);
            //校验值是否有超出
            checkResult = checkAmount(targetBillType, billDataInfos);
            //有超出时抛出异常
            if(checkResult.getInValiadInfos().size()>0){
                throw new KDBizException(checkResult.getErrMsg());
            }
        }else{
            throw new KDBizException(ResManager.loadKDString("操作不在事务中，防重校验失败。", "DuplicatePushCheckService_2",
                "bos-ext-tmc", new Object[0]));
        }

    }
    /**
     * 执行防重表操作
     * @param targetBillType
     * @param billDataInfos
     * @param operate
     */
    private void dealTables(String targetBillType, Collection<BillDataInfo> billDataInfos, OperateEnum operate) {
        //先处理明细表
        Collection<DetailTableDataInfo> detailTableInfos = dealDetailTable(targetBillType).getDetailTableInfos(false, targetBillType, billDataInfos, operate);
        //处理冲销删除数据部分(减去本次推送量)
        dealDeleteData(targetBillType,billDataInfos,detailTableInfos,operate);
        // detailTableInfos is read once, before dealDeleteData writes anything, and that same
        // collection goes to every handler. Reversal rows are therefore applied first, then each
        // handler's statements for the real operation.
        tables.forEach(e->saveTable(targetBillType,e.dealTable(targetBillType,billDataInfos,operate,detailTableInfos)));

    }


    /**
     * 处理冲销删除数据部分
     * @param targetBillType
     * @param billDataInfos
     * @param detailTableInfos
     * @param operate
     */
    private void dealDeleteData(String targetBillType, Collection<BillDataInfo> billDataInfos,
        Collection<DetailTableDataInfo> detailTableInfos, OperateEnum operate) {

        Collection<BillDataInfo> deleteDataInfos = getDeleteData(targetBillType,billDataInfos,detailTableInfos,operate);
        // Reversal rows carry negated pushed amounts and are applied as RETURN. The following
        // zero-balance cleanup is given the original billDataInfos, not deleteDataInfos.
        if(deleteDataInfos!=null&&deleteDataInfos.size()>0){
            tables.forEach(e->saveTable(targetBillType,e.dealTable(targetBillType,deleteDataInfos,OperateEnum.RETURN,detailTableInfos)));
            doZeroDelete(targetBillType, billDataInfos, OperateEnum.RETURN);
        }
    }
    /**
     * 保存防重表数据
     * @param targetBillType
     * @param tableSaveSqls
     */
    private void saveTable(String targetBillType, TableSaveSql tableSaveSqls) {
        // Skips when there are no value lists; each statement in getStrSqls is paired with the
        // value list stored under the same key.
        if(tableSaveSqls==null||tableSaveSqls.getStrValues()==null||tableSaveSqls.getStrValues().size()<=0){
            return;
        }
        tableSaveSqls.getStrSqls().forEach((key,value)-> SqlUtil.saveTableBatch(targetBillType,value,tableSaveSqls.getStrValues().get(key)));

    }

    /**
     * 出票或占用数据超出校验
     * @param targetBillType
     * @param billDataInfos
     * @return
     */
    private DuplicateCheckResult checkAmount(String targetBillType, Collection<BillDataInfo> billDataInfos) {
        logger.info("duplicatePushCheck:begin checkAmount.");
        List<DuplicateCheckResult> checkResults = new ArrayList<>(16);

        // Produces one result per handler; mergeCheckResult unions their invalid entries into a
        // single set.
        tables.forEach(e->checkResults.add(e.checkAmount(targetBillType,billDataInfos)));

        return mergeCheckResult(checkResults);
    }

    /**
     * 清理额度为0的记录（删除数据）
     * @param targetBillType
     * @param billDataInfos
     * @param operate
     */
    private void doZeroDelete(String targetBillType, Collection<BillDataInfo> billDataInfos,
        OperateEnum operate) {
        logger.info("duplicatePushCheck:begin doZeroDelete.");
        // Unlike dealTables, this reads detail info with the flag true, and it does so even when
        // operate is not RETURN, although only RETURN uses it.
        Collection<DetailTableDataInfo> detailTableInfos = dealDetailTable(targetBillType).getDetailTableInfos(true, targetBillType, billDataInfos, operate);

        if(operate== OperateEnum.RETURN){
            tables.forEach(e->saveTable(targetBillType,e.doZeroDelete(targetBillType,billDataInfos,operate,detailTableInfos)));
        }
    }

    /**
     * 校验参数合法性
     * @param billDataInfos 单据数据集合
     */
    private void valiadCheck(Collection<BillDataInfo> billDataInfos) {
        checkTBillType(billDataInfos);

        //源是否锁住
        checkMutex(billDataInfos);

    }

    /**
     * 校验目标单同一个单据类型
     * @param billDataInfos 单据数据集合
     */
    private void checkTBillType(Collection<BillDataInfo> billDataInfos) {
        // Groups target ids by target bill type, so more than one group means mixed target types.
        // Null entries are dropped, but a null setInfo or tId raises NullPointerException, which
        // duplicatePushCheck turns into the generic error.
        Map<String, Set<String>> tbills =
            billDataInfos.stream().filter(o -> o != null).collect(Collectors.groupingBy(
                e -> e.getSetInfo().gettType(), Collectors.mapping(o -> o.gettId().toString(), Collectors.toSet())));

        if(tbills.size()>1){
            throw new KDBizException(ResManager.loadKDString("防重校验不能一次传递多个目标单类型，防重检验失败。", "DuplicatePushCheckService_3",
                "bos-ext-tmc", new Object[0]));
        }
    }


    /**
     * 合并校验结果
     * @param checkResults
     * @return
     */
    private DuplicateCheckResult mergeCheckResult(List<DuplicateCheckResult> checkResults) {
        DuplicateCheckResult returns = new DuplicateCheckResult();
        returns.setInValiadInfos(new HashSet<>(checkResults.size()));

        checkResults.forEach(e->{
            if(e.getInValiadInfos()!=null){
                returns.getInValiadInfos().addAll(e.getInValiadInfos());
            }
        });
        return returns;
    }
    /**
     * 源单加锁
     * @param billDataInfos 单据信息集合
     */
    private void checkMutex(Collection<BillDataInfo> billDataInfos) {
        //检验源单是否加锁住，成功则加锁，失败跳出
         /* 源单id分类锁住*/
        Map<String, Set<String>> sBilllocks =
            billDataInfos.stream().filter(o -> o != null).collect(Collectors.groupingBy(
                e -> e.getSetInfo().getsType(), Collectors.mapping(o -> o.getsId().toString(), Collectors.toSet())));
        //进行互斥处理，是否锁住
        Map<String,Boolean> mutexs = new HashMap<>(billDataInfos.size());
        //key:源单类型，value:源单id
        sBilllocks.forEach((key, value) -> mutexs.putAll(
            MutexServiceHelper.batchRequest(new ArrayList<>(value), key, MUTEX_KEY + key)));
        // batchRequest is called once per source type, with that type's distinct ids and the group
        // "dup_" plus the type. For example, type X with ids 1 and 2 uses group dup_X. Any false
        // result aborts with the busy message.
        for (Map.Entry<String,Boolean> lockResult:mutexs.entrySet()) {
            if (!lockResult.getValue()) {
                throw new KDBizException(ResManager.loadKDString("其他用户正在进行业务防重校验，请稍后再试。",
                    "DuplicatePushCheckService_4", "bos-ext-tmc", new Object[0]));
            }
        }

    }

    /**
     * 源单释放锁
     * @param billDataInfos
     */
    private void releaseTMutex(Collection<BillDataInfo> billDataInfos) {
         /* 源单id分类释放*/
        Map<String, Set<String>> sBilllocks =
            billDataInfos.stream().filter(o -> o != null).collect(Collectors.groupingBy(
                e -> e.getSetInfo().getsType(), Collectors.mapping(o -> o.getsId().toString(), Collectors.toSet())));
        //按源单类型释放互斥锁
        sBilllocks.forEach((key, value) -> MutexServiceHelper.batchRelease(new ArrayList<>(value), key, MUTEX_KEY + key));
    }






    /**
     * 取得本次冲销需要删除的数据（减少本次额度的基础上为0置删除的数据）
     * @param tableType
     * @param billDataInfos
     * @param detailTableInfos
     * @param operate
     * @return
     */
    private Collection<BillDataInfo> getDeleteData(String tableType, Collection<BillDataInfo> billDataInfos,
        Collection<DetailTableDataInfo> detailTableInfos, OperateEnum operate) {
        // Builds reversals only for OCCUPY, and only when detail rows exist that are not yet
        // returned; otherwise the list stays empty.
        Collection<BillDataInfo> returns = new ArrayList<>(16);
        Collection<BillDataInfo> entryDataInfos = getEntryTableInfos(tableType,billDataInfos);
        Collection<DetailTableDataInfo> detail_datas_notReturn_Infos = detailTableInfos.stream().filter(o-> o != null && !o.isAlreadyReturn()).collect(
            Collectors.toList());
        if(operate== OperateEnum.OCCUPY && detail_datas_notReturn_Infos.size()>0){
            Set<String> exist_datas_tidEntryId = billDataInfos.stream().filter(o->o!=null)
                .map(o->getKey(o.gettId(),o.gettEntryId())).collect(Collectors.toSet());
            // When the input holds duplicate target ids, the first BillDataInfo for each id is
            // kept.
            Map<Long, BillDataInfo> exist_datas_tid = billDataInfos.stream().filter(o->o!=null)
                .collect(Collectors.toMap(o->o.gettId(),o->o,(o1,o2)->o1));
            // toMap has no merge function here or for entry_datas, so a duplicate target or source
            // key throws IllegalStateException.
            Map<String, DetailTableDataInfo> detail_datas_notReturn = detail_datas_notReturn_Infos.stream()
                .collect(Collectors.toMap(o->getKey(o.gettId(),o.gettEntryId()),o->o));
            //明细表数据的源单分录id==单据传入的源单分录id
            Map<String, BillDataInfo> entry_datas = entryDataInfos.stream().filter(o->o!=null).
                collect(Collectors.toMap(o->getKey(o.getsId(),o.getsEntryId()),o->o));

            for (Map.Entry<String,DetailTableDataInfo> detail_datas:detail_datas_notReturn.entrySet()) {
                String find = detail_datas.getKey();

                DetailTableDataInfo detail_data = detail_datas.getValue();

                BillDataInfo del_data = new BillDataInfo();
                BillDataInfo exist_data = exist_datas_tid.get(detail_data.gettId());
                // A detail row gets a reversal when its target bill is in the input but its target
                // entry is not. For example, if the input holds target 10 with entry 101 only, and
                // the details hold 10/101 and 10/102, only 10/102 is reversed.
                if(exist_data != null && !exist_datas_tidEntryId.contains(find)){
                    BillDataInfo entry_data = entry_datas.get(getKey(detail_data.getsId(),detail_data.getsEntryId()));
                    // A detail row whose source entry has no match in the entry table is skipped.
                    if(entry_data==null){
                        continue;
                    }
                    del_data.setsId(entry_data.getsId());
                    del_data.setsEntryId(entry_data.getsEntryId());
                    del_data.setsPushAmount(entry_data.getsPushAmount());
                    // Total amount, bill numbers and setInfo come from the first input row of the
                    // same target, while the source push amount comes from the entry table.
                    del_data.setsTotalAmount(exist_data.getsTotalAmount());
                    del_data.settId(detail_data.gettId());
                    del_data.settEntryId(detail_data.gettEntryId());
                    del_data.settPusedAmount(detail_data.gettPushAmount().negate());
                    del_data.setsBillNo(exist_data.getsBillNo());
                    del_data.settBillNo(exist_data.gettBillNo());
                    del_data.setSetInfo(exist_data.getSetInfo());
                    returns.add(del_data);
                }
            }
        }
        return returns;
    }

    private String getKey(Long tId,Long tEntryId){
        // The two ids are joined with "!" between them; the same key is also built from source id
        // and source entry pairs.
        return StringUtils.join(new Serializable[]{tId,"!",tEntryId});
    }


    /**
     * 找源单分录数据
     * @param tableType
     * @param billDataInfos
     * @return
     */
    private Collection<BillDataInfo> getEntryTableInfos(String tableType,Collection<BillDataInfo> billDataInfos) {
        Collection<BillDataInfo> returns = new ArrayList<>(16);
        DealEntryTable entryTable = dealEntryTable(tableType);
        // The table name is resolved before the empty check, so a lookup happens even for empty
        // input.
        String table = TableUtil.getTable(tableType,entryTable.getTableType());
        if(billDataInfos==null||billDataInfos.size()==0){
            return returns;
        }

        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT FSBILLID,FSBILLENTRYID,FSAMOUNT FROM ", new Object[0]);
        sql.append(table, new Object[0]);
        sql.append(" WHERE FTBILLTYPE = ? ", new Object[]{tableType});
        Set<Long> billIds = new HashSet<>(16);
        billIds = billDataInfos.stream().filter(o->o!=null).map(e->e.getsId()).collect(
            Collectors.toSet());
        // Restricts the query to the distinct source ids in the input; FSAMOUNT ends up in
        // sPushAmount of each row built below.
        sql.appendIn(" AND FSBILLID",billIds.toArray());
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), TableUtil.getDBRoute(tableType), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                BillDataInfo billInfo = buildDataInfo(row);
                if(billInfo!=null){
                    returns.add(billInfo);
                }
            }
        }
        return returns;
    }
    private BillDataInfo buildDataInfo(Row row){
        // Returns null only for a null row; otherwise it copies the three selected columns.
        BillDataInfo info = null;
        if(row!=null){
            info = new BillDataInfo();
            info.setsId(row.getLong("FSBILLID"));
            info.setsEntryId(row.getLong("FSBILLENTRYID"));
            info.setsPushAmount(row.getBigDecimal("FSAMOUNT"));
        }
        return info;
    }


}
