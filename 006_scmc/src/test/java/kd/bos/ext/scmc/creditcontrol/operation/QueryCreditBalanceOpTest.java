/*
 * Runs QueryCreditBalanceOp from a bill view and from a list view. From a bill view it takes the
 * bill's id from the model and asks the credit service for the balance. It then opens
 * ccm_showbalance with the service's list as the "param" custom parameter. From a list with two
 * rows selected it fails with a message and opens no form.
 */
package kd.bos.ext.scmc.creditcontrol.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.creditcontrol.CreditServiceHost;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class QueryCreditBalanceOpTest {

    @Test
    void theBillShowsTheBalanceOfItsCustomer() {
        CreditServiceHost host = CreditServiceHost.register();
        // The shown param must equal exactly what queryBalance returns for customer 7: [7, 1000,
        // 300].
        host.limits.put(7L, new BigDecimal("1000"));
        host.balances.put(7L, new BigDecimal("300"));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        bill.set("customer", 7L);
        // The bill is stored so the op can find it by the id put into the view's model.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("sm_salorder");
        BillView view = new BillView(parameter);
        view.getModel().setValue("id", bill.getPkValue());
        QueryCreditBalanceOp op = new QueryCreditBalanceOp();
        op.setView(view);
        op.setEntityId("sm_salorder");

        op.invoke();

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("ccm_showbalance", shown.getFormId());
        assertEquals(Arrays.asList(7L, new BigDecimal("1000"), new BigDecimal("300")), shown.getCustomParam("param"));
    }

    @Test
    void aListWithTwoBillsSelectedIsRefused() {
        CreditServiceHost.register();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sm_salorder");
        ListView view = new ListView(parameter);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // With two rows selected the op refuses and asks for a single record.
        rows.add(new ListSelectedRow(1L));
        rows.add(new ListSelectedRow(2L));
        QueryCreditBalanceOp op = new QueryCreditBalanceOp();
        op.setView(view);
        op.setListSelectedData(rows);

        OperationResult result = op.invoke();

        assertFalse(result.isSuccess());
        assertEquals("请选择一条记录进行查询。", result.getMessage());
        // A refusal opens no form.
        assertTrue(view.getShownForms().isEmpty());
    }
}
