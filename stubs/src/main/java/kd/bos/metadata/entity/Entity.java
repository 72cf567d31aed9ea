// Stand-in for the Kingdee platform's design metadata Entity: an entity item of an entity metadata, by key.
package kd.bos.metadata.entity;

public class Entity {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
