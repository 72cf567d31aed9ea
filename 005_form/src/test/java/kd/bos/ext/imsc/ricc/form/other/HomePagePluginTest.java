/*
 * Tests HomePagePlugin by driving a home page form view through the plugin's events. Before each
 * test the data store is cleared and the user is set to 2001. The view then gets the two vector
 * buttons and four setting labels, and the plugin is bound to it. The tests fire data events,
 * control clicks, item clicks and confirmation answers on the plugin, then check the view's
 * visibility, notifications and shown forms, and the stored records. The start-init item is
 * checked in order: first the user must be an admin, then the init config must be stored, then the
 * test looks for a ricc_destaccount record. Without a ricc_destaccount record, the plugin asks for
 * confirmation, and only a Yes answer stores the init check.
 */
package kd.bos.ext.imsc.ricc.form.other;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.EventObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class HomePagePluginTest {

    /**
     * A new view is built for each test. The tests read its model values, visibility,
     * notifications, confirm callbacks and shown forms.
     */
    private FormView view;
    private HomePagePlugin plugin;

    @BeforeEach
    void openHomePage() {
        // Clearing the store keeps records saved by earlier tests out of the queries and counts
        // below.
        DataStore.clear();
        RequestContext.get().setUserId("2001");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ricc_homepage");
        // root1 is appended to the page ids of the forms opened by the setting links, as in menu9
        // plus root1 giving menu9root1.
        showParameter.setRootPageId("root1");
        view = new FormView(showParameter);
        view.addControl(new Button("hidevectorap"));
        view.addControl(new Button("showvectorap"));
        // The controls are added before registerListener runs, and the click tests depend on the
        // plugin reacting to these controls.
        for (String key : new String[]{"paramssetting", "thirdapply", "conndatacenter", "sysnschemesetting"}) {
            view.addControl(new Label(key));
        }
        plugin = new HomePagePlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
    }

    /**
     * Stores one new, empty record of the entity, because the plugin checks are expected to depend
     * only on whether such a record exists.
     */
    private static void save(String entity) {
        SaveServiceHelper.save(new DynamicObject[]{BusinessDataServiceHelper.newDynamicObject(entity)});
    }

    private void clickStartInit() {
        plugin.itemClick(new ItemClickEvent(view, "startinit"));
    }

    @Test
    void anAdminFinishesTheInitAfterConfirmingThereIsNoDataCenter() {
        // Runs the two opening events in the order a form raises them. The parameter-setting
        // description must then carry the required mark, and the step panel must show instead of
        // the tips shown after the operation.
        plugin.afterCreateNewData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        assertTrue(view.getModel().getValue("paramssettingdec1").toString().contains("★必须设置"));
        assertTrue(view.isVisible("initsteppanelap"));
        assertFalse(view.isVisible("afteroperatetips"));
        // The user is an admin and the init config is stored, but there is no ricc_destaccount
        // record, so the click is expected to ask for confirmation rather than finish.
        PermissionServiceHelper.addAdminUser(2001L);
        save("ricc_initconfig");

        clickStartInit();
        assertEquals(1, view.getConfirmCallBacks().size());
        // Answering Yes through the recorded callback id is what completes the init.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, view.getConfirmCallBacks().get(0).getCallBackId(),
                MessageBoxResult.Yes));

        // The init check records the current user, 2001, as its creator.
        DynamicObject initCheck = QueryServiceHelper.queryOne("ricc_initcheck", "creator", null);
        assertEquals(2001L, initCheck.getLong("creator"));
        assertEquals(Collections.singletonList("初始化成功。"), view.getNotifications("success"));
        assertFalse(view.isVisible("initsteppanelap"));
        assertTrue(view.isVisible("afteroperatetips"));
    }

    @Test
    void startInitChecksTheUserTheSettingsAndWhatIsDone() {
        // User 2002 is not an admin yet, so the first click is refused with an error.
        RequestContext.get().setUserId("2002");
        clickStartInit();
        assertEquals("您不是管理员，没有操作权限！", view.getNotifications("error").get(0));

        // As an admin with no init config stored, the tip points to the parameter-setting step.
        PermissionServiceHelper.addAdminUser(2002L);
        clickStartInit();
        assertTrue(view.getNotifications("tip").get(0).contains("参数设置"));

        // With both the config and a ricc_destaccount record stored, no confirmation is asked and
        // exactly one init check is stored.
        save("ricc_initconfig");
        save("ricc_destaccount");
        clickStartInit();
        assertTrue(view.getConfirmCallBacks().isEmpty());
        assertEquals(1, QueryServiceHelper.query("ricc_initcheck", "id", null).size());

        // A second click stores no second init check but still reports success, so there are two
        // success notifications.
        clickStartInit();
        assertEquals(1, QueryServiceHelper.query("ricc_initcheck", "id", null).size());
        assertEquals(2, view.getNotifications("success").size());
    }

    @Test
    void cancellingTheConfirmationSavesNothing() {
        PermissionServiceHelper.addAdminUser(2001L);
        save("ricc_initconfig");
        clickStartInit();

        // Answering Cancel instead of Yes must leave the init check table empty.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, view.getConfirmCallBacks().get(0).getCallBackId(),
                MessageBoxResult.Cancel));

        assertTrue(QueryServiceHelper.query("ricc_initcheck", "id", null).isEmpty());
    }

    @Test
    void aSettingLinkOpensItsFormInANewTabUnderItsMenuPage() {
        // Registers ricc_initconfig under menu id menu9, so its link opens with page id menu9 plus
        // root1. third_app has no menu entry here, and its page id is expected to be the form id
        // plus root1.
        AppMetadataCache.setAppMenusInfo("ricc", Collections.singletonList(new AppMenuInfo("menu9", "ricc_initconfig")));

        plugin.<Control>getControl("paramssetting").click();
        plugin.<Control>getControl("thirdapply").click();

        // Shown forms are kept in click order, so index 0 comes from paramssetting and index 1
        // from thirdapply.
        FormShowParameter params = view.getShownForms().get(0);
        assertEquals("ricc_initconfig", params.getFormId());
        assertEquals("menu9root1", params.getPageId());
        assertEquals(view.getPageId(), params.getParentPageId());
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("bos_list", list.getFormId());
        assertEquals("third_app", list.getBillFormId());
        assertEquals("third_approot1", list.getPageId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
    }

    @Test
    void theVectorButtonsFoldAndUnfoldTheInitSteps() {
        // The hide button folds the step panel and swaps in the show button, and the show button
        // reverses both changes.
        plugin.<Control>getControl("hidevectorap").click();
        assertTrue(view.isVisible("showvectorap"));
        assertFalse(view.isVisible("initsteppanelap"));

        plugin.<Control>getControl("showvectorap").click();
        assertTrue(view.isVisible("initsteppanelap"));
        assertFalse(view.isVisible("showvectorap"));
    }
}
