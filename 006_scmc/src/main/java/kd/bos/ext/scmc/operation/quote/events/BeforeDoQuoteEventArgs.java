/*
 * Argument object passed to beforeDoQuoteOperation. The price map is fixed at construction, while
 * the model, selected rows and cancel message are set afterwards through setters.
 */
package kd.bos.ext.scmc.operation.quote.events;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 取价结果写入单据前：插件可调整取价结果或取消（cancel）
 */
public class BeforeDoQuoteEventArgs {

    /**
     * Public and starting false, so a handler reads and writes it directly rather than through an
     * accessor.
     */
    public boolean cancel;

    private String cancelMessage;

    /**
     * The reference is set only by the constructor. The getter returns this same map instance, so
     * handlers can still change its entries, which are keyed by Long.
     */
    private final Map<Long, Map<String, Object>> priceMapObj;

    private IDataModel model;

    private int[] selectRows;

    public BeforeDoQuoteEventArgs(Map<Long, Map<String, Object>> priceMapObj) {
        this.priceMapObj = priceMapObj;
    }

    public Map<Long, Map<String, Object>> getPriceMapObj() {
        return priceMapObj;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(int[] selectRows) {
        this.selectRows = selectRows;
    }
}
