/*
 * Tests ElecBillArchiveService through the IBizevpDataService interface on the in-memory data
 * store. Every test starts with a cleared store and tracker, no cached scan token, a request
 * context for user 1001 and a fresh ScanSystemServer. For bank statements, getBkrsids picks the
 * ids to archive, and getEvpJsonList turns bills into JSON lists keyed by bill id. For payments,
 * each matched bank receipt becomes one JSON whose file URL points either to the scan system's
 * image view or to the print service's download.
 */
package kd.bos.ext.fi.bei.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.bei.util.TmcCacheHelper;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.ext.fi.evp.service.IBizevpDataService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import scansystem.ScanSystemServer;

class ElecBillArchiveServiceTest {

    /**
     * The org being archived; 302 and 303 serve as other orgs, whose data must stay out.
     */
    private static final long ORG = 301L;

    private final IBizevpDataService service = new ElecBillArchiveService();

    private ScanSystemServer scanSystem;

    @BeforeEach
    void host() throws IOException {
        // Records saved by one test would otherwise show up in the next test's queries.
        DataStore.clear();
        BFTrackerServiceHelper.reset();
        // The server is new for each test, so a token cached from an earlier test's server must
        // not be reused.
        TmcCacheHelper.getSessionlessCacheInstance().remove("imisys_token");
        RequestContext context = new RequestContext();
        // The payment test saves a bos_user with this id and a phone number, making that user the
        // current one.
        context.setUserId("1001");
        RequestContext.set(context);
        // Closed in stopScanSystem after every test, so each test gets its own server.
        scanSystem = ScanSystemServer.start();
    }

    @AfterEach
    void stopScanSystem() {
        scanSystem.close();
    }

    /**
     * Values come as alternating name/value pairs; an odd count fails on values[i + 1] with
     * ArrayIndexOutOfBoundsException, and a non-String name fails the cast. The object is saved
     * once and returned.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * One statement with a fixed closing balance of 500.00, one detail row crediting 120.00 from
     * "Supplier", and one file row "/bei/<id>.pdf". The period is the given day at midnight. It is
     * saved a second time after the rows are added, so the rows are stored as well.
     */
    private static DynamicObject statement(long id, DynamicObject org, DynamicObject account, String period, String datasource) {
        DynamicObject statement = save("bei_elecstatement", "id", id, "accountcompany", org, "accountbank", account,
            "currency", save("bd_currency", "id", 1L), "period", Timestamp.valueOf(period + " 00:00:00"), "datasource", datasource,
            "endacctamount", new BigDecimal("500.00"));
        DynamicObjectCollection details = statement.getDynamicObjectCollection("entryentity");
        DynamicObject detail = new DynamicObject(details.getDynamicObjectType());
        detail.set("e_debitamount", BigDecimal.ZERO);
        detail.set("e_creditamount", new BigDecimal("120.00"));
        detail.set("e_oppositeacctname", "Supplier");
        details.add(detail);
        DynamicObjectCollection urls = statement.getDynamicObjectCollection("urlentry");
        DynamicObject url = new DynamicObject(urls.getDynamicObjectType());
        url.set("e_fileservicepath", "/bei/" + id + ".pdf");
        urls.add(url);
        SaveServiceHelper.save(new DynamicObject[] {statement});
        return statement;
    }

    @Test
    void theStatementsOfTheOrgsAccountsWithinTheDatesComeBackAsArchiveJson() {
        DynamicObject org = save("bos_org", "id", ORG);
        DynamicObject account1 = save("bd_accountbanks", "id", 41L, "bankaccountnumber", "6222-01");
        DynamicObject account2 = save("bd_accountbanks", "id", 42L, "bankaccountnumber", "6222-02");
        // Against the expected result {52, 53}: 51 is left out for its "import" source, 54 for its
        // March period, and 55 because it belongs to org 302; "frombank" and "fileimport"
        // statements of either account are kept.
        statement(51L, org, account1, "2026-01-01", "import");
        statement(52L, org, account1, "2026-01-01", "frombank");
        statement(53L, org, account2, "2026-01-01", "fileimport");
        statement(54L, org, account2, "2026-03-01", "frombank");
        statement(55L, save("bos_org", "id", 302L), account2, "2026-01-01", "frombank");

        // The range runs from 1 January to 28 February, both at midnight.
        List<Long> ids = service.getBkrsids(ORG, Timestamp.valueOf("2026-01-01 00:00:00"), Timestamp.valueOf("2026-02-28 00:00:00"));
        PullevpDataParam param = new PullevpDataParam();
        param.setBillType("bei_elecstatement");
        // The selected ids are fed back in as the bill ids to archive.
        param.setBillIds(new HashSet<>(ids));
        Map<Long, List<JSONObject>> archive = service.getEvpJsonList(param);

        assertEquals(new HashSet<>(Arrays.asList(52L, 53L)), new HashSet<>(ids));
        JSONObject json = archive.get(52L).get(0);
        assertEquals("bkrs", json.get("tickettype"));
        assertEquals("6222-01", json.get("settlementaccount"));
        // Period 2026-01-01 gives year 2026, month 1 and book date 2026-01-01; the balance comes
        // from endacctamount 500.00.
        assertEquals("2026|1|2026-01-01|500.00", json.get("reconyear") + "|" + json.get("reconmonth") + "|" + json.get("bookdate")
            + "|" + json.get("accountbal"));
        // Compared as a boxed Long, so the JSON must hold the org id as a Long.
        assertEquals(ORG, json.get("org"));
        assertEquals("/bei/52.pdf", json.get("fileurl"));
        JSONObject detail = json.getJSONArray("entryentity").getJSONObject(0);
        // With debit 0 and credit 120.00, the row's transaction amount is expected as 120.00.
        assertEquals("120.00|Supplier", detail.get("transactionamount") + "|" + detail.get("counterpartyname"));
    }

    @Test
    void anOrgWithNoAccountsHasNothingToArchive() {
        PullevpDataParam param = new PullevpDataParam();
        param.setBillType("bei_elecstatement");
        param.setBillIds(Collections.emptySet());

        // Org 303 has no saved accounts or statements.
        assertTrue(service.getBkrsids(303L, Timestamp.valueOf("2026-01-01 00:00:00"), Timestamp.valueOf("2026-12-31 00:00:00")).isEmpty());
        // An empty id set yields null, not an empty map, so callers have to check for null.
        assertNull(service.getEvpJsonList(param));
    }

    @Test
    void aPaymentsReceiptsComeFromTheScanSystemOrThePrintService() {
        scanSystem.addClient("erp", "secret");
        // Image configuration pointing at this test's server with the registered client; "A" is
        // the value saved in enable.
        save("bas_imageconfig", "imageurl", scanSystem.getUrl(), "clientid", "erp", "clientsecret", "secret", "enable", "A");
        save("bos_user", "id", 1001L, "phone", "13800000000");
        EntityMetadataCache.registerDataEntityType(new BillEntityType("bei_elecreceipt"));
        // The default, enabled receipt print template; its printtplid links to bos_printtpl
        // "tpl-1", which is registered as form "bei_receipt_tpl", the tplId expected in the
        // download URL.
        save("bas_manageprinttpl", "billformid", "bei_elecreceipt", "isdefault", true, "enable", "1",
            "printtplid", save("bos_printtpl", "id", "tpl-1"));
        MetadataDao.registerMeta("tpl-1", "bei_receipt_tpl", MetaCategory.Form, "receipt template");
        // bankcheckflag holds comma-separated flags; the receipts whose match rows carry "F1" and
        // "F2" are both expected under this payment.
        DynamicObject payment = save("cas_paybill", "id", 61L, "openorg", save("bos_org", "id", ORG), "bankcheckflag", "F1,F2");
        receipt(71L, "F1", true);
        receipt(72L, "F2", false);

        PullevpDataParam param = new PullevpDataParam();
        param.setBillType("cas_paybill");
        param.setBillIds(Collections.singleton(payment.getLong("id")));
        param.setAccorgid(ORG);
        // The map is keyed by payment id 61; receipt 71 is expected first in the list.
        List<JSONObject> receipts = service.getEvpJsonList(param).get(61L);

        assertEquals(2, receipts.size());
        // billid 71, seqno "R71" from receiptno, tickettype "bker_receiver", amount 88.00 and
        // reconciled true.
        assertEquals("71|R71|bker_receiver|88.00|true", receipts.get(0).get("billid") + "|" + receipts.get(0).get("seqno") + "|"
            + receipts.get(0).get("tickettype") + "|" + receipts.get(0).get("transactionamountinfigure") + "|"
            + receipts.get(0).get("hasbeenreconciled"));
        // The scanned receipt's URL is the scan system's view URL with a token, and its fileId is
        // taken from fileserverurl "file-71".
        assertTrue(receipts.get(0).getString("fileurl").startsWith(scanSystem.getUrl() + "/imgsys/bill/erp/bankReceipt/view?access_token="));
        assertTrue(receipts.get(0).getString("fileurl").endsWith("&fileId=file-71"));
        // Receipt 72 has no scanned file, so its URL is expected to be a print-service download
        // with the template form number and its own id.
        assertTrue(receipts.get(1).getString("fileurl").contains("/download.do?"));
        assertTrue(receipts.get(1).getString("fileurl").contains("tplId=bei_receipt_tpl&pkIds=72"));
    }

    /**
     * receiptno is "R" + id and validcode is "V" + id; fileflag follows scanned, fileserverurl is
     * "file-" + id only when scanned, and amount is 88.00. One match row carries the bank check
     * flag, and a second save stores that row.
     */
    private static void receipt(long id, String bankCheckFlag, boolean scanned) {
        DynamicObject receipt = save("bei_elecreceipt", "id", id, "receiptno", "R" + id, "validcode", "V" + id,
            "fileflag", scanned, "username", "bank", "fileserverurl", scanned ? "file-" + id : null, "amount", new BigDecimal("88.00"),
            "createtime", Timestamp.valueOf("2026-01-15 10:00:00"));
        DynamicObjectCollection matches = receipt.getDynamicObjectCollection("matchdetailentry");
        DynamicObject match = new DynamicObject(matches.getDynamicObjectType());
        match.set("e_bankcheckflag", bankCheckFlag);
        matches.add(match);
        SaveServiceHelper.save(new DynamicObject[] {receipt});
    }
}
