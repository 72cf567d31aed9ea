// Stand-in for the Kingdee platform's DTS full-text Mapper: what the data-sync host calls on a mapper it is configured with.
package kd.bos.dts.impl.fulltext;

import java.util.List;
import java.util.Map;

import kd.bos.dts.RowInfo;
import kd.bos.dts.multientity.MultiEntity;

public interface Mapper {

    Map<?, ?> convert2Es(String entityNumber, RowInfo rowInfo);

    String getESDataType();

    String getFieldStoredName(String multiEntityNumber, String entityNumber);

    List<RowInfo> preHandle(List<RowInfo> list);

    String getKeyId(RowInfo rowInfo);

    String getIndexName(String entityNumber);

    void setRegion(String region);

    MultiEntity getMultiEntity();

    void endInit(String opType, String entityNumber);
}
