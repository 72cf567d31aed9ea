// Stand-in for the Kingdee platform's AbstractElement: an element of design metadata, by key.
package kd.bos.metadata;

public abstract class AbstractElement {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
