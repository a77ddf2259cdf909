// Stand-in for the Kingdee Cosmic platform's GetEntityTypeEventArgs: lets a form plug-in replace the entity type the
// form's data model uses (the original one, and the new one the plug-in sets).
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs {

    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
