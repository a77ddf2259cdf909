// Stand-in for the Qing modeler API's QueryMetricParams: model number, dimensions, filters and metrics of a metric query.
package com.kingdee.bos.qing.modeler.api.request;

import java.util.ArrayList;
import java.util.List;

public class QueryMetricParams {

    private String number;
    private List<Dimension> dimensions = new ArrayList<>();
    private List<ModelFilterItem> filters = new ArrayList<>();
    private List<String> metricIds = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<Dimension> dimensions) {
        this.dimensions = dimensions;
    }

    public List<ModelFilterItem> getFilters() {
        return filters;
    }

    public void setFilters(List<ModelFilterItem> filters) {
        this.filters = filters;
    }

    public List<String> getMetricIds() {
        return metricIds;
    }

    public void setMetricIds(List<String> metricIds) {
        this.metricIds = metricIds;
    }
}
