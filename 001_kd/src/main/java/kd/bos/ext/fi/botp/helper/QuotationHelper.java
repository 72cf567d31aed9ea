/*
 * Looks up an exchange rate with its quotation method and converts amounts with it.
 * getExchangeRateMap produces the quotation and rate pair that callToCurrency consumes.
 */
package kd.bos.ext.fi.botp.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 汇率报价帮助类：报价方式 "0" 直接标价（乘以汇率），"1" 间接标价（除以汇率）
 */
public class QuotationHelper {

    /**
     * 汇率表中原币到目标币的报价方式与汇率；汇率表没有时为直接标价、汇率0
     */
    public Tuple<String, BigDecimal> getExchangeRateMap(Long exratetableId, Long srcCurrencyId, Long destCurrencyId, Date exrateDate) {
        // The service takes its arguments in a different order from this method: source,
        // destination, table, date.
        Map<String, Object> rateMap = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId, destCurrencyId, exratetableId, exrateDate);
        if (rateMap == null) {
            return new Tuple<>("0", BigDecimal.ZERO);
        }
        // A quoteType of true gives "1" (indirect); false or a missing key gives "0" (direct).
        String quotation = Boolean.TRUE.equals(rateMap.get("quoteType")) ? "1" : "0";
        BigDecimal rate = (BigDecimal) rateMap.get("exchangeRate");
        return new Tuple<>(quotation, rate == null ? BigDecimal.ZERO : rate);
    }

    /**
     * 按汇率与报价方式折算金额，保留精度位小数；间接标价汇率为0时折算为0
     */
    public static BigDecimal callToCurrency(BigDecimal amount, BigDecimal exchangeRate, String quotation, int precision) {
        // A missing amount or rate converts to zero rather than failing.
        if (amount == null || exchangeRate == null) {
            return BigDecimal.ZERO;
        }
        if ("1".equals(quotation)) {
            // Example: 100 at rate 8 with precision 2 gives 12.50; a zero rate returns 0 instead
            // of dividing by zero.
            return exchangeRate.signum() == 0 ? BigDecimal.ZERO : amount.divide(exchangeRate, precision, RoundingMode.HALF_UP);
        }
        // Example: 100 at rate 6.5 with precision 2 gives 650.00; any quotation other than "1",
        // including null, is treated as direct.
        return amount.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
    }
}
