/*
 * Checks PageMessageValid, which first requires the current user's charge-against permission on
 * the bill's entity in the bill's org. It then compares the book date with the source bill's book
 * date and with the charge-against date. CaHost.option builds the operate option from a book date
 * and a charge-against date.
 */
package kd.bos.ext.scmc.chargeagainst.valid.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.chargeagainst.CaHost;
import kd.bos.ext.scmc.chargeagainst.util.CaModelFieldCaChe;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class PageMessageValidTest {

    private DynamicObject bill;

    @BeforeEach
    void storeTheBill() {
        CaHost.reset();
        bill = CaHost.bill("im_saloutbill", "SO-1", "3", "300");
    }

    /**
     * Returns the message of the KDBizException that validate throws for the given book and
     * charge-against dates.
     */
    private String refusal(Date bookDate, Date caDate) {
        PageMessageValid valid = PageMessageValid.build(CaHost.option(bookDate, caDate), new CaModelFieldCaChe());
        return assertThrows(KDBizException.class, () -> valid.validate(Collections.singletonList(bill))).getMessage();
    }

    /**
     * Grants CaHost.USER the permission item PageMessageValid checks for im_saloutbill, limited to
     * CaHost's org.
     */
    private void grant() {
        PermissionServiceHelper.grantPermission(CaHost.USER, "im", "im_saloutbill", "/NCNJ/321ENR",
                Collections.singletonList((Long) CaHost.org.getPkValue()));
    }

    @Test
    void aUserWithoutTheChargeAgainstPermissionInTheBillsOrgIsRefused() {
        // After switching to user 10, who has no grant, the refusal is about permission.
        RequestContext.get().setUserId("10");

        assertEquals("您没有销售出库单的“冲销”操作的功能权限。", refusal(CaHost.date(9), CaHost.date(9)));
    }

    @Test
    void theBookDateMayNotBeBeforeTheSourceBillsNorBeforeTheChargeAgainstDate() {
        grant();

        // Book date 4 with charge date 4 fails against the source bill's book date. Book date 6
        // with charge date 8 fails against the charge date. Book date 6 with charge date 6 passes,
        // so the book date may be earlier than neither.
        assertEquals("当前记账日期[2026-03-04]小于源单记账日期[2026-03-05]，冲销失败，请修改记账日期。",
                refusal(CaHost.date(4), CaHost.date(4)));
        assertEquals("当前记账日期[2026-03-06]小于冲销日期[2026-03-08]，冲销失败，请修改记账日期。",
                refusal(CaHost.date(6), CaHost.date(8)));
        PageMessageValid.build(CaHost.option(CaHost.date(6), CaHost.date(6)), new CaModelFieldCaChe())
                .validate(Collections.singletonList(bill));
    }
}
