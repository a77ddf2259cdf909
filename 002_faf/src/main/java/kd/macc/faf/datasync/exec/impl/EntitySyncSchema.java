/*
 * Builds the read queries and the field-picking lists for a data sync scheme whose source is an
 * entity data source. On the read side, getInputs issues one ORM query over the source entity. Its
 * columns come from getSelectFields, and its filters come from the run parameters plus the data
 * source's own filters. For business voucher sources, getDimInput adds a second query for subentry
 * flexfield/value rows. On the matching side, matchFields and matchMeasureFields walk entity
 * metadata to list candidate source paths. That walk covers plain fields, flex props, comassist
 * fields, assistant types, and linked base data up to two levels deep. The selected entry and
 * subentry names restrict which entries match, and they must be set before matching. Lazily built
 * caches (dimension flexfields, multi-entry transfers with maxLevel, the set-value condition) are
 * filled on first use and then reused.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasource.dynamic.FlexSourceField;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.DataSyncBusinessHelper;
import kd.macc.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.exec.data.EntityProppertyPath;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.helper.BizVoucherHelper;
import kd.macc.faf.util.EntityUtils;

/*基于实体数据源的同步方案
 */
public class EntitySyncSchema extends DataSyncSchema<EntityDataSource> {

    private static final Log logger = LogFactory.getLog(EntitySyncSchema.class);
    private static final long serialVersionUID = 9106478561375731167L;

    //分录实体名称
    private String entryentityname;
    //子分录实体名称
    private String subentryentityname;
    // 维度的 flexfield
    private Set<String> dimFlexfieds;
    // 字段映射所在分录的最大层级
    private int maxLevel = 0;

    //条件取值
    private DataSyncCondition dataSyncCondition;

    /**
     * Cache of BigDecimal transfers read from the bill head or entry when values span several
     * entry levels; stays null until getMultiEntryDataTransfers first runs, then holds a possibly
     * empty list.
     */
    private List<DataSyncTransfer> mTransfer;

    /**
     * Only forwards to the base scheme; the entry names, caches and maxLevel are all filled lazily
     * later.
     */
    public EntitySyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel,
                            DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }


    /**
     * Returns exactly one ORM input wrapped in two singleton lists, so callers that iterate groups
     * of inputs see one group with one query.
     */
    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        // Parameter filters come first and the data source's fixed filters are appended, so both
        // restrict the same query.
        List<QFilter> paramsQfilter = getParamsQFilters(params);
        paramsQfilter.addAll(getDataSource().getQFilters());
        Input ormInput = new OrmInput("faf-sync-data-entity", getDataSource().getEntityNumber(),
                getSelectFields(), paramsQfilter.toArray(new QFilter[0]));
        return Collections.singletonList(Collections.singletonList(ormInput));
    }

    /**
     * Registers one extra sync dimension keyed "sourcebillid", typed long and read from the
     * source's "id", so every synced row keeps the id of the bill it came from.
     */
    @Override
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        // 以单据主键id作为同步维度
        Map<String, DataSyncDimension> map = new LinkedHashMap<>();
        DataSyncDimension id = new DataSyncDimension("sourcebillid", DataType.LongType);
        id.setSourceNumber("id");
        map.put(id.getNumber(), id);
        return map;
    }


    /**
     * 从方案的字段映射分录中获取取数的字段列表
     */
    public String getSelectFields() {
        // A LinkedHashSet keeps first-seen order and drops repeats, so several transfers that need
        // the same column or alias produce one select item.
        Set<String> selectFields = new LinkedHashSet<>();
        List<DataSyncTransfer> dataTransfers = getDataTransfers();
        for (DataSyncTransfer dataTransfer : dataTransfers) {
            String transferType = dataTransfer.getTransferType();
            if (StringUtils.isNotEmpty(transferType)) {
                // Transfer type "4" reads several source fields at once, so all of them are added
                // and the single-field handling below is skipped.
                if(transferType.equals("4")){
                    selectFields.addAll(dataTransfer.getSourceFields());
                    continue;
                }
                String sourceFieldName = dataTransfer.getSourceFieldName();
                if (StringUtils.isNotEmpty(sourceFieldName)) {
                    // A "dim_" field is not a real column; it is read from the subentry
                    // flexfield/value rows of getDimInput, so only the entry id is selected here
                    // under the alias _entryid_dim, the same id those rows carry as entryid.
                    if(sourceFieldName.startsWith("dim_")){
                        selectFields.add("entryentity.id as _entryid_dim");
                    }else {
                        selectFields.add(sourceFieldName);
                    }
                }
                // Some transfers also need a field that holds the source field's type; it is
                // selected alongside the value.
                String sourceFieldTypePropName = dataTransfer.getSourceFieldTypePropName();
                if(StringUtils.isNotBlank(sourceFieldTypePropName)){
                    selectFields.add(sourceFieldTypePropName);
                }
            }
        }
        // 配置了多分录的时候，如果没有添加分录id，需要新增一下分录id
        if (isConfigMultiEntry()) {
            selectFields.add(entryentityname + ".id as " + "_entryid_dim");
        }
        return String.join(",", selectFields);
    }

    /**
     * 是否配置多分录
     */
    public boolean isConfigMultiEntry() {
        // The call must come before reading maxLevel, because maxLevel is only raised while the
        // multi-entry transfers are being built; reading it first would see 0.
        List<DataSyncTransfer> multiEntryDataTransfers = getMultiEntryDataTransfers();
        // True only when some mapped field lies in a subentry (level 2) and the numeric head or
        // entry transfers were kept, that is, values come from more than one level.
        return maxLevel == 2 && !multiEntryDataTransfers.isEmpty();
    }

    public Input getDimInput(DataSyncParams params) {
        // Empty for every source type except business voucher, so the method then returns null and
        // callers must handle a missing second input.
        Set<String> dimFlexFields = getDimFlexFields();
        if (!dimFlexFields.isEmpty()) {
            List<QFilter> paramsQfilter = getParamsQFilters(params);
            paramsQfilter.addAll(getDataSource().getQFilters());
            // Restricts the subentry rows to the flexfields named by the transfers; e.g. a source
            // field "dim_X" yields flexfield "X".
            paramsQfilter.add(new QFilter("entryentity.subentryentity.flexfield", "in", dimFlexFields));
            return new OrmInput("faf-sync-data-entity", getDataSource().getEntityNumber(),
                    "entryentity.id as entryid, entryentity.subentryentity.flexfield as flexfield, entryentity.subentryentity.value as value", paramsQfilter.toArray(new QFilter[0]));
        }
        return null;
    }

    /**
     * Computed once: the field stays non-null after the first call, so later calls return the same
     * set even if the transfers change.
     */
    public Set<String> getDimFlexFields() {
        if (dimFlexfieds == null) {
            dimFlexfieds = new LinkedHashSet<>();
            DataSourceTypeEnum type = getDataSource().getType();
            if(DataSourceTypeEnum.BIZVOUCHER== type){
                List<DataSyncTransfer> dataTransfers = getDataTransfers();
                for (DataSyncTransfer dataTransfer : dataTransfers) {
                    String sourceFieldName = dataTransfer.getSourceFieldName();
                    if (StringUtils.isNotEmpty(sourceFieldName) && sourceFieldName.startsWith("dim_")) {
                        // Strips the "dim_" prefix so the set holds the bare flexfield names used
                        // in the getDimInput filter.
                        dimFlexfieds.add(sourceFieldName.substring("dim_".length()));
                    }
                }
            }else {
                // Other source types keep the empty set, which still counts as computed and is
                // never rebuilt.
                return dimFlexfieds;
            }
        }
        return dimFlexfieds;
    }

    /**
     * 获取多分录的取值规则
     */
    public List<DataSyncTransfer> getMultiEntryDataTransfers() {
        if (mTransfer == null) {
            genertorMultiEntryDataTransfers();
        }
        return mTransfer;
    }

    /**
     * Assigns each transfer an entry level by the prefix of its source field: with entry
     * "entryentity" and subentry "subentryentity", "entryentity.subentryentity.qty" gets 2,
     * "entryentity.amount" gets 1 and "billno" gets 0.
     */
    private void genertorMultiEntryDataTransfers() {
        mTransfer = new ArrayList<>();
        List<DataSyncTransfer> dataTransfers = getDataTransfers();
        // These getters may scan the mapped fields through setSelectedEntry and turn a missing
        // name into "", which the isNotEmpty checks below rely on.
        String entryentity = getEntryentityname();
        String subentryentity = getSubentryentityname();
        Set<Integer> set = new HashSet<>();
        for (DataSyncTransfer dataTransfer : dataTransfers) {
            String sourceFieldName = dataTransfer.getSourceFieldName();
            if (StringUtils.isEmpty(sourceFieldName)) {
                continue;
            }
            // The subentry test must run first, since subentry paths also start with the entry
            // name and would otherwise be classed as level 1.
            if (StringUtils.isNotEmpty(subentryentity) && sourceFieldName.startsWith(entryentity + "." + subentryentity)) {
                dataTransfer.setEntryLevel(2);
                if (maxLevel < 2) {
                    maxLevel = 2;
                }
                set.add(2);
            } else if (StringUtils.isNotEmpty(entryentity) && sourceFieldName.startsWith(entryentity)) {
                dataTransfer.setEntryLevel(1);
                if (maxLevel < 1) {
                    maxLevel = 1;
                }
                set.add(1);
            } else {
                dataTransfer.setEntryLevel(0);
                set.add(0);
            }
            // Only numeric transfers from level 0 or 1 are kept; subentry values are not collected
            // here.
            if (dataTransfer.getDataType() == DataType.BigDecimalType && (dataTransfer.getEntryLevel() == 1 || dataTransfer.getEntryLevel() == 0)) {
                mTransfer.add(dataTransfer);
            }
        }
        // The final maxLevel is known only after the whole loop, so it is stamped on the kept
        // transfers in a second pass.
        for (DataSyncTransfer dataTransfer : mTransfer) {
            dataTransfer.setMaxEntryLevel(maxLevel);
        }
        // If all fields sit on one level, e.g. every source field starts with the entry name,
        // there is nothing to spread across levels, so the list is emptied and isConfigMultiEntry
        // returns false.
        if (set.size() <= 1) {
            mTransfer.clear();
        }
    }

    // region 字段匹配，维度，度量字段

    /**
     * 获得源字段
     *
     * @param dimensionPkvalue 维度主键id, 如果null，获取所有
     */
    @Override
    public Map<String, String> matchFields(final Object dimensionPkvalue) {
        // Keys are source field paths and values are their display names; insertion order is kept
        // so the candidate order follows the metadata walk.
        Map<String, String> map = new LinkedHashMap<String, String>();
        EntityDataSource dataSource = getDataSource();

        DataSourceTypeEnum sourceType = dataSource.getType();
        String importDimensionKey = "";
        // For business vouchers with a long dimension id, an import mapping with exactly one entry
        // gives the preferred key for auto match below; with zero or several entries the key stays
        // empty.
        if(DataSourceTypeEnum.BIZVOUCHER == sourceType && dimensionPkvalue instanceof Long){
            Map<String, String> importDimension = syncModel.getMatchImportDimension(sourceType, (Long) dimensionPkvalue);
            if (importDimension.size() == 1) {
                importDimensionKey = importDimension.keySet().stream().findFirst().get();
            }
        }
        //导入匹配模式不返回数据源字段
        if ("matchImport".equals(getMatchModel())) {
            return map;
        }

        try {
            DataSyncDimension syncDimension;
            // A null id builds an "Any" dimension of any type, so every usable field becomes a
            // candidate.
            if(dimensionPkvalue!=null){
                syncDimension = BusinessDynamicObjectFactory.createDataSyncDimension(dimensionPkvalue);
                // Dimensions bound automatically on import take no source field, so no candidates
                // are offered.
                if (syncDimension.isImportByAutoBind()) {
                    return map;
                }
                syncDimension.setAutoMatch("autoMatch".equals(getMatchModel()));
            } else {
                syncDimension = new DataSyncDimension("Any", DataType.AnyType);
            }

            MainEntityType entityType = dataSource.getMainEntityType();
            if (entityType == null) {
                return map;
            }

            // Fixes the entry and subentry already used by the other mapped fields (excluding this
            // dimension's own mapping), so isMatchEntry only offers fields from those entries.
            this.setSelectedEntry(getAllSelectedFieldsNotSelf(dimensionPkvalue));
            matchAndPut(map, syncDimension, entityType.getAllFields());

            if(DataSourceTypeEnum.BIZVOUCHER == sourceType) {
                matchAndPutAIasstacttypeFields(map, syncDimension);
            }else if(DataSourceTypeEnum.VOUCHER == sourceType){
                // For voucher sources the "endperiod" field is removed from the candidates.
                map.remove("endperiod");
            }

            // 自动映射只保留与维度编码对应的字段
            if ("autoMatch".equals(getMatchModel()) && map.size() > 1) {
                String val = map.get(importDimensionKey);
                if(StringUtils.isNotEmpty(val)){
                    return Collections.singletonMap(importDimensionKey,val);
                }
                Set<Map.Entry<String, String>> entries = map.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    if (Objects.equals(next.getKey(), syncDimension.getNumber())) {
                        return Collections.singletonMap(next.getKey(), next.getValue());
                    }
                    if (!next.getKey().endsWith("." + syncDimension.getNumber())) {
                        iterator.remove();
                    }
                }
                return map;
            }
        } catch (Exception ex) {
            // Any failure, including metadata lookups, is logged and rethrown as a business
            // exception carrying the cause's text when there is one.
            logger.info("faf-sync-data: entitySyncSchema matchFields fail.", ex);
            throw new KDBizException(ex.getCause() != null ? ex.getCause().toString() : ex.toString());
        }
        return map;
    }

    @Override
    public List<ComboItem> matchMeasureFields() {
        // Without entity metadata there is nothing to offer, so an empty list is returned instead
        // of failing.
        MainEntityType entityType = getDataSource().getMainEntityType();
        if (entityType == null) {
            return Collections.emptyList();
        }

        Map<String, String> map = new LinkedHashMap<String, String>();

        DataSyncDimension syncDimension;
        DataSourceTypeEnum sourceTypeEnum = getDataSource().getType();
        // Temporary sources accept string fields as measures as well as decimals; others accept
        // decimals only.
        if (DataSourceTypeEnum.TEMPPORARY==sourceTypeEnum) {
            syncDimension = new DataSyncDimension("Any", DataType.BigDecimalType, DataType.StringType);
        } else {
            syncDimension = new DataSyncDimension("Any", DataType.BigDecimalType);
        }

        // Passing -1L rather than null makes the selected-field scan run, so measures are limited
        // to the entries already in use.
        this.setSelectedEntry(getAllSelectedFieldsNotSelf(-1L));
        this.matchAndPut(map, syncDimension, entityType.getAllFields());

        List<ComboItem> list = new ArrayList<>(map.size());
        Set<Map.Entry<String, String>> entries = map.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            // Each candidate becomes a combo item whose caption is the display name and whose
            // value is the field path.
            list.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
        }
        return list;
    }

    @Override
    public Object matchMeasureField(Object measurePkvalue) {
        return null;
    }

    private void matchAndPutAIasstacttypeFields(Map<String, String> map, DataSyncDimension syncDimension) {
        // Reads every assistant-type row with no filter; try-with-resources closes the data set
        // even if matching throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf_sync_query_ai_asstacttype", "ai_asstacttype", "flexfiled,name,datatype,valuesource,assistanttype", null, null)) {
            for (Row row : dataSet) {
                if (syncDimension.matchAIasstacttype(row)) {
                    String number = row.getString("flexfiled");
                    String name = row.getString("name");
                    if (StringUtils.isNotEmpty(number)) {
                        // Assistant-type candidates are stored under prefixed keys and names so
                        // they can be told apart from entity fields.
                        map.put(BizVoucherHelper.addPrefix(number),
                                BizVoucherHelper.addNamePrefix(name));
                    }
                }
                // Rows whose values come from a base entity are expanded one level whether or not
                // the row itself matched, so fields of that entity can still be picked.
                String baseEntityId = DataSyncBusinessHelper.getAIasstacttypeBaseEntityId(row);
                if (baseEntityId != null) {
                    EntityProppertyPath propertyPath = new EntityProppertyPath(
                            BizVoucherHelper.addPrefix(row.getString("flexfiled")),
                            BizVoucherHelper.addNamePrefix(row.getString("name"))
                            );
                    this.expandedEntityId(map, syncDimension, baseEntityId, propertyPath, 1);
                }
            }
        }
    }

    /**
     * Walks the main entity's fields. Flex props go straight to their own handler, while every
     * other field must be usable and must lie in the selected entry.
     */
    private void matchAndPut(final Map<String, String> map,
                             final DataSyncDimension syncDimension,
                             final Map<String, IDataEntityProperty> allFields) {
        Collection<IDataEntityProperty> properties = allFields.values();
        for (final IDataEntityProperty property : properties) {
            if (property instanceof FlexProp) {
                this.processFlexProp(map, syncDimension, (FlexProp) property);
            } else {
                if (skipProperty(syncDimension, property)) {
                    continue;
                }
                if (!this.isMatchEntry(property)) {
                    continue;
                }
                // 路径都是从自身开始
                EntityProppertyPath propertyPath = EntityUtils.getEntityProppertyPath(property);
                // For voucher, GL balance and business voucher sources, comassist1 and comassist2
                // are resolved through the account's settings instead of being matched directly.
                if ((DataSourceTypeEnum.VOUCHER == getDataSource().getType()
                        || DataSourceTypeEnum.GLBALANCE == getDataSource().getType()
                        || DataSourceTypeEnum.BIZVOUCHER == getDataSource().getType()
                    ) && ("comassist1".equals(property.getName())
                        || "comassist2".equals(property.getName())
                        )) {
                    this.matchAndPutComassist(map, syncDimension, property, propertyPath);
                } else {
                    // A field is listed if its type fits the dimension or orMatch allows it;
                    // complex fields are also expanded one level into their linked entity.
                    if (syncDimension.match(property) || orMatch(syncDimension, property)) {
                        map.put(propertyPath.getName(), propertyPath.getDisplayName());
                    }
                    if (property instanceof DynamicComplexProperty) {
                        this.expandedDynamicComplexProperty(map,
                                syncDimension, (DynamicComplexProperty) property, propertyPath, 1);
                    }
                }
            }
        }
    }

    /**
     * Outside auto match on temporary sources, a datetime field may stand in for the model's
     * period dimension, but only when that dimension reads from bd_period.
     */
    private boolean orMatch(DataSyncDimension syncDimension, IDataEntityProperty property) {
        if(syncDimension.isAutoMatch()){
            return false;
        }
        if (DataSourceTypeEnum.TEMPPORARY == getDataSource().getType()) {
            return Objects.equals(getSyncModel().getPeriodField().getPkValue(), syncDimension.getPkValue())
                    && "bd_period".equals(syncDimension.getSourceEntityname()) && property instanceof DateTimeProp;
        }
        return false;
    }

    /**
     * 跳过不可用的字段，以及必录维度下的多类别基础资料字段
     *
     * @param syncDimension
     * @param property      基础资料属性
     */
    private boolean skipProperty(DataSyncDimension syncDimension, IDataEntityProperty property) {
        // Item-class fields are dropped for dimensions the model marks as necessary; any other
        // field is kept only if the dimension can use it.
        if ((property instanceof ItemClassProp) && getSyncModel().isNecessity(syncDimension.getPkValue())) {
            return true;
        }
        return !syncDimension.isUsable(property);
    }

    private void processFlexProp(final Map<String, String> map,
                                 final DataSyncDimension syncDimension,
                                 final FlexProp property) {
        // Flex props never supply measures, never feed necessary dimensions and are not offered
        // for inventory period balance sources; each guard returns with nothing added.
        if (DateType.BigDecimalType == syncDimension.getDataType()) {
            return;
        }

        if (!syncDimension.isUsable(property)) {
            return;
        }

        if (this.getSyncModel().isNecessity(syncDimension.getPkValue())) {
            return;
        }

        if (DataSourceTypeEnum.INV_PERIODBALANCE == getDataSource().getType()) {
            return;
        }

        if (!this.isMatchEntry(property)) {
            return;
        }
        // 辅助属性只能，从分录或者单据头上面选取核算项
        EntityProppertyPath propertyPath = EntityUtils.getEntityProppertyPath(property);

        // Each flex field of the prop gives a child path named with "_" plus its flexfield and
        // shown with "_" plus its name.
        Map<String, FlexSourceField> flexPropertyMap =
                getDataSource().getFlexPropertyMap(property);

        Collection<FlexSourceField> values = flexPropertyMap.values();
        for (FlexSourceField flexField : values) {
            EntityProppertyPath nextPath = propertyPath.nextPath("_" + flexField.getFlexfield(), "_" + flexField.getName());
            if (syncDimension.match(flexField)) {
                map.put(nextPath.getName(), nextPath.getDisplayName());
            }
            // For value types "1" and "2" the flex field's value source is treated as an entity id
            // and expanded one level.
            if (Objects.equals(flexField.getValuetype(), "1") || Objects.equals(flexField.getValuetype(), "2")) {
                this.expandedEntityId(map, syncDimension, flexField.getValuesource(), nextPath, 1);
            }
        }
    }

    /**
     * comassist1/comassist2 are matched through the account field's comassist configuration,
     * looked up by the property name; without a configuration entry nothing is added.
     */
    private void matchAndPutComassist(Map<String, String> map, DataSyncDimension syncDimension, IDataEntityProperty property, EntityProppertyPath propertyPath) {
        if (DateType.BigDecimalType == syncDimension.getDataType()) {
            return;
        }
        if (this.getSyncModel().isNecessity(syncDimension.getPkValue())) {
            return;
        }
        DynamicObject accountField = this.syncModel.getAccountField();
        Map<String, DynamicObject> comassist = this.getDataSource().getComassist(accountField);
        DynamicObject dynamicObject = comassist.get(property.getName());
        if (dynamicObject != null) {
            // 辅助资料表
            String endfix;
            String baseEntityId;
            boolean match;
            if (FAFDimensionTypeEnum.DATABASE.eq(dynamicObject.getString("valuesourcetype"))) {// 基础资料
                endfix = dynamicObject.getString("valuesource.name");
                baseEntityId = dynamicObject.getString("valuesource.number");// 基础资料 number
                // Base data matches on the configured entity number alone; assistant data matches
                // on the fixed detail entity plus the assistant group id.
                match = syncDimension.matchComassist(baseEntityId, null);
            } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dynamicObject.getString("valuesourcetype"))) { // 辅助资料
                endfix = dynamicObject.getString("assistantvaluesource.name");
                baseEntityId = "bos_assistantdata_detail"; // 辅助资料基础资料id
                match = syncDimension.matchComassist(baseEntityId, dynamicObject.getLong("assistantvaluesource.id"));
            } else { // 其他类型
                return;
            }
            // The key stays the property's path; only the display name gains the value source's
            // name after a dot.
            EntityProppertyPath nextPath = propertyPath.nextPath("", "." + endfix);
            if (match) {
                map.put(nextPath.getName(), nextPath.getDisplayName());
            }
            // Expansion needs the value source name; when it is null the field can still be listed
            // but is not expanded.
            if (endfix != null) {
                this.expandedEntityId(map, syncDimension, baseEntityId, nextPath, 1);
            }
        }
    }

    /**
     * 扩展复杂类型的属性
     */
    private void expandedDynamicComplexProperty(Map<String, String> map,
                                                DataSyncDimension syncDimension,
                                                DynamicComplexProperty prop,
                                                EntityProppertyPath propertyPath,
                                                int level) {
        // 跳过自身的细分
        if (prop instanceof ItemClassProp) {
            // Item-class props pick their target per row, so they are not expanded; complex props
            // that are neither base data nor referenced bills are also left alone.
            return;
        }
        if (prop instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) prop;
            this.expandedEntityId(map, syncDimension, basedataProp.getBaseEntityId(), propertyPath, level);
        } else if (prop instanceof RefBillProp) {
            RefBillProp refBillProp = (RefBillProp) prop;
            this.expandedEntityId(map, syncDimension, refBillProp.getBillEntityId(), propertyPath, level);
        }
    }

    /**
     * Lists the fields of a linked entity and recurses at most once more. Level 1 joins with "-",
     * level 2 with ".", and level 2 does not descend, so paths go two hops deep at most.
     */
    private void expandedEntityId(final Map<String, String> map,
                                  final DataSyncDimension syncDimension,
                                  String baseEntityId, //关联实体
                                  final EntityProppertyPath propertyPath,
                                  int level) { //层级，只展开二级
        if (StringUtils.isEmpty(baseEntityId)) {
            return;
        }
        // Measures, auto match and necessary dimensions never look inside linked entities.
        if (DateType.BigDecimalType == syncDimension.getDataType()) {
            return;
        }
        if ("autoMatch".equals(getMatchModel())) {
            return;
        }
        if (this.syncModel.isNecessity(syncDimension.getPkValue())) {
            return;
        }

        Collection<IDataEntityProperty> properties;
        try {
            // An unknown or broken entity id is logged with the path that led to it, and that
            // branch is skipped instead of failing the whole match.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            properties = dataEntityType.getFields().values();
        } catch (Exception ex) {
            logger.error("[faf]matchbasedata:" + propertyPath.toString(), ex);
            return;
        }
        for (final IDataEntityProperty property : properties) {
            // 跳过不可用的核算项
            if (!syncDimension.isUsable(property)) {
                continue;
            }
            String separator;
            if (level == 1) {
                separator = "-";
            } else {
                separator = ".";
            }
            EntityProppertyPath nextPath = propertyPath.nextPath(separator, property);
            // A field is listed only if the dimension accepts it and the path does not exclude it;
            // complex fields are still expanded when level is below 2 even if not listed.
            if (syncDimension.match(property) && !nextPath.isExclude(property)) {
                map.put(nextPath.getName(), nextPath.getDisplayName());
            }
            if (level < 2 && property instanceof DynamicComplexProperty) {
                this.expandedDynamicComplexProperty(map,
                        syncDimension, (DynamicComplexProperty) property, nextPath, level + 1);
            }
        }
    }


    /**
     * 判断字段所在分录是否与已选分录一致
     */
    private boolean isMatchEntry(IDataEntityProperty property) {
        // Head fields always match. Entry fields must sit in a stored entry whose name equals the
        // selected one, and a null selection matches any.
        IDataEntityType parent = property.getParent();
        if (parent instanceof kd.bos.entity.SubEntryType) {
            // 仅临时数据源支持子分录字段
            if (DataSourceTypeEnum.TEMPPORARY != getDataSource().getType()) {
                return false;
            }
            if (parent.isDbIgnore()) {
                return false;
            }
            // A subentry field also needs its parent entry to be the selected entry, and
            // subentries are only offered for temporary sources.
            EntryType entryType = (EntryType) parent.getParent();
            if ((entryentityname != null && !Objects.equals(entryentityname, entryType.getName()))) {
                return false;
            }
            return subentryentityname == null || Objects.equals(subentryentityname, parent.getName());
        } else if (parent instanceof kd.bos.entity.EntryType) {
            if (parent.isDbIgnore()) {
                return false;
            }
            return entryentityname == null || Objects.equals(entryentityname, parent.getName());
        }
        return true;
    }

    /**
     * Uses the first selected field path with a subentry part. For
     * "entryentity.subentryentity.amount" it sets both names and stops. A path with only an entry
     * part, such as "entryentity.amount", sets only the entry name, and a later path may overwrite
     * it.
     */
    public void setSelectedEntry(Set<String> allSelectedFields) {
        MainEntityType mainEntityType = getDataSource().getMainEntityType();
        for (String field : allSelectedFields) {
            if (field.contains(".")) {
                String[] split = field.split("\\.");
                // The first path segment is looked up on the main entity; anything that is not an
                // entry, including an unknown name, is ignored.
                DynamicProperty prop = mainEntityType.getProperty(split[0]);
                if (prop instanceof EntryProp && split.length > 1) {
                    entryentityname = prop.getName();
                    DynamicProperty subProp = ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperty(split[1]);
                    if ((subProp instanceof SubEntryProp) && split.length > 2) {
                        subentryentityname = subProp.getName();
                        return;
                    }
                }
            }
        }
    }

    /**
     * 获取选中的字段（不包括自己）
     */
    private Set<String> getAllSelectedFieldsNotSelf(Object pkvalue) {
        // A null id means nothing is selected yet, so no entry restriction is derived.
        if (pkvalue == null) {
            return Collections.emptySet();
        }
        Set<String> selectedPropNames = new LinkedHashSet<>();
        DynamicObjectCollection dimensionMapEntry = getDimensionMapEntry();
        for (DynamicObject entry : dimensionMapEntry) {
            // The mapping row of the dimension being edited is skipped, so its own current field
            // does not restrict its choices.
            if (Objects.equals(pkvalue, entry.get("dimension_id"))) {
                continue;
            }
            String dimensionfield = entry.getString("dimensionfield");
            if (StringUtils.isNotEmpty(dimensionfield)) {
                selectedPropNames.add(dimensionfield);
            }
        }
        DynamicObjectCollection measureMapEntry = this.getMeasureMapEntry();
        // Measure fields are always included, so measures and dimensions share the same entry.
        for (DynamicObject entry : measureMapEntry) {
            String measurefield = entry.getString("measurefield");
            if (StringUtils.isNotEmpty(measurefield)) {
                selectedPropNames.add(measurefield);
            }
        }
        return selectedPropNames;
    }

    public String getEntryentityname() {
        // When no mapped field names an entry, "" is stored so the scan is not repeated and string
        // checks such as startsWith stay null-free.
        if (entryentityname == null) {
            this.setSelectedEntry(getAllSelectedFieldsNotSelf(-1L));
            if (entryentityname == null) {
                entryentityname = "";
            }
        }
        return entryentityname;
    }

    public String getSubentryentityname() {
        if (subentryentityname == null) {
            this.setSelectedEntry(getAllSelectedFieldsNotSelf(-1L));
            if (subentryentityname == null) {
                subentryentityname = "";
            }
        }
        return subentryentityname;
    }

    /**
     * 业务凭证数据源可用的取值方式
     */
    @Override
    public List<ComboItem> getSelectTypeComboItems() {
        DataSourceTypeEnum type = getDataSource().getType();
        // Business voucher sources get a fixed set of five value-taking options; other sources use
        // the base scheme's list.
        if (type == DataSourceTypeEnum.BIZVOUCHER) {
            return Arrays.asList(
                    SelectTypeEnum.CONDITION.toComboItem(),
                    SelectTypeEnum.DIMMEASUREFIELD.toComboItem(),
                    SelectTypeEnum.MEASUREFIELD.toComboItem(),
                    SelectTypeEnum.COL2ROW.toComboItem(),
                    SelectTypeEnum.CONSTANT.toComboItem());
        }
        return super.getSelectTypeComboItems();
    }

    public DataSyncCondition getDataSyncCondition() {
        // Built once; later calls return the same condition object.
        if (dataSyncCondition == null) {
            this.generatorSetValCondition();
        }
        return dataSyncCondition;
    }

    /**
     * 将当前维度的设值条件转为DataSyncCondition
     */
    private void generatorSetValCondition() {
        // 单据实体
        String entitynumber = getSyncModel().getEntitynumber();
        // Conditions are parsed against the model's bill entity, not the data source entity.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entitynumber);
        this.dataSyncCondition = new DataSyncCondition(dataEntityType);
        DynamicObjectCollection dEntry = this.getDimensionMapEntry();
        for (DynamicObject entry : dEntry) {
            String dimConditionJson = entry.getString("dimconditionval_tag");
            // Only dimensions with a non-empty condition JSON are registered, keyed by the
            // dimension's number.
            if (StringUtils.isNotEmpty(dimConditionJson)) {
                String dimNumber = entry.getString("dimension.number");
                this.dataSyncCondition.putConditionJson(dimNumber, dimConditionJson);
            }
        }
    }
}
