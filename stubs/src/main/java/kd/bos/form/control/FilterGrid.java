// Stand-in for the Kingdee Cosmic platform's FilterGrid: the multi-purpose filter control of a form (its entity, the
// columns it offers, the user's filter rows) and the listeners of its F7s.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterGrid extends Control {

    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public FilterGrid() {
        setKey("filtergridap");
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    /** Sets the user's filter rows. */
    public void SetValue(FilterCondition filterCondition) {
        filterGridState.setFilterCondition(filterCondition);
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    /** Refreshes the add/remove buttons to the columns offered. */
    public void setBtnStatus() {
        if (getView() != null) {
            getView().updateView(getKey());
        }
    }

    /** The filter control's state: the user's filter rows. */
    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
        }
    }
}
