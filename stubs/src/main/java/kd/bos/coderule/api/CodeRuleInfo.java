// Stand-in for the Kingdee platform's CodeRuleInfo: a numbering rule of an entity (its prefix), set by the host.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final String entityNumber;

    private final String prefix;

    public CodeRuleInfo(String entityNumber, String prefix) {
        this.entityNumber = entityNumber;
        this.prefix = prefix;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPrefix() {
        return prefix;
    }
}
