// Stand-in for the Kingdee Cosmic platform's EntryType: the row type of an entry (a collection field) of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
