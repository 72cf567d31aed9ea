/*
 * Builds error responses for API services as a map holding requestId, the code's errCode and
 * errMsg, null data and status false.
 */
package kd.bos.ext.ai.gai.core.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;

/**
 * API服务的返回结果帮助类
 */
public class APIResultHelper {

    /** 错误返回 */
    public static Map<String, Object> buildErr(String requestId, ErrorCode errorCode) {
        Map<String, Object> resp = new HashMap<>(5);

        resp.put("requestId", requestId);
        resp.put("errCode", errorCode.getCode());
        resp.put("errMsg", errorCode.getMessage());
        resp.put("data", null);
        resp.put("status", false);

        return resp;
    }
}
