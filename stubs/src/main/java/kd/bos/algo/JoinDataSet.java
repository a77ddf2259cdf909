// Stand-in for the Kingdee Cosmic platform's algo JoinDataSet: two DataSets joined on pairs of fields; finish() gives
// the selected left fields then the selected right fields (all fields of both when nothing was selected).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.MemoryDataSet;
import kd.bos.algo.engine.Table;

public class JoinDataSet {

    private final Table left;
    private final Table right;
    private final Table.JoinKind kind;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;

    public JoinDataSet(Table left, Table right, Table.JoinKind kind) {
        this.left = left;
        this.right = right;
        this.kind = kind;
    }

    /** One more pair of fields that must be equal. */
    public JoinDataSet on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    /** Left items "field [as] alias"; no right fields. */
    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        Table t = left.join(right, kind, leftKeys, rightKeys, leftSelect, rightSelect);
        return new MemoryDataSet(t.meta(), t.rows());
    }
}
