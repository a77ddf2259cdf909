// Stand-in for the Kingdee Cosmic platform's SchemeFilterColumn: a filter-scheme column with the compare types it offers.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;

public class SchemeFilterColumn extends FilterColumn {

    private final List<CompareType> compareTypes = new ArrayList<>();

    public SchemeFilterColumn() {
        this(null);
    }

    /** A column offering every compare type, all visible. */
    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
        for (CompareTypeEnum e : CompareTypeEnum.values()) {
            compareTypes.add(new CompareType(e.getId(), e.getName()));
        }
    }

    /** The compare types the column offers (the platform keeps this to itself; callers reach it by reflection). */
    private List<CompareType> getCompareTypes() {
        return compareTypes;
    }
}
