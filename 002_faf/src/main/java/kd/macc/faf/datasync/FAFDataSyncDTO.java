/*
 * Collects everything one data-sync run needs from a model record and a sync scheme: field
 * mappings, measure conditions, the select field list, default values and the maps that join
 * dimension values to their source entities. When a scheme is given and its source type is neither
 * BCM nor EPM, the constructor runs createFieldMappingsAndConditionMap, then
 * acquireSelectFieldSet, then buildDefaultMap. That order matters because acquireSelectFieldSet
 * reads and rewrites the mappings built first, fills transFormMap through addTansFormMap and ends
 * by calling rebuildTansFormMap. Callers then read filters, row metas, join-link infos and the
 * POJO through the build methods. The getters hand out the live collections, so callers share and
 * can change this object's state.
 */
package kd.macc.faf.datasync;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.model.MultiClassDimensionInfo;
import kd.macc.faf.datasync.transformer.DateConversionTransFormer;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.helper.FAFDataSourceConfigHelper;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.EntityUtils;

/**
 * 数据同步配置数据中转dto
 *
 */
public class FAFDataSyncDTO {

    private static final Log logger = LogFactory.getLog(FAFDataSyncDTO.class);

    /**
     * Model record; the constructor derives syncModel from it, and buildNewRowMeta reads its
     * dimension_entry and measure_entry rows to form the target columns.
     */
    protected final DynamicObject model;

    /**
     * Kept as Object arrays; getOrgIdSet and getPeriodIdSet parse each element's toString as a
     * long, while buildPaDataSyncPOJO casts periodIds straight to Long, so those elements must
     * really be Long there.
     */
    protected final Object[] orgIds;
    protected final Object[] periodIds;
    /**
     * Compared with the TimeTypeEnum.DATE code in buildQFilter to choose between the
     * startDate/endDate range and the period ids.
     */
    private final String timeType;
    private final Date startDate;
    private final Date endDate;
    /**
     * 维表字段内转换关联字段集合，包括，sourceNum ( sourceField..   sourceField.. )
     **/
    private final Map<String, Map<String, String>> transFormMap = new HashMap<>(10);

    /**
     * Built from model in the constructor; supplies the target entity number, the account table
     * id, the account and period field numbers.
     */
    private final DataSyncModel syncModel;

    /**
     * 数据同步方案
     **/
    protected DynamicObject scheme;

    /**
     * 字段映射
     **/
    protected Map<String, String> fieldMappings = new HashMap<>(10);

    /**
     * 度量条件
     **/
    protected Map<String, String> conditionMap = new HashMap<>(10);

    /**
     * select中取分别去重
     **/
    protected Set<String> selectFieldSet = new HashSet<>(10);

    /**
     * 缺省值
     **/
    protected Map<String, Object> defaultValueMap = new HashMap<>(10);

    /**
     * Entity number of the scheme's data source; it stays null when the data source has no
     * entity_number, and acquireSelectFieldSet and getLevelMeasureMap look up metadata by it.
     */
    protected String dataSourceNumber;

    protected String tableNumber_d;

    /**
     * Data source type read from the scheme; it decides which branches run when selecting fields,
     * filtering and choosing the entry entity.
     */
    protected DataSourceTypeEnum entityType;

    protected QFilter[] qFilter;

    /**
     * Flex field aliases with any entity prefix removed, e.g. "entries.assgrp" is stored as
     * "assgrp".
     */
    protected Set<String> flexFields = new HashSet<>(10);

    /**
     * Sub-entry flex field names: filled by initSubEntryFlexSet from dim_ mappings of business
     * vouchers and by measure conditions; used as filter values in buildQFilter and as the keys
     * rebuildTansFormMap looks up in ai_asstacttype.
     */
    protected Set<String> subEntryFlexSet = new HashSet<>(10);

    /**
     * Assist type names taken from the part of a flex dimension field after its first underscore;
     * used by buildGlAssistFilter and to rekey transFormMap in rebuildTansFormMap.
     */
    protected Set<String> assTypeSet = new HashSet<>(10);

    /**
     * Set only in buildPaDataSyncPOJO; it stays null for source types that match none of its
     * branches.
     */
    private String entryEntityNumber;

    /**
     * Maps "<dimension>$id" to the source field whose id must be read for that dimension; merged
     * into fieldMappings at the end of acquireSelectFieldSet and turned into Long columns by
     * buildNewRowMeta.
     */
    private Map<String, String> extraIdMap = new HashMap<>(10);

    /**
     * One entry per dimension that has a value condition, built in
     * createFieldMappingsAndConditionMap with the condition formula and its field-to-alias map.
     */
    private List<DimConditionDTO> dimConditionDTOS = new ArrayList<>(10);

    /**
     * Filled by rebuildTansFormMap with entries whose original flag is false and by
     * appendSelectFields with entries whose flag is true; buildNewRowMeta adds string columns only
     * for the true ones.
     */
    private List<MultiClassDimensionInfo> multiClassDimensionInfoList = new ArrayList<>(10);

    /**
     * Sub-entry paths that conditions may yield; they are removed from the select set after
     * condition parsing, and the sub-entry flexfield/value pair is read through the link built by
     * buildSubEntryJoinLinkInfo.
     */
    private Set<String> needRemoveField = new HashSet<>(Arrays.asList("entryentity.subentryentity.flexfield", "entryentity.subentryentity.value"));

    /**
     * A null scheme leaves every mapping, select and default collection empty; only the model,
     * syncModel and the run parameters are kept.
     */
    public FAFDataSyncDTO(DynamicObject model, DynamicObject scheme, Object[] orgIds, Object[] periodIds, String timeType, Date startDate, Date endDate) {
        this.model = model;
        syncModel = BusinessDynamicObjectFactory.createDataSyncModel(model);
        this.orgIds = orgIds;
        this.periodIds = periodIds;
        this.timeType = timeType;
        this.startDate = startDate;
        this.endDate = endDate;
        if (scheme != null) {
            this.scheme = scheme;
            // dataSourceNumber is set only when the data source points at an entity; otherwise it
            // remains null.
            if (scheme.getDynamicObject("datasource").getDynamicObject("entity_number") != null) {
                dataSourceNumber = scheme.getDynamicObject("datasource").getDynamicObject("entity_number").getString("number");
            }
            entityType = DataSourceTypeEnum.getEnum(scheme.getDynamicObject("datasource").getString("datasource_type"));
            // Must follow the entityType assignment, because initSubEntryFlexSet adds names only
            // when entityType is BIZVOUCHER.
            initSubEntryFlexSet(scheme);
            // BCM and EPM sources stop here, so their field mappings, select fields and default
            // values stay empty, while subEntryFlexSet has already been filled.
            if (entityType == DataSourceTypeEnum.BCM || entityType == DataSourceTypeEnum.EPM) {
                return;
            }
            // Mappings come first because acquireSelectFieldSet iterates fieldMappings and
            // conditionMap, and buildDefaultMap handles only dimensions these mappings skip.
            this.createFieldMappingsAndConditionMap();
            this.acquireSelectFieldSet();
            this.buildDefaultMap();
        }
    }

    /**
     * 创建源表---->目标表字段之间的映射
     */
    private void createFieldMappingsAndConditionMap() {
        // Reads the scheme's dimension and measure map entries; dimension entries feed mappings
        // and value conditions, measure entries feed conditions or mappings.
        DynamicObjectCollection dimEntry = scheme.getDynamicObjectCollection("dimensionmapentry");
        DynamicObjectCollection measureEntry = scheme.getDynamicObjectCollection("measuremapentry");
        // Index of dimension entries by dimension number, used to resolve the prefix of condition
        // fields; Collectors.toMap throws IllegalStateException if two entries share a dimension
        // number.
        Map<String, DynamicObject> dynamicObjectMap = dimEntry.stream().collect(Collectors.toMap(dyn -> dyn.getString("dimension.number"), dyn -> dyn));
        for (DynamicObject dim : dimEntry) {
            String dimField = dim.getString("dimensionfield");
            // Dimensions without a source field get no mapping here; buildDefaultMap gives them a
            // default value instead.
            if (StringUtils.isNotEmpty(dimField)) {
                String dimensionNumber = dim.getString("dimension.number");
                fieldMappings.put(dimensionNumber, dimField);

                //维表值映射条件处理
                String conditionTag = dim.getString("dimconditionval_tag");
                if (StringUtils.isNotEmpty(conditionTag)) {
                    // The stored JSON condition is turned into a full formula against the target
                    // entity of syncModel, so field names in it refer to target dimensions.
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionTag, FilterCondition.class);
                    CRCondition crCondition = new CRCondition();
                    crCondition.setFilterCondition(filterCondition);
                    String entitynumber = getSyncModel().getEntitynumber();
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entitynumber);
                    String condition = crCondition.buildFullFormula(dataEntityType);
                    DimConditionDTO dimConditionDTO = new DimConditionDTO(condition, dimensionNumber);
                    dimConditionDTOS.add(dimConditionDTO);

                    //添加维表关联字段转换
                    for (SimpleFilterRow simpleFilterRow : filterCondition.getFilterRow()) {
                        String fieldName = simpleFilterRow.getFieldName();
                        if (fieldName.contains(".")) {
                            String[] split = fieldName.split("\\.");
                            String substring = fieldName.substring(fieldName.indexOf(".") + 1);
                            // The prefix must be a dimension number present in this scheme's
                            // dimension map.
                            DynamicObject conditionDim = dynamicObjectMap.get(split[0]);
                            String joinKey = conditionDim.getString("dimension.number");
                            String dimType = conditionDim.getString("dimension.dimensiontype");
                            // Type "1" reads from the dimension's own source entity and type "2"
                            // from bos_assistantdata_detail; any other type adds no mapping for
                            // that row.
                            if ("1".equals(dimType)) {
                                String source = conditionDim.getString("dimension.dimensionsource.number");
                                String alias = joinKey + "_condition_" + substring;
                                addTansFormMap(source, joinKey, substring + " as " + alias);
                                dimConditionDTO.addFieldMap(fieldName, alias);
                            } else if ("2".equals(dimType)) {
                                String alias = joinKey + "_condition_" + substring;
                                addTansFormMap("bos_assistantdata_detail", joinKey, substring + " as " + alias);
                                dimConditionDTO.addFieldMap(fieldName, alias);
                            }
                        } else {
                            // Plain field names are undotted target fields and map to themselves.
                            dimConditionDTO.addFieldMap(fieldName, fieldName);
                        }
                    }
                }
            }
        }
        // Condition measures go to conditionMap as stored condition text; field measures map the
        // measure number to a source field, just as dimensions do.
        for (DynamicObject measure : measureEntry) {
            String selectType = measure.getString("selecttype");
            if (SelectTypeEnum.CONDITION.getCode().equals(selectType)) {
                String condition = measure.getString("condition_tag");
                conditionMap.put(measure.getString("measure.number"), condition);
            } else if (SelectTypeEnum.MEASUREFIELD.getCode().equals(selectType)) {
                fieldMappings.put(measure.getString("measure.number"), measure.getString("measurefield"));
            } else if (SelectTypeEnum.DIMMEASUREFIELD.getCode().equals(selectType)) {
                fieldMappings.put(measure.getString("measure.number"), measure.getString("dimmeasurefield"));
            }
        }
    }


    /**
     * 获得查询字段集合
     */
    private void acquireSelectFieldSet() {
        // id is selected for every source, whatever the mappings.
        selectFieldSet.add("id"); //必须添加id字段
        MainEntityType billType = EntityMetadataCache.getDataEntityType(dataSourceNumber);
        Map<String, IDataEntityProperty> allFields = billType.getAllFields();
        Map<String, EntityType> allEntities = billType.getAllEntities();
        List<String> flexProperty = null;
        // Flex property names of the source entity; matchFlexField returns the first one a mapped
        // field starts with.
        flexProperty = EntityMetaHelper.matchFlexProperty(dataSourceNumber); //辅助核算类字段
        // Voucher sources select their entry collection so entry-level fields come back with the
        // header.
        if (DataSourceTypeEnum.BIZVOUCHER == entityType) {
            selectFieldSet.add("entryentity");
        } else if (DataSourceTypeEnum.VOUCHER == entityType) {
            selectFieldSet.add("entries");
        }
        // fieldMappings.put below only replaces values of keys that already exist, which is not a
        // structural change, so this iteration stays valid; new keys go to extraIdMap and are
        // merged after the loop.
        for (Map.Entry<String, String> entry : fieldMappings.entrySet()) {
            String dimField = entry.getValue();
            String flexField;
            // 辅助核算类
            if ((flexField = this.matchFlexField(flexProperty, dimField)) != null) {
                //flex字段可能带前缀，需要去除前缀得到真正的字段
                String[] flexFieldSplit = flexField.split("\\.");
                // Only a two-part path drops its prefix; e.g. "entries.assgrp" gives alias
                // "assgrp", while a one-part name is kept whole.
                String alias = flexFieldSplit.length == 2 ? flexFieldSplit[1] : flexFieldSplit[0];
                // Balance sources select the bare alias; other sources select "path as alias" so
                // every source exposes the same column name.
                if (DataSourceTypeEnum.GLBALANCE == entityType) {
                    selectFieldSet.add(alias);
                } else {
                    selectFieldSet.add(flexField + " as " + alias);
                }
                this.flexFields.add(alias);
                // 维度名有assType的才取辅助核算实体，否则是基础资料
                String[] assTypeSplit = dimField.split("_", 2);
                if (assTypeSplit.length > 1) {
                    String field;
                    if (assTypeSplit[assTypeSplit.length - 1].contains("-")) {
                        field = assTypeSplit[assTypeSplit.length - 1].split("-")[0];
                        //存在分录上辅助项，并使用这个维度做条件，取FieldNumber时会把辅项取到，后面取ID时把辅项ID的维度映射到扩展字段
                        String subField = dimField.split("-")[0];
                        fieldMappings.put(entry.getKey(), subField);
                        addTansFormMap(field, entry.getKey() + "$id", this.createFieldAsAlias(assTypeSplit[assTypeSplit.length - 1].substring(field.length() + 1)));
                        extraIdMap.put(entry.getKey() + "$id", subField);
                    } else {
                        field = assTypeSplit[assTypeSplit.length - 1];
                    }
                    // Fields without an underscore add no assist type.
                    assTypeSet.add(field);
                }
            } else if (!dimField.startsWith("dim_")) { // 标准单据类
                String selectField = dimField;
                // For temporary sources a field on a nested entry gets every ancestor entity below
                // the main entity prefixed, e.g. "sub.f" whose entry sits under "entry" becomes
                // "entry.sub.f".
                if (DataSourceTypeEnum.TEMPPORARY == entityType) {
                    String[] fieldSplit = dimField.split("\\.");
                    if (fieldSplit.length > 1 && allEntities.get(fieldSplit[0]) != null && !dataSourceNumber.equals(allEntities.get(fieldSplit[0]).getParent().getName())) {
                        List<String> entityList = new ArrayList<>(8);
                        IDataEntityType parentEntity = allEntities.get(fieldSplit[0]).getParent();
                        while (!dataSourceNumber.equals(parentEntity.getName())) {
                            entityList.add(0, parentEntity.getName());
                            parentEntity = parentEntity.getParent();
                        }
                        entityList.add(dimField);
                        selectField = String.join(".", entityList);
                        fieldMappings.put(entry.getKey(), selectField);
                        // The rewritten path goes only into fieldMappings; continue skips the "-"
                        // handling and does not add it to selectFieldSet.
                        continue;
                    } else if (fieldSplit.length > 1 && allEntities.get(fieldSplit[0]) != null && dataSourceNumber.equals(allEntities.get(fieldSplit[0]).getParent().getName())) {
                        // A field on a direct entry of the main entity also selects that entry
                        // collection.
                        selectFieldSet.add(fieldSplit[0]);
                    }
                }
                /*穿透取的字段中可能会有维度信息,需要结合分录的核算项目字段，取分录的所有字段*/
                if (selectField.contains("-")) {
                    String field = selectField.split("-")[0];
                    selectFieldSet.add(field);
                    fieldMappings.put(entry.getKey(), field);
                    String[] split = field.split("\\.");
                    // The property is looked up by the last path segment only, so that name must
                    // be unique across the source's entities.
                    IDataEntityProperty property = allFields.get(split[split.length - 1]);
                    String baseEntityId = null;
                    // On voucher entries comassist1 and comassist2 are typed by the account table:
                    // rows 0 and 1 of its comassistentry give a value source for type "1" or
                    // assistant data for type "2".
                    if ((DataSourceTypeEnum.VOUCHER == entityType || DataSourceTypeEnum.BIZVOUCHER == entityType) && (field.contains("comassist1") || field.contains("comassist2"))) {
                        //分录上取辅助维度的ID时要分析账表取,确定辅助维度对应到基础资料还是辅助核算
                        Object accountTableId = syncModel.getAccountTableId();
                        // Without an account table the field is still selected and remapped, but
                        // no id transform is added.
                        if (accountTableId == null) {
                            continue;
                        }
                        DynamicObject accountTable = BusinessDataServiceHelper.loadSingleFromCache(accountTableId, "bd_accounttable");
                        DynamicObjectCollection comassistEntry = accountTable.getDynamicObjectCollection("comassistentry");
                        DynamicObject comassiet = null;
                        if (field.contains("comassist1") && comassistEntry != null && !comassistEntry.isEmpty()) {
                            comassiet = (DynamicObject) comassistEntry.get(0);
                        } else if (field.contains("comassist2") && comassistEntry != null && comassistEntry.size() > 1) {
                            comassiet = (DynamicObject) comassistEntry.get(1);
                        }
                        if (comassiet != null && "1".equals(comassiet.getString("valuesourcetype")) && comassiet.get("valuesource") != null) {
                            baseEntityId = comassiet.getString("valuesource.number");
                        } else if (comassiet != null && "2".equals(comassiet.getString("valuesourcetype"))) {
                            baseEntityId = "bos_assistantdata_detail";
                        }
                    } else if (property instanceof BasedataProp) {
                        baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    }
                    // When no base entity is found, only the selected field and the mapping
                    // change; no "$id" column is produced.
                    if (StringUtils.isNotEmpty(baseEntityId)) {
                        ///当穿透取到的核算项目字段是基础资料/辅助资料时，要重置key,因为父实体选择维度时映射的字段当成基础资料类值了。
                        this.addTansFormMap(baseEntityId, entry.getKey() + "$id", this.createFieldAsAlias(selectField.substring(field.length() + 1)));
                        extraIdMap.put(entry.getKey() + "$id", field);
                    }
                } else {
                    selectFieldSet.add(selectField);
                }
            } else {
                // Sub-entry dimensions "dim_x-prop" map to "dim_x", read their id from it and
                // transform through key "x"; plain "dim_x" fields keep their mapping and select
                // nothing.
                if (dimField.contains("-")) { // 分录维度字段，需要特殊处理
                    String field = dimField.split("-")[0];
                    fieldMappings.put(entry.getKey(), field);
                    extraIdMap.put(entry.getKey() + "$id", field);
                    addTansFormMap(field.substring("dim_".length()), entry.getKey() + "$id", this.createFieldAsAlias(dimField.substring(field.length() + 1)));
                }
            }
        }

        // Each measure condition is parsed against the source entity; its referenced properties
        // are selected and its sub-entry flex values recorded.
        for (String conditionDesc : conditionMap.values()) {
            CalculateCondition condition = new CalculateCondition(dataSourceNumber, conditionDesc);
            subEntryFlexSet.addAll(condition.GetSubEntryFlexFieldValue());
            selectFieldSet.addAll(condition.parseProperty());
        }
        // 移除条件字段中包含分录行维度的字段
        selectFieldSet.removeAll(needRemoveField);
        // 维度、度量所取字段如有以'_'分割时且取到的实体为维度和业务单据之间的中间实体也需要添加维度类型不同，filedMapping中对应id的字段可能不同
        this.rebuildTansFormMap();
        // Adding the "$id" keys after the loop keeps the entrySet iteration free of structural
        // changes.
        fieldMappings.putAll(extraIdMap);

    }


    /**
     * 度量值中根据关联字段层级，分为主表字段，一层关联字段，两层关联字段，其中分录行用两层关联字段来处理
     *
     * @return 层级(1:主表, 2:分录, 3:子分录)对应的度量字段集合
     */
    private Map<Integer, Set<String>> getLevelMeasureMap() {
        // Classifies field measures by the parent of the property named by the last path segment:
        // a sub-entry gives 3, an entity other than the main one gives 2, otherwise 1; condition
        // measures and unknown properties are left out.
        Map<Integer, Set<String>> levelMeasureMap = new HashMap<>(3);
        MainEntityType billType = EntityMetadataCache.getDataEntityType(dataSourceNumber);
        Map<String, IDataEntityProperty> allFields = billType.getAllFields();
        DynamicObjectCollection measureEntry = scheme.getDynamicObjectCollection("measuremapentry");
        for (DynamicObject measure : measureEntry) {
            String selectType = measure.getString("selecttype");
            String measureField = null;
            if (SelectTypeEnum.MEASUREFIELD.getCode().equals(selectType)) {
                measureField = measure.getString("measurefield");
            } else if (SelectTypeEnum.DIMMEASUREFIELD.getCode().equals(selectType)) {
                measureField = measure.getString("dimmeasurefield");
            }
            if (measureField != null) {
                int level = 1;
                String[] fieldSplit = measureField.split("\\.");
                if (allFields.get(fieldSplit[fieldSplit.length - 1]) == null) {
                    continue;
                }
                if (allFields.get(fieldSplit[fieldSplit.length - 1]).getParent() instanceof SubEntryType) {
                    level = 3;
                } else if (allFields.get(fieldSplit[fieldSplit.length - 1]).getParent() instanceof EntityType && !allFields.get(fieldSplit[fieldSplit.length - 1]).getParent().getName().equals(dataSourceNumber)) {
                    level = 2;
                }
                addLevelMeasureMap(levelMeasureMap, level, measureField);
            }
        }
        return levelMeasureMap;
    }


    /**
     * The first value for a level gets a mutable HashSet so later values can be added to it.
     */
    private void addLevelMeasureMap(Map<Integer, Set<String>> levelMeasureMap, Integer level, String value) {
        if (levelMeasureMap.get(level) == null) {
            levelMeasureMap.put(level, new HashSet<>(Collections.singletonList(value)));
        } else {
            levelMeasureMap.get(level).add(value);
        }
    }


    /**
     * For dimensions without a source field but with a default text, the default is parsed into
     * the type of the matching target column: Long, Timestamp using yyyy-MM-dd, Integer, or kept
     * as a string.
     */
    private void buildDefaultMap() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String entitynumber = syncModel.getEntitynumber();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entitynumber);
        // Row meta of all target-entity fields, used only to read column types; each defaulted
        // dimension number must be a field of that entity.
        RowMeta rowMeta = ORM.create().createRowMeta(dataEntityType.getName(), String.join(",", dataEntityType.getAllFields().keySet()));
        DynamicObjectCollection dimMapEntry = scheme.getDynamicObjectCollection("dimensionmapentry");
        DynamicObjectCollection measureEntry = scheme.getDynamicObjectCollection("measuremapentry");
        for (DynamicObject dimMap : dimMapEntry) {
            if (StringUtils.isEmpty(dimMap.getString("dimensionfield"))) {
                String defaultValue = dimMap.getString("dimdefaultvalue");
                if (StringUtils.isNotEmpty(defaultValue)) {
                    String dimNumber = dimMap.getString("dimension.number");
                    if (DataType.LongType.equals(rowMeta.getField(dimNumber).getDataType())) {
                        try {
                            defaultValueMap.put(dimNumber, Long.parseLong(defaultValue));
                        } catch (NumberFormatException e) {
                            logger.info("NumberFormatException" + dimNumber + e.getMessage());
                        }
                    } else if (DataType.TimestampType.equals(rowMeta.getField(dimNumber).getDataType())) {
                        try {
                            defaultValueMap.put(dimNumber, format.parse(defaultValue));
                        } catch (ParseException e) {
                            logger.info("ParseException" + dimNumber + e.getMessage());
                        }
                    } else if (DataType.IntegerType.equals(rowMeta.getField(dimNumber).getDataType())) {
                        try {
                            defaultValueMap.put(dimNumber, Integer.parseInt(defaultValue));
                        } catch (NumberFormatException e) {
                            logger.info("NumberFormatException" + dimNumber + e.getMessage());
                        }
                    } else {
                        defaultValueMap.put(dimNumber, defaultValue);
                    }
                }
            }
        }
        for (DynamicObject measure : measureEntry) {
            String selectType = measure.getString("selecttype");
            // Measures with select type "2" get their BigDecimal default, which may be null.
            if ("2".equals(selectType)) {
                defaultValueMap.put(measure.getString("measure.number"), measure.getBigDecimal("measuredefaultvalue"));
            }
        }
    }


    /**
     * 构建筛选条件
     */
    public QFilter[] buildQFilter(boolean selectSubEntry) {
        // Builds the source query filters: org plus a date range or periods, the data source's
        // configured filter, an account-type restriction and, on request, the sub-entry flex
        // filter.
        List<QFilter> qFilterList = new ArrayList<>(10);
        DataSyncSchema<?> dataSyncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(scheme);

        // The date-range overload is used only for the DATE time type; every other type filters by
        // periodIds.
        if (TimeTypeEnum.DATE.getCode().equals(timeType)) {
            qFilterList.addAll(dataSyncSchema.getParamsQFilters(orgIds, startDate, endDate));
        } else {
            qFilterList.addAll(dataSyncSchema.getParamsQFilters(orgIds, periodIds));
        }
        long dataSourceId = scheme.getDynamicObject("datasource").getLong("id");
        QFilter dataSourceQFilter = FAFDataSourceConfigHelper.queryOneDataSourceFilterById(dataSourceId);
        if (dataSourceQFilter != null) {
            qFilterList.add(dataSourceQFilter);
        }
        List<String> flexProperty = EntityMetaHelper.matchFlexProperty(dataSourceNumber);
        String accountFieldNumber = dataSyncSchema.getSyncModel().getAccountFieldNumber();
        DynamicObjectCollection dimMapCollection = scheme.getDynamicObjectCollection("dimensionmapentry");
        for (DynamicObject dimMap : dimMapCollection) {
            DynamicObject dimension = (DynamicObject) dimMap.get("dimension");
            String dimFieldNumber = dimension.getString("number");
            String sourceFieldNumber = dimMap.getString("dimensionfield");
            // 过滤掉 flex、常量、分录维度字段等特殊情况;只处理账户字段
            if (StringUtils.isNotEmpty(sourceFieldNumber) && !sourceFieldNumber.startsWith("dim_") && this.matchFlexField(flexProperty, sourceFieldNumber) == null && !sourceFieldNumber.contains("-") && Objects.equals(accountFieldNumber, dimFieldNumber)) {
                String typeField = dimension.getString("typefield");
                if (StringUtils.isNotEmpty(typeField)) {
                    // Restricts the account field to ids of the dimension source whose type field
                    // equals the dimension's group id; with no typefield the account is not
                    // restricted.
                    List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(dimension.getString("dimensionsource.number"), new QFilter[]{new QFilter(typeField, "=", dimension.get("group.id"))}, null, -1);
                    qFilterList.add(new QFilter(sourceFieldNumber, "in", primaryKeys));
                }
            }
        }

        // The sub-entry flex filter applies only to business vouchers with known sub-entry flex
        // names, and only when the caller asks for it.
        if (selectSubEntry && DataSourceTypeEnum.BIZVOUCHER == entityType && !this.subEntryFlexSet.isEmpty()) {
            qFilterList.add(new QFilter("entryentity.subentryentity.flexfield", "in", subEntryFlexSet));
        }
        return qFilterList.toArray(new QFilter[0]);
    }

    /**
     * Collects sub-entry flex names from dim_ fields of business vouchers, dropping the "dim_"
     * prefix and any "-prop" suffix; e.g. "dim_x-name" and "dim_x" both give "x".
     */
    private void initSubEntryFlexSet(DynamicObject scheme) {
        if (scheme == null) {
            return;
        }
        DynamicObjectCollection dimMapCollection = scheme.getDynamicObjectCollection("dimensionmapentry");
        for (DynamicObject dimMap : dimMapCollection) {
            String dimField = dimMap.getString("dimensionfield");
            if (DataSourceTypeEnum.BIZVOUCHER == entityType && StringUtils.isNotEmpty(dimField) && dimField.startsWith("dim_")) {
                subEntryFlexSet.add(dimField.substring("dim_".length()).split("-")[0]);
            }
        }
        DynamicObjectCollection meaMapCollection = scheme.getDynamicObjectCollection("measuremapentry");
        for (DynamicObject obj : meaMapCollection) {
            String dimField = obj.getString("dimmeasurefield");
            if (DataSourceTypeEnum.BIZVOUCHER == entityType && StringUtils.isNotEmpty(dimField) && dimField.startsWith("dim_")) {
                subEntryFlexSet.add(dimField.substring("dim_".length()).split("-")[0]);
            }
        }
    }

    /**
     * Builds the output row layout: id, sourcebillid and every model dimension and measure with
     * types from the target entity, then a Long column for each "$id" key, then a string column
     * for each original-field multi-class alias.
     */
    public RowMeta buildNewRowMeta() {
        DynamicObjectCollection dimensionEntry = model.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureEntry = model.getDynamicObjectCollection("measure_entry");
        Set<String> fieldSet = new HashSet<>(dimensionEntry.size() + measureEntry.size());
        fieldSet.add("id");
        fieldSet.add("sourcebillid"); //事件域数据同步源表单id
        for (DynamicObject dimEntry : dimensionEntry) {
            DynamicObject dim = dimEntry.getDynamicObject("dimension");
            fieldSet.add(dim.getString("number"));
        }
        for (DynamicObject meaEntry : measureEntry) {
            DynamicObject measure = meaEntry.getDynamicObject("measure");
            fieldSet.add(measure.getString("number"));
        }

        RowMeta modelRowMeta = FAFDataSyncUtil.getModelRowMeta(syncModel.getEntitynumber_d(), fieldSet);

        Set<String> extraIdSet = this.extraIdMap.keySet();
        Field[] fields = modelRowMeta.getFields();
        List<Field> newFieldList = new ArrayList<>(Arrays.asList(fields));
        for (String extraId : extraIdSet) {
            // Set.add returns false for names already present, so a "$id" key that is also a model
            // field is not added twice.
            if (fieldSet.add(extraId)) {
                newFieldList.add(new Field(extraId, DataType.LongType));
            }
        }
        for (MultiClassDimensionInfo info : multiClassDimensionInfoList) {
            // Besides adding the column, this maps the alias to its item class type field in
            // fieldMappings, so appendSelectFields must run before this method for those columns
            // to exist.
            if (info.isIfOriginalField() && !fieldSet.contains(info.getItemClassTypeAlias())) {
                fieldSet.add(info.getItemClassTypeAlias());
                newFieldList.add(new Field(info.getItemClassTypeAlias(), DataType.StringType));
                fieldMappings.put(info.getItemClassTypeAlias(), info.getItemClassTypeField());
            }
        }
        return new RowMeta(newFieldList.toArray(new Field[0]));
    }

    /**
     * 添加影子字段，用于保存多核算项目对应的核算项目类别
     */
    public RowMeta addFields(RowMeta rowMeta, RowMeta backRowMeta, Set<String> fieldNames) {
        // Appends one column per name taken from backRowMeta, renamed with a leading underscore;
        // e.g. "type" becomes "_type", and every name must exist in backRowMeta.
        Field[] fields = rowMeta.getFields();
        Field[] newFields = new Field[fields.length + fieldNames.size()];
        System.arraycopy(fields, 0, newFields, 0, fields.length);
        int index = fields.length;
        for (String fieldName : fieldNames) {
            Field field = backRowMeta.getField(fieldName);
            field.setName("_" + fieldName);
            field.setAlias("_" + fieldName);
            newFields[index] = field;
            index++;
        }
        return new RowMeta(newFields);
    }

    /**
     * Returns the first flex name that dimField starts with, in list order, or null for a null
     * list or no match.
     */
    private String matchFlexField(List<String> flexFields, String dimField) {
        if (flexFields == null) {
            return null;
        }
        for (String flexfield : flexFields) {
            if (dimField.startsWith(flexfield)) {
                return flexfield;
            }
        }
        return null;
    }

    /**
     * Comma-joins the select set; the order follows the HashSet and is not fixed.
     */
    public String getSelectFields() {
        return String.join(",", this.selectFieldSet);
    }

    public QFilter[] buildGlAssistFilter() {
        return new QFilter[]{new QFilter("asstype", "in", this.assTypeSet)};
    }

    /**
     * gl_assist tables filter on asstype, bd_flexauxprop tables on auxproptype; any other source
     * gets no filter.
     */
    public QFilter[] buildGlAssistFilter(String sourceNumber, Set<String> assTypeSet) {
        if (sourceNumber.startsWith("gl_assist")) {
            return new QFilter[]{new QFilter("asstype", "in", assTypeSet)};
        } else if (sourceNumber.startsWith("bd_flexauxprop")) {
            return new QFilter[]{new QFilter("auxproptype", "in", assTypeSet)};
        }
        return new QFilter[0];
    }

    public Long getModelId() {
        return this.model.getLong("id");
    }


    public Set<String> getFlexFields() {
        return flexFields;
    }

    /**
     * Chooses the entry entity name, then builds the POJO from the maps collected so far,
     * attaching a date conversion when the scheme defines a target field for it.
     */
    public FAFDataSyncPOJO buildPaDataSyncPOJO() {
        Map<Integer, Set<String>> levelMeasureMap = getLevelMeasureMap();
        if (DataSourceTypeEnum.BIZVOUCHER == entityType) {
            entryEntityNumber = "entryentity";

        } else if (DataSourceTypeEnum.VOUCHER == entityType) {
            entryEntityNumber = "entries";
        } else if (DataSourceTypeEnum.TEMPPORARY == entityType && levelMeasureMap.get(2) != null) {
            // For temporary sources the entry name is the first path segment of any level 2
            // measure; with several entries the choice follows HashSet order.
            Optional<String> first = levelMeasureMap.get(2).stream().findFirst();
            entryEntityNumber = first.isPresent() ? first.get().split("\\.")[0] : "";
        }
        FAFDataSyncPOJO syncPOJO = new FAFDataSyncPOJO(fieldMappings, conditionMap, defaultValueMap, dataSourceNumber, flexFields, entryEntityNumber, subEntryFlexSet, scheme.getLong("id"), levelMeasureMap);
        // Each period id is cast to Long, so periodIds must hold Long values here.
        DateConversionTransFormer dateTrans = new DateConversionTransFormer(this.scheme, Arrays.stream(periodIds).map(o -> (Long) o).collect(Collectors.toSet()));
        if (StringUtils.isNotEmpty(dateTrans.getTargetField())) {
            syncPOJO.setDateConversionFiled(this.syncModel.getPeriodNumber());
            syncPOJO.setDateTransFormer(dateTrans);
        }
        return syncPOJO;
    }

    /**
     * Link field names are the column name with the entity number appended, e.g. "gl_assisttxt"
     * gives "asstypegl_assisttxt" and "assvalgl_assisttxt"; values of entities ending in "txt" are
     * strings, other values are longs.
     */
    public FAFJoinLinkInfo buildGLAssistJoinLinkInfo(String leftField, String entityNumber) {
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        link.setEntityName(entityNumber);
        link.setLeftField(leftField);
        // txt综合类型，在assist表中是number, 在flexval表是txt_number ,目前右字段没用到，随便给个字段名之后直接用 ds url = to_char(ds asstvalue) as hg 赋为hg
        link.setRightField("hg");
        if (entityNumber.startsWith("gl_assist")) {
            link.addLinkField("asstype" + entityNumber, DataType.StringType);
            link.addLinkField("assval" + entityNumber, (entityNumber.endsWith("txt") ? DataType.StringType : DataType.LongType));
        } else if (entityNumber.startsWith("bd_flexauxprop")) {
            link.addLinkField("auxproptype" + entityNumber, DataType.StringType);
            link.addLinkField("auxpropval" + entityNumber, (entityNumber.endsWith("txt") ? DataType.StringType : DataType.LongType));
        }
        return link;
    }

    /**
     * Links business-voucher sub-entry rows through entryid and brings back their flexfield and
     * value columns as strings.
     */
    public FAFJoinLinkInfo buildSubEntryJoinLinkInfo(String leftField) {
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        link.setEntityName("t_ai_bizvouchersubentry");
        link.setLeftField(leftField);
        // 详情表的主表字段没用到，主表的id随便给一个即可
        link.setRightField("entryid");
        link.addSubLinkField("flexfield", DataType.StringType);
        link.addSubLinkField("value", DataType.StringType);
        return link;
    }

    public RowMeta buildSubEntryRowMeta() {
        // Fixed layout matching the sub-entry link: entryid as long, flexfield and value as
        // strings.
        return new RowMeta(new String[]{"entryid", "flexfield", "value"}, new DataType[]{DataType.LongType, DataType.StringType, DataType.StringType});
    }

    public RowMeta buildSubEntryRowMeta(String entityNumber, Set<String> selectFieldSet, DataType idDataType) {
        // Column types come from the entity's ORM row meta; the extra last column is named after
        // the entity number and typed by idDataType.
        RowMeta rowMeta = ORM.create().createRowMeta(entityNumber, String.join(",", selectFieldSet));
        List<String> fields = new ArrayList<>(selectFieldSet.size() + 1);
        List<DataType> dataTypeList = new ArrayList<>(selectFieldSet.size() + 1);
        for (String s : selectFieldSet) {
            fields.add(s);
            dataTypeList.add(rowMeta.getField(s).getDataType());
        }
        fields.add(entityNumber);
        dataTypeList.add(idDataType);
        return new RowMeta(fields.toArray(new String[0]), dataTypeList.toArray(new DataType[0]));
    }

    public DynamicObject getModel() {
        return model;
    }

    public String getDataSourceNumber() {
        return dataSourceNumber;
    }


    public DataSourceTypeEnum getEntityType() {
        return entityType;
    }

    public String getTableNumber_d() {
        // Derived from the target entity number each time.
        return "t_" + syncModel.getEntitynumber_d();
    }

    public Set<Long> getOrgIdSet() {
        // Accepts any element whose toString is a long number, e.g. 100L or "100"; anything else
        // throws NumberFormatException.
        return Arrays.stream(orgIds).map(x -> Long.parseLong(x.toString())).collect(Collectors.toSet());
    }

    public Set<Long> getPeriodIdSet() {
        return Arrays.stream(periodIds).map(x -> Long.parseLong(x.toString())).collect(Collectors.toSet());
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public Set<String> getSelectFieldSet() {
        return selectFieldSet;
    }

    public Object[] getOrgIds() {
        return orgIds;
    }

    public Object[] getPeriodIds() {
        return periodIds;
    }

    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }

    public Map<String, String> getConditionMap() {
        return conditionMap;
    }

    public Map<String, Object> getDefaultValueMap() {
        return defaultValueMap;
    }

    public QFilter[] getqFilter() {
        return qFilter;
    }

    public Set<String> getSubEntryFlexSet() {
        return subEntryFlexSet;
    }

    public String getTimeType() {
        return timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Set<String> getAssTypeSet() {
        return assTypeSet;
    }

    public boolean getSyncType() {
        // Only BCM sources read the synctype flag from the data source config record; every other
        // type answers false.
        if (entityType == DataSourceTypeEnum.BCM) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("pa_datasourceconfig", "synctype",
                    new QFilter("id", "=", scheme.get("datasource_id")).toArray());
            return dynamicObject.getBoolean("synctype");
        }
        return false;
    }


    /**
     * transFormMap is entity key -> (target alias -> comma-joined select expressions); e.g. adding
     * "a as a1" then "b as b1" for alias d$id gives "a as a1,b as b1", and adding "a as a1" again
     * changes nothing.
     */
    public void addTansFormMap(String key, String sourceNumber, String propertyNumber) {
        if (transFormMap.get(key) == null) {
            HashMap<String, String> propertyMap = new HashMap<>(5);
            propertyMap.put(sourceNumber, propertyNumber);
            transFormMap.put(key, propertyMap);
        } else {
            Map<String, String> sourcePropertyMap = transFormMap.get(key);
            if (StringUtils.isNotEmpty(sourcePropertyMap.get(sourceNumber))) {
                boolean exist = Arrays.asList(sourcePropertyMap.get(sourceNumber).split(",")).contains(propertyNumber);
                if (exist) {
                    return;
                }
                sourcePropertyMap.put(sourceNumber, sourcePropertyMap.get(sourceNumber) + "," + propertyNumber);
            } else {
                sourcePropertyMap.put(sourceNumber, propertyNumber);
            }
        }
    }

    public Map<String, Map<String, String>> getTransFormMap() {
        return transFormMap;
    }

    public List<DimConditionDTO> getDimConditionDTOS() {
        return dimConditionDTOS;
    }

    /**
     * Rekeys transFormMap from assist type or sub-entry flex names to real entity numbers, then
     * records item-class dimensions found among the mapped properties.
     */
    public void rebuildTansFormMap() {
        //重置辅助核算维度实体名称
        Set<String> assTypeKeys = new HashSet<>(transFormMap.keySet());
        // Only keys that are assist types are looked up; keys that are already entity numbers stay
        // as they are.
        assTypeKeys.retainAll(assTypeSet);
        if (!assTypeKeys.isEmpty()) {
            DynamicObjectCollection query = QueryServiceHelper.query("bos_flex_property",
                    "flexfield, valuesource",
                    new QFilter[]{new QFilter("flexfield", "in", assTypeKeys).and("valuetype", "in", new String[]{"1", "2"})});
            for (DynamicObject dyn : query) {
                String entity = dyn.getString("valuesource");
                Map<String, String> propertyMap = transFormMap.get(dyn.getString("flexfield"));
                if (transFormMap.containsKey(entity)) {
                    // Merging into an existing entity entry with putAll lets a later alias map
                    // replace an earlier expression list for the same alias.
                    transFormMap.get(entity).putAll(propertyMap);
                } else {
                    transFormMap.put(entity, propertyMap);
                }
                transFormMap.remove(dyn.getString("flexfield"));
            }
        }

        //重置AI核算维度实体名称
        Set<String> aiAssType = new HashSet<>(transFormMap.keySet());
        aiAssType.retainAll(this.subEntryFlexSet);
        if (!aiAssType.isEmpty()) {
            DynamicObjectCollection query = QueryServiceHelper.query("ai_asstacttype",
                    "flexfiled, datatype, valuesource",
                    new QFilter[]{new QFilter("flexfiled", "in", aiAssType).and("datatype", "in", new String[]{"1", "2"})});
            for (DynamicObject dyn : query) {
                String entity = dyn.getString("valuesource");
                Map<String, String> propertyMap = transFormMap.get(dyn.getString("flexfiled"));
                String dataType = dyn.getString("datatype");
                String key;
                if ("1".equals(dataType)) {
                    key = entity;
                } else {
                    // 核算项目为核算项目时对应的辅助数据不应该用valuesource里面的值，应该直接赋成bos_assistantdata_detail
                    key = "bos_assistantdata_detail";
                }
                if (transFormMap.containsKey(key)) {
                    transFormMap.get(key).putAll(propertyMap);
                } else {
                    // 如果值类型是核算项目则，目标维度值应该是辅助数据（bos_assistantdata_detail）,否则取AI核算项目里面的值类型的字段
                    transFormMap.put(key, propertyMap);
                }
                transFormMap.remove(dyn.getString("flexfiled"));
            }
        }


        //获得核算维度非大类实体维度表时的大类信息字段
        for (Map.Entry<String, Map<String, String>> targtSourceEntry : transFormMap.entrySet()) {
            String entityNumber = targtSourceEntry.getKey();
            Map<String, String> targetSource = targtSourceEntry.getValue();
            Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
            for (Map.Entry<String, String> entry : targetSource.entrySet()) {
                String targetAlias = entry.getKey();
                // Only the part before " as " of the stored text is used, so for a comma-joined
                // list the last alias stays attached to the property name.
                String propName = entry.getValue().split(" as ")[0].trim();
                if (propName.contains(".")) {
                    String[] split = propName.split("\\.");
                    // A dotted property "x.y" requires x to be a basedata property of the entity;
                    // y is then checked on x's base entity.
                    String baseEntityId = ((BasedataProp) allFields.get(split[0])).getBaseEntityId();
                    Map<String, IDataEntityProperty> baseEntityProps = EntityMetadataCache.getDataEntityType(baseEntityId).getAllFields();
                    if (baseEntityProps.get(split[1]) instanceof ItemClassProp && targetAlias.contains("$id")) {
                        // 收集映射字段的核算项目类别条件
                        String dimensionName = targetAlias.substring(0, targetAlias.length() - 3);
                        String dimensionEntity = getDimensionEntityName(dimensionName);
                        //去除核算项目的$id后， 取核算项目所在的字段即可
                        ItemClassTypeProp typeProp = EntityUtils.getItemClassTypeProp((ItemClassProp) baseEntityProps.get(split[1]));
                        if (dimensionEntity != null && typeProp != null) {
                            String typeField = split[0] + "." + typeProp.getName();
                            //多核算项目，又是目标数据实体，不需要添加影子字段。
                            multiClassDimensionInfoList.add(new MultiClassDimensionInfo(targetAlias, dimensionEntity, entityNumber + "itemClassType" + typeField, typeField, entityNumber, false));
                        }
                    }
                } else {
                    if (allFields.get(propName) instanceof ItemClassProp && targetAlias.contains("$id")) {
                        // 收集映射字段的核算项目类别条件
                        String dimensionName = targetAlias.substring(0, targetAlias.length() - 3);
                        String dimensionEntity = getDimensionEntityName(dimensionName);
                        ItemClassTypeProp typeProp = EntityUtils.getItemClassTypeProp((ItemClassProp) allFields.get(propName));
                        if (dimensionEntity != null && typeProp != null) {
                            String typeField = typeProp.getName();
                            multiClassDimensionInfoList.add(new MultiClassDimensionInfo(targetAlias, dimensionEntity, entityNumber + "itemClassType" + typeField, typeField, entityNumber, false));
                        }
                    }
                }
            }
        }

    }

    public String createFieldAsAlias(String selectField) {
        // Appends the fixed suffix to the alias, e.g. "number" gives "number as
        // number_ali_drisuf".
        return selectField + " as " + selectField + "_ali_drisuf";

    }

    /**
     * 收集追加取值字段的维度信息DataSyncTransfer,以及透视字段信息。
     */
    public void appendSelectFields(List<DataSyncTransfer> dataTransfers) {
        // Adds fields the transfers need to the select set; it must run before getSelectFields and
        // buildNewRowMeta for the additions to be used.
        for (DataSyncTransfer transfer : dataTransfers) {
            //需要添加核算项目的类别字段
            if (StringUtils.isNotEmpty(transfer.getSourceFieldTypePropName())) {
                selectFieldSet.add(transfer.getSourceFieldTypePropName());
                // Alias is the type property followed by "$" and the source entity number; the
                // flag true makes buildNewRowMeta add a string column and mapping for it.
                multiClassDimensionInfoList.add(new MultiClassDimensionInfo(transfer.getFieldName(), transfer.getTargetFieldEntityname(), transfer.getSourceFieldTypePropName() + "$" + dataSourceNumber, transfer.getSourceFieldTypePropName(), dataSourceNumber, true));
            } else if ("7".equals(transfer.getTransferType())) {
                selectFieldSet.addAll(transfer.getCol2RowDTO().getAllMeasureFields());
            }
        }
    }


    public List<MultiClassDimensionInfo> getMultiClassDimensionInfoList() {
        return multiClassDimensionInfoList;
    }


    public String getDimensionEntityName(String dimensionNumber) {
        DynamicObjectCollection dimEntry = scheme.getDynamicObjectCollection("dimensionmapentry");
        // Builds a dimension-number index on every call; duplicate numbers make Collectors.toMap
        // throw.
        Map<String, DynamicObject> dynamicObjectMap = dimEntry.stream().collect(Collectors.toMap(dyn -> dyn.getString("dimension.number"), dyn -> dyn.getDynamicObject("dimension")));
        DynamicObject dimension = dynamicObjectMap.get(dimensionNumber);
        // Only type "1" dimensions return their source entity id; every other type yields null,
        // which makes rebuildTansFormMap skip the item-class entry.
        if ("1".equals(dimension.getString("dimensiontype"))) {
            return dimension.getString("dimensionsource.id");
        }
        return null;
    }

    public DataSyncModel getSyncModel() {
        return syncModel;
    }

}
