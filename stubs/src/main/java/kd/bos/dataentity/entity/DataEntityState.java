// Stand-in for the Kingdee Cosmic platform's DataEntityState: whether an entity was read from the store.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
