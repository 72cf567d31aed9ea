/*
 * Runs a prompt call as a custom OpenAPI endpoint: it parses the JSON request body into a
 * PromptCallVO, starts the work through a remote "ai/gai" service that returns a task id, then
 * polls GaiCache for results under keys built from that task id and a sequence number. Each result
 * found is written as one JSON line, and streaming requests also get event-stream headers. Polling
 * ends when a result is marked as the end, when a non-stream result arrives, or after the time
 * limit. Failures and empty runs are answered with an error result built by OpenResultHelper.
 */
package kd.bos.ext.ai.gai.openapi;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.ai.gai.cache.GaiCache;
import kd.bos.ext.ai.gai.core.api.open.OpenResultHelper;
import kd.bos.ext.ai.gai.core.code.GaiErrorCode;
import kd.bos.ext.ai.gai.vo.APILLMData;
import kd.bos.ext.ai.gai.vo.PromptCallVO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 提示OpenAPI服务
 *
 */
public class GaiPromptServlet implements ICustomApiServlet {

    private static final Log logger = LogFactory.getLog(GaiPromptServlet.class);

    /**
     * Time limit in seconds (5 * 60 = 300), checked against the stopwatch started before polling.
     */
    private static final long TASK_MAX_TIME = 5 * 60;



    @Override
    public String getInputParameter() {
        return null;
    }

    @Override
    public String getOutputParameter() {
        return null;
    }

    @Override
    public void doAction(HttpServletRequest req, HttpServletResponse resp) {
        // Uses the caller's X-Request-Id when present, otherwise a random UUID with its hyphens
        // removed, so one id tags all logs and results of the call.
        String requestId = req.getHeader("X-Request-Id");
        if (StringUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString().replaceAll("-", "");
        }
        // Declared outside the try so the catch block can log the prompt number and the finally
        // block can close the stream.
        String promptNumber = null;
        boolean stream = false;
        boolean noEnd = true;
        OutputStream out = null;
        try (InputStream in = req.getInputStream()) {

            req.setCharacterEncoding(StandardCharsets.UTF_8.name());
            String bodyInfo = new String(IOUtil.getByteArray(in), "UTF-8");
            PromptCallVO callVO = JSON.parseObject(bodyInfo, PromptCallVO.class);
            logger.info(String.format("【GPT提示-OpenApi服务】调用-开始，requestId:%s ，params：%s",requestId ,JSON.toJSONString(callVO)));
            // Headers must be added before getOutputStream is called and before any data is
            // written.
            if(callVO.isStream()){
                // 设置流
                resp.addHeader("Content-Type", "text/event-stream");
                resp.addHeader("Cache-Control", "no-cache");
                // 设置长连接
                resp.addHeader("Connection", " keep-alive");
                // 设置分块
                resp.addHeader("Transfer-Encoding", "chunked");
                // 关闭代理缓冲
                resp.addHeader("X-Accel-Buffering","no");
            }
            out = resp.getOutputStream();
            // 记录提示编码，用于错误返回
            promptNumber = callVO.getPromptNumber();
            stream = callVO.isStream();
            // 异步调用微服务
            String taskId = callMservice(requestId, callVO);
            // 返回给用户
            int seqNo = 1;
            // Stays true until any result is written, and decides whether an error result is sent
            // after the loop.
            boolean dataNoSend = true;
            StopWatch watch = new StopWatch();
            watch.start();
            while (true){
                // openApi 结果保存的缓存
                String apiKey = GaiCache.buildOpenApiKey(taskId, seqNo);
                // Stream results are read under increasing sequence numbers (1, 2, 3, …); a
                // blocking result is read only under sequence 1.
                String llmDataStr = (String) GaiCache.getGaiCache().get(apiKey);
                APILLMData llmData = JSON.parseObject(llmDataStr, APILLMData.class);
                logger.info(String.format("【GPT提示-OpenApi服务】调用写入-开始，requestId：%s ,key:%s, 结果:%s ", requestId, apiKey, JSON.toJSONString(llmData)));
                boolean llmDataIsNull = Objects.isNull(llmData);
                // Waits 300 ms before the next poll when nothing is cached yet.
                if(llmDataIsNull){
                    Thread.sleep(300);
                } else {
                    // The stream mode of the cached data replaces the mode from the request and
                    // controls both the result format and the exit rule below.
                    stream = llmData.isStream();
                    noEnd = !llmData.isEnd();
                    Map<String, Object> resultMap;
                    if(stream){
                        resultMap = OpenResultHelper.buildStream(llmData);
                        // Advances only after a stream chunk is written, so the next poll looks
                        // for the following chunk.
                        seqNo++;
                    }else {
                        resultMap = OpenResultHelper.buildBlocking(requestId, llmData);
                    }
                    writeData(resultMap, out);
                    dataNoSend = false;
                }
                // Stream mode keeps polling through empty reads until the end flag or timeout.
                // Blocking mode exits after the first non-null result. For example, a blocking
                // call with no data polls about every 300 ms until more than 300 s have passed.
                if(stream){
                    if(!noEnd || watch.getTime(TimeUnit.SECONDS)>TASK_MAX_TIME){
                        break;
                    }
                }else {
                    if(!noEnd || !llmDataIsNull||watch.getTime(TimeUnit.SECONDS)>TASK_MAX_TIME){
                        break;
                    }
                }
            }
            watch.stop();
            logger.info(String.format("【GPT提示-OpenApi服务】调用写入-结束，requestId：%s ,耗时：%s s", requestId, watch.getTime(TimeUnit.SECONDS)));
            // A timeout with nothing written still gives the client an ERR_OPEN_API result.
            if(dataNoSend){
                Map<String, Object> resultMap = OpenResultHelper.buildErr(requestId, GaiErrorCode.ERR_OPEN_API);
                writeData(resultMap, out);
            }
        }catch (IOException e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage());
        }catch (Exception e){
            Map<String, Object> resultMap;
            if(e instanceof KDBizException){
                ErrorCode errorCode = ((KDBizException) e).getErrorCode();
                if(Objects.nonNull(errorCode)){
                    resultMap = OpenResultHelper.buildErr(requestId, errorCode);
                }else {
                    resultMap = OpenResultHelper.buildErr(requestId, GaiErrorCode.PROMPT_MS_SYNC_ERROR);
                }
            }else {
                resultMap = OpenResultHelper.buildErr(requestId, GaiErrorCode.PROMPT_MS_SYNC_ERROR);
            }
            try {
                // Fetches the stream again because the failure may have happened before out was
                // assigned.
                out = resp.getOutputStream();
                writeData(resultMap, out);
            } catch (IOException ex) {
                throw new OpenApiException(ex, ApiErrorCode.HTTP_INTERNAL_ERROR, ex.getMessage());
            }
            logger.error(String.format("【GPT提示-openAPI服务】同步调用-异常，requestId:%s,Prompt编码：%s,errMsg：%s", requestId, promptNumber, JSON.toJSONString(resp)), e);
        } finally {
            // Closes the output on every path, including after an error result has been written.
            IOUtil.closeQuietly(out);
        }
    }

    /**
     * 返回数据
     */
    private void writeData(Map<String, Object> resultMap, OutputStream out){
        // Writes one JSON object per line and flushes at once so each stream chunk reaches the
        // client as it is produced.
        String data = JSON.toJSONString(resultMap);
        try {
            out.write((data+"\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }catch (IOException e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * 调用服务
     */
    private String callMservice(String requestId, PromptCallVO callVO){
        // The argument order must match the parameters of the remote syncCallUseDynamicRepoTopK
        // method.
        Object[] params = new Object[]{requestId,callVO.isStream(),callVO.getPromptNumber(), callVO.getInput(), callVO.getVarParams(),callVO.getRepoIds(),callVO.getUseKnowledgeTopK()};
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptOpenAPIService", "syncCallUseDynamicRepoTopK", params);
        // A false status becomes a KDBizException, which doAction turns into an error result for
        // the client.
        boolean status = (Boolean) result.get("status");
        if (!status) {
            throw new KDBizException(new ErrorCode(String.valueOf(result.get("errCode")), String.valueOf(result.get("errMsg"))));
        }else {
            // The task id is read from the "data" map and is the key prefix for every cached
            // result of this call.
            return (String) ((Map<String, Object>) result.get("data")).get("task_id");
        }
    }
}
