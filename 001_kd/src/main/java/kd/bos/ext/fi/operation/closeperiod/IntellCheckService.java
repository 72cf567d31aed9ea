/*
 * Runs the period-end reconciliation against the general ledger when a business application closes
 * its period, and appends the outcome to the close check results kept in the "gl" app cache.
 * executeOperate reads the app number, the cache key, the book type field and the reached period
 * from the operation options. It then resolves the business book, the organisation, the previous
 * non-adjustment period and the ledger's current period. check calls the remote reconciliation
 * service and adds one result row through setCheckInfo or setSuccessInfo. The cache key has the
 * same "periodClose_" prefix that ClosePeriodResultCacheService reads and writes.
 */
package kd.bos.ext.fi.operation.closeperiod;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class IntellCheckService {
	private static final Log logger = LogFactory.getLog(IntellCheckService.class);
	/**
	 * Error codes from the reconciliation service's KDBizException that check turns into a result
	 * row. Any other code adds no row but still marks the operation as failed.
	 */
	private static final String FAIL = "2";
    private static final String ERROR = "7";
    /**
     * Maps an app number to the field on gl_accountbook that lists that app's linked books.
     * getPeriodId uses it to find the ledger book bound to a given business book.
     */
    public static Map<String,String> appConfig = new HashMap();
    private static IAppCache cache = AppCache.get("gl");
    static {
		appConfig.put("fa", "assetbook");
		appConfig.put("cal", "costaccount");
		appConfig.put("ar", "policybook");
	}
	/**
	 * 业务系统结账时执行与总账的期末对账检查，检查结果写入缓存
	 * @param objs 业务账簿
	 * @param options 操作参数
	 * @param operationResult 操作结果
	 */
	protected static void executeOperate(DynamicObject[] objs, OperateOption options, OperationResult operationResult) {
		String appNumber = options.getVariableValue("bizapp", "");
		// This entry must already hold a serialized bd_closecheckitem, because it is deserialized
		// below without a null check and written back after this check's row is appended.
		String cacheKey = "periodClose_"+options.getVariableValue("closeCacheKey");
		
		logger.info("con_check_appNumber:"+appNumber);
		// The ledger app itself is skipped, since it would be reconciling with itself.
		if(StringUtils.isNotEmpty(appNumber) && !"gl".equalsIgnoreCase(appNumber)) {
			logger.info("con_check_begin");
			// Only the first book is used, so the organisation and book type come from objs[0]
			// alone.
			DynamicObject bizBook = objs[0];
			Long acctOrg = (Long) bizBook.getDynamicObject("org").getPkValue();
			Map<String,Object> param = new HashMap(5);
			String booktypeField = options.getVariableValue("booktype", "");
			QFilter typeFilter = null;
			// The book type filter applies only when the options name a booktype field. Otherwise
			// the lookup below filters by organisation only.
			if(StringUtils.isNotEmpty(booktypeField)) {
				Long typeId = bizBook.getLong(booktypeField);
				typeFilter = new QFilter(booktypeField, "=", typeId);
			}
			QFilter orgFilter = new QFilter("org","=",acctOrg);
			String bizBookEntity = bizBook.getDataEntityType().getName();
			// For "ar", the id is read from ar_policy rather than from the passed book's entity,
			// which matches the "policybook" field configured for ar.
			if("ar".equalsIgnoreCase(appNumber)) {
				bizBookEntity ="ar_policy";
			}
			bizBook = QueryServiceHelper.queryOne(bizBookEntity,"id", new QFilter[]{typeFilter,orgFilter});
			Long bizBookId = bizBook == null ? null:bizBook.getLong("id");
			// For ap and cas the id is forced to 0. In getPeriodId these apps have no appConfig
			// entry, so the ledger book is then chosen by account type '1' instead of by book id.
			if("ap".equalsIgnoreCase(appNumber) || "cas".equalsIgnoreCase(appNumber)) {
				bizBookId = 0L;
			}
			Long currperiod = getPrePeriod(Long.parseLong(options.getVariableValue("reachperiod","0")));
			Long periodId = getPeriodId(appNumber, bizBookId, acctOrg);
			// If either period resolves to 0, the method returns without adding a check row and
			// without changing operationResult.
			if(periodId.equals(0L) || currperiod.equals(0L)) {
				logger.info("con_check_no_period");
				return;
			}
			//业务系统参数
	 		param.put("periodId", currperiod);
			param.put("appNumber", appNumber);
			param.put("bizBookId", bizBookId);
			param.put("orgId", acctOrg);
			param.put("init", false);
			String s = cache.get(cacheKey, String.class);
			DynamicObject sd = (DynamicObject)DataEntitySerializer.deSerializerFromString(s, EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
            DynamicObjectCollection entitys = sd.getDynamicObjectCollection("entryentity");
			check(operationResult,param,sd.getDynamicObjectCollection("entryentity"));
			cache.put(cacheKey, DataEntitySerializer.serializerToString(sd));
		}
	}
	//获取达到期间之前的上一个非调整期间
	private static Long getPrePeriod(Long reachperiod) {
		if(reachperiod == null) {
			return 0L;
		}
		String entityName = "bd_period";
		String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(reachperiod, entityName);
		Object periodtypeid = currPeriod.get("periodtype_id");
		QFilter filterDate = new QFilter("id", "<", reachperiod);
		QFilter isAdjust = new QFilter("isadjustperiod", "=", false);
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		DynamicObjectCollection perPeriods = QueryServiceHelper.query(entityName, selector,
				new QFilter[] { filterDate, filterType, isAdjust }, "id desc", 1);
		if (perPeriods != null && perPeriods.size() != 0) {
			return perPeriods.get(0).getLong("id");
		} else {
			return 0L;
		}
	}
	private static Long getPeriodId(String appNumber, Long bizBookId, Long acctOrgId) {
		
        QFilter orgFilter = new QFilter("org","=",acctOrgId);
        QFilter enableFilter = new QFilter("enable","=",'1');
        DynamicObject[] acctBooks = null;
        // For configured apps, every enabled ledger book of the organisation is scanned. The
        // current period of the first book whose linked-book list contains bizBookId is returned,
        // or 0 if none matches.
        if(appConfig.get(appNumber) != null) {
            String acctorgSelectFields = "org.id,curperiod.id,"+appConfig.get(appNumber)+".id";
            acctBooks = BusinessDataServiceHelper.load("gl_accountbook", acctorgSelectFields, new QFilter[]{orgFilter,enableFilter});
            for(DynamicObject acctBook:acctBooks) {
                DynamicObjectCollection bizBooks = (DynamicObjectCollection)acctBook.get(appConfig.get(appNumber));
                if(bizBooks==null || bizBooks.size()==0) {
                    continue;
                }
                for(DynamicObject eachBook:bizBooks) {
                    if(bizBookId.longValue() == eachBook.getLong("fbasedataid_id")) {
                        return acctBook.getLong("curperiod_id");
                    }
                }
            }
            return 0L;
        }
        /**
         * 账簿id为空或0时，按账簿类型过滤总账账簿
         */
        QFilter booksTypeFilter = null;
        // A null or 0 id adds the account type '1' filter. A real id leaves that filter slot null.
        // The first loaded book's current period is returned, or 0 when no book matches.
        if(bizBookId == null || bizBookId.longValue() == 0) {
            booksTypeFilter = new QFilter("bookstype.accounttype","=",'1');
        }
        String acctorgSelectFields = "org.id,curperiod.id";
        acctBooks = BusinessDataServiceHelper.load("gl_accountbook", acctorgSelectFields, new QFilter[]{orgFilter,enableFilter,booksTypeFilter});
        return acctBooks.length>0?acctBooks[0].getLong("curperiod_id"):0L;
    }
	
	private static void check(OperationResult operationResult,Map param,DynamicObjectCollection entitys) {
		String icon = "/icons/pc/entrance/zz_pztx_48_48.png";
		String errorMsg = null;
		String errorCode = null;
		String result = null;
		try {
			logger.info("con_check_mservice,param:"+JSONObject.toJSONString(param));
			// A normal return counts as balanced. A KDBizException carries the failure code, and
			// its first argument, when present, becomes the query string stored on the result row.
			result = (String)DispatchServiceHelper.invokeBizService("fi", "frm","ReconciliationService", "execute",
	                new Object[]{JSONObject.toJSONString(param)});
		}catch(KDBizException e) {
			errorMsg = e.getMessage();
			errorCode = e.getErrorCode().getCode();
			if(e.getArgs().length>0) {
				result = e.getArgs()[0].toString();
			}
		}
		
		logger.info("con_check_result:"+errorMsg);
		if(errorMsg != null) {
			logger.info("con_check_result:error");
			// Code "2" links the row to the reconciliation result form with that query. Code "7"
			// stores the exception message instead of a form.
			if(FAIL.equals(errorCode)) {
	        	setCheckInfo(entitys,
	        			ResManager.loadKDString("本期与总账对账不平", "ClosePeriodOp_28", "bos-ext-fi", new Object[0]), 
	                    "0", 
	                    result, 
	                    "frm_reconciliation_rst_fst", 
	                    null, 
	                    icon);
	        } else if(ERROR.equals(errorCode)) {
	        	setCheckInfo(entitys,
	        			ResManager.loadKDString("本期与总账对账不平", "ClosePeriodOp_28", "bos-ext-fi", new Object[0]),
	                    "0", 
	                    result, 
	                    null, 
	                    errorMsg, 
	                    icon);
	        }
			operationResult.setSuccess(false);
			return;
		}
		logger.info("con_check_result:success");
		setSuccessInfo(entitys,
				ResManager.loadKDString("期末对账检查", "ClosePeriodOp_29", "bos-ext-fi", new Object[0]), 
				"1", 
				icon);
	}
	
	/**
	 * Adds a row through setSuccessInfo and then fills in the form query, form number and message.
	 * A null value leaves that column set to null.
	 */
	private static DynamicObject setCheckInfo(DynamicObjectCollection entitys,String checkitem, String checkstate, String formquery, String formnumber, String message, String menuid) {
        DynamicObject entity = setSuccessInfo(entitys, checkitem, checkstate, menuid);
        entity.set("formquery", formquery);
        entity.set("formnumber", formnumber);
        entity.set("message", message);
        return entity;
    }

    /**
     * Builds a new row of the collection's own type and appends it. The row is returned so that
     * setCheckInfo can fill in more fields.
     */
    private static DynamicObject setSuccessInfo(DynamicObjectCollection entitys, String checkitem, String checkstate, String menuid) {
        DynamicObject entity = new DynamicObject(entitys.getDynamicObjectType());
        entity.set("checkitem", checkitem);
        entity.set("checkstate", checkstate);
        entity.set("menuid", menuid);
        entitys.add(entity);
        return entity;
    }
}
