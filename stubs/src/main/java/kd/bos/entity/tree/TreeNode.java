// Stand-in for the Kingdee Cosmic platform's TreeNode: a node of a tree control (id, parent id, text, children, disabled).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private boolean disabled;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** the child nodes, or null for a leaf */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        child.setParentid(id);
        children.add(child);
    }

    /** This node or the first node below it (depth first) with that id; null when there is none. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Hands this node and the nodes below it, down to maxLevel levels (this node is level 1), to the action,
     * parents before their children; the action may change a node's children.
     */
    public void iterate(int maxLevel, Consumer<TreeNode> action) {
        if (maxLevel < 1) {
            return;
        }
        action.accept(this);
        if (children != null) {
            for (TreeNode child : new ArrayList<>(children)) {
                child.iterate(maxLevel - 1, action);
            }
        }
    }
}
