/*
 * Checks that CheckCreditOpAction adds the credit service's configured fields to the prepared
 * properties. It also picks its validator class according to whether the service names an
 * extension check handler. With no name it adds the operation.validation CheckCreditValidator;
 * with a name it adds the kd.bos.ext.scmc.validation one.
 */
package kd.bos.ext.scmc.creditcontrol.operation.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.ext.scmc.creditcontrol.CreditServiceHost;

class CheckCreditOpActionTest {

    private static CheckCreditOpAction action() {
        // Each action gets the sm_salorder entity type before its events are fired.
        CheckCreditOpAction action = new CheckCreditOpAction();
        action.setBillEntityType(EntityMetadataCache.getDataEntityType("sm_salorder"));
        return action;
    }

    @Test
    void itLoadsTheCreditFieldsAndAddsTheStandardValidator() {
        CreditServiceHost.register();
        CheckCreditOpAction action = action();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();

        action.onPreparePropertys(prepare);
        action.onAddValidators(validators);

        // The field order comes from the host's LinkedHashSet.
        assertEquals("[customer, amount]", prepare.getFieldKeys().toString());
        assertEquals(kd.bos.ext.scmc.creditcontrol.operation.validation.CheckCreditValidator.class,
                validators.getValidators().get(0).getClass());
    }

    @Test
    void anExtensionHandlerBringsTheExtensionValidator() {
        // Setting the host's handler name is the only difference from the first test.
        CreditServiceHost.register().extCheckHandlerName = "kd.isv.CreditCheckHandler";
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();

        action().onAddValidators(validators);

        assertEquals(kd.bos.ext.scmc.validation.CheckCreditValidator.class, validators.getValidators().get(0).getClass());
    }
}
