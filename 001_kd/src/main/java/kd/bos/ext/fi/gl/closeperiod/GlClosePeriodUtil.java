/*
 * Runs one general-ledger close check for the organization, sub-business and period in a
 * CheckContext. It builds filters, loads the check item's entity and tests each record with
 * passes. It then turns the outcome into a CheckResult. On failure, fail attaches the entity and a
 * serialized id filter so that the failing records can be opened.
 */
package kd.bos.ext.fi.gl.closeperiod;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 总账结账检查：按组织、账簿类型（检查上下文的子业务）和期间检查总账账簿与凭证
 */
public class GlClosePeriodUtil {

    public static CheckResult invokeGLClosePeriodCheckService(GLClosePeriodCheckItem checkItem, CheckContext context) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", context.getOrgId()));
        // The start-period check reads account books, which use a different book type field name
        // and have no period filter; every other item reads the vouchers of one period.
        boolean isBook = GLClosePeriodCheckItem.EXISTS_STARTPERIOD == checkItem;
        if (StringUtils.isNotEmpty(context.getSubBizAppId())) {
            // The sub-business id holds the book type id as text; a non-numeric value throws
            // NumberFormatException.
            filters.add(new QFilter(isBook ? "bookstype" : "booktype", "=", Long.parseLong(context.getSubBizAppId())));
        }
        if (isBook) {
            // Books are limited to those whose enable field is "1", so excluded books never cause
            // a failure.
            filters.add(new QFilter("enable", "=", "1"));
        } else {
            filters.add(new QFilter("period", "=", context.getPeriodId()));
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(checkItem.getEntityNumber(),
                "id,number,billno,startperiod,ispost,isamortized,entries", filters.toArray(new QFilter[0]));
        // For books, finding none is itself a failure with no records to view; for vouchers,
        // finding none means the check passes.
        if (isBook && records.length == 0) {
            return fail(checkItem, ResManager.loadKDString("组织下没有启用的总账账簿。", "GlClosePeriodUtil_0", "bos-ext-fi"),
                    Collections.emptyList());
        }

        List<DynamicObject> failed = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            if (!passes(checkItem, record)) {
                failed.add(record);
            }
        }
        if (failed.isEmpty()) {
            CheckResult result = new CheckResult();
            result.setIsSuccess(true);
            result.setMessages(Collections.singletonList(String.format(
                    ResManager.loadKDString("%s检查通过。", "GlClosePeriodUtil_1", "bos-ext-fi"), checkItem.getItemName())));
            return result;
        }
        // Books are listed by number and vouchers by billno; e.g. failing vouchers V1 and V2 end
        // the message with "V1,V2".
        String names = failed.stream().map(x -> isBook ? x.getString("number") : x.getString("billno"))
                .collect(Collectors.joining(","));
        return fail(checkItem, String.format(ResManager.loadKDString("%1$s检查不通过：%2$s", "GlClosePeriodUtil_2", "bos-ext-fi"),
                checkItem.getItemName(), names), failed);
    }

    private static boolean passes(GLClosePeriodCheckItem checkItem, DynamicObject record) {
        switch (checkItem) {
            case EXISTS_STARTPERIOD:
                // A zero start-period id means no start period is set.
                return record.getLong("startperiod") != 0L;
            case VOUCHERPOST:
                return record.getBoolean("ispost");
            case VOUCHERAMORT_STATUS:
                return record.getBoolean("isamortized");
            // Reached only by VOUCHER_CONSISTENT: a voucher passes when the local debit and credit
            // totals of its entries are equal.
            default:
                BigDecimal debit = BigDecimal.ZERO;
                BigDecimal credit = BigDecimal.ZERO;
                for (DynamicObject entry : record.getDynamicObjectCollection("entries")) {
                    debit = debit.add(entry.getBigDecimal("debitlocal"));
                    credit = credit.add(entry.getBigDecimal("creditlocal"));
                }
                // compareTo ignores scale, so totals of 100.00 and 100 count as balanced, whereas
                // equals would reject them.
                return debit.compareTo(credit) == 0;
        }
    }

    private static CheckResult fail(GLClosePeriodCheckItem checkItem, String message, List<DynamicObject> failed) {
        CheckResult result = new CheckResult();
        result.setIsSuccess(false);
        result.setMessages(Collections.singletonList(message));
        // With an empty list, as when no books are found, the result carries only the message,
        // with no view form or filter.
        if (!failed.isEmpty()) {
            result.setOnlineViewId(checkItem.getEntityNumber());
            // The primary keys go into one IN filter, serialized so the result stores a plain
            // string.
            result.setOnlineQueryParams(new QFilter("id", "in",
                    failed.stream().map(DynamicObject::getPkValue).collect(Collectors.toList())).toSerializedString());
        }
        return result;
    }
}
