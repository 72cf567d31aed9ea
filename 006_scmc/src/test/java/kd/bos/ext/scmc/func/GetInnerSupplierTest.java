/*
 * Runs GetInnerCustomerTest's shared partner checks against GetInnerSupplier and bd_supplier
 * records.
 */
package kd.bos.ext.scmc.func;

import org.junit.jupiter.api.Test;

class GetInnerSupplierTest {

    @Test
    void itAnswersTheInternalSupplierOfTheOrg() {
        GetInnerCustomerTest.assertInnerPartner("bd_supplier", new GetInnerSupplier().getInstance(null));
    }
}
