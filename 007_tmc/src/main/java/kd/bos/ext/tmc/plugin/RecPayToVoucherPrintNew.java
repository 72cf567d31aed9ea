/*
 * A print plugin that fills the "EleReceipt" data source with receipt images for the voucher being
 * printed. It reads the voucher id from the main data row and checks that the voucher's source
 * bill type has a number. It then asks bei for the image paths linked to that voucher and adds one
 * row per path. Each row holds an ImageField under the data source's first query field.
 */
package kd.bos.ext.tmc.plugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description 收付联查凭证打印
 */

public class RecPayToVoucherPrintNew extends AbstractPrintPlugin {

    private final static Log logger = LogFactory.getLog(RecPayToVoucherPrintNew.class);
    private final static String VOUCHER = "gl_voucher";


    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        DataRowSet mainDataRow = dataSource.getMainDataRow();
        // The id is read for every data source, before the name check, and is cast to Long.
        Long voucherPk = (Long) mainDataRow.getField("id").getValue();
        if ("EleReceipt".equals(dataSource.getDsName())) {
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(VOUCHER, "id, sourcebilltype, sourcebill", new QFilter[]{new QFilter("id", "=", voucherPk)});
            DynamicObject sourceBillType = voucher.getDynamicObject("sourcebilltype");
            String voucherSource = sourceBillType == null ? null : sourceBillType.getString("number");
            // A voucher whose source bill type is missing or has an empty number gets no image
            // rows, only an error log.
            if (voucherSource == null || voucherSource.isEmpty()) {
                logger.error("凭证" + voucherPk + "源单类型为空。");
                return;
            }
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            List<String> queryField = dataSource.getQueryField();
            // With no query fields nothing is fetched. Only the first field name is used to hold
            // the images.
            if (!queryField.isEmpty()) {
                String pngField = queryField.get(0);
                List<String> resultUrlList = (List<String>) DispatchServiceHelper.invokeBizService("tmc", "bei",
                        "viewreceipt", "voucherPrintViewReceipts", new Object[]{new HashSet<>(Collections.singletonList(voucherPk))});
                String errMessage = ResManager.loadKDString("当前凭证关联的单据没有对应电子回单。", "RecPayToVoucherPrintNew_0", "bos-ext-tmc", new Object[0]);
                // An empty or null result is only logged as a warning; the printout simply has no
                // image rows.
                if (resultUrlList == null || resultUrlList.isEmpty()) {
                    logger.warn(errMessage);
                    return;
                }
                // Each path becomes its own row. For example, two paths give two rows, each with
                // one image cell.
                for (String currentPath : resultUrlList) {
                    DataRowSet rowSet = new DataRowSet();
                    rowSet.put(pngField, new ImageField(currentPath));
                    customDataRows.add(rowSet);
                }
            }

        }
    }

}
