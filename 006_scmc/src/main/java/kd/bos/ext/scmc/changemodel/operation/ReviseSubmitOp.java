/*
 * Guards and runs a revise-submit on a form. Before invoking, it copies the custom parameter
 * mapping into the options and sets variable isNeedValidStatus to "false" only when a bill view
 * holds the record's "opkey"+pk param, and to "true" otherwise. On bill views it then checks that
 * param against the logged change status and the model's changed flag. The submit itself runs
 * locally through OperationServiceImpl. After success on a bill view, it sets the mapped
 * change-status field to "B2", disables and unmarks the revisable fields, releases the mutex held
 * under the opkey, and clears that param.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeDisplayHelper;
import kd.bos.ext.scmc.changemodel.helper.ChangeLogHelper;
import kd.bos.ext.scmc.changemodel.helper.ChangeModelHelper;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;

public class ReviseSubmitOp extends DefaultEntityOperate {
    private static final Log log = LogFactory.getLog(ReviseSubmitOp.class);

    /**
     * 操作调用前事件
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // 设置参数（异常变更状态需要校验）
        Map<String, String> fieldMapping = ChangeModelHelper.getCusParaMapping(this.getEntityId());
        if(fieldMapping!=null) {
            fieldMapping.forEach((k,v)->getOption().setVariableValue(k, v));
        }
        
        
        
        // Non-bill views skip every check and always get isNeedValidStatus "true".
        if (getView() instanceof IBillView) {
        	Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
			
			String opKey = (String) this.getView().getFormShowParameter().getCustomParam("opkey" + pkValue);
			if(StringUtils.isNotEmpty(opKey)) {
                getOption().setVariableValue("isNeedValidStatus", "false");
			}else {
                getOption().setVariableValue("isNeedValidStatus", "true");
			}
			Object pk = this.getView().getModel().getDataEntity().getPkValue();
			// The status comes from the change log for this entity and record, not from the form's
			// own fields.
			String  status=ChangeLogHelper.getChangeStatusByLog(this.getEntityId(), pk);
			
			
			// Decision table: no opkey with status "B1" passes and no opkey otherwise fails. An
			// opkey with status "B1" passes even without edits, while an opkey with any other
			// status needs changed data.
			if (StringUtils.isEmpty(opKey)&&!"B1".equals(status)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先点击“更正”操作，再进行“更正提交”。", "ReviseSubmitOp_2", "bos-ext-scmc", new Object[] {}));
                return Boolean.FALSE;
			}
            boolean isChanged=this.getView().getModel().getDataChanged();
            if(StringUtils.isNotEmpty(opKey)&&!"B1".equals(status)&&!isChanged) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("数据未发生改变，无需重复“更正提交”。", "ReviseSubmitOp_0", "bos-ext-scmc", new Object[] {}));
                return Boolean.FALSE;
            }
			
			
		
        }else {
        	 getOption().setVariableValue("isNeedValidStatus","true");
		}
        return true;
    }

    /**
     * 调用操作服务
     */
    @Override
    protected OperationResult callBillOperationService() {
        // Any failure is logged and rethrown as one business exception carrying a configuration
        // hint.
        try {
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(Boolean.TRUE);
            OperationServiceImpl operationService = new OperationServiceImpl();
            return operationService.localInvokeOperation(this.getOperateKey(),
                    new DynamicObject[] { dataEntity }, getOption());
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("执行“更正提交”失败，请检查变更方案相关配置。", "ReviseSubmitOp_1", "bos-ext-scmc", new Object[] {}));
        }
    }
    
    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
    	// Only a successful submit on a bill view resets the form. Otherwise the fields stay as
    	// they are and the mutex is not released here.
    	if(opResult.isSuccess()&&getView() instanceof IBillView) {
    	    //重新锁定状态为变更中
    	    Map<String, String> fieldMapping = ChangeModelHelper.getCusParaMapping(this.getEntityId());
    	    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getEntityId());
    	    // The mapping entry "changestatus" names the status field. If the entity has no such
    	    // property, setting the status is skipped.
    	    DynamicProperty prop = dataEntityType.getProperty(fieldMapping.get("changestatus"));
    	    if(prop != null) {
                this.getView().getModel().setValue(prop.getName(), "B2");
    	    }
    	    Set<String> canReviseFields=ChangeModelHelper.getCanReviseFields(this.getEntityId());
    	    for (String field : canReviseFields) {
    	    	// Entry fields are disabled on every row through row index -1, while header fields
    	    	// use the overload without a row.
    	    	IDataEntityType parent = dataEntityType.findProperty(field).getParent();
    	    	if(parent instanceof EntryType) {
                    this.getView().setEnable(Boolean.FALSE,-1, field);
    	    	}else {
                    this.getView().setEnable(Boolean.FALSE, field);
    	    	}
			}
    		ChangeDisplayHelper.clearChangeFieldMark(this.getView(),canReviseFields);
    		Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
			
			String opKey = (String) this.getView().getFormShowParameter().getCustomParam("opkey" + pkValue);
			// The mutex is released under the entity name, the opkey and the pk as a string, and
			// only when an opkey exists.
			if(StringUtils.isNotEmpty(opKey)) {
				String entityName = this.getView().getModel().getDataEntityType().getName();
				MutexHelper.release(entityName, opKey, String.valueOf(pkValue));
				
			}
			// Clearing the param and caching the show parameter means the next revise-save is
			// refused until revise runs again. The next revise-submit is refused unless the logged
			// status is "B1".
			this.getView().getFormShowParameter().setCustomParam("opkey"+pkValue, null);	
			getView().cacheFormShowParameter();
    		this.getView().updateView();
    	}


    }
    
    
}
