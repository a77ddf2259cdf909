// Stand-in for the Qing modeler API's DataRow: a result row of values by field position.
package com.kingdee.bos.qing.modeler.api.response;

public class DataRow implements Row {

    private final Object[] values;

    public DataRow(Object[] values) {
        this.values = values;
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }
}
