/*
 * Reads a reference field from a cached ism_settlerelations record during a conversion and returns
 * that field's primary key, or 0L. The record ID comes from the conversion's "settleRelation"
 * variable. The three string arguments name the field, say whether it sits on the record header or
 * on a settlerelationdetail row, and choose which row. The context given to getInstance supplies
 * the variables, because call casts it to CRExpressionContext.
 */
package kd.bos.ext.scmc.func;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GetSettleRelationValue implements BOSUDFunction {
	
	/**
	 * Only the one-argument constructor sets this field, and call needs it.
	 */
	private ExpressionContext ec;
	//结算关系字段 过单据头取
	private static final String FIELD_LOCATION_HEAD = "0";
	//结算关系字段 过单据体取
	private static final String FIELD_LOCATION_ENTRY = "1";
	//分录字段取值路径 单据第一条明细
	private static final String DEFINE_PATH_FIRST = "0";
	//分录字段取值路径 当前条明细
	private static final String DEFINE_PATH_CURRENT = "1";
	//分录字段取值路径 单据最后一条明细
	private static final String DEFINE_PATH_LAST = "2";
	
	public GetSettleRelationValue(){
		
	}
	
	public GetSettleRelationValue(ExpressionContext ec){
		this.ec = ec;
	}

	@Override
	public Object call(Object... params) {
		CRExpressionContext crec = (CRExpressionContext) ec;
		Map<String, String> variables = crec.getOption().getVariables();
		//获取配置单结算关系ID
		String settleRelationId = variables.get("settleRelation");
		//分录配置结算关系ID
		String entryRelationId = variables.get("entrysettleRelation");
		//结果
		DynamicObject value = null;
		// The missing relation ID is checked before the argument count, so it is the error
		// reported first.
		if(StringUtils.isEmpty(settleRelationId)){
			StringBuilder errorMessage = new StringBuilder();
	        errorMessage.append(getName()).append(Arrays.toString(params))
	                .append(ResManager.loadKDString("当前BOTP执行自定义参数中没有结算关系ID，无法使用该函数。", "NoSettleRelation", "bos-ext-scmc"));
	        throw new KDBizException(errorMessage.toString()); 
		}
		// Exactly three arguments are needed: the field name, the location ("0" for header, "1"
		// for entry) and the row path ("0" for first, "1" for current, "2" for last).
		if(params.length != 3){
			StringBuilder errorMessage = new StringBuilder();
	        errorMessage.append(getName()).append(Arrays.toString(params))
	                .append(ResManager.loadKDString("函数参数配置异常","FunctionConfigErro", "bos-ext-scmc"));
	        throw new KDBizException(errorMessage.toString());
		}
		//结算关系字段
		String relationField = (String)params[0];
		//结算关系字段位置
		String fieldLocation = (String)params[1];
		//分录行字段定位路径
		String path = (String)params[2];
		
		// The variable is parsed with Long.valueOf, so a non-numeric value throws
		// NumberFormatException.
		DynamicObject relation = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(settleRelationId), "ism_settlerelations");
		//取值单据头结算关系字段
		if(FIELD_LOCATION_HEAD.equals(fieldLocation)){
			value = relation.getDynamicObject(relationField);
		}else if(FIELD_LOCATION_ENTRY.equals(fieldLocation)){
			//分录中的结算关系字段取值
			DynamicObject entryRelation = getEntrySettleRelation(entryRelationId,path,relation);
			if(entryRelation != null){
				value = entryRelation.getDynamicObject(relationField);
			}
		}
		// A location other than "0" or "1", a row that cannot be found or an empty field all leave
		// value null, and the result is then 0L. For example, ("x","1","2") returns the primary
		// key that field x references on the last detail row.
		if(value != null){
			return value.getPkValue();
		}
		return 0L;
	}

	/*
	 * 获取结算关系分录中对应的行数据
	 */
	private DynamicObject getEntrySettleRelation(String entryRelationId,String path,DynamicObject relation) {
		DynamicObjectCollection detail = relation.getDynamicObjectCollection("settlerelationdetail");
		DynamicObject entryRelation = null;
		// A path other than the three constants leaves the result null.
		if(path.equals(DEFINE_PATH_FIRST)){
			//路径为0时取第一条
			entryRelation = detail.get(0);
		}else if(path.equals(DEFINE_PATH_CURRENT)){
			//分录环境中取当前行
			Iterator<DynamicObject> iterator = detail.iterator();
			while (iterator.hasNext()) {
				DynamicObject dentry = iterator.next();
				// Each row's id is compared as a string with the "entrysettleRelation" variable.
				// If no row matches, the result is null.
				String entryId = dentry.getString("id");
				//如果结算关系分录行ID等于当前环境传入的分录行ID，就可以获取 正确 的分录行对应的结算关系 字段值了
				if(entryId.equals(entryRelationId)){
					entryRelation = dentry;
					break;
				}
			}
		}else if(path.equals(DEFINE_PATH_LAST)){
			//路径为2时取最后一条
			entryRelation = detail.get(detail.size()-1);
		}
		return entryRelation;
	}

	@Override
	public String getName() {
		return "getSettleRelationValue";
	}
	
	 @Override
	 public BOSUDFunction getInstance(ExpressionContext ec) {
		 // The context is passed on so that call can read the conversion's custom variables.
		 return new GetSettleRelationValue(ec);
	 }

}
