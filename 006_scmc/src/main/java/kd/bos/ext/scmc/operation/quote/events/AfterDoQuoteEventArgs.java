/*
 * Mutable argument object passed to afterDoQuoteOperation, carrying the form view, the selected
 * row indexes and a listener flag. Each field stays at its default (null, null, false) until its
 * setter is called.
 */
package kd.bos.ext.scmc.operation.quote.events;

import kd.bos.form.IFormView;

/**
 * 取价结果写入单据后
 */
public class AfterDoQuoteEventArgs {

    private IFormView view;

    private int[] selectRows;

    private boolean islistener;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(int[] selectRows) {
        this.selectRows = selectRows;
    }

    public boolean isIslistener() {
        return islistener;
    }

    public void setIslistener(boolean islistener) {
        this.islistener = islistener;
    }
}
