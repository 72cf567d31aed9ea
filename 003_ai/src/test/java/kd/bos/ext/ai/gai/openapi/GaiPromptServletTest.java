/*
 * Serves GaiPromptServlet over real HTTP from an embedded Jetty server and posts JSON prompt
 * requests to it. The servlet reaches the prompt service registered in DispatchServiceHelper. For
 * a known prompt that service leaves the LLM answer in GaiCache and returns only a task id, so a
 * correct answer shows that the servlet read it back from the cache under that id. The server is
 * started once for the class and stopped after all its tests.
 */
package kd.bos.ext.ai.gai.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.ai.gai.cache.GaiCache;
import kd.bos.ext.ai.gai.core.code.GaiErrorCode;
import kd.bos.ext.ai.gai.vo.APILLMData;
import kd.bos.servicehelper.DispatchServiceHelper;

class GaiPromptServletTest {

    private static Server server;
    private static String url;

    /** The ai/gai microservice: answers a known prompt through GaiCache, refuses the others. */
    public static class GaiPromptOpenAPIService {
        public Map<String, Object> syncCallUseDynamicRepoTopK(String requestId, boolean stream, String promptNumber,
                String input, Map<String, String> varParams, List<Long> repoIds, int topK) {
            Map<String, Object> result = new HashMap<>();
            // Any prompt number other than prompt_hello is refused with an error code and message.
            // The second test expects to see these unchanged in the response.
            if (!"prompt_hello".equals(promptNumber)) {
                result.put("status", false);
                result.put("errCode", "gai.prompt.notfound");
                result.put("errMsg", "提示不存在");
                return result;
            }
            // The task id is derived from the request id, e.g. "task-r1". The cached answer is
            // stored under it, so the servlet can find that answer only through the task id the
            // service returns.
            String taskId = "task-" + requestId;
            // The answer text joins the input and the name variable, which is how the first test
            // gets 你好，世界（kd） from 世界 and kd.
            APILLMData data = new APILLMData(taskId, GaiErrorCode.OK.getCode(), null, 1, false, true,
                    "你好，" + input + "（" + varParams.get("name") + "）", "[]");
            GaiCache.getGaiCache().put(GaiCache.buildOpenApiKey(taskId, 1), JSON.toJSONString(data));
            result.put("status", true);
            result.put("data", Collections.singletonMap("task_id", taskId));
            return result;
        }
    }

    @BeforeAll
    static void startOpenApiHost() throws Exception {
        DispatchServiceHelper.registerService("ai", "gai", "GaiPromptOpenAPIService", new GaiPromptOpenAPIService());
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, and its number is read with getLocalPort once
        // the server has started.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        // the open-API host hands the custom API its requests
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) {
                // A new servlet instance handles each request.
                new GaiPromptServlet().doAction(req, resp);
            }
        }), "/kapi/v2/gai/prompt");
        server.setHandler(context);
        server.start();
        url = "http://127.0.0.1:" + connector.getLocalPort() + "/kapi/v2/gai/prompt";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static JSONObject post(String requestId, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // The request id travels in the X-Request-Id header, and the response echoes it back as
        // requestId.
        con.setRequestProperty("X-Request-Id", requestId);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // getInputStream throws for HTTP statuses of 400 and above. Both tests therefore rely on
        // the servlet answering with a lower status, even for a refused prompt.
        try (InputStream in = con.getInputStream()) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                response.write(buffer, 0, n);
            }
        }
        // The body is decoded as UTF-8 and trimmed before parsing.
        return JSON.parseObject(response.toString("UTF-8").trim());
    }

    @Test
    void aPromptCallAnswersWithTheLlmDataTheServiceLeftInTheCache() throws Exception {
        JSONObject result = post("r1", "{\"promptNumber\":\"prompt_hello\",\"stream\":false,\"input\":\"世界\","
                + "\"varParams\":{\"name\":\"kd\"},\"repoIds\":[7],\"useKnowledgeTopK\":3}");

        assertEquals("r1", result.getString("requestId"));
        assertEquals(true, result.getBoolean("status"));
        assertEquals(GaiErrorCode.OK.getCode(), result.getString("errCode"));
        assertEquals("你好，世界（kd）", result.getJSONObject("data").getString("llmValue"));
        // Calls are picked by their first parameter, the request id, since calls from the other
        // test may also be recorded.
        DispatchServiceHelper.ServiceCall call = DispatchServiceHelper.getCalls().stream()
                .filter(c -> "r1".equals(c.params[0])).findFirst().get();
        assertEquals("syncCallUseDynamicRepoTopK", call.methodName);
        // repoIds [7] arrives as the sixth parameter, and useKnowledgeTopK 3 arrives as topK.
        assertEquals(Collections.singletonList(7L), call.params[5]);
        assertEquals(3, call.params[6]);
    }

    @Test
    void aRefusedCallAnswersWithTheServicesErrorCode() throws Exception {
        JSONObject result = post("r2", "{\"promptNumber\":\"prompt_unknown\",\"stream\":false,\"input\":\"x\"}");

        assertEquals("r2", result.getString("requestId"));
        assertEquals(false, result.getBoolean("status"));
        assertEquals("gai.prompt.notfound", result.getString("errCode"));
        assertEquals("提示不存在", result.getString("errMsg"));
    }
}
