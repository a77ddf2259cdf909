// Stand-in for the Kingdee Cosmic platform's algox CoGroupDataSetX: the rows of two DataSetXs grouped by the pairs of
// key fields given by on(...); each key's left and right rows go to the CoGroupFunction together.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;

public class CoGroupDataSetX extends DataSetX {

    private final DataSetX left;
    private final DataSetX right;
    private final CoGroupFunction function;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();

    CoGroupDataSetX(DataSetX left, DataSetX right, CoGroupFunction function) {
        super(left.session, resultMeta(left.getRowMeta(), function), null);
        this.left = left;
        this.right = right;
        this.function = function;
    }

    private static RowMeta resultMeta(RowMeta source, CoGroupFunction function) {
        if (function.getSourceRowMeta() == null) {
            function.setSourceRowMeta(source);
        }
        return function.getResultRowMeta();
    }

    /** One more pair of key fields. */
    public CoGroupDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    /** Keys in order of first appearance, left rows' keys first. */
    @Override
    List<Object[]> compute() {
        Map<List<Object>, List<Object[]>> leftGroups = left.table().groups(leftKeys.toArray(new String[0]));
        Map<List<Object>, List<Object[]>> rightGroups = right.table().groups(rightKeys.toArray(new String[0]));
        Set<List<Object>> keys = new LinkedHashSet<>(leftGroups.keySet());
        keys.addAll(rightGroups.keySet());
        List<Object[]> out = new ArrayList<>();
        Collector collector = into(out, getRowMeta());
        for (List<Object> key : keys) {
            function.coGroup(rowXs(leftGroups.getOrDefault(key, Collections.emptyList())),
                    rowXs(rightGroups.getOrDefault(key, Collections.emptyList())), collector);
        }
        return out;
    }
}
