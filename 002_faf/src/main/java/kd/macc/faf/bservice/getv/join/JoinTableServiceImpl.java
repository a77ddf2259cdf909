/*
 * Runs a configured join of several bills, described by a DTO deserialized from JSON, and returns
 * an aggregated DataSet. testQuery builds one DataSet when the period match scope is "0".
 * Otherwise it builds one DataSet per bd_period key in the configured range and unions them.
 * buildDataSet queries the first left bill, then for each join step queries the right bill, groups
 * it on its join key, converts join columns to strings when needed, and left-joins it on. The
 * result is mapped to the result layout by JoinTableMapFunction, grouped by all dimensions with
 * measures summed, and ordered by the period dimension. Before every query, validCount checks the
 * row count against the configured limit.
 */
package kd.macc.faf.bservice.getv.join;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.bservice.MatchParam;
import kd.macc.faf.bservice.limit.LimitCountValidator;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.designer.getv.GetVDimension;
import kd.macc.faf.designer.getv.GetVMeasure;

public class JoinTableServiceImpl {
    public static final int MAX_SHOW_SIZE = 1000;
    private final String joinTableDTOTxt;
    private final JoinTableDTO joinTableDTO;
    /**
     * Filled on the first getQuerySize call and reused by every later validCount call on this
     * instance.
     */
    private Integer querySize;
    public JoinTableServiceImpl(String joinTableDTOTxt){
        this.joinTableDTOTxt = joinTableDTOTxt;
        this.joinTableDTO = createJoinTableDTO();
    }
    private JoinTableDTO createJoinTableDTO(){
        return SerializationUtils.fromJsonString(this.joinTableDTOTxt, JoinTableDTO.class);
    }

    public int getQuerySize() {
        if (querySize == null) {
            LimitCountValidator validator = new LimitCountValidator("getvmodel_limitsize", 20000000, 1, 2000000);
            querySize = validator.getCount();
        }
        return querySize;
    }

    public List<AbstractReportColumn> buildColumns() {
        List<GetVDimension> dimensions = joinTableDTO.createDimensions();
        List<AbstractReportColumn> columns = new ArrayList<>(dimensions.size() + 1);
        for (GetVDimension dimension : dimensions) {
            columns.add(dimension.createReportColumn());
        }
        List<GetVMeasure> measures = joinTableDTO.createMeasures();
        for (GetVMeasure measure : measures) {
            columns.add(measure.createReportColumn());
        }
        return columns;
    }

    public DataSet testQuery(){
        MatchParam param = this.joinTableDTO.getPeriodMatchParam();
        // Scope "0" yields a single DataSet. For other scopes, each period key gets a DTO freshly
        // deserialized from joinTableDTOTxt. If no keys are found, the loop never runs and null is
        // returned.
        if("0".equals(param.getPeriodMatchscope())){
            return this.buildDataSet(createJoinTableDTO().paramPeriod0());
        }
        DataSet dataSet = null;
        List<Object> pks = this.loadAllPeriodPks(param);
        for (Object pk:pks) {
            JoinTableDTO dto = this.createJoinTableDTO().paramPeriod_1_2(pk);
            if(dataSet==null) {
                dataSet = this.buildDataSet(dto);
                continue;
            }
            dataSet = dataSet.union(this.buildDataSet(dto));
        }
        return dataSet;
    }
    private List<Object> loadAllPeriodPks(MatchParam param){
        Dimension dimension = param.loadPeriodDimension();
        if("bd_period".equals(dimension.getBaseEntityNumber())){
            QFilter originQFilter = dimension.getOriginQFilter(true);
            // Narrows the dimension's own filter to ids from the start period to the end period.
            // Results are sorted by id ascending, with at most 360 keys.
            QFilter qFilter = originQFilter.and(new QFilter("id",">=",param.getStartPeriod()).and("id","<=",param.getEndPeriod()));
            return QueryServiceHelper.queryPrimaryKeys("bd_period",qFilter.toArray(), "id asc", 360);
        }
        // Period dimensions based on any entity other than bd_period yield no keys, so testQuery
        // returns null for them.
        return Collections.emptyList();
    }
    private DataSet buildDataSet(JoinTableDTO dto) {
        Map<String,Set<String>> selectFieldsMap = dto.buildSelectFieldsMap();
        Map<String, JoinTableQuery> queryMap = dto.buildJoinTableQueryMap();
        JoinTableRelation relation = dto.buildJoinTableRelation();
        List<JoinTableOnLeftToRight> leftToRights = relation.buildJoinTableOnLeftToRight();
        DataSet dataSet = null;
        for (JoinTableOnLeftToRight leftToRight : leftToRights) {
            // Only the first step queries its left bill. Later steps join onto the accumulated
            // DataSet, so their buildLeftOn names must already be columns of it.
            if (dataSet == null) {
                String leftbill = leftToRight.getLeftbill();
                JoinTableQuery leftQuery = queryMap.get(leftbill);
                OrmInput leftInput = leftQuery.buildInput(String.join(",",selectFieldsMap.get(leftbill)));
                this.validCount(leftInput);
                dataSet = QueryServiceHelper.queryDataSet("faf.getv.jointable.input0", leftInput.getEntityName(),
                        leftInput.getSelectFields(), leftInput.getFilters(), null);
                // Join columns are turned into strings when any of them is not a string, so both
                // sides of each join compare values of the same type.
                if (relation.joinFieldTypeNotString(dataSet.getRowMeta())) {
                    dataSet = dataSet.map(new JoinTableJoinFieldToStringMapFunction(dataSet.getRowMeta(),
                            relation.buildJoinFieldSet()));
                }
            }
            String rightbill = leftToRight.getRightbill();
            JoinTableQuery rightQuery = queryMap.get(leftToRight.getRightbill());
            OrmInput rightInput = rightQuery.buildInput(String.join(",",selectFieldsMap.get(rightbill)));
            this.validCount(rightInput);
            DataSet dataSet2 = QueryServiceHelper.queryDataSet("faf.getv.jointable.input0", rightInput.getEntityName(),
                    rightInput.getSelectFields(), rightInput.getFilters(), null);
            // Right-side rows are grouped on the right join column and reduced by
            // JoinTableDistinctReduceGroupFunction before joining.
            dataSet2 = dataSet2.groupBy(new String[]{leftToRight.buildRightOn()}).reduceGroup(new JoinTableDistinctReduceGroupFunction(dataSet2.getRowMeta()));
            if (relation.joinFieldTypeNotString(dataSet2.getRowMeta())) {
                dataSet2 = dataSet2.map(new JoinTableJoinFieldToStringMapFunction(dataSet2.getRowMeta(),
                        relation.buildJoinFieldSet()));
            }
            // The left join keeps every accumulated row and appends all columns of the right
            // DataSet.
            dataSet = dataSet.leftJoin(dataSet2)
                    .on(leftToRight.buildLeftOn(),
                            leftToRight.buildRightOn())
                    .select(dataSet.getRowMeta().getFieldNames(), dataSet2.getRowMeta().getFieldNames()).finish();
        }

        // With no join steps and exactly one bill, that bill is queried alone. With no steps and
        // several bills, dataSet stays null and the exception below is thrown.
        if (dataSet == null && queryMap.size() == 1) {
            Set<java.util.Map.Entry<String, JoinTableQuery>> entries = queryMap.entrySet();
            Iterator<java.util.Map.Entry<String, JoinTableQuery>> iterator = entries.iterator();
            if (iterator.hasNext()) {
                java.util.Map.Entry<String, JoinTableQuery> next = iterator.next();
                OrmInput leftInput = next.getValue().buildInput(String.join(",",selectFieldsMap.get(next.getKey())));
                this.validCount(leftInput);
                dataSet = QueryServiceHelper.queryDataSet("faf.getv.jointable.input0", leftInput.getEntityName(),
                        leftInput.getSelectFields(), leftInput.getFilters(), null);
            }
        }
        if (dataSet != null) {
            dataSet = dataSet.map(new JoinTableMapFunction(dataSet.getRowMeta(), dto));
        }
        if (dataSet != null) {
            List<GetVDimension> dimensions = dto.createDimensions();
            // Rows are grouped on every dimension number, and each measure is summed within a
            // group.
            String[] groupFields = dimensions.stream().map(GetVDimension::getNumber).toArray(String[]::new);
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(groupFields);

            List<GetVMeasure> measures = dto.createMeasures();
            for (GetVMeasure measure : measures) {
                groupbyDataSet.sum(measure.getNumber());
            }

            dataSet = groupbyDataSet.finish();
        }
        if (dataSet != null) {
            Dimension dimension = dto.loadPeriodDimension();
            // The period dimension's number is used as the sort column of the final DataSet.
            return dataSet.orderBy(new String[]{dimension.getNumber()});
        }
        throw new KDBizException("queryDataSet result is null.");
    }
    /**
     * Counts the rows that match the input's entity and filters before querying them. It throws
     * KDBizException when the count is above getQuerySize, so an oversized bill is never loaded.
     */
    private void validCount(OrmInput ormInput) {
        ORM orm = ORM.create();
        int count = orm.count("faf.jointable", ormInput.getEntityName(), ormInput.getFilters());
        if (count > getQuerySize()) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "同步数据行数已超过“最大同步行数”，无法执行同步操作，请添加更明细的过滤条件或调整系统参数。",
                    "JoinTableServiceImpl_1", "macc-faf-business", new Object[0])));
        }
    }
}
