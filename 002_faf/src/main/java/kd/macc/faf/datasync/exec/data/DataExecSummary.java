/*
 * Builds the read inputs for summarizing accounting data in one sync run, from a sync model and
 * the run's parameters. getMergeInputs pairs detail-table reads with summary-table reads of the
 * previous period or periods, and the summary reads are made only when needCalc holds. Detail
 * reads are filtered by org plus period or date range. getIncrementMergeInputs splits orgs into
 * batches and reads summary rows of the current and previous period together. The previous period
 * id is looked up from the model once and cached in prePeriodId. Filters are rebuilt on every call
 * and extended in place with and().
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.EmptyInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasync.exec.input.sum.MergeInput;
import kd.macc.faf.enums.TimeTypeEnum;

/**
 * 数据同步流程中关于核算数据汇总的参数定义
 *
 */
public class DataExecSummary implements Serializable {
    private static final long serialVersionUID = -5484876038590466914L;

    /**
     * 同步方案模型
     */
    private final DataSyncModel model;

    /**
     * 执行参数
     */
    private final DataSyncParams params;

    /**
     * 本次执行的上期期间数据
     */
    private Long prePeriodId;

    /**
     * Wraps the dynamic object in a DataSyncModel and delegates to the other constructor.
     */
    public DataExecSummary(DynamicObject model, DataSyncParams params) {
        this(new DataSyncModel(model), params);
    }

    public DataExecSummary(DataSyncModel model, DataSyncParams params) {
        this.model = model;
        this.params = params;
    }

    /**
     * 获取执行参数
     *
     * @return the params
     */
    public DataSyncParams getParams() {
        return params;
    }

    /**
     * 同步方案模型
     *
     * @return 同步方案模型
     */
    public DataSyncModel getModel() {
        return model;
    }

    /**
     * 是否需要进行计算
     *
     * @return true:需要计算， false:不计算
     */
    public boolean needCalc() {
        // 按期间执行且存在计算度量时才进行计算
        return params.getExecCalc()
                && TimeTypeEnum.PERIOD.getCode().equals(params.getTimeType())
                && !getModel().getCalcMeasureList().isEmpty();
    }

    /**
     * 获取需要汇总的核算数据集
     *
     * @return 需要汇总的核算数据
     */
    public List<MergeInput> getMergeInputs() {
        MergeInput mergeInput = new MergeInput();

        // 获得执行参数
        List<QFilter> execQFilters = getExecQFilters(false);
        // getExecQFilters(false) returns null only in single-period mode when the run has no
        // period id, so this throw guards a missing current period.
        if (execQFilters == null) {
            throw new KDBizException("data sync end ,summary params is null.");
        }

        // 明细需要添加汇总id字段
        String selectFields = model.isCK() ? model.getSelectFields() : model.getSelectFields() + ",summaryid";
        // getExecQFilters holds one org filter, so this array always has one element. The org set
        // is not split into batches here.
        Input[] inputs = new Input[execQFilters.size()];
        for (int i = 0; i < execQFilters.size(); i++) {
            inputs[i] = new OrmInput("faf.summary.input",
                    model.getEntitynumber_d(),
                    selectFields,
                    execQFilters.get(i).toArray());
        }
        mergeInput.setDetailInput(inputs);

        // 需要计算时获得上一期间参数
        if (needCalc()) {
            // In single-period mode this yields null when the model finds no previous period. In
            // batch mode it yields null when none of the periods has a predecessor.
            List<QFilter> prePeriodQfilter = getExecQFilters(true);
            if (prePeriodQfilter == null || prePeriodQfilter.isEmpty()) {
                // The empty sum input still carries the summary entity's column layout, so the
                // merge sees the expected fields but no rows.
                RowMeta rowMeta = ORM.create().createRowMeta(model.getEntitynumber(), model.getSelectFields());
                mergeInput.setSumInput(new Input[]{new EmptyInput(rowMeta)});
            } else {
                Input[] inputsSum = new Input[prePeriodQfilter.size()];
                for (int i = 0; i < prePeriodQfilter.size(); i++) {
                    inputsSum[i] = new OrmInput("faf.summary.input",
                            model.getEntitynumber(),
                            model.getSelectFields(),
                            prePeriodQfilter.get(i).toArray());
                }
                mergeInput.setSumInput(inputsSum);
            }
        }
        // Always a one-element list; every read is packed into the same MergeInput.
        return Collections.singletonList(mergeInput);
    }

    /**
     * 取核算明细增量合并数据
     *
     * @return 明细
     */
    public List<MergeInput> getIncrementMergeInputs() {
        MergeInput mergeInput = new MergeInput();

        //明细sql按核算组织+期间过滤
        List<QFilter> qFilters = this.getOrgQFilter();
        // getOrgQFilter returns up to ten org batches, and each batch is narrowed to the current
        // period only, or to the date range in date mode.
        for (QFilter qFilter : qFilters) {
            qFilter.and(getPeriodQFilter(false));
        }
        Input[] inputs = new Input[qFilters.size()];
        for (int i = 0; i < qFilters.size(); i++) {
            // Unlike getMergeInputs, summaryid is added here whatever isCK returns.
            inputs[i] = new OrmInput("faf.summary.input",
                    model.getEntitynumber_d(),
                    model.getSelectFields() + ",summaryid",
                    qFilters.get(i).toArray());
        }
        mergeInput.setDetailInput(inputs);

        // Called again so the summary-side filters are new objects, separate from the detail
        // filters already extended above.
        List<QFilter> qFilters2 = this.getOrgQFilter();
        for (QFilter qFilter : qFilters2) {
            // With a previous period present, each batch reads summary rows "in" [current,
            // previous], so both periods come back in one read.
            qFilter.and(this.getPeriodQFilter(true));
        }

        Input[] inputs2 = new Input[qFilters2.size()];
        for (int i = 0; i < qFilters2.size(); i++) {
            inputs2[i] = new OrmInput("faf.summary.input",
                    model.getEntitynumber(),
                    model.getSelectFields(),
                    qFilters2.get(i).toArray());
        }
        mergeInput.setSumInput(inputs2);

        return Collections.singletonList(mergeInput);
    }


    /**
     * 获取本次执行参数的期间Id
     *
     * @return 期间Id
     */
    public Long getPeriodId() {
        return params.getPeriodId();
    }

    /**
     * 获取本次执行参数的上一期间Id，由同步方案模型按本期期间取得
     *
     * @return 期间Id
     */
    public Long getPrePeriodId() {
        // Cached only when non-null; when the model finds no previous period, the lookup runs
        // again on every call.
        if (prePeriodId == null)
            prePeriodId = model.getOnePrePeriod(params.getPeriodId());
        return prePeriodId;
    }

    /**
     * 获取本次执行的基础期间的Filter入参
     *
     * @param isPrePeriodData 是否是上期期间的数据，true-上期期间数据，false-本期期间数据
     * @return QFilter
     */
    private List<QFilter> getExecQFilters(boolean isPrePeriodData) {
        // 核算组织过滤
        List<QFilter> qFilters = new ArrayList<>(101);
        // A single "in" filter over every org id; no batching happens on this path.
        qFilters.add(new QFilter(model.getOrgNumber(), "in", params.getOrgIdSet()));
        // 期间过滤，按时间段和按期间分别处理
        if (Objects.equals(TimeTypeEnum.DATE.getCode(), params.getTimeType())) {
            // 按日期过滤
            QFilter dateFilter = getTimeRangeQFilter();
            // Date mode ignores isPrePeriodData, so the previous-period call gets the same date
            // range as the current one.
            for (QFilter qFilter : qFilters)
                qFilter.and(dateFilter);
        } else {
            // 处理批量的情况
            Set<Long> periodIdSet = params.getPeriodIdSet();
            // More than one period id means batch mode. For {A, B}, previous data uses the
            // predecessors of A and B, and a period without one is dropped.
            if (periodIdSet.size() > 1) {
                // 按期间Id集合,批量过滤
                Set<Long> filterIdSet = periodIdSet;
                if (isPrePeriodData) {
                    filterIdSet = new HashSet<>();
                    for (Long curPeriodId : periodIdSet) {
                        Long prePeriod = model.getOnePrePeriod(curPeriodId);
                        if (prePeriod != null) filterIdSet.add(prePeriod);
                    }
                    // A null result tells getMergeInputs to use an empty sum input.
                    if (filterIdSet.isEmpty()) return null;
                }
                QFilter periodFilter = new QFilter(model.getPeriodNumber(), "in", filterIdSet);
                for (QFilter qFilter : qFilters)
                    qFilter.and(periodFilter);
            } else {
                // 按期间单个过滤
                Long periodId = isPrePeriodData ? getPrePeriodId() : getPeriodId();
                if (periodId == null) return null;
                QFilter periodFilter = new QFilter(model.getPeriodNumber(), "=", periodId);
                for (QFilter qFilter : qFilters) qFilter.and(periodFilter);
            }
        }
        return qFilters;
    }

    /**
     * 获得核算组织的过滤条件，组织按批拆分
     *
     * @return List<QFilter>
     */
    public List<QFilter> getOrgQFilter() {
        List<QFilter> list = new ArrayList<>(10);
        Set<Long> orgIdSet = params.getOrgIdSet();
        // The batch size is size/10+1, so there are never more than ten batches. With 25 ids the
        // size is 3, giving 9 batches; with 9 ids the size is 1, giving 9 single-id batches. An
        // empty set yields an empty list.
        int count = orgIdSet.size() / 10 + 1;
        List<Object> orgIdList = new ArrayList<>(count);
        for (Long orgid : orgIdSet) {
            // A full batch is flushed before the next id starts a new one.
            if (orgIdList.size() >= count) {
                list.add(new QFilter(model.getOrgNumber(), "in", orgIdList));
                orgIdList = new ArrayList<>(count);
            }
            orgIdList.add(orgid);
        }
        // Adds the final partial batch; it is skipped when the set was empty.
        if (!orgIdList.isEmpty()) {
            list.add(new QFilter(model.getOrgNumber(), "in", orgIdList));
        }

        return list;
    }

    /**
     * 获得期间字段的过滤条件
     *
     * @param containPrePeriod 是否需要加上次期间数据
     * @return QFilter
     */
    public QFilter getPeriodQFilter(boolean containPrePeriod) {
        if (Objects.equals(TimeTypeEnum.DATE.getCode(), params.getTimeType())) {
            return getTimeRangeQFilter();
        } else {
            List<Object> list = new ArrayList<>();
            // Period mode: containPrePeriod=true with a previous period gives "in" [current,
            // previous], and otherwise just [current].
            list.add(getPeriodId());
            if (containPrePeriod && getPrePeriodId() != null) {
                list.add(getPrePeriodId());
            }
            return new QFilter(model.getPeriodNumber(), "in", list);
        }
    }

    /**
     * 获得期间字段按日期范围的过滤条件
     *
     * @return QFilter
     */
    private QFilter getTimeRangeQFilter() {
        // Each bound is optional: a start date alone gives ">= start". With neither date set, null
        // is returned.
        QFilter qFilter = null;
        if (params.getStartDate() != null) {
            qFilter = new QFilter(model.getPeriodNumber(), ">=", params.getStartDate());
        }
        if (params.getEndDate() != null) {
            QFilter temp = new QFilter(model.getPeriodNumber(), "<=", params.getEndDate());
            qFilter = qFilter == null ? temp : qFilter.and(temp);
        }
        return qFilter;
    }

    /**
     * 构造核算方案对应的结构数据
     *
     * @return 核算方案结构数据实体
     */
    public DataExecCalculate buildDataExecCalculate() {
        DataExecCalculate execCalculate = model.buildDataExecCalculate(getPeriodId());
        // Returns null when the model reports no calculation, so callers must handle null.
        if (execCalculate.getCalc()) {
            return execCalculate;
        }
        return null;
    }

}
