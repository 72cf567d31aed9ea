/*
 * Tests two change-model helper rules against the bills and change model stored through
 * ChangeModelHost. The first is whether a bill may be revised, which depends on an enabled revise
 * model and its optional area filter. The second is how the model's validations reject bills
 * during a revise save. Only the operations named in the model's validoptype are validated.
 */
package kd.bos.ext.scmc.changemodel.helper;

import static kd.bos.ext.scmc.changemodel.ChangeModelHost.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.ext.scmc.changemodel.operation.ReviseSaveOpService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ChangeModelHelperTest {

    /**
     * An area filter that keeps bills whose billno is like PO-%, so PO-1 falls inside and XO-1
     * falls outside.
     */
    private static final String PO_ONLY = "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"like\","
            + "\"value\":\"PO-%\"}]}";

    @Test
    void onlyTheBillsInTheAreaOfAnEnabledReviseSchemeMayBeRevised() {
        ChangeModelHost.reset();
        Long po = (Long) ChangeModelHost.saveBill("PO-1", "C", 1).getPkValue();
        Long xo = (Long) ChangeModelHost.saveBill("XO-1", "C", 1).getPkValue();
        // With no change model stored, even PO-1 may not be revised.
        assertFalse(ChangeModelHelper.isBillCanRevise(BILL, po));

        ChangeModelHost.saveChangeModel("remark");
        // Without an area condition, the enabled model also covers XO-1.
        assertTrue(ChangeModelHelper.isBillCanRevise(BILL, xo));
        ChangeModelHost.setOnChangeModel("areaconditionjson_tag", PO_ONLY);
        assertTrue(ChangeModelHelper.isBillCanRevise(BILL, po));
        assertFalse(ChangeModelHelper.isBillCanRevise(BILL, xo));
        // Disabling the model turns off revising even for a bill inside its area.
        ChangeModelHost.setOnChangeModel("enable", "0");
        assertFalse(ChangeModelHelper.isBillCanRevise(BILL, po));
    }

    @Test
    void theSchemesValidationsRefuseTheBillsThatBreakThemOnTheOperationsTheyNameOnly() throws Exception {
        // startHost also stores user 1001 and registers the change service that the server
        // operation calls.
        ChangeModelHost.startHost("remark");
        DynamicObject model = BusinessDataServiceHelper.load("plat_changemodel", null, null)[0];
        // Validations run only on the operations named here, so revisesave is checked and
        // revisesubmit is not.
        model.set("validoptype", "revisesave");
        DynamicObjectCollection validations = model.getDynamicObjectCollection("validentity");
        DynamicObject validation = new DynamicObject(validations.getDynamicObjectType());
        validation.set("validconditionjson_tag", "{\"Enabled\":true,\"Message\":\"数量须大于0\",\"Condition\":"
                + "{\"filterRow\":[{\"fieldName\":\"billentry.qty\",\"compareType\":\">\",\"value\":\"0\"}]}}");
        validations.add(validation);
        ChangeModelHost.save(model);
        DynamicObject good = ChangeModelHost.saveBill("PO-1", "B1", 1);
        DynamicObject bad = ChangeModelHost.saveBill("PO-2", "B1", 1);
        // The qty is changed after saving, so only the in-memory bill passed to the operation has
        // qty 0 and breaks the qty > 0 condition.
        bad.getDynamicObjectCollection("billentry").get(0).set("qty", 0);

        ReviseSaveOpService service = new ReviseSaveOpService();
        ChangeModelHost.run(service, "revisesave", good, bad);
        // Exactly one error is expected, on the bad bill, and it carries the validation's own
        // message.
        List<IOperateInfo> errors = service.getOperationResult().getAllErrorOrValidateInfo();
        assertEquals(1, errors.size());
        assertEquals(bad.getPkValue(), errors.get(0).getPkValue());
        assertEquals("数量须大于0", errors.get(0).getMessage());

        // For an operation not named in validoptype, the helper gives null.
        assertEquals(null, ChangeModelHelper.getReviseValidations(BILL, "revisesubmit"));
    }
}
