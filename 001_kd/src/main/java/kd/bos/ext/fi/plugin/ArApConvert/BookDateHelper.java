/*
 * Fills a missing book date on each bill from its business date; bills that already have a book
 * date keep it, and a null business date leaves the book date null.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 财务日期(记账日期)帮助类
 */
public class BookDateHelper {

    /**
     * 自动生成财务日期：未填写记账日期的单据取业务日期
     *
     * @param bills 应收或应付单据
     * @param isAr  是否应收
     */
    public static void setBookDate(DynamicObject[] bills, boolean isAr) {
        for (DynamicObject bill : bills) {
            if (bill.getDate("bookdate") == null) {
                Date bizDate = bill.getDate("bizdate");
                bill.set("bookdate", bizDate);
            }
        }
    }
}
