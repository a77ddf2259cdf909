// Stand-in for a cube of the Kingdee Cosmic OLAP server: its dimensions, members and cells, held in memory.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.metadata.StringMetadataBuilder;

public class MemoryCube {

    private final String catalog;
    private final List<String> dimensions;
    private final List<String> measures;
    private final Map<String, Set<String>> members = new LinkedHashMap<>();
    private final List<Map<String, Object>> cells = new ArrayList<>();

    public MemoryCube(String catalog, List<String> dimensions, List<String> measures) {
        this.catalog = catalog;
        this.dimensions = new ArrayList<>(dimensions);
        this.measures = new ArrayList<>(measures);
        for (String dim : dimensions) {
            members.put(dim, new LinkedHashSet<>());
        }
    }

    public String getCatalog() {
        return catalog;
    }

    public List<String> getDimensions() {
        return Collections.unmodifiableList(dimensions);
    }

    public List<String> getMeasures() {
        return Collections.unmodifiableList(measures);
    }

    /** Declares members of a dimension (members used by cells are declared on the way). */
    public MemoryCube addMembers(String dim, String... memberNumbers) {
        dimensionMembers(dim).addAll(Arrays.asList(memberNumbers));
        return this;
    }

    /** Adds one cell: a member for every dimension, and measure values (a missing measure is null). */
    public MemoryCube addCell(Map<String, ?> cell) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String dim : dimensions) {
            Object member = cell.get(dim);
            if (member == null) {
                throw new IllegalArgumentException("cube " + catalog + ": cell has no member of dimension " + dim);
            }
            dimensionMembers(dim).add(member.toString());
            row.put(dim, member.toString());
        }
        for (String measure : measures) {
            Object value = cell.get(measure);
            row.put(measure, value == null ? null : new BigDecimal(value.toString()));
        }
        for (String key : cell.keySet()) {
            if (!row.containsKey(key)) {
                throw new IllegalArgumentException("cube " + catalog + " has no dimension or measure " + key);
            }
        }
        cells.add(row);
        return this;
    }

    public int getCellCount() {
        return cells.size();
    }

    private Set<String> dimensionMembers(String dim) {
        Set<String> set = members.get(dim);
        if (set == null) {
            throw new IllegalArgumentException("cube " + catalog + " has no dimension " + dim);
        }
        return set;
    }

    /**
     * Runs a select: cells kept by every filter, each as [measures..., dimension members...] in the select's order.
     * A distinct select gives each member tuple once and no measures. Unknown dimensions, measures or filter
     * members are refused, as the server does.
     */
    List<Object[]> select(SelectCommandInfo info, StringMetadataBuilder metadataBuilder) {
        for (String dim : info.getDims()) {
            dimensionMembers(dim);
        }
        List<String> selectMeasures = info.isDistinct() ? Collections.emptyList() : info.getMeasures();
        for (String measure : selectMeasures) {
            if (!measures.contains(measure)) {
                throw new IllegalArgumentException("cube " + catalog + " has no measure " + measure);
            }
        }
        for (Map.Entry<String, List<String>> filter : info.getFilters().entrySet()) {
            Set<String> known = dimensionMembers(filter.getKey());
            for (String member : filter.getValue()) {
                if (!known.contains(member)) {
                    throw new IllegalArgumentException("member " + member + " not found in dimension " + filter.getKey()
                            + " of cube " + catalog);
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Map<String, Object> cell : cells) {
            if (!matches(cell, info.getFilters())) {
                continue;
            }
            Object[] row = new Object[selectMeasures.size() + info.getDims().size()];
            int i = 0;
            for (String measure : selectMeasures) {
                row[i++] = cell.get(measure);
            }
            for (String dim : info.getDims()) {
                row[i++] = metadataBuilder.buildMemberValue(cell.get(dim));
            }
            if (info.isDistinct() && !seen.add(Arrays.asList(row))) {
                continue;
            }
            rows.add(row);
        }
        return rows;
    }

    private static boolean matches(Map<String, Object> cell, Map<String, List<String>> filters) {
        for (Map.Entry<String, List<String>> filter : filters.entrySet()) {
            if (!filter.getValue().contains((String) cell.get(filter.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
