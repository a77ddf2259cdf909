// Stand-in for the Kingdee Cosmic platform's MultiLangEnumBridge (kd.bos.multilang): the same enum text bridge.
package kd.bos.multilang;

public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
