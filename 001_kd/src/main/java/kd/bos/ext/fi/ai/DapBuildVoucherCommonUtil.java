/*
 * Maintains side tables and cached flags that decide whether business bills feed voucher
 * generation. Operation metadata and saved operation rule sets tell which bill operations build
 * vouchers and which do not; registerDapWriteAndBlackOpService saves both lists and creates a
 * _DAPW write table and a _DAPN blacklist table beside the bill's own table. At run time
 * executeWriteBillDBOperation resolves each bill's main organisation and inserts or deletes
 * write-table rows in batches of 2000, skipping rows already stored. Table names, routes and
 * entity checks sit in a local cache, while table existence, the global switch and event flags sit
 * as JSON values in distributed caches that are read and rewritten whole.
 */
package kd.bos.ext.fi.ai;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DapBuildVoucherLocalCache;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 构建凭证任务公共类
 */
public class DapBuildVoucherCommonUtil {

	private static Log			logger					= LogFactory.getLog(DapBuildVoucherCommonUtil.class);
	/**
	 * Namespace shared by every local cache key built here; together with the account-book-version
	 * prefix it keeps these entries apart from other cached data.
	 */
	private final static String	DapConfigCacheKey		= "fi-ai-dapconfigs";									// 本地缓存key
	/**
	 * Key passed to most DataSet queries in this class; each DataSet is closed by
	 * try-with-resources once iterated.
	 */
	private final static String	algoKey					= "kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil";
	/**
	 * 缓存单据是否存在写入表
	 */
	public final static String	HAS_DAPW_DAPN_TABLE		= "has_dapw_dapn_table";

	/**
	 * 缓存是否允许单据构建凭证
	 */
	public final static String	ISBIZVOUCHER		= "isbizvoucher";
	
	
	/**
	 * 缓存单据-操作是否存在生成凭证的事件
	 */
	public final static String	HASEVENT		= "haseventtogeneratevoucher";

	/**
	 * 1、标记业务单据构建凭证操作时，自动适配生成凭证的操作
	 * 
	 * @param billtype 业务单据标识
	 * @return
	 */
	public static Map<String, String> getBuildVoucherOptFromBill(String billtype) {
		// One cache entry per bill type, so a later call for the same type returns the stored map
		// without reading operation metadata again.
		String key = "getBuildVoucherOptFromBill" + billtype;
		LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, DapConfigCacheKey, key );
		Map<String, String> result = new HashMap<>();
		Map cachedata = DapBuildVoucherLocalCache.get(cacheKey, Map.class);
		// An unknown entity returns an empty map without caching it, so the existence check
		// repeats on the next call.
		if(cachedata == null) {
			if(!QueryServiceHelper.exists("bos_entityobject", billtype)) {
				return result;
			}
			Map<String, String> operate = null;
			List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(billtype);
			// Only the first generatevoucher operation whose parameter is a map is read; the break
			// ends the loop even when that parameter holds no reloper.
			for (Map<String, Object> entryOperate : dataEntityOperate) {
				if("generatevoucher".equals(entryOperate.get("type"))) {
					if(entryOperate.get("parameter") instanceof java.util.Map) {
						operate = (Map<String, String>)entryOperate.get("parameter");
						if(operate.get("parameter") != null) {
							// The operation parameter is itself a JSON string, and its reloper
							// member is a second JSON object; its keys are later used as
							// voucher-building operations and its values as operations that do not
							// build, e.g. {"audit":"unaudit"} gives audit -> unaudit.
							Map operCol = SerializationUtils.fromJsonString(operate.get("parameter"), Map.class);
							Object reloper = operCol.get("reloper");
							if(reloper != null) {
								Map<String, String> reloperMap = SerializationUtils.fromJsonString(reloper.toString(), Map.class);
								reloperMap.entrySet().stream().forEach(v -> {
									// Null values are kept as null here;
									// registerDapWriteAndBlackOpService drops them from its
									// not-build set.
									result.put(v.getKey().toString(), v.getValue() != null ? v.getValue().toString() : null);
								});
							}
						}
						break;
					}
				}
			}
			// Empty results are cached as well, so a bill without such an operation is not scanned
			// again.
			DapBuildVoucherLocalCache.put(cacheKey, result);
			return result;
		}else {
			// Cache hits return a new map filled from the cached one, so callers adding entries do
			// not alter the cached map.
			result.putAll(cachedata);
			return result;
		}
	}

	/**
	 * 2、获取业务单据的所有操作
	 * 
	 * @param billType 业务单据标识
	 * @param needFilterOper 是否需要过滤操作
	 * @return 业务单据的所有操作
	 */
	public static List<ComboItem> getAllOperationFromBill(String billType, Boolean needFilterOper) {
		List<ComboItem> result = new ArrayList<>(16);
		// 操作数组（用来去重）
		Set<String> opers = new HashSet<>();
		// The bill type is first resolved along its master chain, so operations are read from the
		// entity at the end of that chain.
		billType = getSourceBillType(billType, 10);
		if(QueryServiceHelper.exists("bos_entityobject", billType)) {
			// 获取操作标识符
			Set<String> filterOperMap = filterOperations();
			// With needFilterOper false the filter set is emptied and no operation is hidden.
			if(!needFilterOper) {
				filterOperMap.clear();
			}
			Map<String, String> operMap = getFormOperMap(billType);
			for (Map.Entry<String, String> entry : operMap.entrySet()) {
				// Substring match: a key such as generatevoucher contains voucher and is dropped.
				if(match(filterOperMap, entry.getKey())) {
					continue;
				}
				ComboItem citem = new ComboItem();
				// The caption string is turned into JSON and read back as a LocaleString to fill
				// the combo caption.
				LocaleString name = SerializationUtils
						.fromJsonString(SerializationUtils.toJsonString(entry.getValue()), LocaleString.class);
				citem.setCaption(name);
				citem.setValue(entry.getKey());
				result.add(citem);
				opers.add(citem.getValue());
			}
			// Audit is appended when the metadata list did not yield it, looked up by key; any
			// exception from that lookup leaves audit out of the list.
			if(!opers.contains("audit")) {
				Map<String, Object> autditOp = null;
				try {
					autditOp = EntityMetadataCache.getDataEntityOperate(billType, "audit");
				} catch (Exception e) {
				}
				if(autditOp != null) {
					ComboItem citem = new ComboItem();
					citem.setCaption(SerializationUtils
							.fromJsonString(SerializationUtils.toJsonString(autditOp.get("name")), LocaleString.class));
					citem.setValue("audit");
					result.add(citem);
					opers.add("audit");
				}
			}
		}
		return result;
	}
	
	/**
     * 获取会计中心参数
     *
     * @param orgIds
     * @return
     */
    public static Map<Long, Boolean> loadBatchAppParameByOrgToIsBizvoucher(List<Long> orgIds) {
		// Reads every parameter row of view type 10 for the given app id in one query and filters
		// organisations in memory, rather than one lookup per organisation.
		long start = System.currentTimeMillis();
        Map<Long, Boolean> result = new HashMap<>(8);
        String sql = "select a.fdata parm,a.forgid org from T_bas_sysparameter a left join t_bas_sysparaconsole b on a.fparamid = b.fid where a.fviewtypeid = '10' and b.fappid = '83bfebc8000017ac'";
        try (DataSet queryDataSet = DB.queryDataSet(algoKey,DBRoute.of("sys"), sql)) {
        	// The set makes the per-row membership test constant time; duplicate organisation ids
        	// collapse.
        	Set<Long> orgIdSet = new HashSet<>(orgIds);
	        for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
				Row row = iterator.next();
				String data = row.getString("parm");
				Long orgId = row.getLong("org");
				// Rows without data or for organisations outside the request are skipped, so such
				// organisations are absent from the map rather than mapped to false.
				if(data != null && orgIdSet.contains(orgId)) {
					Map<String, Object> fromJsonString = (Map<String, Object>)SerializationUtils.fromJsonString(data, Map.class);
					Object isbizvoiucher = fromJsonString.get(ISBIZVOUCHER);
					// A missing isbizvoucher entry counts as false; the cast expects the JSON
					// value to be a boolean.
					boolean rr = isbizvoiucher != null ? (boolean)isbizvoiucher : false;
					result.put(orgId, rr);
				}
			}
        }
		long end = System.currentTimeMillis();
		logger.info("--DAP--记录本次获取全部参数的时间，组织数量："+orgIds.size() + ";时间:"+(end - start));
        return result;
    }
	
	/**
	 * 检查业务数据实体是否存在并标记
	 * @param billtype
	 * @return
	 */
	private static Boolean isBillEntityData(String billtype) {
		// Both true and false are cached per bill type, so the entity-existence query runs once
		// per type while the cache entry lives.
		String key = "dap_check_billentity_" + billtype;
		LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, DapConfigCacheKey, key);
		Boolean result = DapBuildVoucherLocalCache.get(cacheKey, Boolean.class);
		if(result == null) {
			boolean exists = QueryServiceHelper.exists("bos_entityobject",billtype);
			result = exists;
			DapBuildVoucherLocalCache.put(cacheKey,result);
		}
		return result;
	}
	
	/**
	 * 执行写入表DB操作
	 * @param billtype
	 * @param oper
	 * @param billids
	 * @param executeType
	 * @return
	 */
	public static Boolean executeWriteBillDBOperation(String billtype,String oper,List<Long> billids,executeType executeType) {
		// A blank type or no ids means nothing to write and counts as success; an unknown entity
		// returns false.
		if(StringUtils.isBlank(billtype) || billids.isEmpty()) {
			return true;
		}
		if(!isBillEntityData(billtype)) {
			return false;
		}
		Map<Long, Long> billAndMainOrgId = new HashMap<>(billids.size());
		// The main organisation field name comes from entity metadata; without one the map stays
		// empty and every row is later written and matched with organisation 0.
		String mainOrg = EntityMetadataCache.getDataEntityType(billtype).getMainOrg();
		if(!StringUtils.isBlank(mainOrg)) {
			// Selecting mainOrg_id yields the organisation id column, e.g. field org gives org_id;
			// bill ids the query does not return get no entry and also fall back to 0.
			try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(algoKey, billtype,mainOrg+"_id," + mainOrg+",id", new QFilter("id", "in", billids).toArray(), null)) {
				for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
					Row row = iterator.next();
					Long mainOrgId = row.getLong(mainOrg+"_id");
					Long id = row.getLong("id");
					billAndMainOrgId.put(id, mainOrgId);
				}
			}
		}
		return executeWriteBillDBOperation(billtype, oper, billids, billAndMainOrgId, executeType);
	}
	
	/**
	 * 执行写入表DB操作
	 * @param billtype
	 * @param oper
	 * @param billids
	 * @param billAndMainOrgId
	 * @param writeType
	 * @return
	 */
	public static Boolean executeWriteBillDBOperation(String billtype,String oper,List<Long> billids,
			Map<Long, Long> billAndMainOrgId,executeType writeType) {
		if(StringUtils.isBlank(billtype) || billids.isEmpty()) {
			return true;
		}
		if(!isBillEntityData(billtype)) {
			return false;
		}
		// A blank operation defaults to audit, so rows are written and matched under that key.
		if(StringUtils.isBlank(oper)) {
			oper = "audit";
		}
		// Only DELETEWRITE deletes; any other value, null included, takes the insert path.
		return executeType.DELETEWRITE == writeType ? executeWriteBillDeleteOperation(billtype, oper, billids,billAndMainOrgId) :
			executeWriteBillInsertOperation(billtype, oper, billids,billAndMainOrgId);
	}
	
	/**
	 * 执行写入DAPW表删除操作
	 * @param billtype
	 * @param oper
	 * @param billids
	 * @param billAndMainOrgId
	 * @return
	 */
	private static Boolean executeWriteBillDeleteOperation(String billtype,String oper,List<Long> billids,Map<Long, Long> billAndMainOrgId) {
		// Returns false without touching the database when the cached flag says the write table
		// does not exist.
		if(!getDistributeHasDapWBill(billtype)) {
			return false;
		}
		String tableName = getWriteTableName(billtype);
		String dbRouteKey = getDBRouteKey(billtype);
		// Rows are matched on all four columns, so a row stored for the same bill under another
		// operation or organisation stays.
		String sql = "DELETE FROM "+tableName+" WHERE FSOURCEBILLID = ? AND FBILLTYPE = ? AND FOPER = ? AND FORGID = ?";
		// 批量删除每批次2000条
		List<List<Long>> batchids = splitbatch(billids, 2000);
		for (List<Long> ids : batchids) {
			List<Object[]> params = new ArrayList<>(ids.size());
			// Organisation falls back to 0 for bills with no resolved main organisation, the same
			// value the insert path stores.
			ids.stream().forEach(v -> params.add(new Object[] {v,billtype,oper,billAndMainOrgId.get(v) == null ? 0L : billAndMainOrgId.get(v) }));
			if(!params.isEmpty()) {
				exceteBatchSql(sql, params, dbRouteKey);
			}
		}
		return true;
	}

	/**
	 * 执行写入DAPW表插入操作
	 * @param billtype
	 * @param oper
	 * @param billids
	 * @return
	 */
	private static Boolean executeWriteBillInsertOperation(String billtype,String oper,List<Long> billids,Map<Long, Long> billAndMainOrgId) {
		// Same cached table check as the delete path; false means nothing was written.
		if(!getDistributeHasDapWBill(billtype)) {
			return false;
		}
		// 校验重复数据
		billids = distinctWriteBill(billtype, oper, billids, billAndMainOrgId);
		String tableName = getWriteTableName(billtype);
		String dbRouteKey = getDBRouteKey(billtype);
		String sql = "INSERT INTO "+tableName+"(FID,FCREATETIME,FSOURCEBILLID,FBILLTYPE,FOPER,FORGID) VALUES (?,?,?,?,?,?)";
		// 批量插入每批次2000条
		List<List<Long>> batchids = splitbatch(billids, 2000);
		for (List<Long> ids : batchids) {
			List<Object[]> params = new ArrayList<>(ids.size());
			// One timestamp per batch, so all rows of a batch share their creation time.
			Timestamp ts = new Timestamp(new Date().getTime());
			// One more id than rows is requested and numbering starts at index 1, so for 3 bills
			// four ids are drawn and tad[1] to tad[3] become FID values.
			long[] tad = DB.genLongIds(tableName,ids.size() + 1);
			int i = 1;
			for (Long id : ids) {
				params.add(new Object[] {tad[i],ts,id,billtype,oper,billAndMainOrgId.get(id) == null ? 0L : billAndMainOrgId.get(id)});
				i++;
			}
			if(!params.isEmpty()) {
				exceteBatchSql(sql, params, dbRouteKey);
			}
		}
		return true;
	}
	
	/**
	 * 分批
	 * @param <T>
	 * @param billids
	 * @param batchSize
	 * @return
	 */
	public static <T> List<List<T>> splitbatch(List<T> billids,int batchSize) {
		// Batches are subList views over the input list, not copies; 4500 ids with size 2000 split
		// into [0,2000), [2000,4000) and [4000,4500).
		List<List<T>> result = new ArrayList<>(16);
		int rowindex,MaxSize = billids.size();
		// A list no longer than batchSize, an empty one included, is returned as the single batch,
		// which is why callers check for empty parameters.
		if(MaxSize <= batchSize) {
			result.add(billids);
		} else {
			rowindex = 0;
			int firstIndex;
			do {
				firstIndex = rowindex;
				rowindex = rowindex + batchSize;
				// The last end index is clamped to the list size, and the loop stops once a batch
				// ends there.
				rowindex = rowindex > MaxSize ? MaxSize : rowindex;
				List<T> subList = billids.subList(firstIndex, rowindex);
				result.add(subList);
			}while(rowindex != MaxSize);
		}
		return result;
	}
	
	/**
	 * 执行批量SQL
	 * @param sql
	 * @param params
	 * @param dbroute
	 * @return
	 */
	public static Boolean exceteBatchSql(String sql,List<Object[]> params,String dbroute) {
		// The result is true whether or not any rows were affected; an exception from
		// DB.executeBatch propagates to the caller.
		if(!params.isEmpty()) {
			int[] executeBatch = DB.executeBatch(DBRoute.of(dbroute),  sql, params);
			if(executeBatch.length > 0) {
				return true;
			}
		}
		return true;
	}

	// 过滤的操作
	private static Set<String> filterOperations() {
		// Operation keys containing any of these words are hidden from the operation list by
		// match.
		Set<String> filterMap = new HashSet<>(23);
		filterMap.add("close");
		filterMap.add("refresh");
		filterMap.add("import");
		filterMap.add("export");
		filterMap.add("voucher");
		return filterMap;
	}

	// 获取单据有的操作
	@SuppressWarnings("unused")
	private static Map<String, String> getFormOperMap(String formNumber) {
		// Maps each operation type to its name in the request language, falling back to zh_CN when
		// the context has no language; a later operation with the same type replaces an earlier
		// one.
		Map<String, String> operMap = new HashMap<>();
		String langStr = "zh_CN";
		Lang lang = RequestContext.get().getLang();
		if(lang != null) {
			langStr = lang.toString();
		}

		List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(formNumber);
		for (Map<String, Object> map : dataEntityOperate) {
			@SuppressWarnings("unchecked")
			LinkedHashMap<Object, Object> textmap = (LinkedHashMap<Object, Object>)map.get("name");
			// Names are maps from language code to text; a language with no entry yields a null
			// name.
			String operName = (String)textmap.get(langStr);
			operMap.put((String)map.get("type"), operName);
		}
		return operMap;
	}

	/**
	 * Recursively walks nested items lists of form metadata, taking the caption from text or else
	 * title and the key from opk or else operationKey in the request language; entries missing
	 * either are not added, but their children are still visited.
	 */
	@SuppressWarnings("unused")
	private static void iterateFormOperData(Map<String, String> operMap, Map<String, Object> formOperMap) {
		String langStr = "zh_CN";
		Lang lang = RequestContext.get().getLang();
		if(lang != null) {
			langStr = lang.toString();
		}
		/*
		 * 递归获取操作数据
		 */
		if(formOperMap.get("items") != null && formOperMap.get("items") instanceof List) {
			List<LinkedHashMap<String, Object>> list = (List<LinkedHashMap<String, Object>>)formOperMap.get("items");
			for (int i = 0; i < list.size(); i++) {
				String operName = "";
				String operValue = "";
				LinkedHashMap<String, Object> map = list.get(i);
				if(map.get("text") != null) {
					@SuppressWarnings("unchecked")
					LinkedHashMap<Object, Object> textmap = (LinkedHashMap<Object, Object>)map.get("text");
					operName = (String)textmap.get(langStr);
				} else if(map.get("title") != null) {
					@SuppressWarnings("unchecked")
					LinkedHashMap<Object, Object> textmap = (LinkedHashMap<Object, Object>)map.get("title");
					operName = (String)textmap.get(langStr);
				}
				if(map.get("opk") != null) {
					operValue = (String)map.get("opk");
				} else if(map.get("operationKey") != null) {
					operValue = (String)map.get("operationKey");
				}
				if("".equals(operName) || "".equals(operValue)) {

				} else {
					operMap.put(operValue, operName);
				}
				iterateFormOperData(operMap, map);
			}
		}
	}

	// 判断标识是否含有过滤字段
	private static boolean match(Set<String> set, String key) {
		// Linear scan with indexOf, so a filter word anywhere in the key counts, not only a full
		// match; an empty set matches nothing.
		for (String str : set) {
			if(key.indexOf(str) >= 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取写入表表名
	 * 
	 * @param billtype
	 * @return
	 */
	public static String getWriteTableName(String billtype) {
		// The write table is the bill's main table name plus _DAPW on the bill's own route;
		// createDapTableToBill creates it.
		return getBillTable(billtype).get("tablename") +"_DAPW";
	}
	
	/**
	 * 获取黑名单表表名
	 * 
	 * @param billtype
	 * @return
	 */
	public static String getBlackTableName(String billtype) {
		// The blacklist table is the bill's main table name plus _DAPN, created alongside the
		// write table.
		return getBillTable(billtype).get("tablename") +"_DAPN";
	}

	/**
	 * 获取数据库路由标识
	 * 
	 * @param billtype
	 * @return
	 */
	public static String getDBRouteKey(String billtype) {
		// Empty when no metadata row was found; createDapTableToBill uses that to refuse table
		// creation.
		return  getBillTable(billtype).get("dbroute");
	}

	/**
	 * 得到实际的单据标识
	 * 递归获取原单据
	 * @param billtype 
	 * @param maxsize 最大递归值
	 * @return 实际单据标识
	 */
	public static String getSourceBillType(String billtype,int maxsize) {
		// Follows fmasterid links in design metadata: a type whose row points at a master is
		// replaced by the master's number and the lookup repeats, e.g. A pointing to B, and B with
		// master 0, resolves to B.
		String querysql = "select fmasterid from t_meta_entitydesign where fnumber = ?";
		Object[] param = {billtype};
		boolean needGet = false;
		Object newId = null;
		try (DataSet queryDataSet = DB.queryDataSet(querysql, DBRoute.of("sys.meta"), querysql, param)) {
			for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
				Row row = iterator.next();
				Object masterid = row.get("fmasterid");
				// Blank or 0 master ids mean the type is its own source; with several rows the
				// last non-blank one wins.
				if(StringUtils.isNotBlank(masterid) && !"0".equals(masterid)) {
					needGet = true;
					newId = masterid;
				}
			}
		}
		if(needGet) {
			String qs = "select fnumber from t_meta_entitydesign where fid = ?";
			Object[] parama = {newId};
			String newbilltype = "";
			try (DataSet queryDataSet1 = DB.queryDataSet(querysql, DBRoute.of("sys.meta"), qs, parama)) {
				for (Iterator<Row> iterator = queryDataSet1.iterator(); iterator.hasNext();) {
					Row row = iterator.next();
					newbilltype = row.getString("fnumber");
				}
			}
			maxsize = maxsize - 1;
			return getSourceBillType(newbilltype, maxsize);
		}
		return billtype;
	}
	
	/**
	 * 获取分布式缓存是否存在对应的表
	 */
	public static Boolean getDistributeHasDapWBill(String billtype) {
		boolean result = true;
		// All bill types share one JSON map under HAS_DAPW_DAPN_TABLE, keyed
		// getDistributeHasDapWBill_ plus the bill type; updateDistributeCache writes the same key
		// format, so both must change together.
		DistributeCache DCache = CacheHelper.getDistributeCache(CacheModule.HASDAPW_DAPN_TABLE);
		Map<String,Boolean> CacheResult = new HashMap<>(16);
		String serResult = DCache.get(HAS_DAPW_DAPN_TABLE);
		if(StringUtils.isNotBlank(serResult)) {
			CacheResult = (Map<String, Boolean>)SerializationUtils.fromJsonString(serResult, Map.class);
		}
		String key = "getDistributeHasDapWBill_" + billtype;
		// On a miss the answer comes from the entity check and DB.exitsTable, is stored in the
		// map, and the whole map is written back.
		if(CacheResult.get(key) == null) {
			Boolean billEntityData = isBillEntityData(billtype);
			if(billEntityData) {
				String writeTableName = getWriteTableName(billtype);
				boolean exitsTable = DB.exitsTable(DBRoute.of(getDBRouteKey(billtype)), writeTableName);
				logger.info("--DAP--getDistributeHasDapWBill:"+writeTableName+":"+exitsTable);
				result = exitsTable;
			} else {
				// Unknown entities are recorded as false so later calls skip the database.
				result = false;
			}
			// 标记
			CacheResult.put(key, result);
			DCache.put(HAS_DAPW_DAPN_TABLE, SerializationUtils.toJsonString(CacheResult));
		} else {
			result = CacheResult.get(key);
		}
		return result;
	}
	
	/**
	 * 重复过滤数据
	 * @param billtype
	 * @param oper
	 * @param billids
	 * @return
	 */
	private static List<Long> distinctWriteBill(String billtype,String oper,List<Long> billids,Map<Long, Long> billAndMainOrgId){
		// With no write table or no ids an empty list is returned, so the insert writes nothing.
		if(getDistributeHasDapWBill(billtype) && billids != null && !billids.isEmpty()) {
			List<Long> result = new ArrayList<>(billids);
			String tableName = getWriteTableName(billtype);
			String dbRouteKey = getDBRouteKey(billtype);
			// Ids go into the SQL text as a comma-joined IN list in batches of 5000; only type and
			// operation are bind parameters.
			List<List<Long>> splitbatch = splitbatch(billids, 5000);
			for (List<Long> newIds : splitbatch) {
				List<String> collect = newIds.stream().map(v -> String.valueOf(v)).collect(Collectors.toList());
				String join = String.join(",", collect);
				String sql = "SELECT FSOURCEBILLID,FORGID FROM "+tableName+" WHERE FSOURCEBILLID IN ("
						+ join + ") AND FBILLTYPE = ? AND FOPER = ?";
				try (DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of(dbRouteKey), sql, new Object[] {billtype, oper})) {
					for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
						Row row = iterator.next();
						Object sourceBillId = row.get("FSOURCEBILLID");
						Object forgid = row.get("FORGID");
						// A stored row counts as a duplicate only when its organisation equals the
						// one resolved now, 0 when none; the same bill under another organisation
						// is still inserted.
						Long fneworgid = billAndMainOrgId.get(sourceBillId) != null ? billAndMainOrgId.get(sourceBillId) : 0L;
						if(fneworgid.equals(forgid)) {
							result.remove(sourceBillId);
						}
					}
				}
			}
			return result;
		}
		return new ArrayList<>(8);
	}
	
	/**
	 * 获取指定组织的会计中心总开关
	 * @param orgId
	 * @return
	 */
	public static Boolean getEnableBizVoucherSystemParam(Long orgId) {
		// Reads the flag for one organisation through the platform's cached parameter lookup; a
		// missing value gives false.
		Object isbizvoucher = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("83bfebc8000017ac", "10", orgId, 0L), ISBIZVOUCHER);
		return isbizvoucher != null ? (boolean)isbizvoucher : false;
	}
	
	/**
	 * Global switch: true when any organisation in view 10 has isbizvoucher set. The answer, false
	 * included, is stored as JSON in a distributed cache, so later calls skip both queries while
	 * that entry exists.
	 */
	public static Boolean getEnableBizVoucherSystemParam() {
		Boolean result = false;
		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.ISBIZVOUCHER);
		String json = distributeCache.get(ISBIZVOUCHER);
		if(json != null) {
			result = SerializationUtils.fromJsonString(json, Boolean.class);
			return result;
		}
		String sql = "select forgid from T_ORG_Structure where FViewID = 10";
		List<Long> orgIds = new ArrayList<>(16);
		try (DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("sys"), sql)) {
			for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
				Row row = iterator.next();
				Long id = row.getLong("forgid");
				orgIds.add(id);
			}
		}
		Map<Long, Boolean> allSystemParams = loadBatchAppParameByOrgToIsBizvoucher(orgIds);
		for (Boolean sp : allSystemParams.values()) {
			if(sp) {
				result = sp;
				break;
			}
		}
		distributeCache.put(ISBIZVOUCHER, SerializationUtils.toJsonString(result));
		return result;
	}
	
	/**
	 * 检查是否有单据-操作触发的事件去生成凭证
	 * 
	 * @return
	 */
	public static Boolean checkHasEventToGenerateVoucher(String billtype,String oper) {
		// Subscriptions are matched by searching their serviceconfig text for this JSON fragment,
		// so the spacing in that stored JSON must match it exactly.
		String zxoper = "\"operation\":\"generatevoucher\"";
		Boolean result = false;
		String key = billtype + "-" + oper;
		// 缓存标记：单据-操作是否存在触发去生成凭证的事件
		Map<String,Boolean> cache = new HashMap<>(16);
		// One JSON map from billtype-oper to Boolean is shared through the HASEVENT distributed
		// cache; true and false answers are both stored.
		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.HASEVENT);
		String json = distributeCache.get(HASEVENT);
		if(json != null) {
			cache = (Map<String, Boolean>)SerializationUtils.fromJsonString(json, Map.class);
			if(cache.get(key) != null) {
				return cache.get(key);
			}
		}
		List<Long> eventIds = new ArrayList<>(16);
		// 1.查询事件
		String sql = "select fid from t_evt_event where fentity = ? and fopernumber = ?";
		// The event table is read on the route of the evt_event entity, resolved through
		// getBillTable.
		try (DataSet queryDataSet = DB.queryDataSet(sql, DBRoute.of(getDBRouteKey("evt_event")), sql, new Object[] {billtype, oper})) {
			for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
				eventIds.add(iterator.next().getLong("fid"));
			}
		}
		
		// 2.查询订阅
		if(!eventIds.isEmpty()) {
			QFilter eventQF = new QFilter("event", "in", eventIds);
			// Only subscriptions with status 1 are considered.
			QFilter statuQF = new QFilter("status", "=", "1");
			DynamicObject[] enevtEntries = BusinessDataServiceHelper.load("evt_subscription", "serviceconfig", new QFilter[] {eventQF,statuQF});
			for (DynamicObject enevt : enevtEntries) {
				Object sconfig = enevt.get("serviceconfig");
				if(sconfig != null && sconfig.toString().contains(zxoper)) {
					result = true;
					break;
				}
			}
		} 
		cache.put(key, result);
		distributeCache.put(HASEVENT, SerializationUtils.toJsonString(cache));
		return result;
	}
	
	/**
	 * 为业务单据创建表
	 * @param billtype
	 * @return
	 */
	public static Boolean createDapTableToBill(String billtype) {
		Boolean result = true;
		// Creation needs a known entity with a database route; an empty route returns false before
		// any SQL runs.
		if(!QueryServiceHelper.exists("bos_entityobject", billtype)) {
			return false;
		}
		if("".equals(getDBRouteKey(billtype))) {
			return false;
		}
		/*
		 * 黑名单
		 * FID - 单据ID 
		 * FCREATETIME - 创建时间
		 * FSOURCEBILLID - 源单ID
		 * FSOURCEBILLNO - 源单编号
		 * FORGID - 组织ID
		 * FCREATORID - 创建人
		 * FBILLTYPE - 单据标识
		 */
		String table_b = getBlackTableName(billtype);
		StringBuilder sbf_b = new StringBuilder();
		
		// Each statement checks the KSQL catalog views first, so running this again for a bill
		// that already has the tables and indexes does nothing.
		sbf_b.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '").append(table_b).append("') CREATE TABLE ").append(table_b).append("( ")
		.append(" fid bigint DEFAULT 0 not null primary key, ")
		.append(" fcreatetime datetime, ").append(" fsourcebillid bigint default 0 not null, ").append(" fsourcebillno varchar(30) default(' ') not null, ")
		.append(" forgid bigint default 0 not null, ").append(" fcreatorid bigint default 0 not null, ").append(" fbilltype varchar(50)  default(' ') not null")
		.append(")");
		
		StringBuilder sbf_b_index = new StringBuilder();
		// Index names are built from the table name, keeping them distinct per bill.
		String sbf_b_index_key = "IDX" + table_b + "_BINDEX";
		sbf_b_index.append("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '").append(sbf_b_index_key).append("') CREATE INDEX ")
		.append(sbf_b_index_key).append(" ON ").append(table_b)
		.append(" ( fsourcebillid,fbilltype ) ");
		
		StringBuilder sbf_b_index_t = new StringBuilder();
		String sbf_b_index_key2 = "IDX" + table_b + "_T_BINDEX";
		sbf_b_index_t.append("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '").append(sbf_b_index_key2).append("') CREATE INDEX ")
		.append(sbf_b_index_key2).append(" ON ").append(table_b)
		.append(" ( fbilltype,forgid,fcreatetime,fsourcebillno,fcreatorid ) ");
		
		
		String table_w = getWriteTableName(billtype);
		StringBuilder sbf_w = new StringBuilder();
		sbf_w.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '").append(table_w).append("') CREATE TABLE ").append(table_w).append("( ")
		.append(" fid bigint DEFAULT 0 not null primary key, ")
		.append(" fcreatetime datetime, ").append(" fsourcebillid bigint default 0 not null, ")
		.append(" forgid bigint default 0 not null, ").append(" fbilltype varchar(50)  default(' ') not null, ")
		.append(" foper varchar(50)  default(' ') not null")
		.append(")");
		
		StringBuilder sbf_w_index = new StringBuilder();
		String sbf_w_index_key = "IDX" + table_w + "_WINDEX";
		sbf_w_index.append("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '").append(sbf_w_index_key).append("') CREATE INDEX ")
		.append(sbf_w_index_key).append(" ON ").append(table_w)
		.append(" ( fsourcebillid,fbilltype,foper ) ");
		
		StringBuilder sbf_w_index_t = new StringBuilder();
		String sbf_w_index_key2 = "IDX" + table_w + "_T_WINDEX";
		sbf_w_index_t.append("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '").append(sbf_w_index_key2).append("') CREATE INDEX ")
		.append(sbf_w_index_key2).append(" ON ").append(table_w)
		.append(" ( fsourcebillid,fbilltype,foper,forgid ) ");
		
		String dbRouteKey = getDBRouteKey(billtype);
		// All six statements share one required transaction; any Throwable marks it for rollback
		// and the method returns false.
		try(TXHandle h = TX.required()){
			try {
				DB.execute(DBRoute.of(dbRouteKey), sbf_b.toString());
				DB.execute(DBRoute.of(dbRouteKey), sbf_b_index.toString());
				DB.execute(DBRoute.of(dbRouteKey), sbf_b_index_t.toString());
				DB.execute(DBRoute.of(dbRouteKey), sbf_w.toString());
				DB.execute(DBRoute.of(dbRouteKey), sbf_w_index.toString());
				DB.execute(DBRoute.of(dbRouteKey), sbf_w_index_t.toString());
			}catch (Throwable e) {
				result =false;
				logger.error(e.getMessage());
				h.markRollback();
			}
		}
		// Runs after a failure too, refreshing the cached write-table flag from the database so
		// getDistributeHasDapWBill sees the actual state.
		updateDistributeCache(billtype);
		return result;
	}
	
	// 更新分布式缓存数据
	private static void updateDistributeCache(String billtype) {
		// Read-modify-write of the shared map, changing only this bill type's entry.
		DistributeCache DCache = CacheHelper.getDistributeCache(CacheModule.HASDAPW_DAPN_TABLE);
		String serResult = DCache.get(HAS_DAPW_DAPN_TABLE);
		Map<String,Boolean> CacheResult = new HashMap<>(16);
		if(serResult != null) {
			CacheResult = (Map<String, Boolean>)SerializationUtils.fromJsonString(serResult, Map.class);
		}
		boolean exitsTable = DB.exitsTable(DBRoute.of(getDBRouteKey(billtype)), getWriteTableName(billtype));
		CacheResult.put("getDistributeHasDapWBill_" + billtype, exitsTable);
		DCache.put(HAS_DAPW_DAPN_TABLE, SerializationUtils.toJsonString(CacheResult));
	}
	
	/**
	 * 处理生成凭证操作事务
	 * 1-当isopen为true时：
	 * 1-1保存生成凭证操作的事务配置
	 * 1-2保存不生成凭证操作（含删除操作）的事务配置
	 * 1-3给单据入库配置的表加建表
	 * 2-当isopen为false时，删除事务配置
	 */
	public static Boolean registerDapWriteAndBlackOpService(Boolean isopen,String billtype) {
		// Keys of the reloper map become operations that build vouchers, its non-null values
		// operations that do not.
		Boolean result = true;
		// 在操作配置页面（界面插件处），标记的业务单据构建凭证操作
		Map<String, String> buildVoucherOptFromBill = getBuildVoucherOptFromBill(billtype);
		List<String> needBuildOps = new ArrayList<>(buildVoucherOptFromBill.keySet());
		Set<String> notBuildOps =  new HashSet<String>(buildVoucherOptFromBill.values());
		notBuildOps =notBuildOps.stream().filter(Objects::nonNull).collect(Collectors.toSet());
		// When no operation is marked, audit builds vouchers and unaudit does not.
		if(needBuildOps.isEmpty() && notBuildOps.isEmpty()) {
			needBuildOps.add("audit");
			notBuildOps.add("unaudit");
		}
		// 直接定义在开发元数据里的的业务单据构建凭证操作
		needBuildOps.addAll(getOpBizRuleSet(billtype, "DapBusinessCanCreateVoucher"));
		notBuildOps.addAll(getOpBizRuleSet(billtype, "DapBusinessNotBuildVoucher"));
		if(isopen) {
			// When opening, delete joins the not-build operations; both lists are deduplicated
			// before saving because merging can repeat keys.
			notBuildOps.add("delete");
			// 入库、设置生成凭证的事务
			OpBizRuleSetServiceHelper.saveOpBizRuleSet(billtype, "DapBusinessCanCreateVoucher", 
					needBuildOps.stream().distinct().collect(Collectors.toList()));
			// 事务、生成凭证的逆向事务
			OpBizRuleSetServiceHelper.saveOpBizRuleSet(billtype, "DapBusinessNotBuildVoucher",
					notBuildOps.stream().distinct().collect(Collectors.toList()));
			// The result reflects table creation; the rule sets are saved even if creation fails.
			result = createDapTableToBill(billtype);
		} else {
			// Closing removes both rule sets but leaves the tables and cached flags in place.
			OpBizRuleSetServiceHelper.deleteOpBizRuleSet(billtype, "DapBusinessCanCreateVoucher");
			OpBizRuleSetServiceHelper.deleteOpBizRuleSet(billtype, "DapBusinessNotBuildVoucher");
		}
		return result;
	}
	
	/**
	 * Reads the bill's main table name and the database route of its application, cached locally
	 * per bill type; with no metadata row both values are empty strings and that result is cached
	 * too.
	 */
	private static Map<String,String> getBillTable(String billtype){
		String key = "getBillTable" + billtype;
		LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, DapConfigCacheKey, key);
		Map<String, String> result = new HashMap<>(2);
		Map cachedata = DapBuildVoucherLocalCache.get(cacheKey, Map.class);
		if(cachedata == null) {
			// The entity number is matched against t_meta_mainentityinfo.fid, and the route comes
			// from the application row joined to it.
			String sql = "select a.ftablename tn,b.fdbroute dr from t_meta_mainentityinfo a left join t_meta_bizapp b on a.fbizappid = b.fid where a.fid = ?";
			String tableName = "";
			String dbRoute = "";
			try (DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("sys.meta"), sql, new Object[] {billtype})) {
				for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
					Row row = iterator.next();
					tableName = row.getString("tn");
					dbRoute = row.getString("dr");
				}
			}
			result.put("tablename", tableName);
			result.put("dbroute", dbRoute);
			DapBuildVoucherLocalCache.put(cacheKey, result);
		} else {
			result.putAll(cachedata);
		}
		return result;
	}

	/**
	 * 获取单据类型直接定义的 构建凭证事务
	 * @param entityNumber
	 * @param opKey
	 * @return
	 */
	private static List<String> getOpBizRuleSet(String entityNumber,String opKey){
		// Collects the operation keys of entries in every rule set of the given rule name for the
		// entity; no matching rule set gives an empty list.
		List<String> result = new ArrayList<>();
		String sql = "select foperationkey from t_meta_opbizrulesetentry "
				+ "where fid in (select fid from t_meta_opbizruleset where fobjecttypeid = ? and fopbizrule = ?)";
		Object []param = new Object[] {entityNumber,opKey};
		try (DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("sys.meta"), sql,param)) {
			for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
				Row row = iterator.next();
				result.add(row.getString("foperationkey"));
			}
		}
		return result;
	}
	/**
	 * Selects between inserting and deleting write-table rows in executeWriteBillDBOperation.
	 */
	public static enum executeType {
		INSERTWRITE,DELETEWRITE
	}

}
