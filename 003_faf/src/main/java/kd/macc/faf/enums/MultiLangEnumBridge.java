/*
 * Holds a default text, resource ID and system type for a localizable label and turns them into a
 * display string through ResManager.loadKDString. Several enums in this package keep one instance
 * per constant and call loadKDString whenever a name is read.
 */
package kd.macc.faf.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 4030582712741991630L;
    private String description;
    private String resourceID;
    private String systemType;

    /**
     * The no-argument constructor plus setters let the bean be created empty and filled field by
     * field.
     */
    public MultiLangEnumBridge() {
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * Reads through the getters on every call, so the text is resolved at call time and reflects
     * any setter changes. No format arguments are passed.
     */
    public String loadKDString() {
        return ResManager.loadKDString(getDescription(), getResourceID(), getSystemType(), new Object[0]);
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResourceID() {
        return this.resourceID;
    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public String getSystemType() {
        return this.systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }
}
