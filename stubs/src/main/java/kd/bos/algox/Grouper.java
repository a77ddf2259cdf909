// Stand-in for the Kingdee Cosmic platform's algox Grouper: the groups of a DataSetX by key fields, aggregated
// (group fields, then the aggregate) or given to a GroupReduceFunction.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.engine.Table;
import kd.bos.algo.engine.Table.Agg;
import kd.bos.algo.engine.Table.AggKind;
import kd.bos.algo.RowMeta;

public class Grouper {

    private final DataSetX source;
    private final String[] fields;

    Grouper(DataSetX source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    private DataSetX aggregate(AggKind kind, String field, String alias) {
        List<Agg> aggs = Collections.singletonList(new Agg(kind, field == null ? new String[0] : new String[] {field}, alias));
        RowMeta meta = new Table(source.getRowMeta(), new ArrayList<>()).aggregate(fields, aggs).meta();
        return new DataSetX(source.session, meta, () -> source.table().aggregate(fields, aggs).rows());
    }

    public DataSetX sum(String field, String alias) {
        return aggregate(AggKind.SUM, field, alias);
    }

    /** The number of rows of each group whose field is not null. */
    public DataSetX count(String field, String alias) {
        return aggregate(AggKind.COUNT, field, alias);
    }

    public DataSetX max(String field, String alias) {
        return aggregate(AggKind.MAX, field, alias);
    }

    public DataSetX min(String field, String alias) {
        return aggregate(AggKind.MIN, field, alias);
    }

    /** Each group's rows given to the function; the result has its result RowMeta. */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        if (function.getSourceRowMeta() == null) {
            function.setSourceRowMeta(source.getRowMeta());
        }
        RowMeta meta = function.getResultRowMeta();
        return new DataSetX(source.session, meta, () -> {
            List<Object[]> out = new ArrayList<>();
            Collector collector = DataSetX.into(out, meta);
            for (List<Object[]> group : source.table().groups(fields).values()) {
                function.reduce(DataSetX.rowXs(group), collector);
            }
            return out;
        });
    }
}
