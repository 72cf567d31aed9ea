/*
 * Checks the toolbar button that the configuration-form plug-in base adds for a subclass. The
 * subclass supplies only the button key, its name and the form id it opens. The open helper builds
 * a view with a toolbar and runs the plug-in's setup. The tests read the added button map and the
 * forms shown. They cover the page parameters passed to the opened form, and the tip and the
 * locking used when the config or the environment forbids adding to a packet.
 */
package kd.bos.ext.imsc.ricc.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormView;

class AbstractDynamicFormPluginTest {

    /** A configuration form's plug-in, as an app writes it: a button that opens its transfer form. */
    static class TransferConfigPlugin extends AbstractDynamicFormPlugin {
        @Override
        public String getBtKey() {
            return "transferconfig";
        }

        @Override
        public LocaleString getBtName() {
            return new LocaleString("传输配置");
        }

        @Override
        public String getBtClickShowFormId() {
            return "ricc_transferconfig";
        }
    }

    /**
     * Runs registerListener and then afterCreateNewData, and returns the view, the first control
     * added to the toolbar (expected to be the button as a map) and the plug-in.
     */
    private static Object[] open(Boolean canAddPacket, Boolean supportAddToPacket) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ricc_config");
        // The two flags are read from the show parameter's custom params; each combination passed
        // in selects which tip, if any, the button gets.
        showParameter.setCustomParam("canAddPacket", canAddPacket);
        showParameter.setCustomParam("supportAddToPacket", supportAddToPacket);
        FormView view = new FormView(showParameter);
        Container toolbar = new Container("toolbarap");
        view.addControl(toolbar);
        TransferConfigPlugin plugin = new TransferConfigPlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        return new Object[]{view, toolbar.getAddedControls().get(0), plugin};
    }

    @Test
    void theButtonOpensItsFormWithThePageParameters() {
        Object[] opened = open(true, true);
        FormView view = (FormView) opened[0];
        // The click below uses the key in upper case, yet is expected to open the form.
        Map<String, Object> button = (Map<String, Object>) opened[1];

        ((TransferConfigPlugin) opened[2]).itemClick(new ItemClickEvent(view, "TRANSFERCONFIG"));

        assertEquals("传输配置", button.get("name"));
        // With both flags true, no ctlTips entry is set and the button stays enabled.
        assertNull(button.get("ctlTips"));
        assertTrue(view.isEnable("transferconfig"));
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("ricc_transferconfig", shown.getFormId());
        // The opened page id is the form id followed by this view's page id, for example
        // "ricc_transferconfig" plus the parent's id.
        assertEquals("ricc_transferconfig" + view.getPageId(), shown.getPageId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // "ricc" is expected as both the app id and the ServiceAppId custom param, and
        // supportAddToPacket is passed on as TRUE.
        assertEquals("ricc", shown.getAppId());
        assertEquals("ricc", shown.getCustomParam("ServiceAppId"));
        assertEquals(Boolean.TRUE, shown.getCustomParam("supportAddToPacket"));
    }

    @Test
    void theButtonIsLockedWithTheTipOfWhatForbidsIt() {
        // canAddPacket true but supportAddToPacket false gives the tip that this configuration
        // item cannot be packed.
        Map<String, Object> configLocked = (Map<String, Object>) open(true, false)[1];
        // canAddPacket false gives the environment tip instead, and the button is disabled.
        Object[] envLocked = open(false, false);

        assertTrue(((Map<String, Object>) configLocked.get("ctlTips")).get("content").toString().contains("当前配置项不支持打包传输"));
        Map<String, Object> envTips = (Map<String, Object>) ((Map<String, Object>) envLocked[1]).get("ctlTips");
        assertTrue(envTips.get("content").toString().contains("当前环境不支持添加到传输包"));
        assertFalse(((FormView) envLocked[0]).isEnable("transferconfig"));
    }
}
