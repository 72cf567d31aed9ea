/*
 * Reads one user's saved column layout for an entry of a form and turns each stored record into a
 * GridConfigurationRow.
 */
package kd.bos.ext.scmc.wirteoff.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户的分录列表配置（msmod_gridconfig）：按表单、分录、用户保存的列顺序、列名、宽度和对齐方式
 */
public class MsmodGridConfigDAO {

    private static final String GRID_CONFIG = "msmod_gridconfig";

    /**
     * All three of formid, entryid and userid must match. Records are ordered by seq, so the list
     * follows the saved column order, and no match gives an empty list. Each row passes fieldname
     * as the caption, then width, textalign and fieldkey, in that constructor order.
     */
    public static List<GridConfigurationRow> getGridConfig(String formId, String entryId, long userId) {
        QFilter filter = new QFilter("formid", "=", formId).and("entryid", "=", entryId).and("userid", "=", userId);
        List<GridConfigurationRow> rows = new ArrayList<>(16);
        for (DynamicObject config : QueryServiceHelper.query(GRID_CONFIG, "fieldkey,fieldname,width,textalign",
                filter.toArray(), "seq")) {
            rows.add(new GridConfigurationRow(new LocaleString(config.getString("fieldname")), config.getInt("width"),
                    config.getString("textalign"), config.getString("fieldkey")));
        }
        return rows;
    }
}
