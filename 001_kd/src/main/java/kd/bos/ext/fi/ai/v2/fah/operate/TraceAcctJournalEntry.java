/*
 * Traces bills to the subledger entries built from them. It gathers the Long primary keys selected
 * in a list view, or held by the open bill, and asks DapVoucherUtil.getBuildVch for the subledger
 * ids built from those keys. beforeInvokeOperation stops an unsaved bill before invokeOperation
 * runs. For the ai_event entity the keys are first grouped by bill type and looked up one group at
 * a time. A single subledger id opens that fah_subledger bill read-only after a permission check
 * against its org; several ids open the fah_subledger list limited to those ids.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 追溯分录单据
 */
public class TraceAcctJournalEntry extends FormOperate {

    /**
     * The parent's veto is honoured first. On a bill view, a null key becomes "", and a blank or
     * "0" key counts as an unsaved bill, so a tip is shown and the operation stops. List views
     * always pass this check.
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }

        if (getView() instanceof IBillView) {
            IBillModel billModel = (IBillModel) getView().getModel();
            String pkValue = (billModel.getPKValue() == null) ? "" : billModel.getPKValue().toString();

            if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
                getView().showTipNotification(ResManager.loadKDString("请先保存单据并生成子分类账！", "", "bos-ext-fi"));
                return false;
            }
        }
        return true;
    }

    @Override
    protected OperationResult invokeOperation() {
        Set<Object> billIds = this.getSelectedBillIds();
        // The set is empty when no selected row has a Long key, or when the bill's key is not a
        // Long. The tip is shown and nothing is opened.
        if(billIds.size()==0){
            getView().showTipNotification(ResManager.loadKDString("请选择需要联查的数据", "", "bos-ext-fi"));
            return null;
        }

        // The capacity is only a sizing hint. The else branch replaces this set with the helper's
        // result.
        Set<Long> voucherids = new HashSet<>(billIds.size());

        // Ids from ai_event can belong to different source bill types, so each type is looked up
        // separately and the results are merged. For example, ids 1 and 2 of type A and id 3 of
        // type B cause two getBuildVch calls, and their id sets are unioned.
        if ("ai_event".equals(this.getEntityId())) {
            // 跨单据联查时按单据类型分组
            final Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(
                    billIds.stream().map(id -> (Long)id).collect(Collectors.toList()));
            for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
                final String billType = billTypeGroup.getKey();
                final List<Long> subIds = billTypeGroup.getValue();

                // The identity map only copies the group's list before it is passed on.
                final Set<Long> subVoucherIds = DapVoucherUtil.getBuildVch(subIds.stream()
                        .map(id -> id).collect(Collectors.toList()), billType);
                voucherids.addAll(subVoucherIds);
            }
        } else {
            // The helper's result may be null, which is why the check below tests for null as well
            // as for empty.
            voucherids = DapVoucherUtil.getBuildVch(billIds, this.getEntityId());
        }

        if (voucherids == null || voucherids.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("单据没有关联的子分类账。", "", "bos-ext-fi"));
        } else {
            String entity = "fah_subledger";
            if (voucherids.size() == 1) {
                // With exactly one subledger id, that id is the bill opened.
                long billId = voucherids.iterator().next();
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(billId);
                showParameter.setFormId(entity);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                // 查询子分类账的所属组织
                long orgId = 0; // 默认组织id
                // The loop keeps the org of the last row returned. If no row matches, orgId stays
                // 0.
                try (DataSet ds = QueryServiceHelper.queryDataSet("TraceAcctJournalEntry_AcctJournalEntry", entity, "org",
                        new QFilter[]{new QFilter("id", "=", billId)}, null)) {
                    for (Row row : ds) {
                        orgId = row.getLong("org");
                    }
                }

                // The user id comes from the request context as a string. A non-numeric value
                // throws NumberFormatException before the form opens.
                long userId = Long.parseLong(RequestContext.get().getUserId());

                // Checks the current user's right on the subledger form in the org dimension, for
                // the org found above, using fixed permission item ids.
                PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac",
                        entity, "4715a0df000000ac");

                // The bill opens in view mode, and the parameter is marked as already having
                // right.
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setHasRight(true);

                this.getView().showForm(showParameter);
            } else {
                // With several ids, a list page opens with its filter panels hidden, showing only
                // the linked primary keys added below.
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId(entity);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);

                for (Iterator<Long> pkid = voucherids.iterator(); pkid.hasNext(); ) {
                    showParameter.addLinkQueryPkId(pkid.next());
                }
                // org and booktype are passed to the list as empty strings.
                showParameter.getCustomParams().put("org", "");
                showParameter.getCustomParams().put("booktype", "");
                this.getView().showForm(showParameter);
            }
        }
        // Every path returns null, including the tip paths.
        return null;
    }

    /**
     * Nothing is done after the operation.
     */
    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
    }

    /**
     * Only Long keys are collected, and the HashSet drops duplicates. A view that is neither a
     * list nor a bill yields an empty set.
     */
    protected Set<Object> getSelectedBillIds() {
        Set<Object> billIds = new HashSet<>();
        if (this.getView() instanceof IListView) {
            IListView listView = (IListView) this.getView();
            for (ListSelectedRow row : listView.getSelectedRows()) {
                if (row.getPrimaryKeyValue() instanceof Long) {
                    Long billId = (Long) row.getPrimaryKeyValue();
                    billIds.add(billId);
                }
            }
        } else if (this.getView() instanceof IBillView) {
            IBillView billView = (IBillView) this.getView();
            IBillModel billModel = (IBillModel) billView.getModel();
            if (billModel.getPKValue() instanceof Long) {
                Long billId = ((Long) billModel.getPKValue());
                billIds.add(billId);
            }
        }
        return billIds;
    }
}
