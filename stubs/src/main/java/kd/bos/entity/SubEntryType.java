// Stand-in for the Kingdee Cosmic platform's SubEntryType: the row type of an entry nested in an entry row.
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
