// Stand-in for the Kingdee Cosmic platform's TreeFilterParameter: the filter on the group tree beside a list.
package kd.bos.tree;

import kd.bos.orm.query.QFilter;

public class TreeFilterParameter {

    private final QFilter filter;

    public TreeFilterParameter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }
}
