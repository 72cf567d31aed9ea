/*
 * Tests the price-quote operation on a sales order. QuoteService is registered under
 * mpscmm/msbd/QuoteService: its queryMapKeyIgnoreExp returns the quote scheme, and
 * quoteByMapIgnoreExpWithParam returns a price for each row's material. The order's org has id 1.
 * It has three rows with materials 100 to 102, and only row 1 already has a price of 5. Each test
 * builds the operation from a settings JSON with an org-field path and a plug-in list, calls
 * invoke, and checks the prices or the failure message.
 */
package kd.bos.ext.scmc.operation.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.quote.events.AfterDoQuoteEventArgs;
import kd.bos.ext.scmc.operation.quote.events.BeforeDoQuoteEventArgs;
import kd.bos.ext.scmc.operation.quote.plugin.IQuoteDataHadler;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

class QuoteOpTest {

    /** The master data cloud's quote service: a price list by material; the scheme reads the row's material. */
    public static class QuoteService {
        /**
         * Prices keyed by material id; the setup maps 100 to 10, 101 to 11 and 102 to 12.
         */
        final Map<Object, BigDecimal> prices = new HashMap<>();

        /**
         * Returns a scheme for the first org id only. It asks for each row's material and seq and
         * names billentry.price as the field to fill.
         */
        public Map<Long, Map<String, Object>> queryMapKeyIgnoreExp(Long[] orgIds, String entity, Map<String, Object> param) {
            Map<String, Object> scheme = new HashMap<>();
            scheme.put("success", true);
            scheme.put("header", Collections.emptyList());
            scheme.put("entry", Arrays.asList("billentry.material", "billentry.seq"));
            scheme.put("result", Collections.singletonList("billentry.price"));
            return new HashMap<>(Collections.singletonMap(orgIds[0], scheme));
        }

        /**
         * For each org, looks up each row's material price and puts it under
         * quote$$billentry$$<seq>$$price, so seq 3 with price 12 becomes
         * quote$$billentry$$3$$price. A material with no price gets no key.
         */
        public Map<Long, Map<String, Object>> quoteByMapIgnoreExpWithParam(Map<Long, List<Map<String, Object>>> rows,
                                                                         String entity, Map<String, Object> param) {
            Map<Long, Map<String, Object>> result = new HashMap<>();
            rows.forEach((org, orgRows) -> {
                Map<String, Object> prices = new HashMap<>();
                prices.put("success", true);
                for (Map<String, Object> row : orgRows) {
                    BigDecimal price = this.prices.get(row.get("billentry.material"));
                    if (price != null) {
                        prices.put("quote$$billentry$$" + row.get("billentry.seq") + "$$price", price);
                    }
                }
                result.put(org, prices);
            });
            return result;
        }
    }

    /** A quote plug-in that stops the prices from being written. */
    public static class StopQuote implements IQuoteDataHadler {
        @Override
        public void beforeDoQuoteOperation(BeforeDoQuoteEventArgs e) {
            // Cancelling with a message makes invoke throw a KDBizException whose message is 取价失败：
            // followed by this text.
            e.cancel = true;
            e.setCancelMessage("价格未审核");
        }

        @Override
        public void afterDoQuoteOperation(AfterDoQuoteEventArgs e) {
        }
    }

    private FormView view;

    private final QuoteService service = new QuoteService();

    @BeforeEach
    void openTheOrder() {
        // Reset first, so the registration below is the only QuoteService the operation can reach.
        DispatchServiceHelper.reset();
        DispatchServiceHelper.registerService("mpscmm", "msbd", "QuoteService", service);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sm_salorder");
        view = new FormView(parameter);
        view.getModel().setValue("org", BusinessDataServiceHelper.newDynamicObject("bos_org"));
        view.getModel().getDataEntity().getDynamicObject("org").set("id", 1L);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("billentry");
        for (int i = 0; i < 3; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", i + 1);
            row.set("material", 100L + i);
            // Rows 0 and 2 start at zero and row 1 at 5, which lets a test tell filled rows from
            // preset ones.
            row.set("price", i == 1 ? new BigDecimal("5") : BigDecimal.ZERO);
            service.prices.put(100L + i, new BigDecimal("10").add(BigDecimal.valueOf(i)));
        }
        view.addControl(new EntryGrid("billentry"));
    }

    /**
     * orgSign is the path of the order's org field and plugins is inserted as is into the JSON
     * string, so it must already be escaped; islistener is always N here.
     */
    private QuoteOp op(String orgSign, String plugins) {
        QuoteOp op = new QuoteOp();
        op.initialize(Collections.singletonMap("parameter", Collections.singletonMap("parameter",
                "{\"settingparam\":{\"orgsign\":\"" + orgSign + "\",\"plugins\":\"" + plugins + "\",\"islistener\":\"N\"}}")));
        op.setView(view);
        return op;
    }

    private BigDecimal price(int row) {
        return view.getModel().getEntryEntity("billentry").get(row).getBigDecimal("price");
    }

    @Test
    void theRowsWithoutAPriceGetThePriceOfTheirMaterial() {
        // Rows 0 and 2 get 10 and 12. Row 1 keeps its 5 although the service would quote 11, so
        // rows that already have a price are not overwritten.
        op("sm_salorder.org", "").invoke();

        assertEquals(new BigDecimal("10"), price(0));
        assertEquals(new BigDecimal("5"), price(1));
        assertEquals(new BigDecimal("12"), price(2));
    }

    @Test
    void withoutAQuoteOrgOrWhenAPluginCancelsNoPriceIsTaken() {
        // An empty org path is refused before the service is called.
        assertEquals("取价失败：获取价格操作未配置【取价组织】字段。",
                assertThrows(KDBizException.class, () -> op("", "").invoke()).getMessage());
        // a.b.org has three levels; at most two are allowed.
        assertEquals("取价失败：取价组织层级不能大于2。",
                assertThrows(KDBizException.class, () -> op("a.b.org", "").invoke()).getMessage());
        // The escaped quotes make the plugins value a JSON array string of {ClassName} objects
        // inside the settings JSON.
        String plugins = "[{\\\"ClassName\\\":\\\"" + StopQuote.class.getName() + "\\\"}]";
        assertEquals("取价失败：价格未审核",
                assertThrows(KDBizException.class, () -> op("sm_salorder.org", plugins).invoke()).getMessage());
        // The cancelled quote leaves row 0 at zero.
        assertEquals(BigDecimal.ZERO, price(0));
        // With the org cleared, the org path is valid but points to no org, which gives a
        // different message.
        view.getModel().setValue("org", null);
        assertEquals("取价失败：未选择取价组织。",
                assertThrows(KDBizException.class, () -> op("sm_salorder.org", "").invoke()).getMessage());
    }
}
