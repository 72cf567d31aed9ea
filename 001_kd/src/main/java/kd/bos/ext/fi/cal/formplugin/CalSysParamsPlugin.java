/*
 * Backs a costing system-parameter form. It sets defaults and checks values as fields change,
 * limits the two bill-type pickers to the types listed in the cached cal_setting record, and fills
 * the cost-dimension combo from the balance entity's metadata. When the "donothing" operation runs
 * with a changed discharge type, it first blocks the change if vouchered inbound cost records
 * exist, then rewrites fdischargetype on the affected cost records. The page cache links the
 * steps: afterBindData stores "olddischargetype", beforeDoOperation stores the serialized
 * date-to-cost-account map, and afterDoOperation reads that map and then resets both keys.
 */
package kd.bos.ext.fi.cal.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.cal.common.enums.DischargeTypeEnum;
import kd.bos.ext.fi.cal.common.model.CustomValue;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as both the form plugin and the before-F7 listener for its own bill-type fields. The static
 * helpers are also usable without a form instance.
 */
public class CalSysParamsPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Primary key used to load the cal_setting record from cache. Every static reader below
	 * depends on this one record.
	 */
	public static final long ID = 683799445774680063L;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin on both bill-type F7 fields so that beforeF7Select can filter
		// their lists.
		addF7Listener(this, "costsumbilltype", "handcostadjustbilltype");
	}

	private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		for (String name : f7Name) {
			BasedataEdit f7Control = (BasedataEdit) this.getView().getControl(name);
			// Names with no control on the current view are skipped instead of being cast and
			// used.
			if (null != f7Control) {
				f7Control.addBeforeF7SelectListener(form);
			}
		}
	}

	public static DynamicObject getSettingObj() {
		// Every helper that reads setting columns goes through this cached load, so they all see
		// the same record.
		return BusinessDataServiceHelper.loadSingleFromCache(ID, "cal_setting");
	}

	public static boolean isNewBalance() {
		// Calls a remote business service and unboxes its result. getDiffAllocComboItems uses it
		// to choose between the cal_bal and cal_balance entities.
		return (boolean) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalanceService", "isNewPeriodBal", new Object[0]);
	}

	public static String getDivideBasisStr() {
		DynamicObject setting = getSettingObj();
		// The column must be non-null because startsWith is called directly. Only one leading and
		// one trailing comma are stripped, so ",calorg,material," becomes "calorg,material".
		String divideBasisStr = setting.getString("dividebasiscols");
		if (divideBasisStr.startsWith(",")) {
			divideBasisStr = divideBasisStr.substring(1, divideBasisStr.length());
		}
		if (divideBasisStr.endsWith(",")) {
			divideBasisStr = divideBasisStr.substring(0, divideBasisStr.length() - 1);
		}
		return divideBasisStr;
	}

	public static String getCalDimensionStr() {
		DynamicObject setting = getSettingObj();
		// Same trimming as getDivideBasisStr, applied to caldimensioncols; ",a,b," gives "a,b".
		String calDimensionStr = setting.getString("caldimensioncols");
		if (calDimensionStr.startsWith(",")) {
			calDimensionStr = calDimensionStr.substring(1, calDimensionStr.length());
		}
		if (calDimensionStr.endsWith(",")) {
			calDimensionStr = calDimensionStr.substring(0, calDimensionStr.length() - 1);
		}
		return calDimensionStr;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Runs when the biz type changes, or when the bill type has been cleared to null, which
		// makes the code refill it with a default.
		if ("costsumbiztype".equals(key)
				|| ("costsumbilltype".equals(key) && getModel().getValue("costsumbilltype") == null)) {// 成本汇总单据类型
			String biztype = (String) getModel().getValue("costsumbiztype");
			DynamicObject setting = getSettingObj();
			// "A" picks a default from the inbound list and "B" from the outbound list. Any other
			// value, including null, only resets the biz type to "B" in this pass and leaves the
			// bill type unchanged.
			if ("A".equals(biztype)) {
				setInBillTypes("costsumbilltype", setting);
			} else if ("B".equals(biztype)) {
				setOutBillTypes("costsumbilltype", setting);
			} else {
				getModel().setValue("costsumbiztype", "B");
			}
		} else if ("handcostadjustbiztype".equals(key)
				|| ("handcostadjustbilltype".equals(key) && getModel().getValue("handcostadjustbilltype") == null)) {// 手工成本调整单单据类型
			String biztype = (String) getModel().getValue("handcostadjustbiztype");
			DynamicObject setting = getSettingObj();
			// Mirrors the cost-sum branch, but an unknown biz type is reset to "A" instead of "B".
			if ("A".equals(biztype)) {
				setInBillTypes("handcostadjustbilltype", setting);
			} else if ("B".equals(biztype)) {
				setOutBillTypes("handcostadjustbilltype", setting);
			} else {
				getModel().setValue("handcostadjustbiztype", "A");
			}
		} else if ("maxnumberentries".equals(key)) {// 最大分录数
			int maxNumberEntries = (int) getModel().getValue("maxnumberentries");
			// Accepted range is 1 to 400000. An out-of-range value writes 1000 and then throws, so
			// the user sees the message and the edit is not kept as entered.
			if (maxNumberEntries > 400000) {
				getModel().setValue("maxNumberEntries", 1000);
				throw new KDBizException(ResManager.loadKDString("最大分录数不能超过40万", "CalSysParamsPlugin_0", "bos-ext-fi"));
			}
			if (maxNumberEntries <= 0) {
				getModel().setValue("maxNumberEntries", 1000);
				throw new KDBizException(ResManager.loadKDString("最大分录数必须大于等于1", "CalSysParamsPlugin_1", "bos-ext-fi"));
			}
		} else if ("dischargetype".equals(key)) {// 暂估方式
			String dischargetype = (String) getModel().getValue("dischargetype");
			// Only discharge type "B" allows initbill_need_repeattemp. For any other type the flag
			// is locked and forced to false. afterCreateNewData repeats this rule for new data.
			if (!"B".equals(dischargetype)) {
				this.getView().setEnable(false, new String[] { "initbill_need_repeattemp" });
				getModel().setValue("initbill_need_repeattemp", false);
			} else {
				this.getView().setEnable(true, new String[] { "initbill_need_repeattemp" });
			}
		}else if("multifactoryaccount".equals(key)){
			 // A null old value counts as false, so a first-time change to true is also treated as
			 // switching the option on.
			 Object oldValue = e.getChangeSet()[0].getOldValue();
             if (null == oldValue) {
                 oldValue = false;
             }
             Object newValue = e.getChangeSet()[0].getNewValue();
             if (oldValue != null && newValue != null) {
                 Boolean oldValueflag = Boolean.valueOf(oldValue.toString());
                 Boolean newValueflag = Boolean.valueOf(newValue.toString());
                 // Only a false-to-true change asks for confirmation; turning the option off goes
                 // through silently. The CustomValue travels as JSON in the dialog's custom value,
                 // and confirmCallBack reads it back.
                 if (!oldValueflag && newValueflag) {
                     CustomValue customValue = new CustomValue(key, newValue.toString(), oldValue.toString());
                     this.getView().showConfirm(
                     		ResManager.loadKDString("【多工厂核算】改为是后，则按库存组织进行维护标准成本，是否确认修改？", "CalSysParamsPlugin_6", "bos-ext-fi"),
                     			"",
                     			MessageBoxOptions.YesNo,
                     			ConfirmTypes.Default,
                     			new ConfirmCallBackListener("multifactoryaccount", this),
                     			null,JSON.toJSONString(customValue));
                 }
             }
		}else if ("ap_estimation".equals(key)) {
			// Switching ap_estimation on forces issameperiodwriteback to 'B' and locks it.
			// Switching it off only unlocks the field and keeps whatever value it has.
			boolean apEstimation = (boolean) this.getModel().getValue("ap_estimation");
            if (apEstimation) {
            	this.getModel().setValue("issameperiodwriteback",'B');
                this.getView().setEnable(false, new String[] { "issameperiodwriteback" });
            } else {
                this.getView().setEnable(true, new String[] { "issameperiodwriteback" });
            }
		}else if ("diffalloccols".equals(key)) {
			String colsStr = (String)this.getModel().getValue("diffalloccols");
			//校验入参
			if(StringUtils.isEmpty(colsStr)){
				return;
			}
			// Empty segments are dropped and each kept column gets a trailing comma, so
			// ",storageorgunit,," becomes "storageorgunit,".
			String[] colsStrs = colsStr.split(",");
			StringBuilder sb = new StringBuilder();
			for (String col : colsStrs) {
				if(StringUtils.isEmpty(col)){
					continue;
				}
				sb.append(col);
				sb.append(",");
			}
			colsStr = sb.toString();
			//校验是否下面有字段，没有上级字段则需加上
			//核算组织->库存组织
			String calorg = checkCoupleItem(colsStr,"storageorgunit","calorg");
			if(calorg != null){
				colsStr = calorg;
			}
			//库存组织->仓库
			String storageorgunit = checkCoupleItem(colsStr,"warehouse","storageorgunit");
			if(storageorgunit != null){
				colsStr = storageorgunit;
			}
			//仓库->库位
			String location = checkCoupleItem(colsStr,"location","warehouse");
			if(location != null){
				colsStr = location;
			}
			// The model is written only when a parent was added. A string that was merely cleaned
			// of empty segments is not written back.
			if(storageorgunit != null || calorg != null || location != null){
				this.getModel().setValue("diffalloccols",colsStr);
			}
		}
	}
	
	/**
	 * Handles only the "multifactoryaccount" callback. Yes keeps the new value and any other
	 * result restores the old one. Both are the strings stored in CustomValue.
	 */
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(callBackId, "multifactoryaccount")) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            String customVauleStr = messageBoxClosedEvent.getCustomVaule();
            CustomValue customValue = JSON.parseObject(customVauleStr, CustomValue.class);
            String value = result == MessageBoxResult.Yes ? customValue.getNewValue() : customValue.getOldValue();
            IDataModel model = this.getModel();
            	// The value is written between beginInit and endInit, and updateView then
            	// refreshes that field on the page.
            	model.beginInit();
                model.setValue(customValue.getPropertyName(), value);
                model.endInit();
                this.getView().updateView(customValue.getPropertyName());
                boolean multifactoryaccount = (boolean) this.getModel().getValue("multifactoryaccount");
                // Once the option is true, the field is locked, so the form cannot switch it back
                // off. afterBindData applies the same rule on load.
                if (multifactoryaccount) {
                	this.getView().setEnable(false, new String[] { "multifactoryaccount" });
                } else {
                	this.getView().setEnable(true, new String[] { "multifactoryaccount" });
                }
            }
        }
	


	/**
	 * Chooses the default outbound bill type. It uses the im_SalOutBill_STD_BT_S bill type when
	 * caloutbilltypes lists it, and otherwise the first listed type. An empty list throws an error
	 * telling the user to maintain outbound bill types.
	 */
	private void setOutBillTypes(String fieldName, DynamicObject setting) {
		DynamicObjectCollection calOutBillTypes = setting.getDynamicObjectCollection("caloutbilltypes");
		// Indexing [0] requires that a bill type with this number exists.
		DynamicObject outBillType = BusinessDataServiceHelper.load("bos_billtype", "billtype",
				new QFilter[] { new QFilter("number", "=", "im_SalOutBill_STD_BT_S") })[0];
		boolean isContain = false;
		if (calOutBillTypes.size() >= 1) {
			for (DynamicObject billtype : calOutBillTypes) {
				// Ids are compared as strings. The first match ends the loop.
				if (outBillType.getString("id").equals(billtype.getDynamicObject("fbasedataid").getString("id"))) {
					isContain = true;
					break;
				}
			}
			if (isContain) {
				getModel().setValue(fieldName, outBillType);
			} else {
				// This branch passes the bill type's long id, while the branch above passes the
				// loaded object itself.
				getModel().setValue(fieldName,
						calOutBillTypes.get(0).getDynamicObject("fbasedataid").getLong("id"));
			}

		} else {
			throw new KDBizException(ResManager.loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护出库核算单据", "CalSysParamsPlugin_2",
					"bos-ext-fi"));
		}
	}

	/**
	 * Inbound counterpart of setOutBillTypes. It prefers im_PurInBill_STD_BT_S when calinbilltypes
	 * lists it, falls back to the first listed type, and throws when the list is empty.
	 */
	private void setInBillTypes(String fieldName, DynamicObject setting) {
		DynamicObjectCollection calInBillTypes = setting.getDynamicObjectCollection("calinbilltypes");
		DynamicObject inBillType = BusinessDataServiceHelper.load("bos_billtype", "billtype",
				new QFilter[] { new QFilter("number", "=", "im_PurInBill_STD_BT_S") })[0];
		boolean isContain = false;
		if (calInBillTypes.size() >= 1) {
			for (DynamicObject billtype : calInBillTypes) {
				if (inBillType.getString("id").equals(billtype.getDynamicObject("fbasedataid").getString("id"))) {
					isContain = true;
					break;
				}
			}
			if (isContain) {
				getModel().setValue(fieldName, inBillType);
			} else {
				getModel().setValue(fieldName,
						calInBillTypes.get(0).getDynamicObject("fbasedataid").getLong("id"));
			}

		} else {
			throw new KDBizException(ResManager.loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护入库核算单据", "CalSysParamsPlugin_3",
					"bos-ext-fi"));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String dischargetype = (String) getModel().getValue("dischargetype");
		// 暂估方式
		if (!"B".equals(dischargetype)) {
			this.getView().setEnable(false, new String[] { "initbill_need_repeattemp" });
			getModel().setValue("initbill_need_repeattemp", false);
		} else {
			this.getView().setEnable(true, new String[] { "initbill_need_repeattemp" });
		}
		//应付暂估
		boolean apEstimation = (boolean) this.getModel().getValue("ap_estimation");
        if (apEstimation) {
        	this.getModel().setValue("issameperiodwriteback",'B');
            this.getView().setEnable(false, new String[] { "issameperiodwriteback" });
        }
        //差异核算成本维度
    	String divideFieldsStr = getDivideBasisStr();
    	String caldimensionFieldsStr = getCalDimensionStr();
		List<ComboItem> items = new ArrayList<ComboItem>();
		// Items come first from the divide-basis columns, then from the dimension columns, in list
		// order.
		getDiffAllocComboItems(divideFieldsStr,items);
		getDiffAllocComboItems(caldimensionFieldsStr,items);
		// When neither setting string yields any column, the combo keeps the items it already had.
		if(!items.isEmpty()){
			ComboEdit co = (ComboEdit) this.getView().getControl("diffalloccols");
			co.setComboItems(items);
		}
		//差异核算成本维度,默认填入:calorg
		String colsStr = (String)this.getModel().getValue("diffalloccols");
		// The value counts as empty unless at least one non-empty segment exists; for example ",,"
		// counts as empty and is replaced with ",calorg,".
		boolean colsStrIsNull = true;
		if(!StringUtils.isEmpty(colsStr)){
			String[] colsStrs = colsStr.split(",");
			for (String col : colsStrs) {
				if(StringUtils.isEmpty(col)){
					continue;
				}
				colsStrIsNull = false;
				break;
			}
		}
		
		if(colsStrIsNull){
			colsStr = ",calorg,";
			this.getModel().setValue("diffalloccols",colsStr);
		}
	}
	
	/**
	 * Appends one ComboItem per non-empty field name, using the balance entity property's display
	 * name as caption and its name as value. Each name must exist on the chosen entity for
	 * findProperty to return a property.
	 */
	private void getDiffAllocComboItems(String calFieldsStr,List<ComboItem> items) {
		if (!StringUtils.isEmpty(calFieldsStr)) {
			// The remote isNewBalance call runs once for each non-empty input string, before the
			// loop.
			String balanceEntity = isNewBalance() ? "cal_bal" : "cal_balance";
			MainEntityType entitytype = EntityMetadataCache.getDataEntityType(balanceEntity);
			String[] calFields = calFieldsStr.split(",");
			for(String calField : calFields){
				if(StringUtils.isEmpty(calField)){
					continue;
				}
				IDataEntityProperty pro = entitytype.findProperty(calField);
				ComboItem item = new ComboItem(pro.getDisplayName(), pro.getName());
				items.add(item);
			}
		}
	}
	

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Restricts the F7 list to the bill-type ids configured for whichever biz type is
		// currently chosen for that field.
		String key = event.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		// 成本汇总单单据类型
		if ("costsumbilltype".equals(key)) {
			String costsumbiztype = (String) getModel().getValue("costsumbiztype");
			showParameter.getListFilterParameter().setFilter(getBillTypesFilter(costsumbiztype));
		} else if ("handcostadjustbilltype".equals(key)) {// 手工成本调整单单据类型
			String handCostAdjustBizType = (String) getModel().getValue("handcostadjustbiztype");
			showParameter.getListFilterParameter().setFilter(getBillTypesFilter(handCostAdjustBizType));
		}
	}

	/**
	 * "A" builds an id-in filter over calinbilltypes and "B" over caloutbilltypes. An empty list,
	 * or any other biz type including null, throws instead of returning a filter.
	 */
	private QFilter getBillTypesFilter(String biztype) {
		DynamicObject setting = getSettingObj();
		if ("A".equals(biztype)) {
			DynamicObjectCollection calInBillTypes = setting.getDynamicObjectCollection("calinbilltypes");
			if (calInBillTypes.size() >= 1) {
				Set<Long> calInBillTypeIds = new HashSet<>();
				for (DynamicObject calInBillType : calInBillTypes) {
					calInBillTypeIds.add(calInBillType.getDynamicObject("fbasedataid").getLong("id"));
				}
				return new QFilter("id", "in", calInBillTypeIds);
			} else {
				throw new KDBizException(ResManager.loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护入库核算单据",
						"CalSysParamsPlugin_3", "bos-ext-fi"));

			}
		} else if ("B".equals(biztype)) {
			DynamicObjectCollection calOutBillTypes = setting.getDynamicObjectCollection("caloutbilltypes");
			if (calOutBillTypes.size() >= 1) {
				Set<Long> calOutBillTypeIds = new HashSet<>();
				for (DynamicObject calOutBillType : calOutBillTypes) {
					calOutBillTypeIds.add(calOutBillType.getDynamicObject("fbasedataid").getLong("id"));
				}
				return new QFilter("id", "in", calOutBillTypeIds);
			} else {
				throw new KDBizException(ResManager.loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护出库核算单据",
						"CalSysParamsPlugin_2", "bos-ext-fi"));
			}

		} else {
			throw new KDBizException(ResManager.loadKDString("请先选择核算单类型", "CalSysParamsPlugin_4", "bos-ext-fi"));
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 标准成本设置
		boolean multifactoryaccount = (boolean) this.getModel().getValue("multifactoryaccount");
        if (multifactoryaccount) {
        	this.getView().setEnable(false, new String[] { "multifactoryaccount" });
        } else {
        	this.getView().setEnable(true, new String[] { "multifactoryaccount" });
        }
		// 暂估方式
		String dischargetype = (String)  getModel().getValue("dischargetype"); 
		// For any type other than "B", the combo offers only the BILLCOMECLEAR and UNCLEAR options
		// from DischargeTypeEnum.
		if (!"B".equals(dischargetype)) {
			ComboEdit co = (ComboEdit) this.getView().getControl("dischargetype");
			List<ComboItem> items = new ArrayList<ComboItem>();
			items.add(new ComboItem(new LocaleString(DischargeTypeEnum.BILLCOMECLEAR.getDesc()), DischargeTypeEnum.BILLCOMECLEAR.getValue()));
			items.add(new ComboItem(new LocaleString(DischargeTypeEnum.UNCLEAR.getDesc()), DischargeTypeEnum.UNCLEAR.getValue()));
			co.setComboItems(items);
		} 
		// Baseline value that beforeDoOperation compares against to detect a change.
		getPageCache().put("olddischargetype",dischargetype);
	}
	
	/**
	 * 校验下拉项时候需要维护内部关系
	 * @param text 当前值
	 * @return 返回是否需要修改,不为空为需要修改的值
	 */
	private String checkCoupleItem(String text,String hasVal, String addVal) {
		String[] items = text.split(",");
		int hasValIdx = -1;
		int addValIdx = -1;
		for(int i = 0; i < items.length;i++){
			if(items[i].equals(hasVal)){
				hasValIdx = i;
			}else if(items[i].equals(addVal)){
				addValIdx = i ;
			}
		}
		if(hasValIdx > -1 && addValIdx == -1){
			items[hasValIdx] = hasVal + "," + addVal;
			return String.join(",",items) + ",";
		}
		return null;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only the "donothing" operation triggers the discharge-type check.
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		if ("donothing".equals(key)) {
			String newDischargetype = (String) getModel().getValue("dischargetype");
			String oldDischargetype = getPageCache().get("olddischargetype");
			//数据没有改变
			if (StringUtils.isEmpty(newDischargetype) || newDischargetype.equals(oldDischargetype)) {
				return;
			}
			//获取当前控制参数录入的组织
			Long orgId = ((IParameterModel) getModel()).getOrgId();
			// The organization whose parameters are being edited, together with the subordinates
			// these parameters govern.
			Set<Long> allEffectOrgIds = getEffectOrgIds(orgId);
			//查找生效组织对应的所有启用核算账簿
			Map<Date,Set<Long>> curPeriodBeginDate2CostAccountIdMap = getCurBeginDate2EnableCostAccountMap(allEffectOrgIds);
			Set<Long> hasVoucherOrgIds = new HashSet<>(4);
			List<Input> inputs = new ArrayList<>(4);
			// Matches only vouchered cost records that came from the three purchase and
			// outsourcing inbound bill entities.
			QFilter voucherFilter = new QFilter("isvoucher","=",true);
			voucherFilter.and("bizentityobject","in",new String[]{"im_purinbill","im_mdc_ominbill","im_ospurinbill"});
			for(Map.Entry<Date,Set<Long>> entry : curPeriodBeginDate2CostAccountIdMap.entrySet()){
				Date bookdate = entry.getKey();
				Set<Long> costAccountIds = entry.getValue();
				QFilter filter1 = new QFilter("costaccount","in",costAccountIds);
				filter1.and("bookdate",">=",bookdate);
				// Adds one input per current-period begin date. Each input reads calorg for
				// records of those cost accounts booked on or after that date.
				OrmInput input = new OrmInput(this.getClass().getName(), "cal_costrecord","calorg",new QFilter[]{filter1,voucherFilter});
				inputs.add(input);
				if(inputs.size() >= 5){
					DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0])).distinct();
				 	for (Row row : dataSet) {
						hasVoucherOrgIds.add(row.getLong("calorg"));
				 	}
				}
			}
			
			// Reads calorg from all collected inputs. distinct removes repeated rows.
			if(inputs.size() > 0){
				DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0])).distinct();
			 	for (Row row : dataSet) {
					hasVoucherOrgIds.add(row.getLong("calorg"));
			 	}
			}
			// showErrMsg always throws, so it cancels the operation, and the map below is cached
			// only when no vouchered record was found.
			if(!hasVoucherOrgIds.isEmpty()){//有已经生成凭证的组织时报错
				showErrMsg(hasVoucherOrgIds);
			}
			//账簿的当前期间的开始日期
			StringBuilder builder = new StringBuilder();
			// Each map entry is written as "T:11,12,#", where T is the begin date in epoch
			// milliseconds and 11 and 12 are cost account ids. updateBillDischargetype parses this
			// format back.
			for(Map.Entry<Date,Set<Long>> entry : curPeriodBeginDate2CostAccountIdMap.entrySet()){
				builder.append(entry.getKey().getTime());
				builder.append(":");
				for(Long costAccountId : entry.getValue()){
					builder.append(costAccountId);
					builder.append(",");
				}
				builder.append("#");
			}
			getPageCache().put("curPeriodBeginDate2CostAccountIdMap",builder.toString());
		}
	}
	
	/**
	 * Groups the cost account ids of enabled entries with enabled cost accounts by the begin date
	 * of each entry's current period. A null or empty org set applies no org restriction.
	 */
	private Map<Date,Set<Long>> getCurBeginDate2EnableCostAccountMap(Set<Long> calOrgids) {
		Map<Date,Set<Long>> map = new HashMap<>(4);
		QFilter filter = new QFilter("entry.isenabled","=",true);
		filter.and("entry.costaccount.enable","=",true);
		if(calOrgids != null && !calOrgids.isEmpty()){
			filter.and("org","in",calOrgids);
		}
		
		// try-with-resources closes the query DataSet even when reading a row fails.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_sysctrlentity", "entry.currentperiod.begindate,entry.costaccount", filter.toArray(), null)){
			for (Row row : ds) {
				Long costaccountid = row.getLong("entry.costaccount");
				Date curBegindate = row.getDate("entry.currentperiod.begindate");
				// A key exists only after an id has been added under it, so no date maps to an
				// empty set.
				Set<Long> costaccountids = map.computeIfAbsent(curBegindate, k -> new HashSet<>(4));
				costaccountids.add(costaccountid);
			}
		}
		return map;
	}
	/**
	 * Looks up the names of the given organizations, joins them with "; " into the localized
	 * message and throws. It never returns normally.
	 */
	private void showErrMsg(Set<Long> hasVoucherOrgIds) {
		Set<String> calOrgNames = new HashSet<>(4);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "name", new QFilter("id","in",hasVoucherOrgIds).toArray(), null)){
			for (Row row : dataSet) {
				calOrgNames.add(row.getString("name"));
			}
		}
		String msg = ResManager.loadKDString("以下组织【%1$s】的采购、委外类单据已生成凭证，不允许修改存货暂估方式。", "CalSysParamsPlugin_5", "bos-ext-fi");
		msg = String.format(msg,String.join("; ",calOrgNames));
		throw new KDBizException(msg);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		// Consumes the map cached by beforeDoOperation. It then moves the baseline to the saved
		// type and clears the map, so a repeated run without a change updates nothing.
		if ("donothing".equals(key)) {//成本记录暂估方式处理
			updateBillDischargetype();
			//保存后，更新olddischargetype
			String newDischargetype = (String) getModel().getValue("dischargetype");
			getPageCache().put("olddischargetype",newDischargetype);
			getPageCache().put("curPeriodBeginDate2CostAccountIdMap",null);
		}
	}
	
	private void updateBillDischargetype() {
		String cacheValue = getPageCache().get("curPeriodBeginDate2CostAccountIdMap");
		Map<Date,Set<Long>> bookdate2CostAccountMap = new HashMap<>(4);
		// No cached map means beforeDoOperation returned early or threw, so there is nothing to
		// update.
		if(StringUtils.isEmpty(cacheValue)){
			return;
		}
		String[] date2costAccoutStrs = cacheValue.split("#");
		for(String date2costAccoutStr : date2costAccoutStrs){
			if(StringUtils.isEmpty(date2costAccoutStr)){
				continue;
			}
			// dates[0] holds the epoch milliseconds and dates[1] the comma-separated ids. Every
			// segment written by beforeDoOperation has at least one id, so dates[1] exists.
			String[] dates = date2costAccoutStr.split(":");
			Date bookdate = new Date(Long.parseLong(dates[0]));
			Set<Long> costAccountids = new HashSet<>(4);
			for(String costAccountIdStr : dates[1].split(",")){
				if(StringUtils.isEmpty(costAccountIdStr)){
					continue;
				}
				costAccountids.add(Long.valueOf(costAccountIdStr));
			}
			bookdate2CostAccountMap.put(bookdate,costAccountids);
		}
		
		List<Input> inputs = new ArrayList<>(8);
		// Same source bill entities as the voucher check, but here without the voucher condition,
		// so every such record from the begin date onward is updated.
		QFilter filter = new QFilter("bizentityobject","in",new String[]{"im_purinbill","im_mdc_ominbill","im_ospurinbill"});
		for(Map.Entry<Date,Set<Long>> entry : bookdate2CostAccountMap.entrySet()){
			QFilter curFilter = new QFilter("costaccount","in",entry.getValue());
			curFilter.and("bookdate",">=",entry.getKey());
			curFilter.and(filter);
			inputs.add(new OrmInput(this.getClass().getName(), "cal_costrecord","id,bookdate,costaccount",curFilter.toArray()));
			// Groups up to five begin-date inputs into one DataSet, writes them, and closes it
			// before starting the next group.
			if(inputs.size() >= 5){
				DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
				try{
					flush2DB(dataSet);
				}finally{
					if(dataSet != null) {
						dataSet.close();
					}
				}
				inputs.clear();
		 	}
		}
		
		// Writes the remaining group of fewer than five inputs.
		if(inputs.size() >= 1){
			DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
			try{
				flush2DB(dataSet);
			}finally{
				if(dataSet != null) {
					dataSet.close();
				}
			}
	 	}
		
	}
	
	/**
	 * 更新数据库
	 */
	private void flush2DB(DataSet dataSet) {
		// The discharge type is the only bound parameter. Record ids are inlined into the IN list
		// by getIdInString.
		String newDischargetype = (String) getModel().getValue("dischargetype");
		String updateSql = "update t_cal_calcostrecord set fdischargetype = ? where fid in ";
		// Sorting by cost account and book date keeps each batch of 5000 ids close together in
		// both values, which narrows the sharding range given for that batch.
		dataSet = dataSet.orderBy(new String[]{"costaccount","bookdate"});
		Set<Long> costAccountIds = new HashSet<>(4);
		Date minBookdate = null;
		Date maxBookdate = null;
		Set<Long> ids = new HashSet<>(5000);
		for (Row row : dataSet) {
			Long id = row.getLong("id");
			Long costAccountId = row.getLong("costaccount");
			Date bookdate = row.getDate("bookdate");
			// Tracks the earliest and latest book dates in the current batch; they become the
			// bookdate bounds of the sharding hint.
			if(minBookdate == null || minBookdate.after(bookdate)) {
				minBookdate = bookdate;
			}
			if (maxBookdate == null || maxBookdate.before(bookdate)) {
				maxBookdate = bookdate;
			}
			costAccountIds.add(costAccountId);
			ids.add(id);
			
			if(ids.size() >= 5000){
				// The hint names the batch's cost accounts and book-date range on
				// t_cal_calcostrecord. Scoping it with try-with-resources confines it to this one
				// execute.
				try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[] { 
		        		new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, costAccountIds), 
		        		new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, minBookdate), 
		        		new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, maxBookdate) })) {
		            ctx.set();
		            DB.execute(new DBRoute("cal"),updateSql + getIdInString(ids), new Object[]{newDischargetype});
		        }
				// Resets all batch state so the next batch's hint covers only its own rows.
				ids.clear();
				minBookdate = null;
				maxBookdate = null;
				costAccountIds.clear();
			}
		}
		
		// Writes the last batch of fewer than 5000 ids, if any.
		if(ids.size() > 0) {
			try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[] { 
	        		new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, costAccountIds), 
	        		new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, minBookdate), 
	        		new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, maxBookdate) })) {
	            ctx.set();
	            DB.execute(new DBRoute("cal"),updateSql + getIdInString(ids), new Object[]{newDischargetype});
	        }
		}
	}
	
	/**
	 * 获取当前组织生效的组织权限
	 * @param curOrgId
	 * @return 当前组织生效的组织权限（包含当前组织）
	 */
	private Set<Long> getEffectOrgIds(Long curOrgId){
		// With no subordinates in view type "10", the result is just the current organization.
		List<Long> allChildOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("10",Collections.singletonList(curOrgId), false);
		if(allChildOrgs.isEmpty()) {
			return Collections.singleton(curOrgId);
		}
		
		//控制参数生效的组织
		String sql = "SELECT DISTINCT FORGID FROM t_bas_sysparameter WHERE FPARAMID IN (SELECT FID FROM t_bas_sysparaconsole WHERE FFORMID = 'cal_params' AND FENABLED='1') AND FVIEWTYPEID= '10' ";
		String orgIdStr = getIdInString(allChildOrgs);
		sql = sql + " AND FORGID IN " + orgIdStr;
		List<Long> noEffectOrgIds = new ArrayList<>(10);
		try(DataSet ds = DB.queryDataSet(this.getClass().getName(),new DBRoute("sys"), sql)){
			for (Row row : ds) {
				Long id = row.getLong("FORGID");
				if(null != id) {
					noEffectOrgIds.add(id);
				}
			}
		}
		//不受控制参数影响的组织
		List<Long> allNoEffectOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", noEffectOrgIds, true);
		Set<Long> effectOrgIds = new HashSet<>(10);
		effectOrgIds.addAll(allChildOrgs);
		// Example: for current org 1 with subordinates {2,3,4}, where the second lookup returns
		// {3,4}, the result is {1,2}. The current org is added back in every case.
		effectOrgIds.removeAll(allNoEffectOrgIds);
		effectOrgIds.add(curOrgId);
		return effectOrgIds;
	}
	
	/**
	 * Renders a collection as a SQL IN list, for example [1,2,3] becomes "(1,2,3)". An empty
	 * collection gives "()".
	 */
	private String getIdInString(Collection allChildOrgs) {
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		for(Iterator iterator = allChildOrgs.iterator(); iterator.hasNext();){
			builder.append(iterator.next());
			if(iterator.hasNext()){
				builder.append(",");
			}
		}
		builder.append(")");
		return builder.toString();
	}
}
