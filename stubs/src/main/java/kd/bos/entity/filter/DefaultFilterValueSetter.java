// Stand-in for the Kingdee Cosmic platform's DefaultFilterValueSetter: the compare values a FilterBuilder uses for a row.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class DefaultFilterValueSetter {

    /** The values of the row's "value" list. */
    public List<Object> getFieldValue(SimpleFilterRow simpleFilterRow) {
        List<FilterValue> source = simpleFilterRow.getValue();
        List<Object> values = new ArrayList<>();
        if (source != null) {
            for (FilterValue v : source) {
                values.add(v.getValue());
            }
        }
        return values;
    }
}
