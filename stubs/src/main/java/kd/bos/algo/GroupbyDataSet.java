// Stand-in for the Kingdee Cosmic platform's algo GroupbyDataSet: the groups of a DataSet and the aggregates asked
// for them; finish() gives one row per group (group fields, then the aggregates in the order asked).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.MemoryDataSet;
import kd.bos.algo.engine.Table;
import kd.bos.algo.engine.Table.Agg;
import kd.bos.algo.engine.Table.AggKind;

public class GroupbyDataSet {

    private final Table table;
    private final String[] groupFields;
    private final List<Agg> aggs = new ArrayList<>();

    public GroupbyDataSet(Table table, String[] groupFields) {
        this.table = table;
        this.groupFields = groupFields;
    }

    private GroupbyDataSet add(AggKind kind, String[] fields, String alias) {
        aggs.add(new Agg(kind, fields, alias));
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add(AggKind.SUM, new String[] {field}, alias);
    }

    /** The number of rows of each group, as column "count". */
    public GroupbyDataSet count() {
        return count("count");
    }

    /** The number of rows of each group, as column alias. */
    public GroupbyDataSet count(String alias) {
        return add(AggKind.COUNT, new String[0], alias);
    }

    /** The number of distinct values of the fields in each group. */
    public GroupbyDataSet countDistinct(String[] fields, String alias) {
        return add(AggKind.COUNT_DISTINCT, fields, alias);
    }

    public GroupbyDataSet avg(String field) {
        return avg(field, field);
    }

    public GroupbyDataSet avg(String field, String alias) {
        return add(AggKind.AVG, new String[] {field}, alias);
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add(AggKind.MAX, new String[] {field}, alias);
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        return add(AggKind.MIN, new String[] {field}, alias);
    }

    public DataSet finish() {
        Table t = table.aggregate(groupFields, aggs);
        return new MemoryDataSet(t.meta(), t.rows());
    }

    /** Each group's rows given to the function. */
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        return AbstractDataSet.reduce(table.meta(), table.groups(groupFields).values(), function);
    }
}
