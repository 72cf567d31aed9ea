/*
 * Shared constants plus amount reading for the duplicate-push check: getAmount reads a BigDecimal
 * field from a bill entry, but routes the e_encryptamount field through decryption, which accepts
 * either the Encrypters format or plain Base64 of the number text.
 */
package kd.bos.ext.tmc.duplicatecheck.common;

import java.math.BigDecimal;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;

/**
 * @description: 公用项目
 */
public class DuplicateCommon {

    public static final int INITSIZE = 16;

    public static final String LOGTIP = "duplicatePushCheck:";

    public static final String TABLE_RECORD = "tablename";

    public static final String HEAD = "head";

    public static final DBRoute DBROUTE_CAS = new DBRoute("cas");

    /**
     * 获取分录明细上单据金额
     */
    public static BigDecimal getAmount(DynamicObject entry, String field) {
        // Matched case-insensitively; every other field is read directly with getBigDecimal.
        if ("e_encryptamount".equalsIgnoreCase(field)) {
            return decodeAmount(entry);
        }
        return entry.getBigDecimal(field);
    }

    /**
     * 新解密
     */
    private static BigDecimal decodeAmount(DynamicObject bill) {

        String encryptAmount = bill.getString("e_encryptamount");

        // Null or whitespace-only text is read as zero rather than failing.
        if (encryptAmount == null || encryptAmount.trim().isEmpty()) {

            return BigDecimal.ZERO;
        }

        String decode = "";



        // Values the Encrypters check recognises must decode to numeric text, or the BigDecimal
        // constructor throws NumberFormatException.
        if (Encrypters.isEncrypted(encryptAmount)) {

            decode = Encrypters.decode(encryptAmount);

            return new BigDecimal(decode);
        }

        //支持老数据
        return decodeAmountOld(encryptAmount);
    }

    /**
     * 老解密
     */
    private static BigDecimal decodeAmountOld(String encryptAmount) {
        if (encryptAmount == null || encryptAmount.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Bytes become text in the platform default charset, and invalid Base64 throws
        // IllegalArgumentException.
        byte[] decode = Base64.getDecoder().decode(encryptAmount);
        return new BigDecimal(new String(decode));
    }
}
