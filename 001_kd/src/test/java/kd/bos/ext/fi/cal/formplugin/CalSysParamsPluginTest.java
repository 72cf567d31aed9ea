package kd.bos.ext.fi.cal.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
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

    static final Date PERIOD_BEGIN = new GregorianCalendar(2026, 10, 1).getTime();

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

    @BeforeEach
    void setUp() {
        DataStore.clear();
        DispatchServiceHelper.reset();
        DispatchServiceHelper.registerService("fi", "cal", "CalBalanceService", new CalBalanceService());
        MainEntityType balance = new MainEntityType("cal_bal");
        for (String field : new String[]{"calorg", "storageorgunit", "warehouse"}) {
            DynamicProperty property = new DynamicProperty(field);
            property.setDisplayName(new LocaleString("dim:" + field));
            balance.addProperty(property);
        }
        EntityMetadataCache.registerDataEntityType(balance);
        org = save("bos_org", "name", "Org A");
        purInType = save("bos_billtype", "number", "im_PurInBill_STD_BT_S");
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cal_setting");
        values(setting, "id", CalSysParamsPlugin.ID, "dividebasiscols", ",calorg,", "caldimensioncols", ",storageorgunit,warehouse,");
        setting.getDynamicObjectCollection("calinbilltypes").add(values(
                new DynamicObject(setting.getDynamicObjectCollection("calinbilltypes").getDynamicObjectType()), "fbasedataid", purInType));
        SaveServiceHelper.save(new DynamicObject[]{setting});

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cal_params");
        DynamicObject params = BusinessDataServiceHelper.newDynamicObject("cal_params");
        values(params, "dischargetype", "A", "ap_estimation", true, "multifactoryaccount", false, "diffalloccols", "");
        view = new FormView(parameter, new ParameterModel(params, org.getLong("id"))) {
        };
        for (String key : new String[]{"costsumbilltype", "handcostadjustbilltype"}) {
            view.addControl(new BasedataEdit(key));
        }
        view.addControl(new ComboEdit("diffalloccols"));
        view.addControl(new ComboEdit("dischargetype"));
        plugin = new CalSysParamsPlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
    }

    @Test
    void itLoadsTheParametersWithTheDimensionsAndDefaultsOfTheCostSetting() {
        plugin.afterCreateNewData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));

        assertEquals(Boolean.FALSE, view.isEnable("initbill_need_repeattemp"));
        assertEquals('B', view.getModel().getValue("issameperiodwriteback"));
        assertEquals(Boolean.FALSE, view.isEnable("issameperiodwriteback"));
        List<ComboItem> dims = ((ComboEdit) view.getControl("diffalloccols")).getComboItems();
        assertEquals(Arrays.asList("calorg", "storageorgunit", "warehouse"), Arrays.asList(dims.get(0).getValue(),
                dims.get(1).getValue(), dims.get(2).getValue()));
        assertEquals("dim:warehouse", dims.get(2).getCaption().getLocaleValue());
        assertEquals(",calorg,", view.getModel().getValue("diffalloccols"));
        assertEquals(2, ((ComboEdit) view.getControl("dischargetype")).getComboItems().size());
        assertEquals("A", view.getPageCache().get("olddischargetype"));
    }

    @Test
    void itChecksChangedParametersWithItsMessages() {
        changed("diffalloccols", "", ",warehouse,");
        assertEquals("warehouse,storageorgunit,", view.getModel().getValue("diffalloccols"));

        KDBizException tooMany = assertThrows(KDBizException.class, () -> changed("maxnumberentries", 1000, 500000));
        assertEquals("最大分录数不能超过40万", tooMany.getMessage());
        assertEquals(1000, view.getModel().getValue("maxnumberentries"));

        changed("multifactoryaccount", false, true);
        assertTrue(view.getNotifications("confirm").get(0).startsWith("【多工厂核算】改为是后"));
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "multifactoryaccount", MessageBoxResult.No,
                view.getConfirmCustomValues().get(0)));
        assertEquals(Boolean.FALSE, view.getModel().getValue("multifactoryaccount"));
        assertEquals(Boolean.TRUE, view.isEnable("multifactoryaccount"));

        ListShowParameter list = new ListShowParameter();
        view.getModel().setValue("costsumbiztype", "A");
        ((BasedataEdit) view.getControl("costsumbilltype")).selectF7(new DynamicProperty("costsumbilltype"), list);
        assertEquals(Collections.singleton(purInType.getLong("id")), list.getListFilterParameter().getFilter().getValue());
        KDBizException noType = assertThrows(KDBizException.class, () -> ((BasedataEdit) view.getControl(
                "handcostadjustbilltype")).selectF7(new DynamicProperty("handcostadjustbilltype"), new ListShowParameter()));
        assertEquals("请先选择核算单类型", noType.getMessage());
    }

    @Test
    void savingANewDischargeTypeRewritesTheCostRecordsOfTheOpenPeriods() {
        DB.execute(DBRoute.of("cal"), "drop table if exists t_cal_calcostrecord");
        DB.execute(DBRoute.of("cal"), "create table t_cal_calcostrecord (fid bigint primary key, fdischargetype varchar(10))");
        DynamicObject costAccount = save("cal_bd_costaccount", "enable", true);
        DynamicObject period = save("bd_period", "begindate", PERIOD_BEGIN);
        DynamicObject control = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        control.set("org", org);
        control.getDynamicObjectCollection("entry").add(values(new DynamicObject(control.getDynamicObjectCollection(
                "entry").getDynamicObjectType()), "isenabled", true, "costaccount", costAccount, "currentperiod", period));
        SaveServiceHelper.save(new DynamicObject[]{control});
        DynamicObject open = save("cal_costrecord", "costaccount", costAccount, "bookdate", PERIOD_BEGIN,
                "bizentityobject", "im_purinbill", "isvoucher", false, "calorg", org);
        DynamicObject closed = save("cal_costrecord", "costaccount", costAccount, "bookdate", new GregorianCalendar(2026, 9, 5).getTime(),
                "bizentityobject", "im_purinbill", "isvoucher", false, "calorg", org);
        for (DynamicObject record : new DynamicObject[]{open, closed}) {
            DB.execute(DBRoute.of("cal"), "insert into t_cal_calcostrecord values (?, 'A')", new Object[]{record.getPkValue()});
        }
        plugin.afterBindData(new EventObject(view));
        view.getModel().setValue("dischargetype", "B");
        FormOperate save = new FormOperate();
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", "donothing");
        save.initialize(meta);

        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(save));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(save));

        assertEquals("B", dischargeType(open));
        assertEquals("A", dischargeType(closed));
        assertEquals("B", view.getPageCache().get("olddischargetype"));

        open.set("isvoucher", true);
        SaveServiceHelper.save(new DynamicObject[]{open});
        view.getModel().setValue("dischargetype", "A");
        KDBizException vouchered = assertThrows(KDBizException.class,
                () -> plugin.beforeDoOperation(new BeforeDoOperationEventArgs(save)));
        assertEquals("以下组织【Org A】的采购、委外类单据已生成凭证，不允许修改存货暂估方式。", vouchered.getMessage());
    }

    /** The user changes a field: the host sets it in the model, then tells the plug-in. */
    void changed(String key, Object oldValue, Object newValue) {
        view.getModel().setValue(key, newValue);
        plugin.propertyChanged(new PropertyChangedArgs(new DynamicProperty(key), new ChangeData[]{new ChangeData(0, oldValue, newValue)}));
    }

    static String dischargeType(DynamicObject record) {
        return DB.query(DBRoute.of("cal"), "select fdischargetype from t_cal_calcostrecord where fid = " + record.getPkValue(),
                rs -> rs.next() ? rs.getString(1) : null);
    }

    static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = values(BusinessDataServiceHelper.newDynamicObject(entity), values);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    static DynamicObject values(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }
}
