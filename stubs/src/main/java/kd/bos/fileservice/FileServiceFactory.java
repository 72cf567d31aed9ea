// Stand-in for the Kingdee platform's FileServiceFactory: the file services of the platform, one each.
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
