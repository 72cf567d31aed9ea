/*
 * Default handler whose two callbacks have empty bodies, so prices pass through unaltered.
 */
package kd.bos.ext.scmc.operation.quote.plugin.impl;

import kd.bos.ext.scmc.operation.quote.events.AfterDoQuoteEventArgs;
import kd.bos.ext.scmc.operation.quote.events.BeforeDoQuoteEventArgs;
import kd.bos.ext.scmc.operation.quote.plugin.IQuoteDataHadler;

/**
 * 默认取价插件：未配置插件类名时使用，取价结果原样写入单据
 */
public class QuoteDataHadler implements IQuoteDataHadler {

    /**
     * Leaves cancel false and the price map untouched.
     */
    @Override
    public void beforeDoQuoteOperation(BeforeDoQuoteEventArgs e) {
    }

    /**
     * Performs no post-write processing.
     */
    @Override
    public void afterDoQuoteOperation(AfterDoQuoteEventArgs e) {
    }
}
