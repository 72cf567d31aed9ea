// Stand-in for the Kingdee platform's LinkSetItemElement: which link entry holds the source rows of which entry.
package kd.bos.entity;

public class LinkSetItemElement {

    private final String parentEntityKey;

    private final String linkEntityKey;

    public LinkSetItemElement(String parentEntityKey, String linkEntityKey) {
        this.parentEntityKey = parentEntityKey;
        this.linkEntityKey = linkEntityKey;
    }

    public String getParentEntityKey() {
        return parentEntityKey;
    }

    public String getLinkEntityKey() {
        return linkEntityKey;
    }
}
