// Stand-in for the Kingdee Cosmic platform's QingMeta: the columns a Qing data provider offers.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Field> columns = new ArrayList<>();

    public List<Field> getColumns() {
        return columns;
    }

    public void addColumn(Field field) {
        columns.add(field);
    }
}
