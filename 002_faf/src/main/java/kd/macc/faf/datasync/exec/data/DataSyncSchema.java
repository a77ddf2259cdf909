/*
 * Base for a data sync scheme that turns its dimension and measure map entries into sync
 * dimensions, source-to-target mappings, query filters and data transfers for one data source of
 * type T. The dimension map is built lazily from any extra dimensions a subclass supplies plus the
 * scheme's own entries. The mapping map, filters and transfers are all derived from that dimension
 * map. Each of these derived results is built once and cached in a field, so later calls reuse the
 * same objects. Subclasses supply field matching, measure fields and input building. Validation
 * methods check the data source against the sync model's import information.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.algox.XSQLBuilder;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasource.dynamic.BcmDataSource;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasource.dynamic.EpmDataSource;
import kd.macc.faf.datasource.dynamic.FlexSourceField;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.model.Col2RowDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DimensionSelectTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.util.CalculateCondition;

/**
 * 数据同步方案（抽象基类）
 *
 */
public abstract class DataSyncSchema<T extends DataSource> extends DataSync {

    private static final long serialVersionUID = 6424260831306194599L;

    /**
     * Target model whose org and period dimension numbers, system id and dimension entry drive
     * filter building and mapping lookup.
     */
    protected final DataSyncModel syncModel;
    /**
     * 维度、度量取数字段
     */
    private final DynamicObjectCollection dEntry, mEntry;

    /**
     * 数据源
     */
    private final T dataSource;

    /**
     * 数据源中含有的度量
     */
    private final Set<String> sourceMeasures = new LinkedHashSet<>();

    /**
     * 数据同步维度设置
     *
     * <pre>
     * key: 同步模型中的维度编码
     * value: 同步维度
     * </pre>
     */
    protected Map<String, DataSyncDimension> syncDimensionMap;

    /**
     * 对模型（目标）维度映射关系的数据同步维度
     *
     * <pre>
     * key: 同步模型中的维度编码
     * value: 同步映射
     * </pre>
     */
    protected Map<String, DataSyncMapping> syncMappingMap;

    /**
     * 数据源行元数据
     */
    protected RowMeta sourceRowMeta;

    /**
     * 同步数据转换器
     */
    private List<DataSyncTransfer> transfers;

    /**
     * Starts as an empty string rather than null and is only read back through getMatchModel.
     */
    private String matchModel = "";

    /**
     * Cache for getSettingSyncDimensionList; it stays null until the first call.
     */
    private List<DataSyncDimension> dataSyncDimensions;

    // region properties

    public DataSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        // The parent receives the scheme object before the data source is cast, so a failed cast
        // still happens after super() has run.
        super(schemaDynamic);
        this.syncModel = syncModel;
        try {
            // Any exception from the cast, not just a class-cast failure, is rethrown as a
            // KDBizException with a fixed message.
            this.dataSource = (T) FAFUtils.cast(dataSource);
        } catch (Exception exception) {
            throw new KDBizException("data sync schema datasource type is mot match.");
        }
        // Both entry collections are read once here and returned as-is by the getters, so later
        // edits to the scheme object's entries show through.
        this.dEntry = schemaDynamic.getDynamicObjectCollection("dimensionmapentry");
        this.mEntry = schemaDynamic.getDynamicObjectCollection("measuremapentry");
    }

    public T getDataSource() {
        return dataSource;
    }

    public DataSyncModel getSyncModel() {
        return syncModel;
    }

    public DynamicObjectCollection getDimensionMapEntry() {
        return dEntry;
    }

    public DynamicObjectCollection getMeasureMapEntry() {
        return mEntry;
    }

    // endregion

    protected Map<String, DataSyncMapping> getSyncMappingMap() {
        // Built lazily on first use; it is never rebuilt, so entry changes made after the first
        // call are not seen.
        if (syncMappingMap == null)
            generatorSyncMapping();
        return syncMappingMap;
    }

    /**
     * 获取数据同步的 映射
     */
    protected void generatorSyncMapping() {
        // Only dimension entries whose select type is "2" get a mapping, keyed by the target
        // dimension number.
        syncMappingMap = new HashMap<>();
        //同步映射设置
        for (DynamicObject entry : getDimensionMapEntry()) {
            // An entry with this select type must carry a mapping relationship, otherwise the
            // whole build aborts with an error naming the dimension.
            if (StringUtils.equals("2", entry.getString("dimensionselecttype"))) {
                String number = entry.getString("dimension.number");

                DynamicObject dynamicMapping = entry.getDynamicObject("mappingrelationship");
                if (dynamicMapping == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("目标维度（名称：%s）映射关系不能为空。", "DataSyncSchema_0", "macc-faf-business", new Object[0]), number));
                }
                DataSyncMapping syncMapping = new DataSyncMapping(dynamicMapping, number);

                //生成来源维度
                DynamicObjectCollection sourcedim = dynamicMapping.getDynamicObjectCollection("sourcedim");//来源维度集合
                List<DataSyncDimension> sourceDimensions = new ArrayList<>(sourcedim.size());

                for (DynamicObject dynamicObject : sourcedim) {
                    DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                    // Reusing an already configured sync dimension keeps its settings, such as a
                    // flex field or select type, and avoids a second object for the same
                    // dimension. Only unknown source dimensions are created fresh from the primary
                    // key.
                    DataSyncDimension syncDimension = getSyncDimensionMap().get(fbasedataid.getString("number"));//来源维度可能与设置的维度重合
                    if (syncDimension != null)
                        sourceDimensions.add(syncDimension);
                    else
                        sourceDimensions.add(BusinessDynamicObjectFactory.createDataSyncDimension(fbasedataid.getPkValue()));
                }
                // Source dimensions keep the order of the relationship's sourcedim entries, which
                // mappingParamsQFilter relies on when it builds per-dimension conditions.
                syncMapping.setSourceDimensions(sourceDimensions);

                syncMappingMap.put(number, syncMapping);
            }
        }
    }

    /**
     * 获取额外需要同步的维度字段
     *
     * @return 维度
     */
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        // Default adds no extra dimensions; subclasses override to inject dimensions that take
        // precedence over the scheme's own entries in getSyncDimensionMap.
        return Collections.emptyMap();
    }

    /**
     * 获取同步维度
     *
     * @return 同步模型维度
     */
    public List<DataSyncDimension> getSettingSyncDimensionList() {
        // Built once per instance in entry order; one sync dimension per dimension map entry, even
        // if two entries name the same dimension.
        if (dataSyncDimensions == null) {
            dataSyncDimensions = new ArrayList<>();
            //同步模型中的维度设置
            for (DynamicObject entry : getDimensionMapEntry()) {
                DynamicObject dimension = entry.getDynamicObject("dimension");
                // The select type, default value and field are copied from the entry onto a newly
                // created dimension, not a shared one.
                DataSyncDimension syncDimension = BusinessDynamicObjectFactory.createDataSyncDimension(dimension.getPkValue());
                syncDimension.setSelectType(entry.getString("dimensionselecttype"));
                syncDimension.setDefaultValue(entry.getString("dimdefaultvalue"));
                String dimensionfield = entry.getString("dimensionfield");
                syncDimension.setDimensionfield(dimensionfield);
                DataSource dsource = this.getDataSource();
                // Only entity sources resolve a property type and flex fields; for other source
                // types the source property stays unset.
                if (dsource instanceof EntityDataSource) {
                    EntityDataSource dataSource = (EntityDataSource) dsource;
                    IDataEntityProperty sourceProp = dataSource.getFieldType(syncDimension.getSourceNumber());
                    syncDimension.setSourceProperty(sourceProp);
                    Map<String, FlexSourceField> flexField = dataSource.getFlexField(syncDimension.getSourceNumber());
                    Set<Map.Entry<String, FlexSourceField>> entries = flexField.entrySet();
                    // Only the first flex field returned is used. Its key replaces the source
                    // number, so a dimension backed by a flex field reads from that key instead of
                    // the plain field.
                    for (Iterator<Map.Entry<String, FlexSourceField>> iterator = entries.iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, FlexSourceField> next = iterator.next();
                        syncDimension.setSourceNumber(next.getKey());
                        syncDimension.setSourceFlexField(next.getValue());
                        break;
                    }
                }
                dataSyncDimensions.add(syncDimension);
            }
        }
        return dataSyncDimensions;
    }

    public Map<String, DataSyncDimension> getSyncDimensionMap() {
        if (syncDimensionMap == null) {
            // A LinkedHashMap keeps the extra dimensions first, followed by the setting dimensions
            // in entry order. Transfers are later created in this same order.
            this.syncDimensionMap = new LinkedHashMap<>();
            //第三方设置的维度
            syncDimensionMap.putAll(getXSyncDimensionMap());
            //同步模型中的维度设置
            List<DataSyncDimension> dimensionList = this.getSettingSyncDimensionList();
            for (DataSyncDimension syncDimension : dimensionList) {
                // On a duplicate number the first one wins. For example, an extra dimension "org"
                // hides a setting entry also numbered "org".
                if (!syncDimensionMap.containsKey(syncDimension.getNumber())) {
                    syncDimensionMap.put(syncDimension.getNumber(), syncDimension);
                }
            }
        }
        return syncDimensionMap;
    }

    public Map<String, DataSyncDimension> getFlexDataSyncDimensionMap() {
        // Only dimensions with a flex field are kept, keyed by source number concatenated with the
        // flex field name. If two dimensions produce the same key, the first one in map order is
        // kept.
        return getSyncDimensionMap().values().stream().filter((dataSyncDimension -> dataSyncDimension.getFlexField() != null))
                .collect(Collectors.toMap(new Function<DataSyncDimension, String>() {
                    @Override
                    public String apply(DataSyncDimension dataSyncDimension) {
                        return dataSyncDimension.getSourceNumber() + dataSyncDimension.getFlexField().getFlexfield();
                    }
                }, dataSyncDimension -> dataSyncDimension, (o, o2) -> o));
    }

    public Map<String, OrmInput> getFlexFieldOrmInput(String flexNumber) {
        // Groups the requested flex fields by the form that stores them, so that each form is
        // queried only once.
        Map<String, OrmInput> ormInputMap = new HashMap<>(4);
        Map<String, Set<String>> flexFormFieldMap = new HashMap<>(2);
        Map<String, DataSyncDimension> dimensionMap = getSyncDimensionMap();
        for (DataSyncDimension value : dimensionMap.values()) {
            FlexSourceField flexField = value.getFlexField();
            // Skips dimensions without a flex field or property, and those whose flex property
            // name differs from flexNumber.
            if (flexField == null || flexField.getProp() == null || !flexNumber.equals((flexField.getProp().getName()))) {
                continue;
            }
            String formNumber = flexField.getFormNumber();
            // The first field for a form starts a new set; later fields join it. For example, two
            // dimensions on the same form give one set with both field names.
            if (flexFormFieldMap.get(formNumber) == null) {
                flexFormFieldMap.put(formNumber, new HashSet<>(Collections.singleton(flexField.getFlexfield())));
            } else {
                flexFormFieldMap.get(formNumber).add(flexField.getFlexfield());
            }
        }
        for (Map.Entry<String, Set<String>> entry : flexFormFieldMap.entrySet()) {
            String formNumber = entry.getKey();
            // One OrmInput per form. It selects the columns from getSelectFiled and filters on the
            // collected type set from buildtFilter, so a form outside the two supported prefixes
            // throws.
            OrmInput ormInput = new OrmInput("kd.fi.pa.datasync.GlBalanceSchemaExec." + formNumber, formNumber,
                    getSelectFiled(formNumber), buildtFilter(formNumber, entry.getValue()));
            ormInputMap.put(formNumber, ormInput);
        }
        return ormInputMap;
    }

    //获取数据源中的组织编码
    public String getSourceOrgNumber() {
        Map<String, DataSyncDimension> dimensionMap = getSyncDimensionMap();
        // Looks up the sync dimension for the model's org number and returns the source field it
        // reads from.
        DataSyncDimension syncDimension = dimensionMap.get(syncModel.getOrgNumber());
        return syncDimension.getSourceNumber();
    }

    //获取数据映射的数据集合
    public List<Map<String, Object>> mappingParams(String fieldNumber, Set<Long> idSet) {
        Map<String, DataSyncMapping> shipDynamicMap = getSyncMappingMap();
        // Only dimensions that have a mapping are handled. For a dimension without one the result
        // is null, not an empty list.
        DataSyncMapping syncMapping = shipDynamicMap.get(fieldNumber);
        if (syncMapping != null) {
            return syncMapping.mappingParams(fieldNumber, idSet);
        }
        return null;
    }

    /**
     * 获取取数QFilter
     */
    public List<QFilter> getParamsQFilters(DataSyncParams params) {
        // The date path is chosen only when the time type equals the DATE code; every other value
        // falls through to period ids.
        if (TimeTypeEnum.DATE.getCode().equals(params.getTimeType())) {
            return getParamsQFilters(params.getOrgIdSet(), params.getStartDate(), params.getEndDate());
        }

        return getParamsQFilters(params.getOrgIdSet(), params.getPeriodIdSet());
    }

    /**
     * 获取取数QFilter（期间）
     */
    public List<QFilter> getParamsQFilters(Object[] orgIds, Object[] periodIds) {
        // Each element must be a Long, or the cast fails; duplicates collapse in the set.
        Set<Long> orgIdSet = Arrays.stream(orgIds).map(o -> (Long) o).collect(Collectors.toSet());
        Set<Long> periodIdSet = Arrays.stream(periodIds).map(o -> (Long) o).collect(Collectors.toSet());
        return getParamsQFilters(orgIdSet, periodIdSet);
    }

    /**
     * 获取取数QFilter（日期）
     */
    public List<QFilter> getParamsQFilters(Object[] orgIds, Date startDate, Date endDate) {
        Set<Long> orgIdSet = Arrays.stream(orgIds).map(o -> (Long) o).collect(Collectors.toSet());
        return getParamsQFilters(orgIdSet, startDate, endDate);
    }

    /**
     * 获取取数QFilter（日期）
     */
    public List<QFilter> getParamsQFilters(Set<Long> orgIdSet, Date startDate, Date endDate) {
        List<QFilter> list = new ArrayList<>();
        //目标和来源都在这获取，不做映射关系调整
        list.add(mappingParamsQFilter(syncModel.getOrgNumber(), orgIdSet));
        // The date path filters the period dimension's source field directly, with no mapping
        // applied.
        DataSyncDimension periodDimension = getSyncDimensionMap().get(syncModel.getPeriodNumber());

        // Either bound may be null and is then left out. With both set, the range is half-open:
        // start inclusive, end exclusive.
        if (startDate != null) {
            list.add(new QFilter(periodDimension.getSourceNumber(), ">=", startDate));
        }

        if (endDate != null) {
            list.add(new QFilter(periodDimension.getSourceNumber(), "<", endDate));
        }
        return list;
    }

    /**
     * 获取取数QFilter（按期间）
     */
    public List<QFilter> getParamsQFilters(Set<Long> orgIdSet, Set<Long> periodIdSet) {
        List<QFilter> list = new ArrayList<>();
        //目标和来源都在这获取，不做映射关系调整
        list.add(mappingParamsQFilter(syncModel.getOrgNumber(), orgIdSet));
        DataSource source = this.getDataSource();
        String entityNumber = source.getEntityNumber();

        // The period dimension's own filter is tried only when the source has an entity number.
        if (StringUtils.isNotEmpty(entityNumber)) {
            String periodNumber = syncModel.getPeriodNumber();
            // 优先使用期间维度自身提供的过滤条件
            DataSyncDimension periodSync = getSyncDimensionMap().get(periodNumber);
            // When that filter is non-null it replaces the mapping-based period filter entirely,
            // and the list is returned with exactly two filters.
            QFilter qFilter = periodSync.getQFilter(periodIdSet);

            if (qFilter != null) {
                list.add(qFilter);
                return list;
            }
        }

        // Fallback: the period ids go through the same mapping translation as the org ids.
        list.add(mappingParamsQFilter(syncModel.getPeriodNumber(), periodIdSet));
        return list;
    }

    /**
     * 将目标维度的取数参数转换为来源维度的过滤条件
     */
    private QFilter mappingParamsQFilter(String fieldNumber, Set<Long> idSet) {
        // Translates target ids into source conditions. An unmapped dimension becomes a plain IN
        // on its source field, for example org ids {1, 2} become "sourceOrg in (1, 2)".
        DataSyncMapping syncMapping = getSyncMappingMap().get(fieldNumber);
        if (syncMapping == null) {
            //没有映射，直接映射到来源的维度
            DataSyncDimension dimension = getSyncDimensionMap().get(fieldNumber);
            // The id set is passed as-is, so an empty set yields an IN over no values.
            return new QFilter(dimension.getSourceNumber(), "in", idSet);
        }
        List<Map<String, Object>> mapList = syncMapping.mappingParams(fieldNumber, idSet);
        List<DataSyncDimension> dimensions = syncMapping.getSourceDimensions();
        // A mapping that yields no source values, or has no source dimensions, is an error rather
        // than an empty filter, so the sync never reads unfiltered data.
        if (mapList == null || mapList.isEmpty() || dimensions.isEmpty()) {
            //映射关系没有对应的值
            throw new KDBizException(String.format(ResManager.loadKDString("维度（编号：%s）取数参数没有映射到任何源维度值。", "DataSyncSchema_1", "macc-faf-business", new Object[0]), fieldNumber));
        }

        //单一维度
        if (dimensions.size() == 1) {
            // With one source dimension, the mapped values are merged into a single IN filter, and
            // duplicate values collapse.
            DataSyncDimension dimension = dimensions.get(0);
            Set<Object> set = new HashSet<>(mapList.size());
            for (Map<String, Object> objectMap : mapList) {
                set.add(objectMap.get(dimension.getSourceNumber()));
            }
            return new QFilter(dimension.getSourceNumber(), "in", set);
        }

        // With several source dimensions, each mapping row becomes an AND of equalities and the
        // rows are ORed. For example, rows {a:1,b:2} and {a:3,b:4} give (a=1 and b=2) or (a=3 and
        // b=4).
        QFilter orQfilter = null;
        for (Map<String, Object> objectMap : mapList) {
            QFilter andQfilter = null;
            for (DataSyncDimension dimension : dimensions) {
                // A row missing a dimension's key produces an equality against null for that
                // field.
                QFilter temp = new QFilter(dimension.getSourceNumber(), "=", objectMap.get(dimension.getSourceNumber()));

                if (andQfilter == null) {
                    andQfilter = temp;
                } else {
                    andQfilter.and(temp);
                }
            }
            if (orQfilter == null) {
                orQfilter = andQfilter;
            } else {
                // The first AND group serves as the root that later groups are ORed onto.
                orQfilter.or(andQfilter);
            }
        }
        return orQfilter;
    }

    /**
     * 获取数据同步转换器
     *
     * @return 返回同步数据转换器
     */
    public List<DataSyncTransfer> getDataTransfers() {
        // Built once. Dimension transfers come first in dimension-map order, then one transfer per
        // measure entry in entry order.
        if (transfers == null) {
            //获取同步维度
            Collection<DataSyncDimension> values = getSyncDimensionMap().values();
            // Capacity is sized for one transfer per dimension plus one per measure entry.
            transfers = new ArrayList<>(values.size() + getMeasureMapEntry().size());
            for (DataSyncDimension syncDimension : values) {
                DataSyncTransfer syncTransfer = syncDimension.createSyncTransfer();

                // A select type "2" dimension takes its source fields and source-to-target lookup
                // from its mapping. That mapping must exist, which generatorSyncMapping guarantees
                // for entries of that type.
                if (Objects.equals(syncDimension.getSelectType(), "2")) {
                    String dimensionNumber = syncDimension.getNumber();
                    DataSyncMapping syncMapping = getSyncMappingMap().get(dimensionNumber);
                    syncTransfer.setSourceFields(syncMapping.getSourceFields());
                    syncTransfer.setS_sourceToTarget(syncMapping.getS_sourceToTarget());
                } else if (Objects.equals(syncDimension.getSelectType(), "6")) {
                    // A select type "6" dimension carries its reference field and that field's
                    // entity name; subclasses may resolve the entity name differently.
                    String refField = syncDimension.getSourceRefField();
                    String entityname = getSourceRefFieldEntityname(syncDimension);
                    syncTransfer.setSourceRefField(refField);
                    syncTransfer.setSourceRefFieldEntityname(entityname);
                }

                transfers.add(syncTransfer);
            }

            //获取同步度量
            for (DynamicObject entry : getMeasureMapEntry()) {
                DynamicObject measure = entry.getDynamicObject("measure");
                String measureNumber = measure.getString("number");
                String selecttype = entry.getString("selecttype");

                // Every measure transfer has the BigDecimal data type, whatever its selection
                // type.
                DataSyncTransfer syncTransfer = new DataSyncTransfer(measureNumber, DataType.BigDecimalType);
                // Select type "3" reads a source field: a Bcm source uses the measure number
                // itself, other sources use the configured measure field.
                if ("3".equals(selecttype)) {
                    syncTransfer.setTransferType("1");
                    DataSource dataSource = this.getDataSource();
                    // Only non-Bcm select type "3" measures are recorded in sourceMeasures, so
                    // that set is filled only as a side effect of the first getDataTransfers call.
                    if (dataSource instanceof BcmDataSource) {
                        syncTransfer.setSourceFieldName(measureNumber);
                    } else {
                        String measurefield = entry.getString("measurefield");
                        syncTransfer.setSourceFieldName(measurefield);
                        this.sourceMeasures.add(measurefield);
                    }
                } else if ("4".equals(selecttype)) {
                    // Select type "4" also reads a field directly, here the dimension-measure
                    // field of the entry.
                    syncTransfer.setTransferType("1");
                    String dimmeasurefield = entry.getString("dimmeasurefield");
                    syncTransfer.setSourceFieldName(dimmeasurefield);
                } else if ("2".equals(selecttype)) {
                    // Select type "2" is a constant, taken from the entry's default value.
                    syncTransfer.setTransferType("3");
                    syncTransfer.setValue(entry.getBigDecimal("measuredefaultvalue"));
                } else if ("1".equals(selecttype)) {
                    // Select type "1" evaluates a condition against the source entity. The
                    // properties parsed from the condition become the source fields the transfer
                    // needs.
                    syncTransfer.setTransferType("4");
                    String conditionString = entry.getString("condition_tag");
                    CalculateCondition condition = new CalculateCondition(this.getDataSource().getEntityNumber(), conditionString);
                    Set<String> propertys = condition.parseProperty();
                    syncTransfer.setSourceFields(new ArrayList<>(propertys));
                    syncTransfer.setDataSourceEntityNumber(this.getDataSource().getEntityNumber());
                    syncTransfer.setCondition(conditionString);
                } else if ("5".equals(selecttype)) {
                    String col2RowValue = entry.getString("condition_tag");
                    Col2RowDTO col2RowDTO = new Col2RowDTO(col2RowValue);
                    // Select type "5" parses the condition text into a column-to-row description.
                    // An entry with an unknown select type still gets a transfer, but with no
                    // transfer type set.
                    syncTransfer.setTransferType("7");
                    syncTransfer.setCol2RowDTO(col2RowDTO);
                }
                transfers.add(syncTransfer);
            }
        }
        return transfers;
    }

    public Set<String> getCol2RowMeasureField() {
        Set<String> result = new HashSet<>(10);
        // Reads the cached transfers, so getDataTransfers must have run before this is called. It
        // returns the union of measure fields from all column-to-row transfers.
        for (DataSyncTransfer transfer : transfers) {
            if ("7".equals(transfer.getTransferType())) {
                Col2RowDTO col2RowDTO = transfer.getCol2RowDTO();
                List<String> allMeasureFields = col2RowDTO.getAllMeasureFields();
                result.addAll(allMeasureFields);
            }
        }
        return result;
    }

    /**
     * 获取SourceRefField的实体类型
     */
    protected String getSourceRefFieldEntityname(DataSyncDimension syncDimension) {
        // Default delegates to the dimension; overridable per scheme.
        return syncDimension.getSourceRefFieldEntityname();
    }

    public Set<String> getSourceMeasures() {
        return sourceMeasures;
    }

    public XSQLBuilder buildXSQLBuilderInsertDetail(RowMeta rowMeta) {
        // Passes the data source's entity number so the model can build the detail insert for that
        // source.
        return syncModel.buildXSQLBuilderInsertDetail(rowMeta, getDataSource().getEntityNumber());
    }

    public String getMatchModel() {
        return matchModel;
    }

    public void setMatchModel(String matchModel) {
        this.matchModel = matchModel;
    }

    public abstract Map<String, String> matchFields(Object fieldNumber);

    /**
     * 获取度量字段
     *
     * @return k=度量编码，v=度量名称
     */
    public Map<String, String> getMeasureFields() {
        // Turns the subclass's combo items into value-to-caption pairs in item order; for a
        // repeated value, the last caption wins.
        List<ComboItem> comboItems = matchMeasureFields();
        Map<String, String> map = new LinkedHashMap<>(comboItems.size());
        for (ComboItem comboItem : comboItems) {
            map.put(comboItem.getValue(), comboItem.getCaption().toString());
        }
        return map;
    }

    /**
     * 获取度量字段
     *
     * @return 度量字段下拉项
     */
    public abstract List<ComboItem> matchMeasureFields();

    public abstract Object matchMeasureField(Object measureField);

    /**
     * 按照数据源取的方式生成对应的组装条件
     */
    public abstract List<List<Input>> getInputs(DataSyncParams params);

    /**
     * 返回对应数据源所需要查询的字段
     */
    public String getSelectFiled(String formNumber) {
        // Only auxiliary-property and assist forms are supported, matched by prefix; each returns
        // the group column plus its type and value columns.
        if (formNumber.startsWith("bd_flexauxprop")) {
            return "hg, auxproptype, auxpropval";
        } else if (formNumber.startsWith("gl_assist")) {
            return "hg, asstype, assval";
        } else {
            throw new KDBizException("not support formNumber " + formNumber);
        }
    }

    /**
     * The type set filters the type column that matches the form, mirroring the prefixes in
     * getSelectFiled.
     */
    public QFilter[] buildtFilter(String formNumber, Set<String> assTypeSet) {
        if (formNumber.startsWith("bd_flexauxprop")) {
            return new QFilter[]{new QFilter("auxproptype", "in", assTypeSet)};
        } else if (formNumber.startsWith("gl_assist")) {
            return new QFilter[]{new QFilter("asstype", "in", assTypeSet)};
        } else {
            throw new KDBizException("not support formNumber " + formNumber);
        }
    }

    /**
     * 匹配维度映射
     *
     * @param dimensionPkvalue 维度关联基础资料值的主键
     * @return 映射关系id集合
     */
    public Set<Long> matchMapping(Long dimensionPkvalue) {
        Set<Long> set = new HashSet<>();
        // Loads every mapping relationship of the model's system, then filters them in memory.
        QFilter qFilter = new QFilter("anasystem", "=", syncModel.getSystemId());
        // Ids of all dimensions the sync model has, used to test that a relationship's sources are
        // all available.
        Set<Long> dimensionIdSet = syncModel.getDimensionEntry().stream().map(dynamic -> dynamic.getLong("dimension_id")).collect(Collectors.toSet());
        DynamicObject[] load = BusinessDataServiceHelper.load("pa_mappingrelationship", "id,sourcedim,targetdim", qFilter.toArray());
        for (DynamicObject ship : load) {
            Set<Long> sourcedimSet = ship.getDynamicObjectCollection("sourcedim").stream().map(dynamic -> dynamic.getLong("fbasedataid_id")).collect(Collectors.toSet());
            // A relationship qualifies only if all of its source dimensions are in the model and
            // its targets include the given dimension. A relationship with no source dimensions
            // passes the first test.
            if (dimensionIdSet.containsAll(sourcedimSet)) {
                Set<Long> targetdimSet = ship.getDynamicObjectCollection("targetdim").stream().map(dynamic -> dynamic.getLong("fbasedataid_id")).collect(Collectors.toSet());
                if (targetdimSet.contains(dimensionPkvalue)) {
                    set.add(ship.getLong("id"));
                }
            }
        }
        return set;
    }

    public QFilter matchDataSources() {

        // 已经存在
        Set<Long> exsitIdList = new HashSet<Long>();

        Set<String> exsitEntityNumber = new HashSet<String>();
        // Both sets are empty, so the id and entity-number conditions exclude nothing as written.
        QFilter qFilter = new QFilter("id", "not in", exsitIdList).and("entity_number", "not in", exsitEntityNumber);
        DynamicObject periodField = this.getSyncModel().getPeriodField();
        // When the model's period field is not sourced from bd_period, sources of the inventory
        // period-balance type are excluded.
        if (!Objects.equals("bd_period", periodField.getString("dimensionsource_id"))) {
            qFilter.and(new QFilter("datasource_type", "!=", DataSourceTypeEnum.INV_PERIODBALANCE.getCode()));
        }

        return qFilter;
    }

    /**
     * 判断数据源中的导入系统和系统类型是否和同步模型中的一致
     */
    public void validModelMatchDataSource() {
        Map<String, Object> importInfo = this.getSyncModel().getImportInfo();
        // No import info means there is nothing to compare, so validation passes.
        if (importInfo == null || importInfo.isEmpty()) {
            return;
        }
        T source = this.getDataSource();
        ImportSystemSourceTypeEnum importTypeEnum = source.getType().getImportSystemSourceTypeEnum();//获取该类型的导入类型枚举对象
        // Source types without an import system type are not checked.
        if (importTypeEnum == null) {
            return;
        }
        // The import type enum must equal the one stored in the model's import info.
        if (!Objects.equals(importInfo.get("importType"), importTypeEnum)) {//系统类型不一致
            throw new KDBizException(ResManager.loadKDString("数据源和分析模型中的维度/度量的导入来源系统不一致，请重新选择。", "DataSyncSchema_2", "macc-faf-business", new Object[0]));
        }
        if (source instanceof BcmDataSource) {
            // Bcm and Epm sources must also match the specific import system id. For Epm sources,
            // the model's imported dimensions are then checked against the source's dimensions.
            if (!Objects.equals(((BcmDataSource) source).getImportSystemId(), importInfo.get("importSystemId"))) {//具体系统号不一样
                throw new KDBizException(ResManager.loadKDString("数据源和分析模型中的维度/度量的导入来源系统不一致，请重新选择。", "DataSyncSchema_2", "macc-faf-business", new Object[0]));
            }
        } else if (source instanceof EpmDataSource) {
            if (!Objects.equals(((EpmDataSource) source).getImportSystemId(), importInfo.get("importSystemId"))) {//具体系统号不一样
                throw new KDBizException(ResManager.loadKDString("数据源和分析模型中的维度/度量的导入来源系统不一致，请重新选择。", "DataSyncSchema_2", "macc-faf-business", new Object[0]));
            }
            //再判断 “分析模型时间维度所有分析维度在同步方案数据源中都同步”
            this.validModelImportDimensionAllinDataSource(importInfo);
        }
    }

    /*
     * 判断 同步方案的数据源中具有预算分析模型中时间维度包含的所有维度字段(包括时间维、度量维)
     */
    private void validModelImportDimensionAllinDataSource(Map<String, Object> importInfo) {
        T source = this.getDataSource();
        // The cast lists come from the model's import info and are assumed non-null here.
        if (source instanceof EpmDataSource) {
            List<DynamicObject> importdimensionLinkList = (List<DynamicObject>) importInfo.get("importdimensionLinkList");
            List<DynamicObject> importMeasurenLinkList = (List<DynamicObject>) importInfo.get("importMeasurenLinkList");
            //时间字典维度集合，Map<维度ID，维度名称>
            Map<Long, String> idToNameMap = new HashMap<>();
            for (DynamicObject dimMapping : importdimensionLinkList) {
                // Measure and dimension links share one id-to-name map; the first name seen for an
                // id is kept.
                idToNameMap.computeIfAbsent(dimMapping.getLong("imdimension"), k -> dimMapping.getString("imdimname"));
            }
            for (DynamicObject meaMapping : importMeasurenLinkList) {
                idToNameMap.computeIfAbsent(meaMapping.getLong("entryimdimension"), k -> meaMapping.getString("entryimdimname"));
            }
            //数据源中的维度集合，Set<维度ID>
            Set<Long> allEpmDimensionIds = ((EpmDataSource) source).getAllEpmDimensionIds();
            //判断时间字典维度是否是数据源维度的子集，通过求差集来判断
            Set<Long> longSet = idToNameMap.keySet();
            // keySet is a view, so removeAll drops the ids the source has from the map itself. The
            // remaining ids are the dimensions the source lacks, and their names are still
            // available.
            longSet.removeAll(allEpmDimensionIds);
            if (!CollectionUtils.isEmpty(longSet)) {
                // The missing dimension names are joined with a full-width comma into the error
                // text.
                String join = StringUtils.join(longSet.stream().map(idToNameMap::get).toArray(), "，");
                throw new KDBizException(String.format(ResManager.loadKDString("分析模型包含的预算维度“%s”在数据源中不存在，请修改分析模型。", "DataSyncSchema_3", "macc-faf-business", new Object[0]), join));
            }
        }
    }

    /**
     * 度量选择类型集合
     */
    public List<ComboItem> getSelectTypeComboItems() {
        // Fixed order of the four measure selection choices, as offered in the combo.
        return Arrays.asList(SelectTypeEnum.CONDITION.toComboItem(), SelectTypeEnum.MEASUREFIELD.toComboItem(), SelectTypeEnum.COL2ROW.toComboItem(), SelectTypeEnum.CONSTANT.toComboItem());
    }

    /**
     * 维度选择类型集合
     */
    public List<ComboItem> getDimSelectTypeComboItems() {
        return Arrays.asList(DimensionSelectTypeEnum.SOURCE_DIMENSION.toComboItem(), DimensionSelectTypeEnum.MAPPING.toComboItem(), DimensionSelectTypeEnum.COL2ROW.toComboItem(), DimensionSelectTypeEnum.CONSTANT.toComboItem());
    }
}
