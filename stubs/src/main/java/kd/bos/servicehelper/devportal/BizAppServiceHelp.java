// Stand-in for the Kingdee platform's BizAppServiceHelp: the business apps, read from the apps the host stores
// (bos_devportal_bizapp: id, number).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter("number", "=", appNumber).toArray());
        return app == null ? null : app.getString("id");
    }
}
