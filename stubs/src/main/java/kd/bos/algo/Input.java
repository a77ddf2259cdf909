// Stand-in for the Kingdee Cosmic platform's algo Input: a source of rows for Algo.createDataSet and JobSession.fromInput
// (OrmInput, DataSetInput, EmptyInput, or the project's CustomizedInput); kd.bos.algo.engine.Inputs reads them.
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {
}
