// Stand-in for the Kingdee Cosmic platform's ListFilterParameter: the filters (and order) a list shows its rows with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        if (qFilters != null) {
            this.qFilters.addAll(qFilters);
        }
        this.orderBy = orderBy;
    }

    /** The filters, all of which a row must pass; callers add to this list. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    /** One more filter a row must pass, besides getQFilters. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Every filter a row must pass. */
    public QFilter[] toArray() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(filter);
        }
        return all.toArray(new QFilter[0]);
    }
}
