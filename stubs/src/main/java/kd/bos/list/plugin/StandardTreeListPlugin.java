// Stand-in for the Kingdee Cosmic platform's StandardTreeListPlugin: the base of plug-ins on a tree list (a list with
// a group tree beside it); the host gives it the tree's model.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;

public class StandardTreeListPlugin extends AbstractListPlugin {

    private ITreeModel treeModel;

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public void setTreeModel(ITreeModel treeModel) {
        this.treeModel = treeModel;
    }
}
