/*
 * Describes a sync whose source is a consolidation data source. At construction it keeps only the
 * dimension and measure mapping entries whose systemsource is "2". Each such dimension is given
 * its consolidation model, source dimension, source number and member entity from
 * faf_cmdimmapping, and each measure is wrapped in a BcmSyncMeasure. getInputs builds one input
 * list per entity, period and scenario combination, with one API request per measure. All requests
 * share one row layout: a text column per source dimension plus a trailing amount column. The
 * lookup maps built here drive the exec class's pivot and number-to-id steps.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasource.dynamic.BcmDataSource;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasync.exec.data.DataSync;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.input.bcm.BCMCustomizedInput;
import kd.macc.faf.datasync.exec.input.bcm.BcmApiFilter;
import kd.macc.faf.datasync.exec.input.bcm.BcmApiRequest;
import kd.macc.faf.enums.DimensionSelectTypeEnum;

public class BcmSyncSchema extends NoEntitySyncSchema<BcmDataSource> {
    private static final long serialVersionUID = -2294932806082469384L;

    private final List<BcmSyncDimension> bcmDimensions;
    private final List<BcmSyncMeasure> bcmMeasures;

    public BcmSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
        // The lists must exist before initRefInfo runs, because it fills them.
        bcmDimensions = new ArrayList<>();
        bcmMeasures = new ArrayList<>();
        initRefInfo();
    }

    private void initRefInfo() {
        // Keys the source dimensions by pk. The same dimension in two mapping entries makes
        // Collectors.toMap throw IllegalStateException.
        Map<Object, DynamicObject> collect = getDimensionMapEntry().stream().map(entry -> entry.getDynamicObject("dimension"))
                .filter(dimension -> StringUtils.equals("2", dimension.getString("systemsource")))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, d -> d));
        QFilter qfilter = new QFilter("dimension", "in", collect.keySet());
        ORM orm = ORM.create();
        try (DataSet dataSet = orm.queryDataSet("BcmSyncDimension.new", "faf_cmdimmapping", "dimension,cmmodel,cmdimension,cmdimnumber,membermodel", qfilter.toArray())) {
            for (Row next : dataSet) {
                Object pkvalue = next.get("dimension");
                // A mapping row whose dimension is not among the collected keys cannot occur,
                // because the query filters on exactly those keys.
                DynamicObject dimension = collect.get(pkvalue);
                BcmSyncDimension syncDimension = new BcmSyncDimension(dimension);
                syncDimension.setSourceNumber(next.getString("cmdimnumber"));
                syncDimension.setCmmodel(next.getLong("cmmodel"));
                syncDimension.setsDimensionId(next.getLong("cmdimension"));
                syncDimension.setsDimensionEntityname(next.getString("membermodel"));
                bcmDimensions.add(syncDimension);
            }
        }
        // Requires one faf_cmdimmapping row per consolidation dimension. For example, three mapped
        // dimensions with only two rows give 2 != 3 and abort the sync.
        if(bcmDimensions.size() !=collect.size()){
            throw new KDBizException("import dimension setting not match size.");
        }
        for (DynamicObject entry : getMeasureMapEntry()) {
            DynamicObject measure = entry.getDynamicObject("measure");
            if (StringUtils.equals("2", measure.getString("systemsource"))) {
                bcmMeasures.add(new BcmSyncMeasure(measure));
            }
        }
    }

    public List<BcmSyncDimension> getBcmDimensions() {
        return bcmDimensions;
    }

    public List<BcmSyncMeasure> getBcmMeasures() {
        return bcmMeasures;
    }

    @Override
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        // Keyed by target dimension number; a duplicate number makes toMap throw.
        return bcmDimensions.stream().collect(Collectors.toMap(DataSync::getNumber, d -> d));
    }

    public String[] getImportDimionsions() {
        // Source dimension numbers in mapping-row order; these name the columns that the exec step
        // pivots into ids.
        return bcmDimensions.stream().map(DataSyncDimension::getSourceNumber).toArray(String[]::new);
    }

    public Map<String, BcmSyncDimension> getImportDimionsionMap() {
        return bcmDimensions.stream().collect(Collectors.toMap(DataSyncDimension::getSourceNumber, o -> o));
    }

    public Map<Map<String,String>, String> getImportMeasureMap() {
        // Each measure's dimension-to-member map becomes the key and the measure number the value.
        // Two measures with equal maps make toMap throw.
        return bcmMeasures.stream().collect(Collectors.toMap(BcmSyncMeasure::getMembersMap, DataSync::getNumber));
    }

    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        List<List<Input>> inputList = new ArrayList<>();
        List<Object> entityList = mappingOrgParams(params.getOrgIdSet());
        List<Map<String, Object>> periodList = mappingPeriodParams(params.getPeriodIdSet());
        List<String> scenarioMembers = getDataSource().getScenarioMembers();

        for (Object entity : entityList) {
            for (Map<String, Object> period : periodList) {
                for (String scenarioMember : scenarioMembers) {
                    List<Input> inputs = new ArrayList<>();
                    for (BcmSyncMeasure bcmMeasure : bcmMeasures) {
                        BcmApiRequest request = new BcmApiRequest();
                        request.setDataSourceNumber(getDataSource().getNumber());
                        request.setModelNum(getDataSource().getModelNum());
                        //fix dimensions
                        Map<String, String> fixDim = new LinkedHashMap<>(4);
                        fixDim.put("Year", String.valueOf(period.get("Year")));
                        fixDim.put("Period", String.valueOf(period.get("Period")));
                        fixDim.put("Scenario", scenarioMember);
                        request.setFixDim(fixDim);

                        //filter dimensions
                        BcmApiFilter entityFilter = new BcmApiFilter("Entity", "10");
                        // A null mapped entity yields no requests for any measure, leaving that
                        // combination's list empty.
                        if(entity == null){
                            continue;
                        }
                        entityFilter.getVal().add(String.valueOf(entity));
                        request.getFilters().add(entityFilter);
                        // The Entity filter comes first, followed by the measure's filters and any
                        // data source filters the measure does not already hold.
                        request.getFilters().addAll(getSchemaFilters(bcmMeasure));
                        //构建input
                        if (request.valid()) {
                            BCMCustomizedInput input = new BCMCustomizedInput(getSourceRowMeta(), request);
                            inputs.add(input);
                        }
                    }
                    inputList.add(inputs);
                }
            }
        }
        return inputList;
    }

    private List<Object> mappingOrgParams(Set<Long> orgIdSet) {
        // Maps the organization ids through the org field's mapping and keeps only the distinct
        // Entity values. Two organizations mapped to the same entity therefore produce a single
        // set of requests.
        String fieldNumber = syncModel.getOrgNumber();
        List<Map<String, Object>> mapList = mappingParams(fieldNumber, orgIdSet);
        if(mapList != null){
            return mapList.stream().map(stringMap -> stringMap.get("Entity")).distinct().collect(Collectors.toList());
        }else{
            throw new KDBizException(ResManager.loadKDString("必要维度“组织”没有配置映射关系。","BcmSyncSchema_0", "macc-faf-business"));
        }
    }

    private List<Map<String, Object>> mappingPeriodParams(Set<Long> periodIdSet) {
        String fieldNumber = syncModel.getPeriodNumber();
        // A null mapping result means the period dimension is unmapped, and the sync stops with a
        // business error. Each map must supply the Year and Period values that getInputs reads.
        List<Map<String, Object>> mapList = mappingParams(fieldNumber, periodIdSet);
        if(mapList != null){
            return mapList;
        }else{
            throw new KDBizException(ResManager.loadKDString("必要维度“期间”没有配置映射关系。","BcmSyncSchema_1", "macc-faf-business"));
        }
    }

    //合并维度对 并生成对应的 ApiFilter
    private List<BcmApiFilter> getSchemaFilters(BcmSyncMeasure bcmMeasure) {
        // Starts with the measure's filters and appends each data source filter not already
        // contained. When both sides hold an equal filter, only the measure's copy is sent.
        Set<BcmApiFilter> measureFilters = bcmMeasure.getFilters();
        ArrayList<BcmApiFilter> list = new ArrayList<>(measureFilters);
        List<BcmApiFilter> datasourcefilters = getDataSource().getFilters();
        for (BcmApiFilter datasourcefilter : datasourcefilters) {
            if(!measureFilters.contains(datasourcefilter)){
                list.add(datasourcefilter);
            }
        }
        return list;
    }

    private RowMeta getSourceRowMeta() {
        // Built once and then shared by every input this schema creates.
        if (sourceRowMeta == null) {
            generatorSourceRowMeta();
        }
        return sourceRowMeta;
    }

    //bcm的字段肯定都是文本类型
    private void generatorSourceRowMeta() {
        // Column order follows getAllSourceDimensions, with the amount last. For example, source
        // dimensions Entity and Account give Entity, Account, _faf_FMoney.
        BcmDataSource dataSource = getDataSource();
        List<String> allSourceDimensions = dataSource.getAllSourceDimensions();
        List<Field> list = new ArrayList<>(allSourceDimensions.size() + 1);
        for (String sourceDimension : allSourceDimensions) {
            list.add(new Field(sourceDimension, DataType.StringType));
        }
        //最后插入金额字段
        list.add(new Field("_faf_FMoney", DataType.BigDecimalType));
        sourceRowMeta = new RowMeta(list.toArray(list.toArray(new Field[0])));
    }

    public boolean getSynctype() {
        // Read straight from the schema object's synctype property on every call.
        return getDynamic().getBoolean("synctype");
    }

    @Override
    public List<ComboItem> getDimSelectTypeComboItems() {
        // Offers only the source-dimension, mapping and constant selection types.
        List<ComboItem> list = Arrays.asList(DimensionSelectTypeEnum.SOURCE_DIMENSION.toComboItem(),
                DimensionSelectTypeEnum.MAPPING.toComboItem(),
                DimensionSelectTypeEnum.CONSTANT.toComboItem());
        return list;
    }
}
