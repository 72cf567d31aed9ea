/*
 * Static helpers for the voucher build flow: they read the tracker table t_ai_daptracker (and
 * t_fah_evt_tracker), which links source bills to generated vouchers or entry headers; they push
 * voucher results back to source bills through configurable write-back plugins; and they record
 * failures as exception reports. A typical write-back goes from dapWriteBack through
 * getBilltypeAndVoucher, which groups tracker rows by bill type, into callBillWriteBack. That
 * method updates bill write flags per reoper group, sets fhasvoucher on event rows, and then
 * dispatches the plugin to the bill's own service app in a new transaction. Plugin class names
 * come from ai_dapconfig and are cached in the "ai" app cache, while user, template and bill type
 * names use local caches. The report writers save rows to ai_buildreport and insert rows into
 * ai_newbuildreporthead through LogORM, and each holds the class lock while it does so.
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillView;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapBuildVoucherLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.ext.fi.ai.v2.fah.BuildXlaOrGlSelectModeServiceImpl;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 
 *DAP 凭证 通用方法类
 */
public class DapVoucherUtil {
    private static final Log log = LogFactory.getLog(DapVoucherUtil.class);

    /**
     * Entity of the newer report rows, which are written with LogORM.insert rather than
     * SaveServiceHelper.save.
     */
    public static final String HAED_ENTITYNAME = "ai_newbuildreporthead";
    /**
     * The keys below are field names set on both ai_buildreport and ai_newbuildreporthead objects
     * by the report writers further down.
     */
    public static final String USERNAME = "username"; // 用户名称
    public static final String OPNAME = "opname"; // 操作用户
    public static final String OPDESC = "opdesc"; // 操作描述
    public static final String OPDATE = "opdate"; // 操作时间
    public static final String TRANSID = "transid"; // 会话ID
    public static final String GLVOUCHER = "glvoucher"; // 凭证编号
    public static final String GLVOUCHERNO = "glvoucherno"; // 凭证编号
    public static final String BIZVOUCHER = "bizvoucher"; // 单据编号
    public static final String BIZVOUCHERNO = "bizvoucherno"; // 单据编号
    public static final String PERIODID = "periodid"; // 期间ID
    public static final String PERIOD = "period"; // 期间
    public static final String SOURCESYS = "sourcesys"; // 来源系统
    public static final String SOURCEBILL = "sourcebill"; // 来源单据类型
    public static final String SOURCEBILLNUMBER = "sourcebillnumber"; // 来源单据类型
    public static final String SOURCEBILLNO = "sourcebillno"; // 来源单据编号
    /**
     * Unlike the other keys, this one carries the column-style "f" prefix; both report kinds store
     * the source bill id under it.
     */
    public static final String SOURCEBILLID = "fsourcebillid"; // 来源单据ID
    public static final String BUILDSTATE = "buildstate"; // 执行状态
    public static final String ACCOUNTBOOKID = "accountbookid"; // 账簿ID
    public static final String ACCOUNTBOOK = "accountbook"; // 账簿编码
    public static final String VCHTEMPLATEID = "vchtemplateid"; // 模板ID
    public static final String VCHTEMPLATENO = "vchtemplateno"; // 模板编码
    public static final String VCHTEMPLATE = "vchtemplate"; // 模板
    public static final String ISEXCEPTIONREPORT = "isexceptionreport";
    public static final String BUILDTYPE = "buildtype";
    public static final String ERRORRESULT = "errorresult";
    public static final String BUILDVOUCHERTYPE = "buildvouchertype";
    public static final String ORGID = "orgid"; // 核算组织
    public static final String ORG = "org"; // 核算组织
    public static final String EXCEPTIONINFO = "exceptioninfo";
    /**
     * Goes into every LocalCacheKey built by getUserNameById, getVchTemplateById and
     * getBillTypeNameById, so their cached names live under one container.
     */
    private static final String BuildreportConfigContainer = "fi-ai-buildreport";

    /**
     * 单据处理.
     *
     * @param operation the operation
     * @param vchID2BillNo the vch id 2 bill no
     */
    public static void dapWriteBack(VoucherOperation operation, Map<Long, String> vchID2BillNo) {
        // Tracker rows for the given voucher ids are grouped by bill type. Within one bill type,
        // each map holds a given bill id at most once, so a bill linked to two vouchers lands in
        // two maps and gets two write-back calls.
        Map<String, List<Map<Long, Voucher>>> map = getBilltypeAndVoucher(vchID2BillNo);

        for (Entry<String, List<Map<Long, Voucher>>> mapEntry : map.entrySet()) {
            for (Map<Long, Voucher> billToVch : mapEntry.getValue()) {
                writeBackBizBill(operation, mapEntry.getKey(), billToVch);
            }
        }

    }

    /**
     * Gets the build vch for delete.获取要删除的凭证
     *
     * @param billPks the bill pks
     * @param billType the bill type
     * @return the build vch for delete
     */
    public static Set<Long> getBuildVchForDelete(Collection<Object> billPks, String billType,
        Map<Long, Set<Long>> voucherAndBill) {
        // Over 10000 ids, the query runs once per chunk so the IN list stays bounded. For example,
        // 25000 ids fire at i = 10000, 20000 and finally at i == size = 25000, giving chunks of
        // 10000, 10000 and 5000. At or under 10000 ids, a single query runs.
        int size = billPks.size();
        if (size > 10000) {
            Set<Long> vchids = new HashSet<>();
            // A HashSet is used, so a duplicate id inside one chunk is queried once, but it still
            // counts toward the 10000 trigger.
            Set<Object> cache = new HashSet<>(billPks.size());
            int i = 0;
            for (Object billid : billPks) {
                cache.add(billid);
                i++;
                // The i == size test flushes the last partial chunk. Without it, the ids after the
                // final multiple of 10000 would never be queried.
                if (i % 10000 == 0 || i == size) {
                    String joinids = joinNumericIds(cache.toArray());
                    Set<Long> vchidsTmp = getVchidsForDelete(billType, joinids, voucherAndBill);
                    vchids.addAll(vchidsTmp);
                    cache.clear();
                }
            }
            return vchids;
        } else {
            String joinids = joinNumericIds(billPks.toArray());
            return getVchidsForDelete(billType, joinids, voucherAndBill);
        }
    }

    /**
     * Each id is parsed as a long after trimming, so only numeric text reaches the concatenated
     * SQL and a non-numeric id throws NumberFormatException. For example, ["12", " 7 "] becomes
     * "12,7".
     */
    private static String joinNumericIds(Object[] ids) {
        StringBuilder sb = new StringBuilder();
        for (Object id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Long.parseLong(String.valueOf(id).trim()));
        }
        return sb.toString();
    }

    /**
     * Besides returning the voucher ids, this fills the caller's voucherAndBill map from voucher
     * id to all source bill ids. Across chunks, a voucher that covers several bills therefore
     * collects all of them in one set.
     */
    private static Set<Long> getVchidsForDelete(String billType, String joinids,
        Map<Long, Set<Long>> voucherAndBill) {
        return DB
            .query(DBRoute.of("gl"),
                "select fvoucherid,fsourcebillid from t_ai_daptracker where fsourcebillid in (" + joinids
                    + ") and fbilltype = ?",
                new Object[] {billType}, e -> {
                    Set<Long> idSet = new HashSet<>(16);
                    while (e.next()) {
                        idSet.add(e.getLong("fvoucherid"));
                        voucherAndBill
                            .computeIfAbsent(e.getLong("fvoucherid"), m -> new HashSet<>(8))
                            .add(e.getLong("fsourcebillid"));
                    }
                    return idSet;
                });
    }

    /**
     * 凭证删除单据回写.
     *
     * @param operation the operation
     * @param map the map
     */
    public static void dapWriteBackFromDelete(VoucherOperation operation, Map<String, List<Map<Long, Voucher>>> map) {
        // Same loop as dapWriteBack, but the caller supplies the grouping, so nothing is read from
        // t_ai_daptracker here.
        for (Entry<String, List<Map<Long, Voucher>>> mapEntry : map.entrySet()) {
            for (Map<Long, Voucher> billToVch : mapEntry.getValue()) {
                writeBackBizBill(operation, mapEntry.getKey(), billToVch);
            }
        }
    }

    /**
     * 单据回写.
     *
     * @param operation the operation
     * @param billEntityNumber the bill entity number
     * @param billID the bill ID
     * @param voucherID the voucher ID
     */

    public static void writeBackBizBill(VoucherOperation operation, String billEntityNumber, long billID,
        long voucherID) {

        // With no bill type, the billID argument is ignored. Each tracker row of the voucher
        // supplies its own bill type and bill id, and each row gets its own plugin call.
        if (billEntityNumber == null) {
            DynamicObject[] trackers = BusinessDataServiceHelper.load("ai_daptracker", "sourcebillid,billtype.id",
                new QFilter[] {new QFilter("voucherid", "=", voucherID)});

            for (DynamicObject tracker : trackers) {
                billEntityNumber = tracker.get("billtype.id").toString();
                billID = tracker.getLong("sourcebillid");
                callBillWriteBack(operation, billEntityNumber, billID, voucherID);
            }
        } else {
            callBillWriteBack(operation, billEntityNumber, billID, voucherID);
        }

    }

    /**
     * Runs the configured plugin in-process, in a new transaction. A batch plugin gets a one-entry
     * map of bill id to a Voucher holding the id and the billno read from gl_voucher. The older
     * single-bill interface gets the raw ids. A class that implements neither does nothing.
     */
    private static void callBillWriteBack(VoucherOperation operation, String billEntityNumber, long billID, long voucherID) {

        Map<String, String> plugins = getWriteBackPlugins();
        String plugin = plugins.get(billEntityNumber);

        // When no plugin is configured for the bill type, the method returns without loading
        // anything.
        if (StringUtils.isNotEmpty(plugin)) {
            try (TXHandle t = TX.requiresNew("DapVoucherUtil.callBillWriteBack")) {
                Object newInstance = Class.forName(plugin.trim()).newInstance();
                // The batch interface is tested first, so a class implementing both interfaces
                // only gets the batch call.
                if (newInstance instanceof IDapWriteBackBatch) {
                    IDapWriteBackBatch back = (IDapWriteBackBatch)newInstance;
                    Map<Long, Voucher> vm = new HashMap<>();
                    Voucher v = new Voucher();
                    v.setId(voucherID);
                    DynamicObject vch =
                        BusinessDataServiceHelper.loadSingle(voucherID, "gl_voucher", "id,billno");
                    v.setVoucherNo(vch.getString("billno"));
                    vm.put(billID, v);
                    back.writeBack(operation, billEntityNumber, vm);
                } else if (newInstance instanceof IDapWriteBack) {
                    IDapWriteBack back = (IDapWriteBack)newInstance;
                    back.writeBack(operation, billID, voucherID);
                }
            } catch (Throwable e) {
                log.error(e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 根据凭证ID回写
     * 
     * @param operation
     */

    public static void writeBackBizBill(VoucherOperation operation, Long voucherid) {

        // All bills of the voucher share one Voucher instance that holds only the id; the number
        // is not loaded here. Bills are grouped by bill type so that each type gets one batch
        // call.
        DynamicObject[] trackers =
            BusinessDataServiceHelper.load("ai_daptracker", "sourcebillid,billtype.id",
                new QFilter[] {new QFilter("voucherid", "=", voucherid)});

        Map<String, Map<Long, Voucher>> map = new HashMap<>();
        Voucher vch = new Voucher();
        vch.setId(voucherid);
        for (DynamicObject tracker : trackers) {
            String billEntityNumber = tracker.get("billtype.id").toString();
            Long billID = tracker.getLong("sourcebillid");
            Map<Long, Voucher> newBillToVch = map.get(billEntityNumber);
            if (newBillToVch == null) {
                newBillToVch = new HashMap<>();
                map.put(billEntityNumber, newBillToVch);
            }
            newBillToVch.put(billID, vch);
        }
        for (Entry<String, Map<Long, Voucher>> mapEntry : map.entrySet()) {
            // Each bill type goes through the batch path, so Submit, Create and Delete handling
            // there applies as well.
            callBillWriteBack(operation, mapEntry.getKey(), mapEntry.getValue());
        }

    }

    /**
     * 单据生成后回写
     * 
     * @param operation 业务操作
     * @param billEntityNumber 单据类型
     * @param billToVch 单据，凭证信息
     */
    public static void writeBackBizBill(VoucherOperation operation, String billEntityNumber,
        Map<Long, Voucher> billToVch) {
        callBillWriteBack(operation, billEntityNumber, billToVch);
    }

    /**
     * Runs three stages in order: pruning vouchers for Submit, database write flags for
     * Create/Delete, then the remote plugin. An exception in any stage stops the later stages.
     */
    private static void callBillWriteBack(VoucherOperation operation, String billEntityNumber,
        Map<Long, Voucher> billToVch) {

        log.info("--DAP--excuteWriteoperation--start--");
        // For Submit, bills whose voucher no longer exists in gl_voucher are dropped. If none of
        // the vouchers exist, the method returns before the plugin is called at all.
        if (VoucherOperation.Submit == operation) {
            // 不能改billToVch，要改要deep copy
            Set<Long> vchIds = billToVch.values().stream().map(Voucher::getId).collect(Collectors.toSet());
            if (!vchIds.isEmpty()) {
                Set<Long> existVchIds = new HashSet<>(vchIds.size());
                // 查询是否存在
                try (DataSet rows =
                    QueryServiceHelper.queryDataSet(DapVoucherUtil.class.getName(), "gl_voucher", "id",
                        new QFilter("id", "in", vchIds).toArray(), null)) {
                    for (Row row : rows) {
                        existVchIds.add(row.getLong("id"));
                    }
                }
                if (existVchIds.isEmpty()) {
                    return;
                }
                // The map is rebuilt only when some vouchers are missing. For example, with
                // vouchers {1, 2} and only 1 in gl_voucher, only entries pointing at voucher 1 are
                // kept. When all exist, the caller's map is used as it is.
                if (existVchIds.size() < vchIds.size()) {
                    Map<Long, Voucher> temMap = new HashMap<>(existVchIds.size());
                    for (Entry<Long, Voucher> entry : billToVch.entrySet()) {
                        if (existVchIds.contains(entry.getValue().getId())) {
                            temMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                    billToVch = temMap;
                }

            }
        }
        // Bill ids are grouped by the voucher's reoper value, so each reoper gets its own
        // executeWriteBillDBOperation call.
        if (VoucherOperation.Create == operation || VoucherOperation.Delete == operation) {
            Map<String, List<Long>> result = new HashMap<>(billToVch.size());

            billToVch.entrySet().forEach(entry -> {
                Voucher vch = entry.getValue();
                Long sourcebillId = entry.getKey();
                List<Long> computeIfAbsent =
                    result.computeIfAbsent(vch.getReoper(), k -> new ArrayList<>(16));
                computeIfAbsent.add(sourcebillId);
            });
            // Create selects DELETEWRITE and Delete selects INSERTWRITE; that is the type passed
            // on for every group.
            DapBuildVoucherCommonUtil.executeType writeType = VoucherOperation.Create == operation
                ? DapBuildVoucherCommonUtil.executeType.DELETEWRITE
                : DapBuildVoucherCommonUtil.executeType.INSERTWRITE;

            for (Map.Entry<String, List<Long>> entry : result.entrySet()) {
                // Each reoper group commits in its own new transaction, so groups finished before
                // a failure stay written.
                try (TXHandle tx = TX.requiresNew()) {

                    DapBuildVoucherCommonUtil.executeWriteBillDBOperation(billEntityNumber, entry.getKey(), entry.getValue(),
                        writeType);

                } catch (Throwable e) {
                    // The error is logged and rethrown, so later groups, the event update and the
                    // plugin call are all skipped.
                    log.info("DapVoucherUtil.executeWriteBillDBOperation.error:" + e.getMessage());
                    throw e;
                }
            }
            // Event bills ("ai_event" or any "fah_e_" type) also get fhasvoucher on t_ai_event set
            // to true on Create and false on Delete, for every bill id in the map. This update
            // runs outside the per-group transactions above.
            if (billEntityNumber.equals("ai_event") || billEntityNumber.startsWith("fah_e_")) {
                boolean HasVoucher =
                    (VoucherOperation.Create == operation) ? Boolean.TRUE : Boolean.FALSE;

                List<Long> eventIds = new ArrayList<>(billToVch.keySet());

                // Above 1998 ids, the update is split by splitbatch into batches of up to 999 ids,
                // one statement each. With 1998 or fewer, a single statement carries every id.
                if (eventIds.size() > 1998) {
                    List<List<Long>> prtIds =
                        DapBuildVoucherCommonUtil.splitbatch(eventIds, 999);
                    for (List<Long> pIds : prtIds) {
                        SqlBuilder sqlBuilder = new SqlBuilder();
                        sqlBuilder.append("update t_ai_event set fhasvoucher=? where ", new Object[] {HasVoucher})
                            .appendIn(" fid ", pIds.toArray());
                        DB.execute(DBRoute.of("ai"), sqlBuilder);
                    }
                } else {
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder
                        .append("update t_ai_event set fhasvoucher=? where ", new Object[] {HasVoucher})
                        .appendIn(" fid ", eventIds.toArray());
                    DB.execute(DBRoute.of("ai"), sqlBuilder);
                }

            }
        }
        log.info("--DAP--excuteWriteoperation--end--");
        log.info("DapVoucherUtil#callBillWriteBack-start");
        log.info("DapVoucherUtil#callBillWriteBack-start");
        log.info("DapVoucherUtil#operation--value:" + operation.value);

        // The plugin map is read again here. With no plugin configured, the write flags above are
        // still applied and only the remote call is skipped.
        Map<String, String> plugins = getWriteBackPlugins();
        String plugin = plugins.get(billEntityNumber);
        log.info("DapVoucherUtil#callBillWriteBack-plugin-" + billEntityNumber + '-' + plugin);
        log.info("DapVoucherUtil#billIds:" + billToVch.keySet());
        if (StringUtils.isNotEmpty(plugin)) {
            try (TXHandle t = TX.requiresNew("DapVoucherUtil.callBillWriteBack")) {
                Map<Long, String> billToVchParam = new HashMap<>();
                // Each Voucher is serialized to a JSON string keyed by bill id, so the argument
                // map sent through DispatchService holds only longs and strings.
                billToVch.forEach((k, v) -> billToVchParam.put(k, SerializationUtils.toJsonString(v)));

                // 获取单据所属服务应用ID，带本地缓存
                String key = "dap_ServiceLookup_getServiceAppId_" + billEntityNumber;
                // The bill's service app id is cached locally under the ACCOUNT_BOOK_VERSION
                // prefix. The first miss reads the entity metadata and resolves the app from it.
                LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, key);
                String serviceAppId = DapBuildVoucherLocalCache.get(cacheKey, String.class);
                if (serviceAppId == null) {
                    MainEntityType et = EntityMetadataCache.getDataEntityType(billEntityNumber);
                    serviceAppId = ServiceLookup.getServiceAppId(et.getAppId());
                    DapBuildVoucherLocalCache.put(cacheKey, serviceAppId);
                }
                DispatchService dispatchService =
                    (DispatchService)ServiceLookup.lookup(DispatchService.class, serviceAppId);
                // The plugin itself runs in the bill's service app via ServiceFactory's
                // DapWriteBackService.writeBack. It receives the trimmed plugin class name, the
                // operation value, the bill type and the JSON map.
                dispatchService.invoke("kd.bos.ext.fi.servicehelper.ServiceFactory", "DapWriteBackService",
                    "writeBack", new Object[] {plugin.trim(), operation.getValue(), billEntityNumber, billToVchParam});

                log.info(billEntityNumber + "-插件:" + plugin.trim());

            } catch (Exception e) {
                log.error("DapVoucherUtil#callBillWriteBack-error-");
                log.error(e);
                // An exception report is written before rethrowing. The report writer catches its
                // own failures, so the original exception is always the one that propagates.
                generateExceptionReport(e, billEntityNumber, "反写异常", null);
                throw e;
            }
        }
        log.info("DapVoucherUtil#callBillWriteBack-end");
    }

    /**
     * 调用单据回写插件校验
     *
     * @param operation 业务操作
     * @param billEntityNumber 单据类型
     * @param billToVch 单据，凭证信息
     * @return 校验结果，无回写插件时返回null
     */
    public static Map<Long, String> validateBizBill(VoucherOperation operation, String billEntityNumber,
        Map<Long, Voucher> billToVch) {
        // Uses the same dispatch as the write-back but calls "validate", with no new transaction
        // and no cache for the service app id. The returned map holds whatever the plugin answers
        // per bill id.
        Map<String, String> plugins = getWriteBackPlugins();
        String plugin = plugins.get(billEntityNumber);
        if (StringUtils.isNotEmpty(plugin)) {
            Map<Long, String> billToVchParam = new HashMap<>();
            billToVch.forEach((k, v) -> billToVchParam.put(k, SerializationUtils.toJsonString(v)));
            MainEntityType et = EntityMetadataCache.getDataEntityType(billEntityNumber);
            String serviceAppId = ServiceLookup.getServiceAppId(et.getAppId());
            DispatchService dispatchService =
                (DispatchService)ServiceLookup.lookup(DispatchService.class, serviceAppId);
            return (Map<Long, String>)dispatchService.invoke("kd.bos.ext.fi.servicehelper.ServiceFactory",
                "DapWriteBackService", "validate",
                new Object[] {plugin.trim(), operation.getValue(), billEntityNumber, billToVchParam});
        }
        return null;
    }

    /**
     * Builds a map from bill entity id to plugin class from every ai_dapconfig row where both
     * fields are non-empty, and stores it in the "ai" app cache. An empty map is cached too, so
     * ai_dapconfig is loaded only on a cache miss. When several rows share one bill entity, the
     * last row loaded wins.
     */
    private static Map<String, String> getWriteBackPlugins() {
        IAppCache cache = AppCache.get("ai");
        Map<String, String> plugins = cache.get("ai-dap-writebackplugin", Map.class);
        if (plugins == null) {
            plugins = new HashMap<>();
            DynamicObject[] ds =
                BusinessDataServiceHelper.load("ai_dapconfig", "billentity.id,writebackplugin", null);
            if (ds != null && ds.length > 0) {
                for (DynamicObject d : ds) {
                    String plugin = d.getString("writebackplugin");
                    if (StringUtils.isNotEmpty(plugin)) {
                        String billKey = d.getString("billentity.id");
                        if (StringUtils.isNotEmpty(billKey)) {
                            plugins.put(billKey, plugin);
                        }
                    }
                }
            }
            cache.put("ai-dap-writebackplugin", plugins);
        }
        return plugins;
    }

    /**
     * 查询单据已生成的凭证ID
     *
     * @param billPks 传入查询凭证的单据ID
     * @return Set 凭证ID集合
     */

    @Deprecated
    public static Set<Long> getBuildVch(Collection<Object> billPks) {
        // Same chunking as getBuildVchForDelete, but with no bill type filter, so tracker rows of
        // any bill type whose source id matches are returned.
        int size = billPks.size();
        if (size > 10000) {
            Set<Long> vchids = new HashSet<>();
            Set<Object> cache = new HashSet<>(billPks.size());
            int i = 0;
            for (Object billid : billPks) {
                cache.add(billid);
                i++;
                if (i % 10000 == 0 || i == size) {
                    String joinids = joinNumericIds(cache.toArray());
                    Set<Long> vchidsTmp = getVchids(joinids);
                    vchids.addAll(vchidsTmp);
                    cache.clear();
                }
            }
            return vchids;
        } else {
            String joinids = joinNumericIds(billPks.toArray());
            return getVchids(joinids);
        }

    }

    /**
     * Reads only fvoucherid, so a voucher shared by several bills appears once in the set.
     */
    private static Set<Long> getVchids(String joinids) {
        return DB.query(DBRoute.of("gl"),
            "select fvoucherid from t_ai_daptracker where fsourcebillid in (" + joinids + ")", new Object[0],
            e -> {
                Set<Long> idSet = new HashSet<>(16);
                while (e.next()) {
                    idSet.add(e.getLong("fvoucherid"));
                }
                return idSet;
            });
    }

    /**
     * 查询单据已生成的凭证ID
     *
     * @param billPks 传入查询凭证的单据ID
     * @param billType 单据类型number
     * @return Set 凭证ID集合
     */
    public static Set<Long> getBuildVch(Collection<Object> billPks, String billType) {
        // Same 10000-id chunking as above, with fbilltype bound as a parameter on each chunk
        // query.
        int size = billPks.size();
        if (size > 10000) {
            Set<Long> vchids = new HashSet<>();
            Set<Object> cache = new HashSet<>(billPks.size());
            int i = 0;
            for (Object billid : billPks) {
                cache.add(billid);
                i++;
                if (i % 10000 == 0 || i == size) {
                    String joinids = joinNumericIds(cache.toArray());
                    Set<Long> vchidsTmp = getVchids(billType, joinids);
                    vchids.addAll(vchidsTmp);
                    cache.clear();
                }
            }
            return vchids;
        } else {
            String joinids = joinNumericIds(billPks.toArray());
            return getVchids(billType, joinids);
        }

    }

    private static Set<Long> getVchids(String billType, String joinids) {
        return DB
            .query(DBRoute.of("gl"),
                "select fvoucherid from t_ai_daptracker where fsourcebillid in (" + joinids
                    + ") and fbilltype = ?",
                new Object[] {billType}, e -> {
                    Set<Long> idSet = new HashSet<>(16);
                    while (e.next()) {
                        idSet.add(e.getLong("fvoucherid"));
                    }
                    return idSet;
                });
    }
    
    /**
     * 查询单据已生成的分录头ID或凭证ID
     * 
     * @param billPks 传入查询凭证的单据ID
     * @param billType 单据类型number
     * @return Map 跟踪表标识 -> ID集合
     */
    public static Map<String, Set<Long>> getBuildData(Collection<Object> billPks, String billType) {
        // Each chunk chooses its own tracker in getXLAIdOrVchIds. The merged result can therefore
        // hold both "fah_evt_tracker" and "ai_daptracker" keys when chunks differ, even though a
        // single call returns at most one.
        int size = billPks.size();
        if (size > 10000) {
            Map<String, Set<Long>> xlaIdOrVchIdsMap = new HashMap<>(2);
            Set<Object> cache = new HashSet<>(billPks.size());
            int i = 0;
            for (Object billId : billPks) {
                cache.add(billId);
                i++;
                if (i % 10000 == 0 || i == size) {
                    String joinIds = joinNumericIds(cache.toArray());
                    Map<String, Set<Long>> vchIdsTmp = getXLAIdOrVchIds(billType, joinIds);
                    // 将结果合并到最终的结果中
                    for (Entry<String, Set<Long>> entry : vchIdsTmp.entrySet()) {
                        // Sets are merged per key, so ids repeated across chunks collapse into a
                        // single entry.
                        xlaIdOrVchIdsMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>())
                            .addAll(entry.getValue());
                    }
                    cache.clear();
                }
            }
            return xlaIdOrVchIdsMap;
        } else {
            String joinIds = joinNumericIds(billPks.toArray());
            return getXLAIdOrVchIds(billType, joinIds);
        }
    }

    /**
     * When the select mode for the bill type is on, entry header ids come from t_fah_evt_tracker
     * rows with freverseflag '0'. If any are found, only that key is returned. Otherwise the
     * method falls back to voucher ids from t_ai_daptracker. When both are empty, the map is
     * empty.
     */
    private static Map<String, Set<Long>> getXLAIdOrVchIds(String billType, String joinIds) {
        // 创建一个结果Map，用于存储查询结果
        Map<String, Set<Long>> dataMap = new HashMap<>(2);
        // 如果前置开关开启
        if (new BuildXlaOrGlSelectModeServiceImpl().getBuildXlaOrGlSelectMode(billType)) {
            // 执行数据库查询，获取fah_evt_tracker数据
            Set<Long> fahTrackerSet = DB.query(DBRoute.of("gl"),
                "select fxla_header_id from t_fah_evt_tracker where fsrc_billid in (" + joinIds
                    + ")  and freverseflag = '0' and fsrc_billtype = ?",
                new Object[] {billType}, e -> {
                    Set<Long> idSet = new HashSet<>(16);
                    while (e.next()) {
                        idSet.add(e.getLong("fxla_header_id"));
                    }
                    return idSet;
                });
            // 如果查询结果不为空，则将结果放入dataMap
            if (!fahTrackerSet.isEmpty()) {
                dataMap.put("fah_evt_tracker", fahTrackerSet);
                return dataMap;
            }
        }
        // 执行数据库查询，获取ai_daptracker数据
        Set<Long> dapTrackerSet = DB.query(DBRoute.of("gl"),
            "select fvoucherid from t_ai_daptracker where fsourcebillid in (" + joinIds + ") and fbilltype = ?",
            new Object[] {billType}, e -> {
                Set<Long> idSet = new HashSet<>(16);
                while (e.next()) {
                    idSet.add(e.getLong("fvoucherid"));
                }
                return idSet;
            });
        // 如果查询结果不为空，则将结果放入dataMap
        if (!dapTrackerSet.isEmpty()) {
            dataMap.put("ai_daptracker", dapTrackerSet);
        }
        // 返回dataMap
        return dataMap;
    }

    /**
     * 查询已生成凭证的源头单据ID集合
     * @param pkIds
     * @param billType
     * @return
     */
    public static List<Long> getBuildedBill(List<Object> pkIds, String billType){
        // 存放已生成的源头单据id
        List<Long> result = new ArrayList<>(16);
        // One entry is added per tracker row, so a bill linked to several vouchers appears several
        // times in the list.
        QFilter typeFilter = new QFilter("billtype", "=", billType);
        QFilter idFilter = new QFilter("sourcebillid", "in", pkIds);
        DynamicObjectCollection dys = QueryServiceHelper.query("ai_daptracker",
            "id,sourcebillid", new QFilter[] {typeFilter, idFilter});
        for (DynamicObject dynamicObject : dys) {
            result.add(dynamicObject.getLong("sourcebillid"));
        }
        return result;
    }

    /**
     * 查询存在过账日期记录的源头单据ID
     * 
     * @param pkIds
     * @param billType
     * @return
     */
    public static List<Long> getBookdateSourceIds(List<Object> pkIds, String billType) {
        // Same lookup as getBuildedBill, against ai_bookdatereconds. Duplicates appear likewise
        // when a bill has several records.
        List<Long> result = new ArrayList<>(16);
        QFilter typeFilter = new QFilter("billtype", "=", billType);
        QFilter idFilter = new QFilter("sourcebillid", "in", pkIds);
        DynamicObjectCollection dys =
            QueryServiceHelper.query("ai_bookdatereconds", "id,sourcebillid", new QFilter[] { typeFilter, idFilter });
        for (DynamicObject dynamicObject : dys) {
            result.add(dynamicObject.getLong("sourcebillid"));
        }
        return result;
    }

    /**
     * 查询过账日期记录
     *
     * @param pkIds
     * @param billType
     * @return <string,object>id,index,sourcebillid,oldbookdate
     */
    public static List<HashMap<String, Object>> getBookdateReconds(List<Long> pkIds, String billType) {
        // Rows come back sorted by index descending, each as a four-key map. row.get keeps index
        // and oldbookdate in whatever type the dataset returns.
        List<HashMap<String, Object>> result = new ArrayList<>(16);
        QFilter typeFilter = new QFilter("billtype", "=", billType);
        QFilter idFilter = new QFilter("sourcebillid", "in", pkIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.ext.fi.ai.operation.TransBookdateService",
            "ai_bookdatereconds", "id,sourcebillid,index,oldbookdate", new QFilter[] { typeFilter, idFilter },
            " index desc")) {
            for (Row row : ds) {
                HashMap<String, Object> map = new HashMap<>(4);
                map.put("id", row.getLong("id"));
                map.put("index", row.get("index"));
                map.put("sourcebillid", row.getLong("sourcebillid"));
                map.put("oldbookdate", row.get("oldbookdate"));
                result.add(map);
            }
        }
        return result;
    }
    /**
     * 分批查询临时表中存在的源头单据ID
     * @param route
     * @param pkIds
     * @param tableName 
     * @return
     */
    public static List<Long> getNogenVch(DBRoute route, List<Object> pkIds, String tableName) {
        // The table name is tableName plus "_dapn"; for example, "t_x" becomes "t_x_dapn". If that
        // table is missing, the empty list is returned without querying. Otherwise ids are queried
        // in batches of up to 2000 via splitbatch.
        List<Long> resultList = new ArrayList<>(16);
        String temptable = "%s_dapn";
        temptable = String.format(temptable, tableName);
        boolean result = DB.exitsTable(route, temptable);
        if (result) {
            List<List<Object>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(pkIds, 2000);
            for (List<Object> sp : splitbatch) {
                String joinids = joinNumericIds(sp.toArray());
                String querySql = "select fsourcebillid from %s_dapn where fsourcebillid in (" + joinids + ")";
                // String.format runs after the ids are spliced in. joinids holds only digits,
                // minus signs and commas, so the format sees no stray percent signs.
                querySql = String.format(querySql, tableName);
                try (DataSet ds = DB.queryDataSet(DapVoucherUtil.class.getName(), route, querySql)) {
                    while (ds.hasNext()) {
                        resultList.add(ds.next().getLong("fsourcebillid"));
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * 生成报告.
     */
    public static void generateExceptionReport(Exception e, String billEntityNumber, String message, String templateId) {
        // Builds one old-style ai_buildreport row and one ai_newbuildreporthead row. The message
        // goes into both sourcebillno and glvoucherno of the old row. Holding the class lock keeps
        // concurrent report writes from interleaving.
        log.info("打印异常");
        synchronized (DapVoucherUtil.class) {
            try {
                String printError = ExceptionUtils.getExceptionStackTraceMessage(e);
                log.info(printError);
                DynamicObject queryOne = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
                queryOne.set("sourcebill", billEntityNumber);
                queryOne.set("sourcebillno", message);
                queryOne.set(GLVOUCHERNO, message);
                queryOne.set("buildstate", "1");
                queryOne.set("createtime", new Date());
                queryOne.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                if (StringUtils.isNotBlank(templateId)) {
                    queryOne.set("vchtemplate_id", templateId);
                }
                // 新报告
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                String userName = getUserNameById(userId);
                List<DynamicObject> resultNew = new ArrayList<>(1);
                String sourceBillName = getBillTypeNameById(billEntityNumber);
                DynamicObject queryNew = BusinessDataServiceHelper.newDynamicObject(HAED_ENTITYNAME);
                queryNew.set(SOURCEBILL, sourceBillName);
                queryNew.set(SOURCEBILLNUMBER, billEntityNumber);
                // The new report gets an empty string when message is null or longer than 199
                // characters; for example, a 250-character message becomes "". The old row above
                // was already given the unshortened message.
                message = message != null ? message.length() > 199 ? "" : message : "";
                queryNew.set(ERRORRESULT, message);
                queryNew.set(BUILDSTATE, "1");
                queryNew.set(OPDATE, new Date());
                queryNew.set(USERNAME, userName);
                if (null != templateId) {
                    // A non-numeric templateId throws here, before either save, and the catch at
                    // the end drops both reports.
                    Long tempId = Long.parseLong(templateId);
                    Tuple<String, String> tuple = getVchTemplateById(tempId);
                    queryNew.set(VCHTEMPLATEID, templateId);
                    if (tuple != null) {
                        queryNew.set(VCHTEMPLATE, tuple.item1);
                        queryNew.set(VCHTEMPLATENO, tuple.item2);
                    }
                }
                queryNew.set(ISEXCEPTIONREPORT, "1");
                queryNew.set(EXCEPTIONINFO, printError);
                resultNew.add(queryNew);

                // 异常堆栈按1000字符分段写入分录，最多15段
                DynamicObjectCollection collection = queryOne.getDynamicObjectCollection("entryentity");
                // The stack text is split into entry rows of up to 1000 characters, with seq
                // counting from 0. For example, 2500 characters give rows of 1000, 1000 and 500
                // with seq 0, 1 and 2. After 15 rows, anything past the first 15000 characters is
                // dropped.
                int index = 0;
                int seq = 0;
                int times = 0;
                // Because this is a do-while, an empty stack text still produces one entry row
                // with an empty message.
                do {
                    DynamicObject entryDo = (DynamicObject)collection.getDynamicObjectType().createInstance();
                    entryDo.set("checkitem", "5");
                    entryDo.set("errlevel", "0");
                    entryDo.set("seq", seq++);
                    index = printError.length() > 1000 ? 1000 : printError.length();
                    entryDo.set("message", printError.substring(0, index));
                    printError = printError.substring(index);
                    collection.add(entryDo);
                    times++;
                }
                while (printError.length() > 0 && times < 15);

                // The old report is saved first. If the LogORM insert then fails, the old report
                // stays and the failure is swallowed.
                SaveServiceHelper.save(new DynamicObject[] {queryOne});

                // 新版本
                LogORM logORM = LogORM.create();
                logORM.insert(resultNew);
            } catch (Exception e1) {

            }
        }
    }

    /**
     * 获取listView,billView 单据类型.
     *
     * @param view the view
     * @return the entity id from view
     */
    public static String getEntityIdFromView(IFormView view) {
        // A list view is checked before a bill view. Any other view type yields null, which
        // addBillTypeFilter then ignores.
        if (view instanceof IListView) {
            IListView listView = (IListView)view;
            return listView.getBillFormId();
        } else if (view instanceof IBillView) {
            IBillView billView = (IBillView)view;
            return billView.getEntityId();
        }
        return null;
    }

    /**
     * 增加单据类型过滤.
     *
     * @param view the view
     * @param filterList the filter list
     */
    public static void addBillTypeFilter(IFormView view, List<QFilter> filterList) {
        String billType = getEntityIdFromView(view);
        addBillTypeFilter(billType, filterList);
    }

    /**
     * A null or empty bill type leaves filterList unchanged. The filter field is spelled
     * "billType".
     */
    public static void addBillTypeFilter(String billType, List<QFilter> filterList) {
        if (billType != null && StringUtils.isNotEmpty(billType)) {
            QFilter billTypeFilter = new QFilter("billType", "=", billType);
            filterList.add(billTypeFilter);
        }
    }

    /**
     * Each tracker row becomes a Voucher holding the id, the number looked up from the input map,
     * and freoper. It is placed in the first map of its bill type's list that lacks that bill id;
     * otherwise a new map is appended. For example, bill 5 with vouchers 10 and 11 gives [{5:10},
     * {5:11}], while bills 5 and 6 with voucher 10 give [{5:10, 6:10}].
     */
    public static Map<String, List<Map<Long, Voucher>>> getBilltypeAndVoucher(Map<Long, String> vchID2BillNo) {
        String joinids = StringUtils.join(vchID2BillNo.keySet().toArray(), ',');
        return DB.query(DBRoute.of("gl"),
            "select fvoucherid,fbilltype,fsourcebillid,freoper from t_ai_daptracker where fvoucherid in (" + joinids
                + ")",
            new Object[0], e -> {
                Map<String, List<Map<Long, Voucher>>> mapt = new HashMap<>();
                while (e.next()) {
                    String billEntityNumber = e.getString("fbilltype");
                    Long billID = e.getLong("fsourcebillid");
                    String reoper = e.getString("freoper");
                    List<Map<Long, Voucher>> newBillToVch = mapt.get(billEntityNumber);
                    if (newBillToVch == null) {
                        newBillToVch = new ArrayList<>();
                        mapt.put(billEntityNumber, newBillToVch);
                    }
                    Voucher vch = new Voucher();
                    vch.setId(e.getLong("fvoucherid"));
                    vch.setVoucherNo(vchID2BillNo.get(vch.getId()));
                    vch.setReoper(reoper);
                    Map<Long, Voucher> idAndBillno = null;
                    for (Map<Long, Voucher> voucher : newBillToVch) {
                        if (!voucher.containsKey(billID)) {
                            idAndBillno = voucher;
                            break;
                        }
                    }
                    if (idAndBillno == null) {
                        idAndBillno = new HashMap<>();
                    }
                    idAndBillno.put(billID, vch);
                    // Only maps that are not already in the list are appended, so a map reused
                    // from the list is not added twice.
                    if (!newBillToVch.contains(idAndBillno)) {
                        newBillToVch.add(idAndBillno);
                    }
                }
                return mapt;
            });
    }

    public static void generateExceptionReport(Exception e, String billEntityNumber, List<Object> billids,
        String message, Object templateId, Object bookId, Boolean eventClass) {
        // Passes a null stack text, so the stack is taken from e.
        generateExceptionReport(e, billEntityNumber, billids, message, templateId, bookId, eventClass, null);
    }

    public static void generateExceptionReport(Exception e, String billEntityNumber, List<Object> billids,
        String message, Object templateId, Object bookId, Boolean eventClass,
        Object exceptionstack) {
        // Fills start with the current time.
        generateExceptionReport(e, billEntityNumber, billids, message, templateId, bookId, eventClass, exceptionstack,
            new Date());
    }

    public static void generateExceptionReport(Exception e, String billEntityNumber, List<Object> billids,
        String message, Object templateId, Object bookId, Boolean eventClass,
        Object exceptionstack, Date start) {
        // With no bill ids, a single report without any bill is written through
        // generateNewExceptionReport instead.
        if (billids.isEmpty()) {
            generateNewExceptionReport(e, billEntityNumber, message, null, exceptionstack);
            return;
        }
        // Event-class bills read their number from "number". Other bill types use the bill-number
        // field from entity metadata, which is cached per thread by getBillNoFormBill.
        String billNo = eventClass.booleanValue() ? "number" : getBillNoFormBill(billEntityNumber);
        String selectcol = eventClass.booleanValue() ? "id, number" : "id," + getBillNoFormBill(billEntityNumber);

        List<Long> collect = billids.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
        Map<Object, String> idAndNo = new HashMap<>(collect.size());
        // 查询单据number
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(DapVoucherUtil.class.getName(), billEntityNumber,
            selectcol, new QFilter("id", "in", collect).toArray(), null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Object id = row.get("id");
                String no = row.getString(billNo);
                idAndNo.put(id, no);
            }
        }
        log.info("打印异常");
        synchronized (DapVoucherUtil.class) {
            try {
                // A non-blank exceptionstack takes priority over the stack trace of e.
                String printError = StringUtils.isBlank(exceptionstack)
                    ? ExceptionUtils.getExceptionStackTraceMessage(e)
                    : exceptionstack.toString();
                log.info(printError);
                DynamicObject[] result = new DynamicObject[billids.size()];
                List<DynamicObject> resultNew = new ArrayList<>(billids.size());
                int index = 0;
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                String userName = getUserNameById(userId);
                String sourceBillName = getBillTypeNameById(billEntityNumber);
                // Each bill id gets one old report and one new report, both carrying the same
                // message, stack text and book id.
                for (Object id : billids) {
                    DynamicObject queryOne = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
                    queryOne.set("sourcebill", billEntityNumber);
                    queryOne.set("sourcebillno", idAndNo.get(id));
                    message = message != null ? message.length() > 199 ? "" : message : "";
                    queryOne.set(ERRORRESULT, message);
                    queryOne.set(BUILDSTATE, "1");
                    queryOne.set("createtime", new Date());
                    queryOne.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                    queryOne.set(VCHTEMPLATE, templateId);
                    queryOne.set(ISEXCEPTIONREPORT, Boolean.TRUE);
                    queryOne.set(EXCEPTIONINFO, printError);
                    queryOne.set(ACCOUNTBOOKID, bookId);
                    queryOne.set(SOURCEBILLID, id);
                    result[index] = queryOne;
                    index++;
                    // 新报告
                    DynamicObject queryNew = BusinessDataServiceHelper.newDynamicObject(HAED_ENTITYNAME);
                    queryNew.set(SOURCEBILL, sourceBillName);
                    queryNew.set(SOURCEBILLNUMBER, billEntityNumber);
                    message = message != null ? message.length() > 199 ? "" : message : "";
                    queryNew.set(ERRORRESULT, message);
                    queryNew.set(BUILDSTATE, "1");
                    queryNew.set(OPDATE, new Date());
                    queryNew.set(USERNAME, userName);
                    if (null != templateId) {
                        // templateId is cast to String and parsed as a long. Any other type or a
                        // non-numeric value throws, and the catch below drops the reports for
                        // every bill in the call.
                        Long tempId = Long.parseLong((String)templateId);
                        Tuple<String, String> tuple = getVchTemplateById(tempId);
                        queryNew.set(VCHTEMPLATEID, templateId);
                        if (tuple != null) {
                            queryNew.set(VCHTEMPLATE, tuple.item1);
                            queryNew.set(VCHTEMPLATENO, tuple.item2);
                        }
                    }
                    queryNew.set(ISEXCEPTIONREPORT, "1");
                    queryNew.set(EXCEPTIONINFO, printError);
                    queryNew.set(ACCOUNTBOOKID, bookId);
                    queryNew.set(SOURCEBILLID, id);
                    queryNew.set(SOURCEBILLNO, idAndNo.get(id));
                    resultNew.add(queryNew);
                }
                // Old reports are saved as one batch, and the new reports are inserted afterwards.
                SaveServiceHelper.save(result);
                // 新版本
                LogORM logORM = LogORM.create();
                logORM.insert(resultNew);

            } catch (Exception exc) {
                // Failures are logged at info level and not rethrown, so reporting never
                // interrupts the caller.
                log.info(ExceptionUtils.getExceptionStackTraceMessage(exc));
            }
        }
    }

    /**
     * 生成异常
     */
    public static void generateNewExceptionReport(Exception e, String billEntityNumber, String message, String templateId, Object exceptionstack) {
        // Writes one report of each kind with no bill id. The old report is saved before the new
        // one is built, so a later failure leaves only the old one stored.
        log.info("打印异常");
        synchronized (DapVoucherUtil.class) {
            try {
                String printError = StringUtils.isBlank(exceptionstack)
                    ? ExceptionUtils.getExceptionStackTraceMessage(e)
                    : exceptionstack.toString();
                //老报告
                log.info(printError);
                DynamicObject queryOne = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
                queryOne.set("sourcebill", billEntityNumber);
                message = message != null ? message.length() > 199 ? "" : message : "";
                queryOne.set(ERRORRESULT, message);
                queryOne.set(BUILDSTATE, "1");
                queryOne.set("createtime", new Date());
                queryOne.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                queryOne.set(VCHTEMPLATE, templateId);
                queryOne.set(ISEXCEPTIONREPORT, Boolean.TRUE);
                queryOne.set(EXCEPTIONINFO, printError);
                SaveServiceHelper.save(new DynamicObject[] {queryOne});
                // 新报告
                DynamicObject queryNew = BusinessDataServiceHelper.newDynamicObject(HAED_ENTITYNAME);
                String sourceBillName = getBillTypeNameById(billEntityNumber);
                queryNew.set(SOURCEBILL, sourceBillName);
                queryNew.set(SOURCEBILLNUMBER, billEntityNumber);
                message = message != null ? message.length() > 199 ? "" : message : "";
                queryNew.set(ERRORRESULT, message);
                queryNew.set(BUILDSTATE, "1");
                queryNew.set(OPDATE, new Date());
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                queryNew.set(USERNAME, getUserNameById(userId));
                // Unlike the four-argument generateExceptionReport, a blank or empty templateId is
                // skipped here rather than parsed.
                if (StringUtils.isNotEmpty(templateId)) {
                    Long id = Long.parseLong(templateId);
                    Tuple<String, String> tuple = getVchTemplateById(id);
                    queryNew.set(VCHTEMPLATEID, templateId);
                    if (tuple != null) {
                        queryNew.set(VCHTEMPLATE, tuple.item1);
                        queryNew.set(VCHTEMPLATENO, tuple.item2);
                    }
                }
                queryNew.set(ISEXCEPTIONREPORT, "1");
                queryNew.set(EXCEPTIONINFO, printError);
                LogORM logORM = LogORM.create();
                List<DynamicObject> resultNew = new ArrayList<>(1);
                resultNew.add(queryNew);
                logORM.insert(resultNew);
            } catch (Exception exc) {
                log.info(ExceptionUtils.getExceptionStackTraceMessage(exc));
            }
        }
    }

    public static void generateNewExceptionReport(Exception e, String billEntityNumber, String message, String templateId) {
        // An empty stack text counts as blank, so the stack is taken from e.
        generateNewExceptionReport(e, billEntityNumber, message, templateId, "");
    }

    /**
     * The bill-number field name is cached in ThreadCache keyed by the bill type string itself.
     * When no metadata is found, "billno" is cached and returned. The cast assumes the metadata is
     * a BillEntityType.
     */
    public static String getBillNoFormBill(String billtype) {
        String billno = "billno";
        // 判断是否存在缓存中
        if (ThreadCache.exists(billtype)) {
            billno = (String)ThreadCache.get(billtype);
        } else {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billtype);
            if (dataEntityType != null) {
                BillEntityType bnt = (BillEntityType)dataEntityType;
                billno = bnt.getBillNo();
            }
            ThreadCache.put(billtype, billno);
        }
        return billno;
    }

    public static String getUserNameById(Long id) {
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.USER, BuildreportConfigContainer, id);
        // Only a non-empty cached name counts as a hit. A user with no name caches null and is
        // queried again on every call.
        String userName = LocalCacheHelper.get(cacheKey, String.class);
        if (StringUtils.isNotEmpty(userName)) {
            return userName;
        } else {
            DynamicObject object = QueryServiceHelper.queryOne("bos_user", "id,name",
                new QFilter[] {new QFilter("id", "=", id)});
            if (object != null) {
                userName = (String)object.get("name");
            }
            LocalCacheHelper.put(cacheKey, userName);
            return userName;
        }
    }

    public static Tuple<String, String> getVchTemplateById(Long id) {
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.VCHTEMPALTE, BuildreportConfigContainer, id);
        // The tuple holds the template name then number. An unknown id caches null and returns
        // null, and callers test for that before using it.
        Tuple<String, String> tuple = LocalCacheHelper.get(cacheKey, Tuple.class);
        if (StringUtils.isNotBlank(tuple)) {
            return tuple;
        } else {
            DynamicObject object = QueryServiceHelper.queryOne("ai_vchtemplate", "id,name,number",
                new QFilter[] {new QFilter("id", "=", id)});
            if (object != null) {
                tuple = new Tuple<String, String>(object.getString("name"), object.getString("number"));
            }
            LocalCacheHelper.put(cacheKey, tuple);
            return tuple;
        }
    }

    public static String getBillTypeNameById(String id) {
        // The name is looked up in bos_entityobject by number. As with user names, an empty or
        // null result is cached but never served as a hit, so later calls query again.
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.BILLTYPE, BuildreportConfigContainer, id);
        String billTypeName = LocalCacheHelper.get(cacheKey, String.class);
        if (StringUtils.isNotEmpty(billTypeName)) {
            return billTypeName;
        } else {
            DynamicObject object = QueryServiceHelper.queryOne("bos_entityobject", "number,name",
                new QFilter[] {new QFilter("number", "=", id)});
            if (object != null) {
                billTypeName = (String)object.get("name");
            }
            LocalCacheHelper.put(cacheKey, billTypeName);
            return billTypeName;
        }
    }

}
