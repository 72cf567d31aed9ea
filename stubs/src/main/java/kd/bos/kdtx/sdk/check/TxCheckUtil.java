// Stand-in for the Kingdee platform's TxCheckUtil: which business ids are still in a distributed transaction
// of a business type (an EC session begun and not yet committed or rolled back).
package kd.bos.kdtx.sdk.check;

import java.util.List;

import kd.bos.kdtx.sdk.session.ec.ECSession;

public class TxCheckUtil {

    public static List<String> loadUnfinishedTx(String businessType, List<String> businessIds) {
        return ECSession.getUnfinishedBusinessInfo(businessType, businessIds);
    }
}
