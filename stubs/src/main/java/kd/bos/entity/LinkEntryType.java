// Stand-in for the Kingdee platform's LinkEntryType: the type of the link rows (source rows) of an entry row.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
