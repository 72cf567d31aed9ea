/*
 * Tests CalSysParamsPlugin on a form view over one org's cost parameters. setUp clears the store,
 * registers a balance service that reports the new period balance, and defines cal_bal with three
 * dimension fields. It then saves a cost setting with one dividing column, two dimension columns
 * and one in-bill type, and opens parameters with discharge type A. The plug-in's load events run
 * in the host's order. The tests cover the loaded defaults, checks on changed fields and their
 * messages, F7 filters, and a save that rewrites the discharge type of open-period cost records in
 * a raw table.
 */
package kd.bos.ext.fi.cal.formplugin;

import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.row;
import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.save;
import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ParameterModel;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalSysParamsPluginTest {

    /** The cost cloud's balance service: the new period balance is in use. */
    public static class CalBalanceService {
        public boolean isNewPeriodBal() {
            return true;
        }
    }

    DynamicObject org;
    DynamicObject purInType;
    FormView view;
    CalSysParamsPlugin plugin;

    /** The host opens and loads the cost parameters of an org (discharge type A) over the cost setting. */
    @BeforeEach
    void setUp() {
        DataStore.clear();
        DispatchServiceHelper.reset();
        DispatchServiceHelper.registerService("fi", "cal", "CalBalanceService", new CalBalanceService());
        MainEntityType balance = new MainEntityType("cal_bal");
        // The fields named in the setting's dividing and dimension columns below.
        for (String field : new String[]{"calorg", "storageorgunit", "warehouse"}) {
            balance.addProperty(new DynamicProperty(field));
        }
        EntityMetadataCache.registerDataEntityType(balance);
        org = save("bos_org", "name", "Org A");
        purInType = save("bos_billtype", "number", "im_PurInBill_STD_BT_S");
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cal_setting");
        // The setting is saved under the plug-in's own ID; column lists are comma-wrapped, as in
        // ",calorg,".
        values(setting, "id", CalSysParamsPlugin.ID, "dividebasiscols", ",calorg,", "caldimensioncols", ",storageorgunit,warehouse,");
        // The only in-bill type; it later forms the whole filter of the costsumbilltype F7.
        row(setting, "calinbilltypes", "fbasedataid", purInType);
        SaveServiceHelper.save(new DynamicObject[]{setting});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cal_params");
        DynamicObject params = values(BusinessDataServiceHelper.newDynamicObject("cal_params"),
                "dischargetype", "A", "ap_estimation", true, "multifactoryaccount", false, "diffalloccols", "");
        // An anonymous subclass, bound to parameters of this org's id.
        view = new FormView(parameter, new ParameterModel(params, org.getLong("id"))) {
        };
        // The controls the plug-in reads or lists; the test casts them back to check items and F7
        // filters.
        view.addControl(new BasedataEdit("costsumbilltype"));
        view.addControl(new BasedataEdit("handcostadjustbilltype"));
        view.addControl(new ComboEdit("diffalloccols"));
        view.addControl(new ComboEdit("dischargetype"));
        plugin = new CalSysParamsPlugin();
        plugin.setView(view);
        // Listener registration, new data, then binding, as the host does when opening the form.
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
    }

    @Test
    void itLoadsTheParametersWithTheDimensionsAndDefaultsOfTheCostSetting() {
        assertEquals(Boolean.FALSE, view.isEnable("initbill_need_repeattemp"));
        // The value is the char 'B', not the string "B".
        assertEquals('B', view.getModel().getValue("issameperiodwriteback"));
        List<ComboItem> dims = ((ComboEdit) view.getControl("diffalloccols")).getComboItems();
        // Items list the dividing column first and then the dimension columns, in the setting's
        // order.
        assertEquals("calorg storageorgunit warehouse", dims.get(0).getValue() + " " + dims.get(1).getValue() + " " + dims.get(2).getValue());
        // The empty value is filled with the dividing column.
        assertEquals(",calorg,", view.getModel().getValue("diffalloccols"));
        // Only two discharge types are offered, and the current A must be one of them.
        assertEquals(2, ((ComboEdit) view.getControl("dischargetype")).getComboItems().size());
        assertTrue(((ComboEdit) view.getControl("dischargetype")).getComboItems().stream()
                .anyMatch(x -> x.getValue().equals(view.getModel().getValue("dischargetype"))), "the field's value stays among its items");
    }

    @Test
    void itChecksChangedParametersWithItsMessages() {
        changed("diffalloccols", "", ",warehouse,");
        // Choosing ",warehouse," is expected to give "warehouse,storageorgunit,", without the
        // leading comma.
        assertEquals("warehouse,storageorgunit,", view.getModel().getValue("diffalloccols"));

        // 500,000 is over the 400,000 limit in the message, and the field goes back to its old
        // 1000.
        assertEquals("最大分录数不能超过40万", assertThrows(KDBizException.class, () -> changed("maxnumberentries", 1000, 500000)).getMessage());
        assertEquals(1000, view.getModel().getValue("maxnumberentries"));

        // Turning multi-factory accounting on asks for confirmation; answering No below turns it
        // back off.
        changed("multifactoryaccount", false, true);
        assertTrue(view.getNotifications("confirm").get(0).startsWith("【多工厂核算】改为是后"));
        // The callback id "multifactoryaccount" and the custom value stored with the confirm are
        // passed back as the host would.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "multifactoryaccount", MessageBoxResult.No,
                view.getConfirmCustomValues().get(0)));
        assertEquals(Boolean.FALSE, view.getModel().getValue("multifactoryaccount"));

        ListShowParameter list = new ListShowParameter();
        // Opening the costsumbilltype F7 after costsumbiztype A limits the list to the setting's
        // in-bill type.
        view.getModel().setValue("costsumbiztype", "A");
        ((BasedataEdit) view.getControl("costsumbilltype")).selectF7(new DynamicProperty("costsumbilltype"), list);
        assertEquals(Collections.singleton(purInType.getLong("id")), list.getListFilterParameter().getFilter().getValue());
        // The manual-adjust bill type F7 refuses to open until an accounting bill type is chosen.
        assertEquals("请先选择核算单类型", assertThrows(KDBizException.class, () -> ((BasedataEdit) view.getControl(
                "handcostadjustbilltype")).selectF7(new DynamicProperty("handcostadjustbilltype"), new ListShowParameter())).getMessage());
    }

    @Test
    void savingANewDischargeTypeRewritesTheCostRecordsOfTheOpenPeriods() {
        // GregorianCalendar months count from 0, so the open period begins 1 November 2026, and
        // the closed record below falls on 5 October, before it.
        Date periodBegin = new GregorianCalendar(2026, 10, 1).getTime();
        // Dropped first so rows from an earlier run don't remain.
        DB.execute(DBRoute.of("cal"), "drop table if exists t_cal_calcostrecord");
        DB.execute(DBRoute.of("cal"), "create table t_cal_calcostrecord (fid bigint primary key, fdischargetype varchar(10))");
        DynamicObject costAccount = save("cal_bd_costaccount", "enable", true);
        DynamicObject control = values(BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity"), "org", org);
        // One enabled entry whose cost account's current period begins on periodBegin.
        row(control, "entry", "isenabled", true, "costaccount", costAccount, "currentperiod", save("bd_period", "begindate", periodBegin));
        SaveServiceHelper.save(new DynamicObject[]{control});
        DynamicObject open = costRecord(costAccount, periodBegin);
        DynamicObject closed = costRecord(costAccount, new GregorianCalendar(2026, 9, 5).getTime());
        view.getModel().setValue("dischargetype", "B");
        FormOperate save = new FormOperate();
        // Operation key "donothing".
        save.initialize(Collections.<String, Object>singletonMap("key", "donothing"));

        // Before and after the operation, as the host calls them on save.
        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(save));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(save));

        // Only the record on or after the current period's start is rewritten to B; the earlier
        // one keeps A.
        assertEquals("B", dischargeType(open));
        assertEquals("A", dischargeType(closed));
        // Once the open record has a voucher, switching back to A is refused before the save and
        // names Org A.
        open.set("isvoucher", true);
        SaveServiceHelper.save(new DynamicObject[]{open});
        view.getModel().setValue("dischargetype", "A");
        assertEquals("以下组织【Org A】的采购、委外类单据已生成凭证，不允许修改存货暂估方式。", assertThrows(KDBizException.class,
                () -> plugin.beforeDoOperation(new BeforeDoOperationEventArgs(save))).getMessage());
    }

    /** The user changes a field: the host sets it in the model, then tells the plug-in. */
    void changed(String key, Object oldValue, Object newValue) {
        // The model is set first, then the plug-in hears of it for row 0 with the old and new
        // values.
        view.getModel().setValue(key, newValue);
        plugin.propertyChanged(new PropertyChangedArgs(new DynamicProperty(key), new ChangeData[]{new ChangeData(0, oldValue, newValue)}));
    }

    /** A purchase-in cost record without voucher, stored and in the cost table with discharge type A. */
    DynamicObject costRecord(DynamicObject costAccount, Date bookdate) {
        DynamicObject record = save("cal_costrecord", "costaccount", costAccount, "bookdate", bookdate,
                "bizentityobject", "im_purinbill", "isvoucher", false, "calorg", org);
        // The raw row shares the record's id and starts with discharge type A.
        DB.execute(DBRoute.of("cal"), "insert into t_cal_calcostrecord values (?, 'A')", new Object[]{record.getPkValue()});
        return record;
    }

    static String dischargeType(DynamicObject record) {
        // Returns null when no row has this id.
        return DB.query(DBRoute.of("cal"), "select fdischargetype from t_cal_calcostrecord where fid = " + record.getPkValue(),
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
