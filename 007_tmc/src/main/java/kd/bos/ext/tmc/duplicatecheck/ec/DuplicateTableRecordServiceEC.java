/*
 * Records a table name in T_CAS_DUPLICATECHECKTABLE as an execution step of a
 * distributed-transaction service. doExecute reads the name from the CommonParam under
 * DuplicateCommon.TABLE_RECORD and inserts one row with a new id, the current user and the current
 * time. Any failure is logged and rethrown as a system-error KDException.
 */
package kd.bos.ext.tmc.duplicatecheck.ec;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.tmc.duplicatecheck.common.DuplicateCommon;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;

public class DuplicateTableRecordServiceEC extends BaseECService {

    private static final Log log = LogFactory.getLog(DuplicateTableRecordServiceEC.class);

    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {

        log.info(DuplicateCommon.LOGTIP + "DuplicateTableRecordEC.begin：");

        try {

            // A param that is not a CommonParam fails here and is rewrapped by the catch below.
            CommonParam paramMap = (CommonParam)param;

            //记录表
            String tableName = (String) paramMap.get(DuplicateCommon.TABLE_RECORD);

            recordTable(tableName);

            // Returns null, so nothing is handed on as this step's result.
            return null;

        } catch (Exception ex) {
            log.error(DuplicateCommon.LOGTIP + ex);
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }


    private static void recordTable(String tableName){

        // The generated id and user id are formatted into the SQL text, while the table name and
        // timestamp are bound as parameters.
        String sql = String.format(" insert into T_CAS_DUPLICATECHECKTABLE " +
                        " (FID,FTABLE,FCREATER,FCREATDATE ) values " +
                        " (%1$s,?,%2$s,?) ",
                DBServiceHelper.genGlobalLongId(),
                RequestContext.get().getUserId());

        DB.execute(DuplicateCommon.DBROUTE_CAS,sql,new Object[]{tableName, new Timestamp(System.currentTimeMillis())});

    }
}
