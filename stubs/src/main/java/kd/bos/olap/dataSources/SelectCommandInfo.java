// Stand-in for the Kingdee Cosmic platform's SelectCommandInfo: an OLAP select (dimensions, measures, member filters).
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectCommandInfo {

    private final List<String> dims = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final Map<String, List<String>> filters = new LinkedHashMap<>();

    public void addDims(String... dimNumbers) {
        for (String dim : dimNumbers) {
            if (!dims.contains(dim)) {
                dims.add(dim);
            }
        }
    }

    public void addMeasures(String... measureNumbers) {
        for (String measure : measureNumbers) {
            if (!measures.contains(measure)) {
                measures.add(measure);
            }
        }
    }

    /** Keeps only cells whose member of the dimension is one of the given members (replaces an earlier filter on it). */
    public void addFilter(String dimNumber, String... members) {
        filters.put(dimNumber, new ArrayList<>(Arrays.asList(members)));
    }

    public List<String> getDims() {
        return dims;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }

    /** Whether equal rows are returned once and measures are left out. */
    public boolean isDistinct() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{dims=" + dims + ", measures=" + measures + ", filters=" + filters + '}';
    }
}
