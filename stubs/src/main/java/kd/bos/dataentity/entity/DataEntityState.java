// Stand-in for the Kingdee platform's DataEntityState: the state of a data entity, whether it was read from the
// database (the in-memory store marks what it saves and loads).
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    private boolean pushChanged;

    /** Marks a new row built in a conversion to be pushed to the client as changed. */
    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
