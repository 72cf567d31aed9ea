// Stand-in for the Kingdee platform's UrlService: the address of this platform's web site. The host sets it
// (setDomainContextUrl); by default this machine.
package kd.bos.url;

public class UrlService {

    private static volatile String domainContextUrl = "http://127.0.0.1/ierp";

    public static String getDomainContextUrl() {
        return domainContextUrl;
    }

    public static void setDomainContextUrl(String url) {
        domainContextUrl = url;
    }
}
