/*
 * Request for the bookkeeping-date change service, carrying one VoucherOperation plus either map
 * or list. Nothing here checks that the filled collection agrees with the operation, so callers
 * must fill the one that matches it.
 */
package kd.bos.ext.fi.ai;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 记账日期变更服务参数：转入下月时为单据ID -> 变更记录，取消时为要删除的记录ID
 */
public class BookdateRecondsParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Decides whether map or list is the collection to read.
     */
    private VoucherOperation operation;

    private Map<Long, BookdateReconds> map;

    private List<Long> list;

    public VoucherOperation getOperation() {
        return operation;
    }

    public void setOperation(VoucherOperation operation) {
        this.operation = operation;
    }

    public Map<Long, BookdateReconds> getMap() {
        return map;
    }

    public void setMap(Map<Long, BookdateReconds> map) {
        this.map = map;
    }

    public List<Long> getList() {
        return list;
    }

    public void setList(List<Long> list) {
        this.list = list;
    }
}
