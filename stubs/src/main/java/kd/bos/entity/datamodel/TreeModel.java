// Stand-in for the Kingdee Cosmic platform's tree model of a tree list: the group field, a root node, the focused node.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.tree.TreeNode;

public class TreeModel implements ITreeModel {

    private final IDataEntityProperty groupProp;
    private final TreeNode root;
    private Object currentNodeId;

    public TreeModel(IDataEntityProperty groupProp, TreeNode root) {
        this.groupProp = groupProp;
        this.root = root;
        this.currentNodeId = root.getId();
    }

    @Override
    public IDataEntityProperty getGroupProp() {
        return groupProp;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }
}
