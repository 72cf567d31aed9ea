/*
 * Contract for quote handlers. One callback receives the price results before they are written to
 * the bill and the other after, each with its own argument object.
 */
package kd.bos.ext.scmc.operation.quote.plugin;

import kd.bos.ext.scmc.operation.quote.events.AfterDoQuoteEventArgs;
import kd.bos.ext.scmc.operation.quote.events.BeforeDoQuoteEventArgs;

/**
 * 取价插件：取价结果写入单据前后的事件
 */
public interface IQuoteDataHadler {

    void beforeDoQuoteOperation(BeforeDoQuoteEventArgs e);

    void afterDoQuoteOperation(AfterDoQuoteEventArgs e);
}
