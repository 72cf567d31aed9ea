// Stand-in for the Kingdee platform's WebOfficeBrowserParam: what a web-office page is opened with (its form, bill
// form, pk, status, custom params, whether the address bar is hidden, the url protocol).
package kd.bos.mvc.form.helper;

import java.util.Map;

import kd.bos.bill.OperationStatus;

public class WebOfficeBrowserParam {

    private final String formId;

    private String billFormId;

    private String pkId;

    private OperationStatus status;

    private Map<String, Object> params;

    private boolean hideAddressBar;

    private String protocol = "";

    public WebOfficeBrowserParam(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getPkId() {
        return pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setHideAddressBar(boolean hideAddressBar) {
        this.hideAddressBar = hideAddressBar;
    }

    public String getProtocol() {
        return protocol;
    }
}
