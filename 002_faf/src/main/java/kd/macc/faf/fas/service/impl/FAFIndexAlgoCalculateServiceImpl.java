/*
 * Computes index results with the Algo DataSet API. For each base comparison type, an aggregate
 * index loads its rows, filters them, maps them, converts them and groups them, while a formula
 * index full-joins the datasets of the aggregate indexes it refers to and evaluates its formula
 * per row. Each per-type dataset is shifted by the comparison's link map when one exists. The
 * per-type datasets are then full-joined on the grouper fields and mapped once with
 * FAFComparisonMapFunction. Function objects are wrapped in FAFAdapterAlgo adapters before being
 * handed to the DataSet calls.
 */
package kd.macc.faf.fas.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.faf.bservice.index.service.EIndexCalcService;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.faf.fas.index.IAggregateProcess;
import kd.macc.faf.fas.index.IComparison;
import kd.macc.faf.fas.index.IFormulaProcess;
import kd.macc.faf.fas.index.func.FAFComparisonMapFunction;
import kd.macc.faf.fas.index.func.FAFCompositeIndexFormulaCalcMapFunction;
import kd.macc.faf.fas.index.func.FAFDateTimeToDateMapFunction;
import kd.macc.faf.fas.index.func.FAFOffsetMapFunction;
import kd.macc.faf.fas.index.func.FormulaFilterFunction;
import kd.macc.faf.fas.index.func.FormulaToValueMapFunction;
import kd.macc.faf.fas.index.func.algo.FAFAdapterAlgoFilterFunction;
import kd.macc.faf.fas.index.func.algo.FAFAdapterAlgoFullJoin;
import kd.macc.faf.fas.index.func.algo.FAFAdapterAlgoFullJoinMapFunction;
import kd.macc.faf.fas.index.func.algo.FAFAdapterAlgoMapFunction;
import kd.macc.faf.fas.index.model.FAFDateProcess;
import kd.macc.faf.fas.index.model.FAFElementaryIndex;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.FAFAlgoBaseService;

/**
 * Index calculation service based on Algo.
 */
public class FAFIndexAlgoCalculateServiceImpl extends FAFAlgoBaseService {

    /**
     * Calculates the index for every base comparison type and joins the results.
     */
    @Override
    public DataSet calculate(IComparison comparison) {

        // Types are visited in the set's iteration order. While left is still null, the next
        // type's dataset becomes the starting point, so a type that yields null is simply skipped.
        Set<FAFComparisonMetaEnum> baseMeta = comparison.getBaseComparisonTypeSet();
        DataSet left = null;
        for (FAFComparisonMetaEnum cmeta : baseMeta) {
            if (left == null) {
                left = calculate(comparison, cmeta);
            } else {
                DataSet right = calculate(comparison, cmeta);
                // Every grouper field is added as a same-named key on both sides of the join, so
                // rows pair up only when all grouper values match.
                String[] grouper = getGrouper(comparison);
                // A null right dataset leaves left unchanged, so a type without input drops out of
                // the join instead of emptying it.
                if (right != null) {
                    JoinDataSet joinDataSet = left.fullJoin(right);
                    for (String group : grouper) {
                        joinDataSet = joinDataSet.on(group, group);
                    }
                    // The join description is built from both row metas and the grouper. It
                    // supplies the select lists for each side and drives the map function that
                    // shapes each joined row.
                    FAFAdapterAlgoFullJoin join = new FAFAdapterAlgoFullJoin(left.getRowMeta(), right.getRowMeta(), grouper);
                    left = joinDataSet.select(join.getLeftSelect(), join.getRightSelect()).finish().map(new FAFAdapterAlgoFullJoinMapFunction(join));
                }
            }
        }
        DataSet result = left;
        // Left is still null only when every base type produced no dataset, and in that case null
        // is returned to the caller.
        if (left != null) {
            result = left.map(new FAFAdapterAlgoMapFunction(new FAFComparisonMapFunction(left.getRowMeta(), comparison)));
        }
        return result;
    }

    /**
     * Calculates the index for a single comparison type.
     */
    private DataSet calculate(IComparison comparison, FAFComparisonMetaEnum cmeta) {
        DataSet dataSet = null;
        // IAggregateProcess is tested first, so an object implementing both interfaces is
        // calculated as an aggregate.
        if (comparison instanceof IAggregateProcess) {
            // Only the aggregate path is wrapped: the failure is logged and rethrown as a
            // KDBizException with code faf-index-ex, whose message is filled with the index name
            // and the original exception message. Errors from the formula path propagate as they
            // are.
            try {
                dataSet = aggregate((IAggregateProcess) comparison, cmeta);
            } catch (Exception ex) {
                logger.error("[faf][index]calc", ex);
                throw new KDBizException(ex, new ErrorCode("faf-index-ex", String.format(//
                        ResManager.loadKDString("\u6307\u6807\uff08%1$s\uff09\u8ba1\u7b97\u53d1\u751f\u9519\u8bef\uff1a\u201c%2$s\u201d\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u8bd5\u3002", "FAFIndexAlgoCalculateServiceImpl_1", "macc-faf-business", new Object[0]), //
                        comparison.getIndexName(), ex.getMessage())), new Object[0]);
            }
        } else if (comparison instanceof IFormulaProcess) {
            dataSet = calculateFormula((IFormulaProcess) comparison, cmeta);
        } else {
            throw new KDBizException(new ErrorCode("pa.fas.algox.cal", "be unable to handle this type index"), new Object[0]);
        }
        // getLinkMap() is dereferenced without a null check, so it must return a map. A missing
        // entry for this type's code means no period shift is applied.
        Map<Long, Long> linkMap = comparison.getLinkMap().get(cmeta.getCode());
        // shift the period field by the comparison link map
        if (linkMap != null && dataSet != null) {
            return dataSet.map(new FAFAdapterAlgoMapFunction(new FAFOffsetMapFunction(dataSet.getRowMeta(), comparison.getPeriodFieldName(), linkMap)));
        }
        return dataSet;
    }

    /**
     * Aggregates a single index.
     */
    private DataSet aggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        // LIST is routed to the elementary-index service. Every other aggregate value goes to
        // calculateAggregate, which rejects values it cannot handle.
        if (FAFIndexAggregateEnum.LIST.eq(process.getAggregate())) {
            return listAggregate(process, cmeta);
        }
        return calculateAggregate(process, cmeta);
    }

    private DataSet listAggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        // Only FAFElementaryIndex supports LIST aggregation; any other process type throws.
        if (process instanceof FAFElementaryIndex) {
            EIndexCalcService service = ((FAFElementaryIndex) process).buildEIndexCalcService();
            DataSet dataSet = service.calcByAlgo(process.getIndexCalcParam(), cmeta);
            return addLinkRow(dataSet);
        }
        throw new KDBizException("not support this type.");
    }

    /**
     * Loads, filters and groups the index data with the configured aggregate.
     */
    private DataSet calculateAggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        OrmInput input;
        // NONE reads the current input, and every other type reads the offset input keyed by its
        // code. A null input yields a null dataset, which all callers skip.
        if (cmeta.eq(FAFComparisonMetaEnum.NONE)) {
            input = process.getOrmInput();
        } else {
            input = process.getOffsetOrmInput(cmeta.getCode());
        }
        if (input == null) {
            return null;
        }

        DataSet dataSet = Algo.create("pa.fas.calculate.index").createDataSet(new Input[]{input});
        // The filter runs before the formula-to-value map, so it sees the loaded columns rather
        // than the mapped ones.
        FormulaFilterFunction func = process.getFormaluFilterFunc(dataSet.getRowMeta());
        if (func != null) {
            dataSet = dataSet.filter(new FAFAdapterAlgoFilterFunction(func));
        }
        FormulaToValueMapFunction formulaFunc = process.getFormulaToValueMapFunction(dataSet.getRowMeta());
        if (formulaFunc != null) {
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(formulaFunc));
        }
        // An empty array keeps all columns. The array itself must not be null, because its length
        // is read directly.
        String[] calcFields = process.getcalcFieldArray();
        if (calcFields.length > 0) {
            dataSet = dataSet.select(calcFields);
        }

        FAFDateProcess dateProcess = process.getDateProcess();
        // Dates are converted only when the date process asks for it and the current row meta
        // contains a date field.
        if (dateProcess.needProcess() && containDateField(dataSet.getRowMeta())) {
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FAFDateTimeToDateMapFunction(dataSet.getRowMeta(), dateProcess)));
        }
        // This is the index's own period offset, applied before grouping. It is separate from the
        // comparison link map that calculate applies afterwards.
        if (process instanceof FAFIndex && !((FAFIndex) process).getPeriodOffsetMap().isEmpty()) {
            FAFIndex fafIndex = (FAFIndex) process;
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FAFOffsetMapFunction(dataSet.getRowMeta(), fafIndex.getPeriodFieldName(), fafIndex.getPeriodOffsetMap())));
        }
        // The output column name is derived from the comparison type's prefix, so each type's
        // aggregate lands in its own named column.
        String fieldName = process.getFieldName(cmeta.getPrefix());
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(process.grouper());
        String aggregate = process.getAggregate();
        DataSet result;
        if (FAFIndexAggregateEnum.SUM.eq(aggregate)) {
            result = groupbyDataSet.sum(process.getAggKey(), fieldName).finish();
        } else if (FAFIndexAggregateEnum.COUNT.eq(aggregate)) {
            // Without aggregation dimensions, COUNT counts the rows in each group. With
            // dimensions, it counts distinct values over those dimension fields.
            String[] aggdimension = process.getAggdimension();
            if (aggdimension == null) {
                result = groupbyDataSet.count(fieldName).finish();
            } else {
                result = groupbyDataSet.countDistinct(aggdimension, fieldName).finish();
            }
        } else if (FAFIndexAggregateEnum.AVERAGE.eq(aggregate)) {
            result = groupbyDataSet.avg(process.getAggKey(), fieldName).finish();
        } else if (FAFIndexAggregateEnum.MAX.eq(aggregate)) {
            result = groupbyDataSet.max(process.getAggKey(), fieldName).finish();
        } else if (FAFIndexAggregateEnum.MIN.eq(aggregate)) {
            result = groupbyDataSet.min(process.getAggKey(), fieldName).finish();
        } else {
            // Any aggregate value other than the five handled above ends the calculation with a
            // localized business exception that names the value.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("\u4e0d\u80fd\u5904\u7406\u7684\u805a\u5408\u65b9\u5f0f\uff1a%s\u3002",
                            "FAFIndexAlgoCalculateServiceImpl_0",
                            "macc-faf-business",
                            new Object[0]),
                    aggregate));
        }
        return addLinkRow(result);
    }


    /**
     * Calculates a composite index from the indexes its formula refers to.
     */
    private DataSet calculateFormula(IFormulaProcess process, FAFComparisonMetaEnum cmeta) {
        // All referenced aggregate indexes are evaluated for the same comparison type and
        // full-joined on the grouper before the formula is applied.
        List<IAggregateProcess> list = process.getAllAggregateProcess();
        DataSet result = null;
        String[] grouper = getGrouper(process);
        if (!list.isEmpty()) {
            DataSet left = aggregate(list.get(0), cmeta);
            // If the first referenced index yields null, none of the remaining ones are evaluated
            // and the result is null. A null from any later index is skipped instead.
            if (left != null && list.size() > 1) {
                for (int i = 1; i < list.size(); i++) {
                    IAggregateProcess aggregateProcess = list.get(i);
                    DataSet right = aggregate(aggregateProcess, cmeta);
                    if (right != null) {
                        JoinDataSet joinDataSet = left.fullJoin(right);
                        for (String group : grouper) {
                            joinDataSet = joinDataSet.on(group, group);
                        }
                        FAFAdapterAlgoFullJoin join = new FAFAdapterAlgoFullJoin(left.getRowMeta(), right.getRowMeta(), grouper);
                        left = joinDataSet.select(join.getLeftSelect(), join.getRightSelect()).finish().map(new FAFAdapterAlgoFullJoinMapFunction(join));
                    }
                }
            }
            if (left != null) {
                // The formula is evaluated once per joined row, with the process, the grouper and
                // the comparison type passed to the map function.
                result = left.map(new FAFAdapterAlgoMapFunction(new FAFCompositeIndexFormulaCalcMapFunction(left.getRowMeta(), process, grouper, cmeta)));
            }
        }
        return result;
    }
}
