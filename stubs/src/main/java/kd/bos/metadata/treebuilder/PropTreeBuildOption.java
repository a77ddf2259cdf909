// Stand-in for the Kingdee Cosmic platform's PropTreeBuildOption: what a property tree of an entity includes.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

    private String currentEntity;
    /** entries as nodes of their own */
    private boolean includeChildEntity = true;
    /** the id of a base data field as a node below it */
    private boolean includeBDPropPK;
    /** the entity's own id as a head node */
    private boolean includePKField;
    /** only fields stored in a column (alias not blank) */
    private boolean onlyPhysicsField;
    /** every simple field of base data below it (else only number and name) */
    private boolean includeAllMasterProps;
    /** entry field ids prefixed with the entry name */
    private boolean includeEntryEntityAsKeyPrefix = true;

    public String getCurrentEntity() {
        return currentEntity;
    }

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public boolean isIncludeAllMasterProps() {
        return includeAllMasterProps;
    }

    public void setIncludeAllMasterProps(boolean includeAllMasterProps) {
        this.includeAllMasterProps = includeAllMasterProps;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }
}
