// Stand-in for the Kingdee platform's FileService: files kept in memory by path. The host puts the files the
// jobs read (upload); exists tells whether a path holds a file.
package kd.bos.fileservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private final FileServiceExt fileServiceExt = new FileServiceExt();

    public void upload(String path, byte[] content) {
        files.put(path, content.clone());
    }

    public boolean exists(String path) {
        return path != null && files.containsKey(path);
    }

    public FileServiceExt getFileServiceExt() {
        return fileServiceExt;
    }
}
