// Stand-in for the Kingdee Cosmic platform's ITreeModel: the group tree beside a tree list (the group field, the root
// node, the node the user focused).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    /** The list entity's field that groups its rows (its base entity holds the tree's nodes). */
    IDataEntityProperty getGroupProp();

    TreeNode getRoot();

    /** The id of the focused node (a String), or null. */
    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);
}
