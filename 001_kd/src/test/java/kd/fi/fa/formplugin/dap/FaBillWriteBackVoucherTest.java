/*
 * Checks the fixed-asset voucher write-back against SQL tables built for each test in the fa
 * route. Create and Delete mark or clear a voucher flag on the bills behind the vouchers, chosen
 * by bill type: change bills use a letter flag, finance cards are marked together with every card
 * sharing their number and org, and other bills are marked only if their entity has the hasvoucher
 * field. Deleting is refused for a voucher whose bill date precedes the current period of the
 * closed main asset book, and the last test reaches the plugin through the generic write-back path
 * driven by a tracker row.
 */
package kd.fi.fa.formplugin.dap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.plugin.ArApConvert.ConvertHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FaBillWriteBackVoucherTest {

    private final FaBillWriteBackVoucher writeBack = new FaBillWriteBackVoucher();

    @BeforeEach
    void host() {
        DapTestHost.reset();
        // Cards 11 and 12 share number K-1 and org 1; 13 has K-1 under org 2 and 14 has K-2, so
        // they show which cards move together.
        for (String sql : new String[] {"drop table if exists t_fa_change_dept",
                "create table t_fa_change_dept (fid bigint, fvoucherflag varchar(1))",
                "insert into t_fa_change_dept values (1, 'B'), (2, 'B')",
                "drop table if exists t_fa_card_fin",
                "create table t_fa_card_fin (fid bigint, fnumber varchar(20), forg bigint, fhasvoucher varchar(1))",
                "insert into t_fa_card_fin values (11, 'K-1', 1, '0'), (12, 'K-1', 1, '0'), (13, 'K-1', 2, '0'), "
                        + "(14, 'K-2', 1, '0')",
                "drop table if exists t_fa_clearbill",
                "create table t_fa_clearbill (fid bigint, fhasvoucher boolean)",
                "insert into t_fa_clearbill values (21, false), (22, false)"}) {
            DB.execute(DBRoute.of("fa"), sql);
        }
        // The aliases point the entities at the tables made above, so the write-back's updates
        // land where column() reads.
        EntityMetadataCache.getDataEntityType("fa_change_dept").setAlias("t_fa_change_dept");
        EntityMetadataCache.getDataEntityType("fa_clearbill").setAlias("t_fa_clearbill");
    }

    /**
     * Each bill id maps to a voucher with id 9000 + id, e.g. bill 21 to voucher 9021, which the
     * validate test stores and looks up.
     */
    private static Map<Long, Voucher> bills(long... ids) {
        Map<Long, Voucher> billToVch = new java.util.HashMap<>();
        for (long id : ids) {
            Voucher voucher = new Voucher();
            voucher.setId(9000L + id);
            billToVch.put(id, voucher);
        }
        return billToVch;
    }

    /**
     * Joins the first column of every row, so with order by fid each character or word stands for
     * one bill, e.g. "CB" for bill 1 flagged C and bill 2 left at B.
     */
    private static String column(String sql) {
        StringBuilder values = new StringBuilder();
        for (Map<String, Object> row : DapTestHost.rows(sql)) {
            values.append(row.values().iterator().next());
        }
        return values.toString();
    }

    @Test
    void changeBillsGetTheVoucherFlagSetAndCleared() {
        writeBack.writeBack(VoucherOperation.Create, "fa_change_dept", bills(1L));
        assertEquals("CB", column("select fvoucherflag from t_fa_change_dept order by fid"));

        writeBack.writeBack(VoucherOperation.Delete, "fa_change_dept", bills(1L));
        assertEquals("BB", column("select fvoucherflag from t_fa_change_dept order by fid"));
    }

    @Test
    void financeCardsAreMarkedByNumberAndOrg() {
        // Card 11 marks 12 too, but not 13 (other org) or 14 (other number); deleting through 12
        // then clears both.
        writeBack.writeBack(VoucherOperation.Create, "fa_card_fin", bills(11L));
        assertEquals("1100", column("select fhasvoucher from t_fa_card_fin order by fid"));

        writeBack.writeBack(VoucherOperation.Delete, "fa_card_fin", bills(12L));
        assertEquals("0000", column("select fhasvoucher from t_fa_card_fin order by fid"));
    }

    @Test
    void otherBillsAreMarkedOnlyWhenTheyHaveTheVoucherField() {
        writeBack.writeBack(VoucherOperation.Create, "fa_clearbill", bills(21L));
        // Without the hasvoucher property nothing changes; once it is added with alias
        // fhasvoucher, only bill 21 becomes true.
        assertEquals("falsefalse", column("select fhasvoucher from t_fa_clearbill order by fid"));

        DynamicProperty hasVoucher = new DynamicProperty("hasvoucher");
        hasVoucher.setAlias("fhasvoucher");
        EntityMetadataCache.getDataEntityType("fa_clearbill").addProperty(hasVoucher);
        writeBack.writeBack(VoucherOperation.Create, "fa_clearbill", bills(21L));
        assertEquals("truefalse", column("select fhasvoucher from t_fa_clearbill order by fid"));
    }

    @Test
    void aVoucherBeforeTheClosedPeriodOfTheMainAssetBookIsNotDeleted() {
        DynamicObject org = DapTestHost.org(1L);
        // GregorianCalendar months count from zero, so the bill's clear date below is the day
        // before the asset book's current period begins.
        DynamicObject assetBook = ConvertHost.save("fa_assetbook", "org", org, "accdatevalidate", true,
                "curperiod", ConvertHost.save("bd_period", "begindate", new GregorianCalendar(2026, 5, 1).getTime()),
                "depreuse", ConvertHost.save("fa_depreuse", "name", "主账簿"));
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
        // The ledger book is linked to the asset book through an entry for the fa app.
        DynamicObject entry = ConvertHost.row(book, "b_entry", "b_app",
                ConvertHost.save("bos_devportal_bizapp", "number", "fa"));
        ConvertHost.row(entry, "b_relatebook", "fbasedataid", assetBook);
        ConvertHost.save(book);
        ConvertHost.save("fa_clearbill", "id", 21L, "org", org, "cleardate",
                new GregorianCalendar(2026, 4, 31).getTime());
        ConvertHost.save("gl_voucher", "id", 9021L, "book", book, "org", org);

        // validate returns messages keyed by voucher id; this one says deleting vouchers is
        // forbidden because the asset book 主账簿 is closed.
        assertEquals("资产账簿主账簿已结账，禁止删除凭证。",
                writeBack.validate(VoucherOperation.Delete, "fa_clearbill", bills(21L)).get(9021L));
    }

    @Test
    void aVoucherOfACardReachesThePluginThroughTheWriteBackService() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("ai_dapconfig");
        DynamicObject card = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        card.set("id", "fa_card_fin");
        config.set("billentity", card);
        config.set("writebackplugin", FaBillWriteBackVoucher.class.getName());
        SaveServiceHelper.save(new DynamicObject[] {config});
        // Drops the cached write-back plugins so the config just saved is read.
        AppCache.get("ai").remove("ai-dap-writebackplugin");
        // A tracker row tying voucher 9013 to card 13 of fa_card_fin.
        DB.execute(DBRoute.of("gl"), "insert into t_ai_daptracker values (1, 13, 9013, 'fa_card_fin', 'audit')");

        DapVoucherUtil.dapWriteBack(VoucherOperation.Create, Collections.singletonMap(9013L, "V-13"));

        // Only card 13 is marked, since no other card has K-1 under org 2.
        assertEquals("0010", column("select fhasvoucher from t_fa_card_fin order by fid"));
    }
}
