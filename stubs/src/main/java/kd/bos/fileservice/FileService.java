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

    /** Writes the requested files, each under its folder, as one zip (a file not held is left out). */
    public void batchDownload(BatchDownloadRequest request, java.io.OutputStream out, String userAgent) {
        try {
            java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out);
            for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                for (BatchDownloadRequest.File file : dir.getFiles()) {
                    byte[] content = files.get(file.getPath());
                    if (content != null) {
                        zip.putNextEntry(new java.util.zip.ZipEntry(dir.getName() + "/" + file.getName()));
                        zip.write(content);
                        zip.closeEntry();
                    }
                }
            }
            zip.finish();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public FileServiceExt getFileServiceExt() {
        return fileServiceExt;
    }
}
