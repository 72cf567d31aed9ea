// Replacement for the outside OCR scan (image) system that the bank e-receipt code calls over HTTP; not a platform
// class. A small working server on the JDK's HttpServer, on 127.0.0.1 and a free port, started by the host (in
// tests: the test). It answers the calls ScanServiceImpl makes:
//   POST {url}archivebase/scan/login/token    json {clientId, sign, timestamp, ...}: a new access token when
//        sign = md5(clientId + clientSecret + timestamp) for a client it knows (addClient), else an error answer;
//   GET  {url}imgsys/bill/erp/bankReceipt/bankReceiptPageUrl?access_token=: the address of the receipt scan page;
//   GET  {url}imgsys/bill/erp/bankReceipt/view?access_token=&fileId=: the image kept under the file id (putImage).
// Answers are json {errcode ("0000": success), description, data}; a bad token gets an error answer (403 for images).
package scansystem;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ScanSystemServer implements AutoCloseable {

    private final Map<String, String> clients = new ConcurrentHashMap<>();

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private final HttpServer server;

    private ScanSystemServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static ScanSystemServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ScanSystemServer scan = new ScanSystemServer(http);
        http.createContext("/", scan::handle);
        http.start();
        return scan;
    }

    /** The address the clients are given, ending with '/'. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    public void putImage(String fileId, byte[] image) {
        images.put(fileId, image.clone());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.endsWith("/archivebase/scan/login/token") && "POST".equals(exchange.getRequestMethod())) {
                token(exchange);
            } else if (path.endsWith("/imgsys/bill/erp/bankReceipt/bankReceiptPageUrl")) {
                if (!tokens.contains(String.valueOf(query.get("access_token")))) {
                    answer(exchange, 200, error("2001", "access_token is invalid"));
                    return;
                }
                JSONObject data = new JSONObject();
                // This stub does not serve the page address it hands out: a GET on it gets the 404
                // "no service" answer, whereas the real scan system shows its receipt scan page
                // there.
                data.put("bankReceiptPageUrl", getUrl() + "imgsys/bill/erp/bankReceipt/page?access_token=" + query.get("access_token"));
                answer(exchange, 200, success(data));
            } else if (path.endsWith("/imgsys/bill/erp/bankReceipt/view")) {
                byte[] image = images.get(String.valueOf(query.get("fileId")));
                if (!tokens.contains(String.valueOf(query.get("access_token")))) {
                    answer(exchange, 403, error("2001", "access_token is invalid").getBytes(StandardCharsets.UTF_8));
                } else if (image == null) {
                    answer(exchange, 404, error("3001", "no file " + query.get("fileId")).getBytes(StandardCharsets.UTF_8));
                } else {
                    answer(exchange, 200, image);
                }
            } else {
                answer(exchange, 404, error("404", "no service " + path));
            }
        } finally {
            exchange.close();
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        JSONObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = JSONObject.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        String clientId = request == null ? null : request.getString("clientId");
        String secret = clientId == null ? null : clients.get(clientId);
        if (secret == null) {
            answer(exchange, 200, error("1001", "unknown client " + clientId));
            return;
        }
        if (!md5(clientId + secret + request.getString("timestamp")).equals(request.getString("sign"))) {
            answer(exchange, 200, error("1002", "sign is wrong"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JSONObject data = new JSONObject();
        data.put("accessToken", token);
        answer(exchange, 200, success(data));
    }

    private static String success(JSONObject data) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", "0000");
        answer.put("description", "success");
        answer.put("data", data);
        return answer.toJSONString();
    }

    private static String error(String code, String description) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", code);
        answer.put("description", description);
        return answer.toJSONString();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        answer(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
