package kd.bos.ext.fi.evp.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.evp.model.PullevpDataParam;

public interface IBizevpDataService {

    /**
     * 根据单据或凭证id获取json数据
     * 
     * @param pullevpDataParam
     *            获取evp的数据参数
     * @return Map<Long, List<JSONObject>>
     */
    public Map<Long, List<JSONObject>> getEvpJsonList(PullevpDataParam pullevpDataParam);

    /**
     * 根据已结束会计期间获取BKRS单据id
     * 
     * @param orgid
     * @return bkrs的id
     */
    public List<Long> getBkrsids(Long orgid, Date beginDate, Date endDate);
}
