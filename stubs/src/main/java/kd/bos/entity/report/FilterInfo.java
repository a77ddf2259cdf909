// Stand-in for the Kingdee Cosmic platform's report FilterInfo: the filter panel's items by field, the common
// (quick-search) filters by field and the column-head filters.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final Map<String, QFilter> commFilter = new LinkedHashMap<>();
    private final List<QFilter> headFilters = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();

    /** Adds the item, or replaces the value of the item of that field. */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = getFilterItem(propName);
        if (item == null) {
            filterItems.add(new FilterItemInfo(propName, value));
        } else {
            item.setValue(value);
        }
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (propName.equals(item.getPropName())) {
                return item;
            }
        }
        return null;
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    /** The value of the item of that field, or null. */
    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        Object value = getValue(propName);
        return value == null ? null : String.valueOf(value);
    }

    /** A reference field gives its row's id; 0 when empty. */
    public long getLong(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? 0L : item.getLong();
    }

    public boolean getBoolean(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item != null && item.getBoolean();
    }

    /** Filters a report form plug-in adds to the query (beside the filter panel's items). */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** Adds the item (as addFilterItem does) with the compare type of the filter panel's field, e.g. "67" (equals). */
    public void addFilterItem(String propName, Object value, String compareType) {
        addFilterItem(propName, value);
        getFilterItem(propName).setCompareType(compareType);
    }
}
