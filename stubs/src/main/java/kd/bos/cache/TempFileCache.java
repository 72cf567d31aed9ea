// Stand-in for the Kingdee platform's TempFileCache: files kept for a while behind a download url. The stand-in
// keeps their content in memory by url (get).
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * timeoutSeconds is ignored, so the file never expires, unlike the platform's.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String url = "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-" + UUID.randomUUID() + "&name=" + name;
        try (InputStream content = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = content.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            files.put(url, out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public byte[] get(String url) {
        return files.get(url);
    }
}
