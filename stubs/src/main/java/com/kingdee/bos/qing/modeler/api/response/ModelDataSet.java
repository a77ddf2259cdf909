// Stand-in for the Qing modeler API's ModelDataSet: result fields and rows of a metric query.
package com.kingdee.bos.qing.modeler.api.response;

import java.util.List;

public class ModelDataSet {

    private final ModelField[] fields;
    private final List<Row> datas;

    public ModelDataSet(ModelField[] fields, List<Row> datas) {
        this.fields = fields;
        this.datas = datas;
    }

    public ModelField[] getFields() {
        return fields;
    }

    public List<Row> getDatas() {
        return datas;
    }
}
