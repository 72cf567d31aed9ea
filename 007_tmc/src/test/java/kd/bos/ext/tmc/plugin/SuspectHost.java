package kd.bos.ext.tmc.plugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The suspected repeats as the fund core app keeps them: bill 11 of PAY is like 12 of PAY and 21 of REC. */
final class SuspectHost {

    static final String PAY = "cas_paybill";
    static final String REC = "cas_recbill";

    private SuspectHost() {
    }

    static void reset() {
        DataStore.clear();
        DispatchServiceHelper.reset();
        RequestContext.set(new RequestContext());
        for (long id : new long[] {11L, 12L, 21L}) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(id < 20 ? PAY : REC);
            bill.set("id", id);
            bill.set("billno", "B" + id);
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("fcs_suspectset");
        set.set("id", 701L);
        set.set("number", "RULE1");
        set.set("ctrltype", "landing");
        set.set("landingop", ",submit,audit");
        set.set("enable", "1");
        set.set("destentity", entity(PAY));
        SaveServiceHelper.save(new DynamicObject[] {set});
        DynamicObject suspect = BusinessDataServiceHelper.newDynamicObject("fcs_suspectbill");
        suspect.set("id", 801L);
        suspect.set("billid", 11L);
        suspect.set("billentity", PAY);
        suspect.set("ctrltype", "landing");
        suspect.set("confirm", false);
        suspect.set("suspectset", set);
        suspect.set("destdescribe", "金额+收款人");
        DynamicObjectCollection rows = suspect.getDynamicObjectCollection("suspectentry");
        for (long id : new long[] {12L, 21L}) {
            DynamicObject row = rows.addNew();
            row.set("suspectbillentity", entity(id < 20 ? PAY : REC));
            row.set("suspectbillid", id);
        }
        SaveServiceHelper.save(new DynamicObject[] {suspect});
    }

    /** The entity object of the entity (its id is its number). */
    static DynamicObject entity(String number) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", number);
        entity.set("number", number);
        return entity;
    }
}
