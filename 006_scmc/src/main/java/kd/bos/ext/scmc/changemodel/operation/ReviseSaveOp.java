/*
 * Guards and runs a revise-save on a single bill form. Before invoking, it rejects list views,
 * copies the entity's custom parameter mapping into the operation options, and requires both a
 * per-record "opkey"+pk custom parameter on the form show parameter and unsaved changes. The save
 * itself runs locally through OperationServiceImpl on the form's current data entity. After
 * success the bill model reloads the record. When the entity needs save validation, the success
 * message is suppressed and a revise-validation operation is invoked on the view instead.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeModelHelper;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.service.operation.OperationServiceImpl;

public class ReviseSaveOp extends DefaultEntityOperate {
	private static final Log logger = LogFactory.getLog(ReviseSaveOp.class);

	/**
	 * 操作调用前事件
	 */
	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		// List views stop here before any option is set, so the later steps can assume a
		// single-record model behind the view.
		if (this.getView() instanceof IListView) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("列表不支持“更正保存”操作。", "ReviseSaveOp_0", "bos-ext-scmc", new Object[] {}));
			return Boolean.FALSE;
		}
		// Mapping entries become operation variables, so the service called in
		// callBillOperationService receives them through getOption(); a null mapping simply skips
		// this step.
		Map<String, String> fieldMapping = ChangeModelHelper.getCusParaMapping(this.getEntityId());
		if (fieldMapping != null) {
			fieldMapping.forEach((k, v) -> getOption().setVariableValue(k, v));
		}
		
		Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
		
		// The key is per record: for pk 1001 the custom param read is "opkey1001". An absent or
		// empty value means revise was not started for this record.
		String opKey = (String) this.getView().getFormShowParameter().getCustomParam("opkey" + pkValue);
		
		if (StringUtils.isEmpty(opKey)) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("请先点击“更正”操作，再进行“更正保存”。", "ReviseSaveOp_1", "bos-ext-scmc", new Object[] {}));
			return Boolean.FALSE;
		}
		// This check comes after the opkey test, so a revise that was never started reports that
		// message rather than "no change".
		boolean isChanged=this.getView().getModel().getDataChanged();
		if(!isChanged) {
			this.getView()
			.showTipNotification(
					ResManager.loadKDString("数据未发生改变，无需重复“更正保存”。", "ReviseSaveOp_2", "bos-ext-scmc", new Object[] {}));
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * 调用操作服务
	 */
	@Override
	protected OperationResult callBillOperationService() {
		// Any failure, including one from the service, is logged and replaced by a single business
		// exception, so callers never see the original exception type.
		try {
			DynamicObject dataEntity = this.getView().getModel().getDataEntity(Boolean.TRUE);
			OperationServiceImpl operationService = new OperationServiceImpl();
			return operationService.localInvokeOperation(this.getOperateKey(),
					new DynamicObject[] { dataEntity }, getOption());
		} catch (Exception e) {
			logger.error(e);
			throw new KDBizException(ResManager.loadKDString("执行更正保存失败，请检查变更方案相关配置。", "ReviseSaveOp_4", "bos-ext-scmc", new Object[] {}));
		}

	}

	@Override
	protected void afterInvokeOperation(OperationResult opResult) {
		super.afterInvokeOperation(opResult);
		IFormView view = this.getView();
		if (view instanceof IBillView && opResult != null && opResult.isSuccess()) {
			// The cast assumes the bill view's data model service is a BillModel. Reloading by pk
			// replaces the edited in-memory data with the saved record.
			BillModel model = (BillModel) view.getService(IDataModel.class);
			Object pkValue = model.getPKValue();
			model.load(pkValue);
		}
	}
	@Override
	protected boolean isShowMessage(OperationResult opResult) {

		// The success message is hidden only when save validation is configured, because
		// invokeNextOperation then runs the validation operation.
		if (opResult != null && opResult.isSuccess()) {
			Boolean isNeedValid = ChangeModelHelper.isNeedSaveValid(getEntityId());
			if (Boolean.TRUE.equals(isNeedValid)) {
				return false;
			}
		}
		return super.isShowMessage(opResult);
	}

    @Override
    protected void invokeNextOperation(OperationResult opResult) {
        if (opResult != null && opResult.isSuccess()) {
            Boolean isNeedValid = ChangeModelHelper.isNeedSaveValid(getEntityId());
            if (Boolean.TRUE.equals(isNeedValid)) {
            	
                // Lookup order: first, an operation keyed "revisevalid" whose type is also
                // "revisevalid". Otherwise, the key of the first operation of that type, whatever
                // its key is. If neither exists, validKey stays empty and nothing is invoked.
                Map<String, Object> revisevalid = EntityMetadataCache.getDataEntityOperate(getEntityId(), "revisevalid");
                String validKey = "";
                if(revisevalid!=null&&"revisevalid".equals(revisevalid.get("type"))) {
                	validKey="revisevalid";
                }else {
                    List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(getEntityId());
                    if(dataEntityOperate!=null) {
                    	
                        List<Object> collect = dataEntityOperate.stream().filter(k->{
                        	return "revisevalid".equals(k.get("type"));
                        }).map(k->k.get("key")).collect(Collectors.toList());
                        if(collect != null&&collect.size()>0) {
                        	validKey=(String) collect.get(0);
                        }
                    }
                	
                }

            	if(StringUtils.isNotBlank(validKey)) {
                    this.getView().invokeOperation(validKey);
            	}
            }
        }
    }
}
