/*
 * Extends a list page with an "add to transfer package" button that carries a "fast transfer"
 * dropdown item, and keeps a retired sync button that only shows a notice. Before either transfer
 * action runs, beforeItemClick checks the selection in order: the selection must be non-empty, its
 * size must not exceed the pack limit from SysParamHelper, and the import-template switch must be
 * on. Any failed check cancels the click, so itemClick only passes selections that cleared every
 * check to FormOpenUtil. When the popup closes with action id "addPacketClose" and result
 * "success", a success message is shown. On export, the indirect exchange rate is blanked for the
 * exchange-rate tree.
 */
package kd.bos.ext.imsc.ricc.form.listext;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.imsc.ricc.util.FormOpenUtil;
import kd.bos.ext.imsc.ricc.util.SysParamHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.control.BarItemAp;

public class DynamicBdListPlugin extends DynamicListPlugin {

    public static final String RICC_ONCE_KEY = "ricconcekey";
    private static final String TOOLBAR = "toolbarap";
    private static final String SYNC_KEY = "ricc_sync";
    private static final String FASTTRANSFER_KEY = "fasttransfer";
    private static final String ADDPACKET_KEY = "addpacket";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys are registered in addition to whatever the superclass registers.
        addItemClickListeners(new String[] {SYNC_KEY,FASTTRANSFER_KEY,ADDPACKET_KEY});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection listSelectedRows = getSelectedRows();
        // Only the two transfer items are checked; the sync item passes through unchecked.
        boolean isRiccItems = FASTTRANSFER_KEY.equals(itemKey) || ADDPACKET_KEY.equals(itemKey);
        if(isRiccItems) {
            // A null or empty selection is rejected before the limit is read.
            if(listSelectedRows == null || listSelectedRows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择需要处理的数据！", "DynamicBdListPlugin_0", "bos-ext-imsc", new Object[0]));
                evt.setCancel(true);
                return;
            }
            int packDataLimit = SysParamHelper.getPackDataLimit();
            // The comparison is strict, so with a limit of 100 a selection of 100 rows passes and
            // 101 rows is rejected.
            boolean isOverPackLimit = listSelectedRows.size() > packDataLimit;
            if(isOverPackLimit) {
                String msgTpl = ResManager.loadKDString("添加到传输包失败，为保障系统稳定性，单次添加传输数据数量不得超过%d条，请分批添加或联系管理员在【参数设置】中调整限制", "DynamicBdListPlugin_1", "bos-ext-imsc", new Object[0]);
                // The template's %d is filled with the current limit.
                this.getView().showTipNotification(String.format(msgTpl, packDataLimit));
                evt.setCancel(true);
                return;
            }
            // This is the last check, so no return is needed after cancelling.
            if(!SysParamHelper.isOpenImportTemplateId()) {
                getView().showErrorNotification(SysParamHelper.getImportTemplateTips());
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Rows are read again at click time; the sync branch does not use them.
        ListSelectedRowCollection listSelectedRows = getSelectedRows();
        if(SYNC_KEY.equalsIgnoreCase(itemKey)) {
            showBdSyncConfirm();
        }else if(ADDPACKET_KEY.equals(itemKey)) {
            FormOpenUtil.openAddPacketForm(listSelectedRows, this.getView().getPageId(), null, getView(),getPluginName());
        }else if(FASTTRANSFER_KEY.equals(itemKey)) {
            FormOpenUtil.openAddTransferForm(listSelectedRows, this.getView().getPageId(), null, getView(),getPluginName());
        }
    }

    /**
     * 新建单据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Container toolbar = getView().getControl(TOOLBAR);
        if (!Objects.isNull(toolbar)) {
            List<Map<String, Object>> items = new ArrayList<>();
            BarItemAp addDataPacket = new BarItemAp();
            addDataPacket.setId(ADDPACKET_KEY);
            addDataPacket.setKey(ADDPACKET_KEY);
            // The button key is ADDPACKET_KEY, the same key that beforeItemClick and itemClick
            // match on.
            addDataPacket.setName(new LocaleString(ResManager.loadKDString("添加到传输包", "DynamicBdListPlugin_2", "bos-ext-imsc", new Object[0])));
            DropdownItem fastTransfer = new DropdownItem();
            fastTransfer.setId(FASTTRANSFER_KEY);
            fastTransfer.setKey(FASTTRANSFER_KEY);
            fastTransfer.setTitle(new LocaleString(ResManager.loadKDString("快速传输", "DynamicBdListPlugin_3", "bos-ext-imsc", new Object[0])));
            boolean canAddPacket = canAddPacket();
            if(!canAddPacket) {
                // Unlike the base plugin, only the environment flag is checked here, so there is a
                // single lock message.
                Tips tips = new Tips();
                tips.setContent(new LocaleString(ResManager.loadKDString("当前环境不支持添加到传输包，按钮被锁定，如需添加到传输包请到实施配置中心【基础设置】->【参数设置】修改环境管控配置策略。", "DynamicBdListPlugin_4", "bos-ext-imsc", new Object[0])));
                tips.setType("bos-ext-imsc");
                tips.setShowIcon(false);
                tips.setTriggerType("hover");
                addDataPacket.setCtlTips(tips);
            }
            // Fast transfer is added as a dropdown item of the package button, not as a separate
            // toolbar button.
            addDataPacket.getDropdownItems().add(fastTransfer);
            addDataPacket.setOperationStyle(1);
            Map<String, Object> addPacketControl = addDataPacket.createControl();
            items.add(addPacketControl);
            toolbar.addControls(items);
            // Both keys are enabled or disabled together from the single environment flag.
            getView().setEnable(canAddPacket,ADDPACKET_KEY,FASTTRANSFER_KEY);
        }
    }



    /**
     * 是否支持添加到传输包
     */
    private boolean canAddPacket() {
        // A missing flag counts as false, so the package button and its fast transfer item start
        // locked unless the caller passes true.
        Object canAddPacket = getView().getFormShowParameter().getCustomParam("canAddPacket");
        if(canAddPacket != null) {
            return (boolean)canAddPacket;
        }
        return false;
    }


    /**
     * 基础资料同步功能已下架提示
     */
    private void showBdSyncConfirm() {
        getView().showSuccessNotification(ResManager.loadKDString("该功能已下架，请在基础配置中心进行数据的打包传输", "DynamicBdListPlugin_8", "bos-ext-imsc", new Object[0]));
    }



    /**
     * 弹窗返回值检查
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // The action id match ignores case, but the return data must equal "success" exactly; any
        // other result closes silently.
        if("addPacketClose".equalsIgnoreCase(actionId)) {
            Object returnData = event.getReturnData();
            if("success".equals(returnData)) {
                getView().showSuccessNotification(ResManager.loadKDString("添加到传输包成功。", "DynamicBdListPlugin_5", "bos-ext-imsc", new Object[0]));
            }
        }
    }


    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        //导出字段过滤间接汇率
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("riccFormId");
        DynamicObject[] queryValues = e.getQueryValues();
        // A null or empty result set skips the loop.
        if (queryValues != null && queryValues.length != 0) {
            if ("bd_exrate_tree".equals(entityNumber)) {
                for (DynamicObject exrate : queryValues) {
                    // Each queried row's indirectexrate is set to null before export, leaving that
                    // column empty in the exported output.
                    exrate.set("indirectexrate", null);
                }
            }
        }
    }

}
