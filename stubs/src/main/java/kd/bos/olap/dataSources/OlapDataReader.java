// Stand-in for the Kingdee Cosmic platform's OlapDataReader: reads the rows of a select one by one.
package kd.bos.olap.dataSources;

import java.util.List;

public class OlapDataReader {

    private final List<Object[]> rows;
    private int position = -1;

    OlapDataReader(List<Object[]> rows) {
        this.rows = rows;
    }

    public boolean next() {
        if (position + 1 >= rows.size()) {
            position = rows.size();
            return false;
        }
        position++;
        return true;
    }

    /** Copies the current row into the buffer: measures first, then the dimension members. */
    public void getValues(Object[] buffer) {
        if (position < 0 || position >= rows.size()) {
            throw new IllegalStateException("OLAP reader is not on a row");
        }
        Object[] row = rows.get(position);
        System.arraycopy(row, 0, buffer, 0, Math.min(row.length, buffer.length));
    }
}
