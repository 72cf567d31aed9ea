/*
 * Adds one configurable button to a toolbar when a form's data is first created and opens another
 * form in a new main tab when that button is clicked. Two boolean custom parameters from the
 * form's show parameters decide whether the button is enabled, and which hover tip explains a
 * lock. Subclasses supply the button key, its name and the target form id, and may change the
 * toolbar key. Registering the listener, building the button and handling its click all use the
 * same toolbar and button keys, so those values must stay consistent.
 */
package kd.bos.ext.imsc.ricc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.BarItemAp;

public abstract class AbstractDynamicFormPlugin extends AbstractFormPlugin {

    private static final String TOOLBARAP = "toolbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the toolbar key routes clicks on the added button to itemClick;
        // overriding getToolBarKey moves both the listener and the button.
        addItemClickListeners(new String[] {getToolBarKey()});
    }
    /**
     * 新建单据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Container toolbar = getView().getControl(getToolBarKey());
        // If the view has no control under the toolbar key, no button is added and nothing is
        // enabled or disabled.
        if (!Objects.isNull(toolbar)) {
            List<Map<String, Object>> items = new ArrayList<>();
            BarItemAp addDataPacket = new BarItemAp();
            String btKey = getBtKey();
            addDataPacket.setId(btKey);
            addDataPacket.setKey(btKey);
            addDataPacket.setName(getBtName());
            boolean canAddPacket = canAddPacket();
            boolean supportAddToPacket = supportAddToPacket();
            // The tip is attached before createControl, which builds the map that is actually
            // added to the toolbar.
            setBtnLockTips(addDataPacket, canAddPacket, supportAddToPacket);
            Map<String, Object> addPacketControl = addDataPacket.createControl();
            items.add(addPacketControl);
            toolbar.addControls(items);
            // The button is enabled only when both flags are true; for example, canAddPacket true
            // and supportAddToPacket false leaves it disabled with the configuration tip.
            getView().setEnable(canAddPacket && supportAddToPacket, getBtKey());
        }
    }

    /**
     * 设置按钮锁定tips
     */
    private void setBtnLockTips(BarItemAp addDataPacket, boolean canAddPacket, boolean supportAddToPacket) {
    	// With both flags true no tip is created, so an enabled button has no hover text.
    	if(!canAddPacket || !supportAddToPacket) {
    		Tips tips = new Tips();
            tips.setType("text");
            tips.setShowIcon(false);
            tips.setTriggerType("hover");
    		if(!supportAddToPacket) {
    			tips.setContent(new LocaleString(ResManager.loadKDString("当前配置项不支持打包传输，按钮被锁定，如需支持打包传输请到基础配置中心调整该配置项信息。", "AbstractDynamicFormPlugin_0", "bos-ext-imsc", new Object[0])));
    		}
    		// This check runs after the configuration check, so when both flags are false this
    		// environment message replaces the earlier one.
    		if(!canAddPacket) {
    			tips.setContent(new LocaleString(ResManager.loadKDString("当前环境不支持添加到传输包，按钮被锁定，如需添加到传输包请到实施配置中心【基础设置】->【参数设置】修改环境管控配置策略。", "DynamicButtonListPlugin_7", "bos-ext-imsc", new Object[0])));
    		}
            addDataPacket.setCtlTips(tips);
    	}
	}


    /**
     * 是否支持添加到传输包
     */
    private boolean canAddPacket() {
        // A missing parameter counts as false, so the button stays locked unless the caller passes
        // true; a non-Boolean value makes the cast throw ClassCastException.
        Object canAddPacket = getView().getFormShowParameter().getCustomParam("canAddPacket");
        if (canAddPacket != null) {
            return (boolean) canAddPacket;
        }
        return false;
    }



    /**
     * 配置项是否支持打包传输
     */
    private boolean supportAddToPacket() {
        // Same rule as canAddPacket: absent means false, and a non-Boolean value fails the cast.
        Object supportAddToPacket = getView().getFormShowParameter().getCustomParam("supportAddToPacket");
        if (supportAddToPacket != null) {
            return (boolean) supportAddToPacket;
        }
        return false;
    }

    /**
     * 获得的toolbar控件key
     */
    protected String getToolBarKey() {
    	return TOOLBARAP;
    }

    /**
     * 按钮key
     */
    public abstract String getBtKey();

    /**
     * 按钮名称
     */
    public abstract LocaleString getBtName();

    /**
     * 按钮点击后跳转的formId
     */
    public abstract String getBtClickShowFormId();

    /**
     * 按钮执行具体点击操作
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The key match ignores case.
        if(getBtKey().equalsIgnoreCase(itemKey)) {
        	FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String btClickShowFormId = getBtClickShowFormId();
            showParameter.setFormId(btClickShowFormId);
            // The page id joins the target form id and the current page id, so form "abc" opened
            // from page "123" gets "abc123" each time.
            showParameter.setPageId(btClickShowFormId + getView().getPageId());
            // All current custom parameters are copied forward, including the two lock flags, and
            // ServiceAppId is then added on top.
            showParameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
            showParameter.setAppId("ricc");
            showParameter.setCustomParam("ServiceAppId", "ricc");
            getView().showForm(showParameter);
        }
    }
}
