// Stand-in for the Kingdee Cosmic platform's SchemeFilterColumn: a filter-scheme column with the compare types it offers.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.form.field.ComboItem;

public class SchemeFilterColumn extends FilterColumn {

    private final List<CompareType> compareTypes = new ArrayList<>();
    private final List<ComboItem> comboItems = new ArrayList<>();

    /** The values the column offers to pick from (for a combo or enumerated field). */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        if (items != null) {
            comboItems.addAll(items);
        }
    }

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
