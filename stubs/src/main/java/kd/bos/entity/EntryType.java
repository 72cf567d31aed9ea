// Stand-in for the Kingdee platform's EntryType: the type of the rows of an entry of a bill.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
