package kd.macc.faf.fas.index;

import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.macc.faf.bservice.BusinessCRFormula;
import kd.macc.faf.bservice.index.IndexCalcParam;
import kd.macc.faf.fas.index.func.FormulaFilterFunction;
import kd.macc.faf.fas.index.func.FormulaToValueMapFunction;
import kd.macc.faf.fas.index.model.FAFDateProcess;

/**
 * Describes one aggregation step of an index calculation, on top of the period-comparison settings
 * it inherits. It supplies the aggregate kind, the queried object, the field to aggregate and
 * optional extra group fields. It also supplies the ORM inputs, one of them offset by a date
 * field, and the row functions that filter rows and map them to formula values.
 */
public interface IAggregateProcess extends IComparison {

    String getAggregate();

    /**
     * 获取聚合对象
     *
     * @return aggregateobject
     */
    String getAggregateobject();

    /**
     * 获取聚合域计算公式
     *
     * @return crFormula
     */
    BusinessCRFormula getCrFormula();

    /**
     * 获取聚合指标(需要聚合的字段)
     *
     * @return aggmeasure
     */
    @Deprecated
    String getAggmeasure();

    /**
     * 获取聚合域(需要计算的字段)
     *
     * @return aggKey
     */
    String getAggKey();

    /**
     * 获取其他维度分组
     *
     * @return other grouper
     */
    default String[] getAggdimension() {
        // A null default means no grouping fields are added beyond the inherited grouper.
        return null;
    }

    String[] getcalcFieldArray();

    OrmInput getOrmInput();

    OrmInput getOffsetOrmInput(String dateField);

    FAFDateProcess getDateProcess();

    FormulaFilterFunction getFormaluFilterFunc(RowMeta rowMeta);

    FormulaToValueMapFunction getFormulaToValueMapFunction(RowMeta rowMeta);

    IndexCalcParam getIndexCalcParam();
}
