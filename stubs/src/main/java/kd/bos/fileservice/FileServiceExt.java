// Stand-in for the Kingdee platform's FileServiceExt: turns a path as the platform hands it out into the real
// path in the file service; the stand-in hands out real paths, so they stay as they are.
package kd.bos.fileservice;

public class FileServiceExt {

    public String getRealPath(String path) {
        return path;
    }
}
