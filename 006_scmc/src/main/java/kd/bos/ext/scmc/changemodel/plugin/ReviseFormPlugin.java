/*
 * Form plugin for the revise-save form. Before data binding it checks the parent view's page cache
 * for a revise flag tied to the bill's primary key. If the flag is present, the plugin retakes the
 * network-control lock, unlocks the change model's revisable fields, marks the bill's change
 * status as "B1", and removes the flag. If it is absent and the change log does not report "B1",
 * the normal display is restored and the stored operation key is cleared. Locking and unlocking
 * both rely on the "opkey"+pk custom parameter; when it is empty neither does anything, and
 * closing the form always attempts the release.
 */
package kd.bos.ext.scmc.changemodel.plugin;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeDisplayHelper;
import kd.bos.ext.scmc.changemodel.helper.ChangeLogHelper;
import kd.bos.ext.scmc.changemodel.helper.ChangeModelHelper;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mutex.impl.MutexLockInfo;

/**
 * @description 更正保存界面
 *              负责：1）标识出当前可修改的字段
 *                   2）更正时加锁，关闭时释放锁
 */
public class ReviseFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);

        // 判断当前状态
        IFormView parentView = this.getView().getParentView();
        Object pkValue =  this.getModel().getDataEntity().getPkValue();
        String entityId = this.getModel().getDataEntityType().getName();

        if (parentView != null){
            // Any non-null value cached under "isRevise" plus the primary key counts as entering
            // revise mode.
            String isRevise = parentView.getPageCache().get("isRevise" + pkValue);
            if (isRevise != null){
                // 先释放已有的锁
                releaseMutex();
                // 加锁
                addMutex();

                Set<String> canReviseFields = ChangeModelHelper.getCanReviseFields(entityId);
                // Returning here leaves the status unchanged and the cache flag in place, although
                // the lock has already been taken.
                if (canReviseFields == null || canReviseFields.size() == 0)
                    return;
                // 设置可修改字段为可修改状态
                ChangeDisplayHelper.setReviseDisplay(getView(),canReviseFields);
                // 标识当前状态为更正中
                Map<String, String> fieldMapping = ChangeModelHelper.getCusParaMapping(entityId);
                // The status field key comes from the same custom mapping that the revise
                // operation uses.
                String changeStatusId = fieldMapping.get("changestatus");
                if(this.getModel().getDataEntityType().findProperty(changeStatusId) != null){
                    this.getModel().setValue(changeStatusId,"B1");
                    // Resetting the changed flag keeps the "B1" status marker from counting as a
                    // user edit.
                    this.getView().getModel().setDataChanged(false);
                }

                // Removing the flag makes later binds of the same bill take the else branch.
                parentView.getPageCache().remove("isRevise" + pkValue);
            }else{
                String status = ChangeLogHelper.getChangeStatusByLog(entityId,pkValue);
                // A "B1" status from the log keeps the revise display and the operation key; any
                // other value, including null, resets both, so later lock calls do nothing.
                if(!"B1".equals(status)){
                    ChangeDisplayHelper.reNewBillDisplay(this.getView());
                    this.getView().getFormShowParameter().setCustomParam("opkey" + pkValue,null);
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // The lock is released on every close, using the operation key still held in the form's
        // parameters.
        releaseMutex();
    }

    private void addMutex()
    {
        // 直接加网控锁
        Object pkValue =  this.getModel().getDataEntity().getPkValue();
        String opKey = (String)this.getView().getFormShowParameter().getCustomParam("opkey" + pkValue);
        // 获取操作标识
        if (StringUtils.isNotEmpty(opKey)){
            String pkId = this.getModel().getDataEntity().getPkValue().toString();
            String billNoId = ((BillEntityType)this.getModel().getDataEntityType()).getBillNo();
            String entityId = this.getModel().getDataEntityType().getName();
            // The lock is keyed by the pk and the bill-number value, in the "default_netctrl"
            // group, for this entity and operation key.
            MutexLockInfo lockInfo = new MutexLockInfo(pkId, (String)this.getModel().getValue(billNoId), "default_netctrl",
                    entityId,opKey,true,null);
            //StringBuilder用于返回加锁失败的信息
            StringBuilder errorMsg = new StringBuilder();
            boolean isMutexLocked = MutexHelper.require(getView(), lockInfo, errorMsg);
            // A failed lock aborts with the message that MutexHelper wrote into errorMsg.
            if(!isMutexLocked) throw new KDBizException(errorMsg.toString());
        }
    }

    private void releaseMutex()
    {
        Object pkValue =  this.getModel().getDataEntity().getPkValue();
        String opKey = (String)this.getView().getFormShowParameter().getCustomParam("opkey" + pkValue);
        // 获取操作标识
        if (StringUtils.isNotEmpty(opKey)){
            String entityName = this.getModel().getDataEntityType().getName();
            // The release uses the same entity name, operation key and pk as addMutex, so it frees
            // that exact lock.
            MutexHelper.release(entityName, opKey, String.valueOf(pkValue));
        }
    }

}
