// Stand-in for the Kingdee platform's ConvertDataService: reads the BOTP metadata, here the table definitions.
package kd.bos.botp;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertDataService {

    public TableDefine loadTableDefine(Long tableId) {
        return TableDefine.byId(tableId);
    }
}
