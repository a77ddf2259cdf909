// Stand-in for the Kingdee Cosmic platform's MultiLangEnumBridge (kd.bos.dataentity.resource.promptenum): an enum text with its resource id.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }
}
