/*
 * Computes index results with the AlgoX DataSetX API, following the same path as the Algo-based
 * service. Each base comparison type is aggregated or formula-combined, shifted by its link map
 * and full-joined on the grouper, and the combined rows are then mapped once by
 * FAFComparisonMapFunction. All datasets come from getSession(), function objects are passed
 * directly without adapters, and joins are shaped by FAFJoinFunction. COUNT with dimensions
 * deduplicates rows before counting, and AVERAGE uses a custom reduce function.
 */
package kd.macc.faf.fas.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.faf.bservice.index.service.EIndexCalcService;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.faf.fas.index.IAggregateProcess;
import kd.macc.faf.fas.index.IComparison;
import kd.macc.faf.fas.index.IFormulaProcess;
import kd.macc.faf.fas.index.func.FAFAvgReduceFunction;
import kd.macc.faf.fas.index.func.FAFComparisonMapFunction;
import kd.macc.faf.fas.index.func.FAFCompositeIndexFormulaCalcMapFunction;
import kd.macc.faf.fas.index.func.FAFDateTimeToDateMapFunction;
import kd.macc.faf.fas.index.func.FAFJoinFunction;
import kd.macc.faf.fas.index.func.FAFOffsetMapFunction;
import kd.macc.faf.fas.index.func.FormulaFilterFunction;
import kd.macc.faf.fas.index.func.FormulaToValueMapFunction;
import kd.macc.faf.fas.index.model.FAFDateProcess;
import kd.macc.faf.fas.index.model.FAFElementaryIndex;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.FAFAlgoxBaseService;

/**
 * Index calculation service based on Algox.
 */
public class FAFIndexAlgoxCalculateServiceImpl extends FAFAlgoxBaseService {

    /**
     * Calculates the index for every base comparison type and joins the results.
     */
    @Override
    public DataSetX calculate(IComparison comparison) {
        // As in the Algo version, a type that yields null leaves left null, so the next type's
        // dataset becomes the starting point.
        Set<FAFComparisonMetaEnum> baseMeta = comparison.getBaseComparisonTypeSet();
        DataSetX left = null;
        for (FAFComparisonMetaEnum cmeta : baseMeta) {
            if (left == null) {
                left = calculate(comparison, cmeta);
            } else {
                DataSetX right = calculate(comparison, cmeta);
                // The grouper fields are the join keys, and FAFJoinFunction receives both row
                // metas so it can build the merged row.
                String[] grouper = getGrouper(comparison);
                if (right != null) {
                    JoinDataSetX joinDataSet = left.fullJoin(right);
                    for (String group : grouper) {
                        joinDataSet = joinDataSet.on(group, group);
                    }
                    left = joinDataSet.withFunc(new FAFJoinFunction(left.getRowMeta(), right.getRowMeta(), grouper));
                }
            }
        }
        DataSetX result = left;
        // The comparison function is built from the joined row meta, so it must run after all
        // per-type joins are finished.
        if (left != null) {
            result = left.map(new FAFComparisonMapFunction(result.getRowMeta(), comparison));
        }
        return result;
    }

    /**
     * Calculates the index for a single comparison type.
     */
    private DataSetX calculate(IComparison comparison, FAFComparisonMetaEnum cmeta) {
        DataSetX dataSet = null;
        // Unlike the Algo version, aggregate failures are not wrapped here and propagate
        // unchanged.
        if (comparison instanceof IAggregateProcess) {
            dataSet = aggregate((IAggregateProcess) comparison, cmeta);
        } else if (comparison instanceof IFormulaProcess) {
            dataSet = calculateFormula((IFormulaProcess) comparison, cmeta);
        } else {
            throw new KDBizException(new ErrorCode("pa.fas.algox.cal", "be unable to handle this type index"));
        }
        // A missing link-map entry for this type's code leaves the period field unshifted.
        // getLinkMap() must not return null.
        Map<Long, Long> linkMap = comparison.getLinkMap().get(cmeta.getCode());
        // shift the period field by the comparison link map
        if (linkMap != null && dataSet != null) {
            return dataSet.map(new FAFOffsetMapFunction(dataSet.getRowMeta(), comparison.getPeriodFieldName(), linkMap));
        }
        return dataSet;
    }

    /**
     * Aggregates a single index.
     */
    private DataSetX aggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        if (FAFIndexAggregateEnum.LIST.eq(process.getAggregate())) {
            return listAggregate(process, cmeta);
        }
        return calculateAggregate(process, cmeta);
    }

    private DataSetX listAggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        if (process instanceof FAFElementaryIndex) {
            EIndexCalcService service = ((FAFElementaryIndex) process).buildEIndexCalcService();
            // The service builds the dataset in the current session. No addLinkRow is applied on
            // this path, unlike in calculateAggregate.
            return service.calcByAlgoX(getSession(), process.getIndexCalcParam(), cmeta);
        }
        throw new KDBizException("not support this type.");
    }

    /**
     * Loads, filters and groups the index data with the configured aggregate.
     */
    private DataSetX calculateAggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        OrmInput input = null;
        // Null input for either the current input or the offset input makes this method return
        // null, and callers skip that dataset.
        if (cmeta.eq(FAFComparisonMetaEnum.NONE)) {
            input = process.getOrmInput();
        } else {
            input = process.getOffsetOrmInput(cmeta.getCode());
        }
        if (input == null) {
            return null;
        }

        // The dataset is created from the current AlgoX session.
        DataSetX dataSet = getSession().fromInput(input);
        // The filter is applied before the value-mapping function, so both are built from the
        // loaded row meta.
        FormulaFilterFunction func = process.getFormaluFilterFunc(dataSet.getRowMeta());
        if (func != null) {
            dataSet = dataSet.filter(func);
        }
        FormulaToValueMapFunction formulaFunc = process.getFormulaToValueMapFunction(dataSet.getRowMeta());
        if (formulaFunc != null) {
            dataSet = dataSet.map(formulaFunc);
        }

        // An empty calc-field array keeps every column.
        String[] calcFields = process.getcalcFieldArray();
        if (calcFields.length > 0) {
            dataSet = dataSet.select(calcFields);
        }

        FAFDateProcess dateProcess = process.getDateProcess();
        // Date conversion runs only when it is requested and the row meta actually holds a date
        // field.
        if (dateProcess.needProcess() && containDateField(dataSet.getRowMeta())) {
            dataSet = dataSet.map(new FAFDateTimeToDateMapFunction(dataSet.getRowMeta(), dateProcess));
        }
        // The index's own period offset is applied here, before grouping. The comparison link map
        // is applied later, in calculate.
        if (process instanceof FAFIndex && !((FAFIndex) process).getPeriodOffsetMap().isEmpty()) {
            FAFIndex fafIndex = (FAFIndex) process;
            dataSet = dataSet.map(new FAFOffsetMapFunction(dataSet.getRowMeta(), fafIndex.getPeriodFieldName(), fafIndex.getPeriodOffsetMap()));
        }
        String fieldName = process.getFieldName(cmeta.getPrefix());
        String aggregate = process.getAggregate();
        String[] aggdimension = process.getAggdimension();
        // counting by dimensions: deduplicate on grouper and dimension fields first
        if (FAFIndexAggregateEnum.COUNT.eq(aggregate) && aggdimension != null) {
            // For example, a grouper of [org, period] and dimensions of [period, product] give
            // [org, period, product]. After distinct, each row is one org, period and product
            // combination, so the count per group equals the number of distinct products.
            String[] array = Stream.concat(Arrays.stream(process.grouper()), Arrays.stream(aggdimension)).distinct().toArray(String[]::new);
            dataSet = dataSet.distinct(array);
        }
        Grouper grouper = dataSet.groupBy(process.grouper());
        DataSetX result;
        if (FAFIndexAggregateEnum.SUM.eq(aggregate)) {
            result = grouper.sum(process.getAggKey(), fieldName);
        } else if (FAFIndexAggregateEnum.COUNT.eq(aggregate)) {
            // When dimensions were given, this counts the rows left after the distinct step, which
            // gives a distinct count without a built-in distinct aggregator.
            result = grouper.count("id", fieldName);
        } else if (FAFIndexAggregateEnum.AVERAGE.eq(aggregate)) {
            // The average is computed by FAFAvgReduceFunction over each whole group, not by a
            // built-in avg call. That function receives the row meta, the process and the output
            // field name.
            result = grouper.reduceGroup(new FAFAvgReduceFunction(dataSet.getRowMeta(), process, fieldName));
        } else if (FAFIndexAggregateEnum.MAX.eq(aggregate)) {
            result = grouper.max(process.getAggKey(), fieldName);
        } else if (FAFIndexAggregateEnum.MIN.eq(aggregate)) {
            result = grouper.min(process.getAggKey(), fieldName);
        } else {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("\u4e0d\u80fd\u5904\u7406\u7684\u805a\u5408\u65b9\u5f0f\uff1a%s\u3002",
                            "FAFIndexAlgoxCalculateServiceImpl_0",
                            "macc-faf-business",
                            new Object[0]),
                    aggregate));
        }
        // Link rows are added only to aggregated results, not to LIST results.
        return addLinkRow(result);
    }


    /**
     * Calculates a composite index from the indexes its formula refers to.
     */
    private DataSetX calculateFormula(IFormulaProcess process, FAFComparisonMetaEnum cmeta) {
        // Every referenced aggregate is computed for the same comparison type, so the joined
        // columns line up per type.
        List<IAggregateProcess> list = process.getAllAggregateProcess();
        DataSetX result = null;
        String[] grouper = getGrouper(process);
        if (!list.isEmpty()) {
            DataSetX left = aggregate(list.get(0), cmeta);
            // A null first dataset stops evaluation and the result is null, whereas a null later
            // dataset is simply left out of the join.
            if (left != null && list.size() > 1) {
                for (int i = 1; i < list.size(); i++) {
                    IAggregateProcess aggregateProcess = list.get(i);
                    DataSetX right = aggregate(aggregateProcess, cmeta);
                    if (right != null) {
                        JoinDataSetX joinDataSet = left.fullJoin(right);
                        for (String group : grouper) {
                            joinDataSet = joinDataSet.on(group, group);
                        }
                        left = joinDataSet.withFunc(new FAFJoinFunction(left.getRowMeta(), right.getRowMeta(), grouper));
                    }
                }
            }
            if (left != null) {
                // The formula is evaluated per joined row from the merged row meta, the process,
                // the grouper and the comparison type.
                result = left.map(new FAFCompositeIndexFormulaCalcMapFunction(left.getRowMeta(), process, grouper, cmeta));
            }
        }
        return result;
    }
}
