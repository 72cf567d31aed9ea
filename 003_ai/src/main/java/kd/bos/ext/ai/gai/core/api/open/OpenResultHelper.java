/*
 * Converts an APILLMData into the plain maps that the open API returns, in three shapes: a
 * streaming chunk, the final streaming chunk (which also carries isEnd) and a blocking response. A
 * blocking response nests the model output under "data" and adds the request id and a boolean
 * status. Success is judged each time by comparing errCode with the OK code, ignoring case.
 */
package kd.bos.ext.ai.gai.core.api.open;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.ai.gai.core.api.APIResultHelper;
import kd.bos.ext.ai.gai.core.code.GaiErrorCode;
import kd.bos.ext.ai.gai.vo.APILLMData;

/**
 * 开放API服务的返回结果帮助类
 */
public class OpenResultHelper extends APIResultHelper {

    /** 仅应用在流式返回场景中 */
    public static Map<String, Object> buildStream(APILLMData llmData) {
        Map<String, Object> resp = new HashMap<>(3);

        // equalsIgnoreCase returns false for null, so a missing errCode counts as an error and
        // causes errMsg to be included.
        boolean error = !GaiErrorCode.OK.getCode().equalsIgnoreCase(llmData.getErrCode());

        resp.put("llmValue", llmData.getLlmValue());
        resp.put("referenceInfos", llmData.getReferenceInfos());
        resp.put("errCode", llmData.getErrCode());

        if (error) {
            resp.put("errMsg", llmData.getErrMsg());
        }

        return resp;
    }

    /** 仅应用在流式返回最后一条消息中 */
    public static Map<String, Object> buildStreamEnd(APILLMData llmData) {
        Map<String, Object> resp = new HashMap<>(3);

        boolean error = !GaiErrorCode.OK.getCode().equalsIgnoreCase(llmData.getErrCode());

        resp.put("llmValue", llmData.getLlmValue());
        resp.put("referenceInfos", llmData.getReferenceInfos());
        resp.put("errCode", llmData.getErrCode());
        // The isEnd flag appears only in this final message shape.
        resp.put("isEnd", llmData.isEnd());

        if (error) {
            resp.put("errMsg", llmData.getErrMsg());
        }

        return resp;
    }

    /** 仅应用在阻塞返回场景中 */
    public static Map<String, Object> buildBlocking(String requestId, APILLMData llmData) {
        Map<String, Object> resp = new HashMap<>(6);

        // Only the model text and reference info go inside data; the error fields sit at the top
        // level.
        Map<String, Object> data = new HashMap<>(2);

        data.put("llmValue", llmData.getLlmValue());
        data.put("referenceInfos", llmData.getReferenceInfos());

        resp.put("requestId", requestId);
        resp.put("errCode", llmData.getErrCode());
        // Unlike the streaming shapes, errMsg is always present here, even on success.
        resp.put("errMsg", llmData.getErrMsg());
        resp.put("data", data);
        resp.put("status", GaiErrorCode.OK.getCode().equalsIgnoreCase(llmData.getErrCode()));

        return resp;
    }
}
