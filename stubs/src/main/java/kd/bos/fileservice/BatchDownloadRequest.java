// Stand-in for the Kingdee platform's BatchDownloadRequest: files to download as one zip, in folders.
package kd.bos.fileservice;

/**
 * Holds a zip name and folders of files (name, path); both arrays start empty rather than null.
 */
public class BatchDownloadRequest {

    private final String name;

    private Dir[] dirs = new Dir[0];

    public BatchDownloadRequest(String name) {
        this.name = name;
    }

    public Dir[] getDirs() {
        return dirs;
    }

    public void setDirs(Dir[] dirs) {
        this.dirs = dirs;
    }

    public static class Dir {

        private final String name;

        private File[] files = new File[0];

        public Dir(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public File[] getFiles() {
            return files;
        }

        public void setFiles(File[] files) {
            this.files = files;
        }
    }

    public static class File {

        private final String name;

        private final String path;

        public File(String name, String path) {
            this.name = name;
            this.path = path;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }
    }
}
