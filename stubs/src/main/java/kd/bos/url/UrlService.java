// Stand-in for the Kingdee platform's UrlService: the address of this platform's web site. The host sets it
// (setDomainContextUrl); by default this machine.
package kd.bos.url;

public class UrlService {

    private static volatile String domainContextUrl = "http://127.0.0.1/ierp";

    public static String getDomainContextUrl() {
        return domainContextUrl;
    }

    /** The download address of an attachment, by its path. */
    public static String getAttachmentDownloadUrl(String path) {
        return domainContextUrl + "/attachment/download.do?path=" + path;
    }

    public static void setDomainContextUrl(String url) {
        domainContextUrl = url;
    }
}
