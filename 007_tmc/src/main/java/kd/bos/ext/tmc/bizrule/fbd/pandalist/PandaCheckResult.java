/*
 * Carries the result of checking a bill against a list scheme: whether it is a white list, the
 * organization match level, list number, scheme name, bill match and notify field names, control
 * flag, tip text, match flag and match type. It is serializable and sorts by organization match,
 * then white-list flag, then match type.
 */
package kd.bos.ext.tmc.bizrule.fbd.pandalist;

import java.io.Serializable;

/**
 * 名单校验结果
 */
public class PandaCheckResult implements Serializable, Comparable<PandaCheckResult> {

    // 是否白名单
    private Boolean whiteList;

    // 组织匹配
    private Integer orgMatch;

    // 名单编号
    private String pandaNumber;

    // 方案名称
    private String schemaName;

    // 单据匹配字段
    private String billMatchIdField;

    // 是否管控
    private Boolean control;

    // 单据提示字段
    private String billNotifyField;

    // 提示
    private String matchTip;

    // 是否匹配到
    private Boolean isMatch;

    // 匹配类型
    private Integer matchType;

    public PandaCheckResult() {
    }

    /**
     * Sets only the two values compareTo checks first; matchType and the rest stay null until set.
     */
    public PandaCheckResult(Boolean whiteList, Integer orgMatch) {
        this.whiteList = whiteList;
        this.orgMatch = orgMatch;
    }

    public Boolean getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(Boolean whiteList) {
        this.whiteList = whiteList;
    }

    public Integer getMatchType() {
        return matchType;
    }

    public void setMatchType(Integer matchType) {
        this.matchType = matchType;
    }

    public String getBillMatchIdField() {
        return billMatchIdField;
    }

    public void setBillMatchIdField(String billMatchIdField) {
        this.billMatchIdField = billMatchIdField;
    }

    public Boolean getControl() {
        return control;
    }

    public void setControl(Boolean control) {
        this.control = control;
    }

    public String getBillNotifyField() {
        return billNotifyField;
    }

    public void setBillNotifyField(String billNotifyField) {
        this.billNotifyField = billNotifyField;
    }

    public String getMatchTip() {
        return matchTip;
    }

    public void setMatchTip(String matchTip) {
        this.matchTip = matchTip;
    }

    public Integer getOrgMatch() {
        return orgMatch;
    }

    public void setOrgMatch(Integer orgMatch) {
        this.orgMatch = orgMatch;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getPandaNumber() {
        return pandaNumber;
    }

    public void setPandaNumber(String pandaNumber) {
        this.pandaNumber = pandaNumber;
    }

    /**
     * Exposes the isMatch field as the property match through getMatch and setMatch.
     */
    public Boolean getMatch() {
        return isMatch;
    }

    public void setMatch(Boolean match) {
        isMatch = match;
    }

    @Override
    public int compareTo(PandaCheckResult o) {
        // Ascending by orgMatch, then whiteList, then matchType; the fields compared must be
        // non-null on both objects or a NullPointerException is thrown.
        if (orgMatch.equals(o.getOrgMatch())) {
            if (whiteList.equals(o.getWhiteList())) {
                return matchType.compareTo(o.getMatchType());
            }
            // Boolean order puts false before true, so at equal orgMatch a non-white-list result
            // sorts first.
            return whiteList.compareTo(o.getWhiteList());
        }
        // Example: orgMatch 1 against 2 returns a negative number whatever the other fields hold.
        return orgMatch.compareTo(o.getOrgMatch());
    }
}
