// Stand-in for the Kingdee Cosmic platform's algo DataSetInput: an Input reading the rows of a DataSet.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class DataSetInput implements Input {

    private static final long serialVersionUID = 1L;

    private final transient DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
