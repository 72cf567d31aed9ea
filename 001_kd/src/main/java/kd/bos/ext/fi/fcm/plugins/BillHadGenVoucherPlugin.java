/*
 * Runs a close-period check that passes only when every qualifying business bill is named as the
 * source bill of some gl_voucher row. execute reads the "bizobj" plugin parameter and loads the
 * checking-bill configuration it points to, which gives the bill entity, its period and
 * organization fields, and a display name. It then queries the ids of bills at status "C" or
 * above, and after that the gl_voucher rows whose sourcebill is among those ids. Bills with no
 * voucher produce a failed result that links to them. Otherwise the result is a success. The
 * private helpers build the localized messages.
 */
package kd.bos.ext.fi.fcm.plugins;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 单据生成凭证
 * </p>
 */
public class BillHadGenVoucherPlugin implements IClosePeriodCheckPlugin {

    /**
     * <p>
     * 参数 "bizobj" 为关账检查单据配置（fcm_checkingbill）的主键
     * </p>
     *
     * @param context 检查执行上下文
     * @return 检查结果
     * @throws Throwable 任意异常
     */
    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        // 获取动态参数
        Map<String, Object> pluginDefineParams = context.getPluginDefineParams();
        // A missing parameter throws instead of returning a failed result, because without it the
        // bill configuration cannot be loaded.
        Object bizObjectId = pluginDefineParams.get("bizobj");
        if (Objects.isNull(bizObjectId)) {
            // 未设置参数
            throw new KDBizException(buildNoParamSettingMsg());
        }

        // 获取业务实体名
        DynamicObject checkingBillObj = BusinessDataServiceHelper.loadSingle(bizObjectId, "fcm_checkingbill");
        // These configured field names feed buildFiltersForStandardCheckitem, which builds the
        // period and organization filters for this bill entity.
        String sourceBillEntityName = checkingBillObj.getString("checkingbill.number");
        String periodPropName = checkingBillObj.getString("periodpropvalue");
        String orgPropName = checkingBillObj.getString("orgpropvalue");
        ILocaleString billTypeName = checkingBillObj.getLocaleString("checkingbill.name");
        // 查询所有业务单据
        List<QFilter> billFilters = ClosePeriodCheckExecutor.buildFiltersForStandardCheckitem(
                context,
                sourceBillEntityName,
                periodPropName,
                orgPropName
        );
        // This is a string comparison, so only status codes that sort at or after "C" are kept;
        // bills with "A" or "B" are never checked.
        billFilters.add(new QFilter("billstatus", ">=", "C"));
        try (DataSet billIdDs = QueryServiceHelper.queryDataSet(
                BillHadGenVoucherPlugin.class.getName(),
                sourceBillEntityName,
                "id",
                billFilters.toArray(new QFilter[0]),
                null
                )) {
            // 如果没有业务单据
            Set<Long> billIds = new HashSet<>(8);
            // The loop reads a copy, so billIdDs itself is not iterated, and duplicate ids
            // collapse into one entry of the set.
            billIdDs.copy().forEach(x -> billIds.add(x.getLong("id")));
            // When no bills match, there is nothing to verify, so the check passes with a "none"
            // message.
            if (billIds.isEmpty()) {
                CheckResult sucResult = new CheckResult();
                sucResult.setMessages(Collections.singletonList(buildNoBillMsg(billTypeName.getLocaleValue())));
                sucResult.setIsSuccess(true);
                return sucResult;
            }

            // 查询是否存在生成凭证单据
            try (DataSet hadVoucherBillIdsDs = QueryServiceHelper.queryDataSet(
                    this.getClass().getName(),
                    "gl_voucher",
                    "sourcebill",
                    new QFilter("sourcebill", "in", billIds).toArray(),
                    null
            )) {
                // The set's starting capacity comes from counting sourcebill on a copy, which
                // leaves the original dataset free for the forEach that follows.
                Set<Long> hadVoucherBillIds = new HashSet<>(hadVoucherBillIdsDs.copy().count("sourcebill", true));
                hadVoucherBillIdsDs.forEach(x -> hadVoucherBillIds.add(x.getLong("sourcebill")));
                // 取未生成凭证单据
                billIds.removeAll(hadVoucherBillIds);
                // After removeAll, billIds holds only bills that no voucher references. For
                // example, bills {1,2,3} with vouchers for {1,3} leave {2}, and the message
                // reports 1 bill.
                if (!billIds.isEmpty()) {
                    CheckResult failResult = new CheckResult();
                    // The failed result names the bill entity and carries a serialized id-in
                    // filter, so the bills lacking vouchers can be opened as a list.
                    failResult.setOnlineViewId(sourceBillEntityName);
                    QFilter idFilter = new QFilter("id", "in", billIds);
                    failResult.setOnlineQueryParams(idFilter.toSerializedString());
                    failResult.setMessages(Collections.singletonList(buildBillNotGenerateVoucherMsg(billIds.size())));
                    failResult.setIsSuccess(false);
                    return failResult;
                }
            }

            // 如果所有单据均已生成凭证，则通过
            CheckResult sucResult = new CheckResult();
            sucResult.setMessages(Collections.singletonList(buildBillHadGenerateVoucherMsg(billTypeName.getLocaleValue())));
            sucResult.setIsSuccess(true);
            return sucResult;
        }
    }

    /**
     * The formatted text is the default wording for resource key _16, and billType is also passed
     * as a format argument.
     */
    private static String buildBillHadGenerateVoucherMsg(String billType) {
        return ResManager.loadKDString(
                String.format("所有%s单据已经生成凭证。", billType),
                "ClosePeriodCheckExecutorOp_16",
                "bos-ext-fi",
                billType);
    }

    private static String buildNoBillMsg(String billType) {
        return ResManager.loadKDString(
                String.format("无%s。", billType),
                "ClosePeriodCheckExecutorOp_19",
                "bos-ext-fi",
                billType);
    }

    private static String buildNoParamSettingMsg() {
        return ResManager.loadKDString(
                "执行异常：未获取到指定参数。",
                "ClosePeriodCheckExecutorOp_18",
                "bos-ext-fi");
    }

    /**
     * The count of bills without vouchers is both embedded in the default text and passed as the
     * argument for resource key _17.
     */
    private static String buildBillNotGenerateVoucherMsg(int count) {
        return ResManager.loadKDString(
                String.format("存在%s张未生成凭证的单据。", count),
                "ClosePeriodCheckExecutorOp_17",
                "bos-ext-fi",
                count);
    }
}
