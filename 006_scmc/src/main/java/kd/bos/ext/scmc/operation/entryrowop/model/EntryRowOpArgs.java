/*
 * Mutable bean that a split-row operation fills and hands to plugins: the form view, the entry
 * key, the source row index and the indexes of the new rows. Fields stay null or 0 until they are
 * set.
 */
package kd.bos.ext.scmc.operation.entryrowop.model;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * 拆分行完成后交给插件的参数：单据视图、分录标识、源行及新行的行号
 */
public class EntryRowOpArgs {

    private IFormView view;

    private String entryKey;

    private int srcRowIndex;

    private List<Integer> newRowIndex;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public int getSrcRowIndex() {
        return srcRowIndex;
    }

    public void setSrcRowIndex(int srcRowIndex) {
        this.srcRowIndex = srcRowIndex;
    }

    public List<Integer> getNewRowIndex() {
        return newRowIndex;
    }

    /**
     * Keeps the caller's list reference, not a copy.
     */
    public void setNewRowIndex(List<Integer> newRowIndex) {
        this.newRowIndex = newRowIndex;
    }
}
