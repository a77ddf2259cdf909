// Stand-in for the Kingdee Cosmic platform's FilterFieldBuildOption: which entities' fields a filter column list takes.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

public class FilterFieldBuildOption {

    /** the entities (the bill and/or its entries) whose fields become columns; empty: all of them */
    private final List<String> selectedEntity = new ArrayList<>();
    private boolean compatibleProductMode;

    public List<String> getSelectedEntity() {
        return selectedEntity;
    }

    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }
}
