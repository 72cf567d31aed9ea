/*
 * Describes one configured check item: identity, owning application, how it queries bills (method,
 * bill id, period and organization properties, condition), its suggest type, an online view id,
 * plugin binding and flags. CheckExecutionResult reads suggestType against SUGGEST_TYPE_ERR to
 * decide whether a failed item blocks approval. buildExternalUrl relies on isOnlineViewExternal
 * and appends the check condition as a query string when the view id is an http or https address.
 * The boolean flags use getIsX and setIsX accessors, so bean tools see properties named
 * isSysPreset, isEnableChange and isEffective.
 */
package kd.bos.ext.fi.fcm.mservice;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.utils.StringUtils;

public class CheckItemDetail implements Serializable {

    /**
     * Boxed Integer compared with equals in CheckExecutionResult.isFinalApproval; items with this
     * suggest type block approval when they fail or error, other values never do.
     */
    public static final Integer SUGGEST_TYPE_ERR = 2;

    private Long id;

    private String number;

    private String name;

    private String bizAppId;

    private String subBizAppId;

    private String method;

    private String checkBillId;

    private String periodPropName;

    private String orgPropValue;

    private String checkCondition;

    /**
     * May be null; a null value never matches SUGGEST_TYPE_ERR, so such an item never blocks
     * approval.
     */
    private Integer suggestType;

    /** 门户排查的链接 */
    private String onlineViewId;

    /**
     * Both plugin fields start null and are only filled through their setters.
     */
    private String pluginAlias = null;

    private String pluginQualifiedName = null;

    /** 检查项的自定义参数 */
    private Map<String, Object> pluginDefineParams;

    /**
     * These three flags default to false until their setters are called.
     */
    private boolean isSysPreset;

    private boolean isEnableChange;

    private boolean isEffective;

    private String customizeIcon;

    @Transient
    @JsonIgnore
    @Deprecated
    public final boolean isOnlineViewExternal() {
        return StringUtils.isNotEmpty(getOnlineViewId())
                && (getOnlineViewId().startsWith("https://") || getOnlineViewId().startsWith("http://"));
    }

    /**
     * Marked transient and JSON-ignored so it is not exposed as a property.
     */
    @Transient
    @JsonIgnore
    @Deprecated
    public final Optional<String> buildExternalUrl() {
        // Returns the view id, then "?", then the check condition; String.format renders a null
        // condition as the text "null". For a view id that is not an http or https address the
        // result is empty.
        if (isOnlineViewExternal()) {
            return Optional.of(String.format("%s?%s", getOnlineViewId(), getCheckCondition()));
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        // Prints every field, including the plugin parameter map via its own toString.
        return "CheckItemDetail{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", bizAppId='" + bizAppId + '\'' +
                ", subBizAppId='" + subBizAppId + '\'' +
                ", method='" + method + '\'' +
                ", checkBillId='" + checkBillId + '\'' +
                ", periodPropName='" + periodPropName + '\'' +
                ", orgPropValue='" + orgPropValue + '\'' +
                ", checkCondition='" + checkCondition + '\'' +
                ", suggestType=" + suggestType +
                ", onlineViewId='" + onlineViewId + '\'' +
                ", pluginAlias='" + pluginAlias + '\'' +
                ", pluginQualifiedName='" + pluginQualifiedName + '\'' +
                ", pluginDefineParams=" + pluginDefineParams +
                ", isSysPreset=" + isSysPreset +
                ", isEnableChange=" + isEnableChange +
                ", isEffective=" + isEffective +
                ", customizeIcon='" + customizeIcon + '\'' +
                '}';
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }


    public String getSubBizAppId() {
        return subBizAppId;
    }

    public void setSubBizAppId(String subBizAppId) {
        this.subBizAppId = subBizAppId;
    }


    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }


    public String getCheckBillId() {
        return checkBillId;
    }

    public void setCheckBillId(String checkBillId) {
        this.checkBillId = checkBillId;
    }


    public String getCheckCondition() {
        return checkCondition;
    }

    public void setCheckCondition(String checkCondition) {
        this.checkCondition = checkCondition;
    }


    public Integer getSuggestType() {
        return suggestType;
    }

    public void setSuggestType(Integer suggestType) {
        this.suggestType = suggestType;
    }


    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }


    /**
     * The getIsX naming makes Jackson expose the property as isSysPreset rather than sysPreset;
     * the same holds for the other two flags.
     */
    public boolean getIsSysPreset() {
        return isSysPreset;
    }

    public void setIsSysPreset(boolean sysPreset) {
        isSysPreset = sysPreset;
    }


    public boolean getIsEnableChange() {
        return isEnableChange;
    }

    public void setIsEnableChange(boolean enableChange) {
        isEnableChange = enableChange;
    }


    public boolean getIsEffective() {
        return isEffective;
    }

    public void setIsEffective(boolean effective) {
        isEffective = effective;
    }


    public String getPeriodPropName() {
        return periodPropName;
    }

    public void setPeriodPropName(String periodPropName) {
        this.periodPropName = periodPropName;
    }


    public String getOrgPropValue() {
        return orgPropValue;
    }

    public void setOrgPropValue(String orgPropValue) {
        this.orgPropValue = orgPropValue;
    }

    public String getPluginAlias() {
        return pluginAlias;
    }

    public void setPluginAlias(String pluginAlias) {
        this.pluginAlias = pluginAlias;
    }

    public String getPluginQualifiedName() {
        return pluginQualifiedName;
    }

    public void setPluginQualifiedName(String pluginQualifiedName) {
        this.pluginQualifiedName = pluginQualifiedName;
    }

    public String getCustomizeIcon() {
        return customizeIcon;
    }

    public void setCustomizeIcon(String customizeIcon) {
        this.customizeIcon = customizeIcon;
    }

    /**
     * Returns the stored map itself, so changes made by the caller are seen by this item.
     */
    public Map<String, Object> getPluginDefineParams() {
        return pluginDefineParams;
    }

    public void setPluginDefineParams(Map<String, Object> pluginDefineParams) {
        this.pluginDefineParams = pluginDefineParams;
    }
}
