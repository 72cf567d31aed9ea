// Stand-in for the Kingdee platform's PrintServiceHelper: the address of the pdf of bills printed with a template
// (the print engine itself, a renderer, is not rebuilt).
package kd.bos.servicehelper;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.url.UrlService;

public class PrintServiceHelper {

    public static String createPdfUrl(String pageId, String formId, String templateId, Object[] pkIds) {
        return UrlService.getDomainContextUrl() + "/print.do?pageId=" + pageId + "&formId=" + formId + "&tplId="
                + templateId + "&pkIds=" + StringUtils.join(pkIds, ',');
    }
}
