/*
 * Seeds the data store with the suspected-repeat state the suspect tests share: PAY bills 11, 12
 * and 13, REC bill 21, rule 701 numbered RULE1 on PAY at landing, and record 801, in which bill 11
 * is like 12 and 21. reset must run before suspect, which loads rule 701. openConfirmation calls
 * reset, then adds record 802 (bill 13 like 11) and runs SuspectConfirmPlugin's data creation on a
 * fcs_suspectconfirm view for submitting bill 11.
 */
package kd.bos.ext.tmc.plugin;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The suspected repeats as the fund core app keeps them: bill 11 of PAY is like 12 of PAY and 21 of REC. */
final class SuspectHost {

    /**
     * Entity ids used across the suspect tests; throughout this class, ids below 20 are PAY bills
     * and the rest are REC bills.
     */
    static final String PAY = "cas_paybill";
    static final String REC = "cas_recbill";

    private SuspectHost() {
    }

    /**
     * Clears the store and the dispatch registry and sets a new request context, so every call
     * starts from the same seed and drops any record added since the last reset.
     */
    static void reset() {
        DataStore.clear();
        DispatchServiceHelper.reset();
        RequestContext.set(new RequestContext());
        for (long id : new long[] {11L, 12L, 13L, 21L}) {
            // The id decides the entity: 11, 12 and 13 go to PAY, and 21 goes to REC.
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(id < 20 ? PAY : REC);
            bill.set("id", id);
            bill.set("billno", "B" + id);
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("fcs_suspectset");
        set.set("id", 701L);
        set.set("number", "RULE1");
        set.set("ctrltype", "landing");
        // The rule's operations are stored as one comma-joined string, submit and audit, after a
        // leading comma.
        set.set("landingop", ",submit,audit");
        set.set("enable", "1");
        // destentity is built by entity(), so its id equals PAY.
        set.set("destentity", entity(PAY));
        SaveServiceHelper.save(new DynamicObject[] {set});
        suspect(801L, 11L, "金额+收款人", 12L, 21L);
    }

    /** A landing suspect record of rule RULE1: the bill of PAY is like the suspects (of REC from id 20). */
    static void suspect(long id, long billId, String describe, long... suspectIds) {
        DynamicObject suspect = BusinessDataServiceHelper.newDynamicObject("fcs_suspectbill");
        suspect.set("id", id);
        suspect.set("billid", billId);
        suspect.set("billentity", PAY);
        suspect.set("ctrltype", "landing");
        suspect.set("confirm", false);
        // loadSingle reads rule 701 back from the store, so reset must have saved it first.
        suspect.set("suspectset", BusinessDataServiceHelper.loadSingle(701L, "fcs_suspectset"));
        suspect.set("destdescribe", describe);
        DynamicObjectCollection rows = suspect.getDynamicObjectCollection("suspectentry");
        for (long suspectId : suspectIds) {
            DynamicObject row = rows.addNew();
            // Each suspect row carries its own entity by the same id rule, so record 801 gets a
            // PAY row for 12 and a REC row for 21.
            row.set("suspectbillentity", entity(suspectId < 20 ? PAY : REC));
            row.set("suspectbillid", suspectId);
        }
        SaveServiceHelper.save(new DynamicObject[] {suspect});
    }

    /** SuspectRepeatCtrlPlugin opens the confirmation of submitting bill 11 (bill 13 found it a suspect too); its data is created. */
    static FormView openConfirmation(SuspectConfirmPlugin plugin) {
        reset();
        // Added after reset, which would otherwise clear it; in this record bill 13 names 11 as
        // its suspect.
        suspect(802L, 13L, "日期", 11L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fcs_suspectconfirm");
        parameter.setCustomParam("billentity", PAY);
        // billid is a JSON array holding only 11, and executeOperate names the operation being
        // confirmed.
        parameter.setCustomParam("billid", new JSONArray(Collections.singletonList(11L)));
        parameter.setCustomParam("executeOperate", "submit");
        FormView view = new FormView(parameter);
        plugin.setView(view);
        plugin.afterCreateNewData(new EventObject(view));
        return view;
    }

    /** The entity object of the entity (its id is its number). */
    static DynamicObject entity(String number) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        // Using the number as the id means entity objects built for the same number share their
        // id.
        entity.set("id", number);
        entity.set("number", number);
        return entity;
    }
}
