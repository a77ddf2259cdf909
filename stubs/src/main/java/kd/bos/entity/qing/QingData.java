// Stand-in for the Kingdee Cosmic platform's QingData: a page of rows for Qing, with the index of each column key.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QingData {

    private List<Object[]> rows = new ArrayList<>();
    private Map<String, Integer> dataindex = new LinkedHashMap<>();

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }

    /** Column key (lower case) -> position in each row. */
    public Map<String, Integer> getDataindex() {
        return dataindex;
    }

    public void setDataindex(Map<String, Integer> dataindex) {
        this.dataindex = dataindex;
    }
}
