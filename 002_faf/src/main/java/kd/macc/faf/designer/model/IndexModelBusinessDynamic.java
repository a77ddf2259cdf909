/*
 * Wraps one loaded faf_indexmodel record and answers questions about its dimension entries, its
 * index entries and the physical data table the model describes. Instances come only from create,
 * which loads the record by primary key. Several values are built lazily on first use and kept in
 * fields for later calls: the column list, the dimension list with its organization and period
 * members, the table's entity metadata and the distributed lock. Table lifecycle calls run against
 * the wrapped record. setTableNumber records the number that createTable later validates, and
 * deleteTable clears the stored table fields and saves the record.
 */
package kd.macc.faf.designer.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.algox.XSQLBuilder;
import kd.macc.faf.algox.XSQLBuilderType;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.bservice.index.Index;
import kd.macc.faf.bservice.index.IndexValueLink;
import kd.macc.faf.bservice.lock.IndexModelDLock;
import kd.macc.faf.bservice.lock.IndexModelLockType;
import kd.macc.faf.bservice.lock.LockException;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.designer.enums.DataBaseType;
import kd.macc.faf.designer.meta.ColumnProp;
import kd.macc.faf.designer.meta.MetaDesigner;
import kd.macc.faf.fas.FAFIndexBusinessHelper;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.mservice.IndexModelCommonServiceHelper;

/**
 * 指标模型
 */
public class IndexModelBusinessDynamic extends BusinessDynamic {
    public static final String entityName = "faf_indexmodel";
    public static final String ENTRY_DIMENSION = "dimensionentry";
    public static final String ENTRY_INDEX = "indexentry";
    private static final long serialVersionUID = -62922104422677173L;
    /**
     * Set only inside getDataBaseType, which returns DEFAULT_INDEX whatever this holds.
     */
    private DataBaseType databaseType;
    /**
     * Filled by getDimensions from the entries whose necessitydim is "0" (organization) or "1"
     * (period); null means not yet built or no such entry.
     */
    private Dimension orgField = null;
    private Dimension periodField = null;
    /**
     * Built once by getAllColumn and returned as the same list on later calls, so changes a caller
     * makes to it stay in the cache.
     */
    private List<ColumnProp> columnProps;
    /**
     * Raw value from the last setTableNumber call on this instance; validNumber searches saved
     * models for it, so it must be set before createTable.
     */
    private String inputTablenumber;
    private List<Dimension> dimensions;
    private MainEntityType dataEntityType;
    /**
     * Created by the first getDLock call that finds a table number, using that call's lock type;
     * later calls reuse it whatever type they pass.
     */
    private IndexModelDLock dLock;

    private IndexModelBusinessDynamic(DynamicObject dynamic) {
        super(dynamic);
    }

    public static IndexModelBusinessDynamic create(Object pkvalue) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(pkvalue, entityName);
        return new IndexModelBusinessDynamic(dynamic);
    }

    /**
     * 维度分录
     */
    public DynamicObjectCollection getDimensionEntry() {
        return dynamic.getDynamicObjectCollection(ENTRY_DIMENSION);
    }

    /**
     * 指标分录
     */
    public DynamicObjectCollection getIndexEntry() {
        return dynamic.getDynamicObjectCollection(ENTRY_INDEX);
    }

    /**
     * Holds one ColumnProp per dimension entry, in entry order; the capacity leaves room for two
     * more, but only dimension props are added here.
     */
    public List<ColumnProp> getAllColumn() {
        if (columnProps == null) {
            DynamicObjectCollection dEntry = getDimensionEntry();
            columnProps = new ArrayList<>(dEntry.size() + 2);

            for (DynamicObject dynamicObject : dEntry) {
                columnProps.add(IndexModelDimensionProp.create(dynamicObject));
            }
        }
        return columnProps;
    }

    /**
     * deleteTable compares this value with DEFAULT_INDEX to decide whether the stored number and
     * name are cleared too.
     */
    public DataBaseType getDataBaseType() {
        if (databaseType == null) {
            databaseType = DataBaseType.DEFAULT_INDEX;
        }
        return DataBaseType.DEFAULT_INDEX;
    }

    /**
     * If the field is still null, getDimensions rebuilds the list first; a model with no entry
     * marked "0" gets a business exception rather than a null.
     */
    public Dimension getOrgField() {
        if (orgField == null) {
            getDimensions();
            if (orgField == null) {
                throw new KDBizException(ResManager.loadKDString("请先指定必要维度“组织”后重试。", "IndexModelBusinessDynamic_0", "macc-faf-business", new Object[0]));
            }
        }
        return orgField;
    }

    /**
     * Same as getOrgField, but for the entry marked "1"; callers such as getPeriodTypeFilter rely
     * on it never returning null.
     */
    public Dimension getPeriodField() {
        if (periodField == null) {
            getDimensions();
            if (periodField == null) {
                throw new KDBizException(ResManager.loadKDString("请先指定必要维度“时间/期间”后重试。", "IndexModelBusinessDynamic_1", "macc-faf-business", new Object[0]));

            }
        }
        return periodField;
    }

    /**
     * The metadata is looked up by table number, so this throws through getTableNumber while the
     * number is blank; the result is cached for getProperty.
     */
    public MainEntityType getMainEntityType() {
        if (dataEntityType == null) {
            dataEntityType = EntityMetadataCache.getDataEntityType(this.getTableNumber());
        }
        return dataEntityType;
    }

    public String getTableNumberView() {
        return IndexModelCommonServiceHelper.getTableNumberView(this.getDynamic());
    }

    public String getTableNameView() {
        return IndexModelCommonServiceHelper.getTableNameView(this.getDynamic());
    }

    /**
     * The view value is derived from the record by the helper; a blank result means no table
     * number is known yet and stops the caller.
     */
    public String getTableNumber() {
        String tablenumber = this.getTableNumberView();
        if (StringUtils.isBlank(tablenumber)) {
            throw new KDBizException(ResManager.loadKDString("请先填写指标模型“数据表编号”。", "IndexModelBusinessDynamic_2", "macc-faf-business", new Object[0]));
        }
        return tablenumber;
    }

    /**
     * The order matters: tablenumber is written first so the helper computes tablenumberview from
     * the new value. The raw input is also kept for validNumber.
     */
    public void setTableNumber(String tablenumber) {
        this.inputTablenumber = tablenumber;
        this.getDynamic().set("tablenumber", String.format("%s", tablenumber));
        this.getDynamic().set("tablenumberview", this.getTableNumberView());
    }

    public String geTableName() {
        String tablename = this.getTableNameView();
        if (StringUtils.isBlank(tablename)) {
            throw new KDBizException(ResManager.loadKDString("请先填写指标模型“数据表名称”。", "IndexModelBusinessDynamic_3", "macc-faf-business", new Object[0]));
        }
        return tablename;
    }

    /**
     * As in setTableNumber, tablenameview is recomputed only after tablename has been written.
     */
    public void setTableName(String tablename) {
        this.getDynamic().set("tablename", tablename);
        this.getDynamic().set("tablenameview", this.getTableNameView());
    }

    /**
     * Both the name and the number getters throw when blank, so the designer is only built for a
     * named, numbered model; summing merge is switched on for every designer made here.
     */
    public MetaDesigner createMetaDesigner() {
        LocaleString tableName = new LocaleString(Lang.zh_CN.toString(), geTableName());
        MetaDesigner metaDesigner = new MetaDesigner(getDataBaseType(), getTableNumber(), tableName);
        metaDesigner.setSummingMerge(Boolean.TRUE);
        return metaDesigner;
    }

    /**
     * A blank view number returns false without a metadata lookup; otherwise true means metadata
     * with that number exists.
     */
    public boolean exsitTable() {
        String tableNumberView = this.getTableNumberView();
        if (StringUtils.isNotBlank(tableNumberView)) {
            return MetadataDao.checkNumber(tableNumberView);
        }
        return false;
    }

    /**
     * Validation runs first so a number already used by another model, or already taken by
     * metadata, aborts before the designer saves anything.
     */
    public void createTable() {
        this.validNumber();
        IndexModelMetaDesigner.create(this).save();
    }

    private void validNumber() {
        // Searches saved faf_indexmodel records for the number given to setTableNumber.
        boolean exists = QueryServiceHelper.exists(entityName, new QFilter("tablenumber", "=", inputTablenumber).toArray());
        if (exists) {
            throw new KDBizException(ResManager.loadKDString("当前“数据表编号”已被使用,请修改后重试。", "IndexModelBusinessDynamic_4", "macc-faf-business", new Object[0]));
        }

        // Second check: even if no model uses the number, existing metadata with the view number
        // blocks creation.
        if (exsitTable()) {
            throw new KDBizException(String.format(ResManager.loadKDString("存在标识为“%s”的基础资料，无法创建数据表，请修改“数据表编号”后重试。", "IndexModelBusinessDynamic_5", "macc-faf-business", new Object[0]), getTableNumberView()));
        }
    }


    /**
     * Returns the designer's result for applying the model's changes to the table.
     */
    public boolean saveTableChange() {
        validVersion();
        IndexModelMetaDesigner designer = IndexModelMetaDesigner.create(this);
        return designer.saveTableChange();
    }

    private void validVersion() {
    }

    /**
     * Persists only the wrapped record; table metadata is untouched.
     */
    public void saveChange() {
        SaveServiceHelper.save(new DynamicObject[]{this.getDynamic()});
    }


    /**
     * A record with id 0 has not been saved yet and returns true at once. A saved record with no
     * table view number raises an exception, and any other saved record returns false.
     */
    public boolean cancelDeleteTable() {
        long pkvalue = this.getDynamic().getLong("id");
        if (pkvalue == 0) {
            return true;
        }
        String tableNameView = this.getTableNumberView();
        if (StringUtils.isBlank(tableNameView)) {
            throw new KDBizException(ResManager.loadKDString("该指标模型还未创建数据表，请先创建数据表。", "IndexModelBusinessDynamic_6", "macc-faf-business", new Object[0]));
        }
        return false;
    }

    /**
     * The lock exists only when a table view number is set; validLock may throw LockException and
     * stop the delete before anything is removed.
     */
    public void deleteTable() throws LockException {
        IndexModelDLock lock = this.getDLock(IndexModelLockType.LOCK_SAVE_MODEL);
        if (lock != null) {
            lock.validLock();
        }
        // Read before the designer deletes the table, so the check further down uses the type the
        // model had when the table existed.
        DataBaseType dataBaseType = getDataBaseType();
        IndexModelMetaDesigner.create(this).delete();
        if (DataBaseType.DEFAULT_INDEX.eq(dataBaseType)) {
            // For DEFAULT_INDEX the user-entered number and name are cleared too, so the record no
            // longer names a table.
            this.getDynamic().set("tablenumber", "");
            this.getDynamic().set("tablename", "");
        }
        // The view fields are cleared for every database type, then the record is saved so the
        // cleared state persists.
        this.getDynamic().set("tablenumberview", "");
        this.getDynamic().set("tablenameview", "");

        SaveServiceHelper.save(new DynamicObject[]{this.getDynamic()});
    }

    public boolean exsitData() {
        // Checking the metadata first avoids querying an entity that does not exist; the "1=1"
        // filter then matches any row, so true means at least one row.
        if (!this.exsitTable()) {
            return false;
        }

        return QueryServiceHelper.exists(this.getTableNumber(), QFilter.of("1=1").toArray());
    }

    /**
     * Checks in order: a table name view must exist, then metadata for the table number must
     * exist; both messages include the model's name.
     */
    public void validToUse() {
        if (StringUtils.isBlank(this.getTableNameView())) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标模型“%s”数据表未创建或已删除。", "IndexModelBusinessDynamic_7", "macc-faf-business", new Object[0]), getDynamic().getString("name")));
        }
        this.validVersion();
        if (!this.exsitTable()) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标模型“%s”数据表元数据不存在，请确认是否被删除？", "IndexModelBusinessDynamic_8", "macc-faf-business", new Object[0]), getDynamic().getString("name")));        }
    }

    /**
     * Only a period dimension whose base entity is bd_period gets a filter, limited to its period
     * type group and to non-adjustment periods. Any other base entity yields null, which callers
     * must handle.
     */
    public QFilter getPeriodTypeFilter() {
        String periodEntityid = this.getPeriodField().getBaseEntityNumber();
        if (Objects.equals("bd_period", periodEntityid)) {
            return (new QFilter("periodtype", "=", periodField.getGroupID())).and("isadjustperiod", "=", "0");
        }
        return null;
    }

    /**
     * Read as a long and returned boxed; used as the system filter value in the scope queries.
     */
    public Object getSystemPkvalue() {
        return this.getDynamic().getLong("system_id");
    }


    /**
     * The rebuild condition includes orgField and periodField, so a model lacking either rebuilds
     * the list on every call. The check is repeated under a lock shared by all instances, and each
     * rebuild assigns a fresh list.
     */
    public List<Dimension> getDimensions() {
        if (dimensions == null || orgField == null || periodField == null) {
            synchronized (IndexModelBusinessDynamic.class) {
                if (dimensions == null || orgField == null || periodField == null) {
                    this.dimensions = new ArrayList<>();
                    DynamicObjectCollection entryEntity = this.getDynamic().getDynamicObjectCollection(ENTRY_DIMENSION);
                    // Entries are read in order and entries without a dimension are skipped.
                    // Example: entries marked "0", "1" and "2" give a three-item list with the
                    // first item as orgField and the second as periodField.
                    for (DynamicObject entry : entryEntity) {
                        DynamicObject dynDimension = entry.getDynamicObject("dimension");
                        if (dynDimension == null) {
                            continue;
                        }

                        String necessitydim = entry.getString("necessitydim");
                        if ("0".equals(necessitydim)) {// 0=组织
                            orgField = BusinessDynamicFactory.createDimension(dynDimension.getPkValue());
                            dimensions.add(orgField);
                        } else if ("1".equals(necessitydim)) {// 1=时间
                            periodField = BusinessDynamicFactory.createDimension(dynDimension.getPkValue());
                            dimensions.add(periodField);
                        } else {
                            dimensions.add(BusinessDynamicFactory.createDimension(dynDimension.getPkValue()));
                        }
                    }
                }
            }

        }
        return this.dimensions;
    }


    /**
     * Duplicate indexes across entries collapse to one key; order is not kept.
     */
    public Set<Object> getIndexPkIds() {
        DynamicObjectCollection entryEntity = this.getIndexEntry();
        return entryEntity.stream().map(dynamicObject -> dynamicObject.getDynamicObject("index").getPkValue()).collect(Collectors.toSet());
    }

    public Set<Object> getIndexScopePkIds() {
        // Called only for their checks: a model without organization or period dimensions throws
        // here before any query.
        this.getOrgField();
        this.getPeriodField();

        QFilter qFilter = new QFilter("system", "=", getSystemPkvalue()).and("enable", "=", "1");
        // Candidates are the enabled pa_fasindex records of the model's system, in query order.
        List<Object> indexPkIds = QueryServiceHelper.query("pa_fasindex", "id", qFilter.toArray()).stream().map(row -> row.get("id")).collect(Collectors.toList());

        Set<Object> dimensionPkIds = getDimensionPkIds();

        //指标模型没有维度时，直接使用指标的pkid
        if (dimensionPkIds.isEmpty()) {
            return new LinkedHashSet<>(indexPkIds);
        }

        // A LinkedHashSet keeps the query order of the indexes that pass.
        Set<Object> set = new LinkedHashSet<>();
        for (Object indexPkId : indexPkIds) {
            try {
                boolean isScope = true;
                Index index = BusinessDynamicFactory.createIndex(indexPkId);
                if (!index.isEnable()) {
                    continue;
                }
                // Equality of the dimensions follows Dimension's own equals.
                if (!Objects.equals(index.getOrg(), this.getOrgField())) {
                    isScope = false;
                } else if (!Objects.equals(index.getPeriod(), this.getPeriodField())) {
                    isScope = false;
                } else {
                    Set<Object> objects = index.getDimensions().stream().map(BusinessDynamic::getPkValue).collect(Collectors.toSet());
                    // An index passes only if its dimensions contain every model dimension.
                    // Example: model {A,B,C} with index {A,B,C,D} is kept, while index {A,B} is
                    // dropped.
                    for (Object tdimension : dimensionPkIds) {
                        if (!objects.contains(tdimension)) {
                            isScope = false;
                            break;
                        }
                    }
                }
                if (isScope) {
                    set.add(indexPkId);
                }
            } catch (Exception ex) {
                LogFactory.getLog(IndexModelBusinessDynamic.class).error("faf.exception." + indexPkId, ex);
            }
        }
        return set;
    }

    public Set<Object> getDimensionPkIds() {
        List<Dimension> dimensionList = getDimensions();
        // Keys come from getDimensions, so entries without a dimension are ignored.
        return dimensionList.stream().map(BusinessDynamic::getPkValue).collect(Collectors.toSet());
    }


    /**
     * With no index entries, the result is the system's pa_dimension keys, at most 100. Otherwise
     * it is every dimension used by the entered indexes.
     */
    public Set<Object> getDimensionScopePkIds() {
        Set<Object> indexPkIds = this.getIndexPkIds();
        if (indexPkIds.isEmpty()) {
            List<Object> dimensionPkIds = QueryServiceHelper.queryPrimaryKeys("pa_dimension", new QFilter[]{new QFilter("system", "=", this.getSystemPkvalue())}, null, 100);
            return new LinkedHashSet<>(dimensionPkIds);
        } else {
            List<DynamicObject> dynamicObjects = FAFIndexBusinessHelper.loadAllDimensions(indexPkIds.toArray(new Object[0]));
            return dynamicObjects.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        }
    }

    /**
     * 筛选出指标分录中尚不存在的指标
     *
     * @param primaryKeyValues 待添加的指标主键
     * @return 指标分录中尚不存在的主键
     */
    public List<Object> addIndexToEntry(Object[] primaryKeyValues) {
        // Only filters; the entry is not changed. Input order is kept, and a key repeated in the
        // input appears as often as given.
        Set<Object> indexPkIds = this.getIndexPkIds();
        List<Object> list = new ArrayList<>();
        for (Object primaryKeyValue : primaryKeyValues) {
            if (!indexPkIds.contains(primaryKeyValue)) {
                list.add(primaryKeyValue);
            }
        }
        return list;
    }

    /**
     * 筛选出维度分录中尚不存在的维度
     *
     * @param primaryKeyValues 待添加的维度主键
     * @return 维度分录中尚不存在的主键
     */
    public List<Object> addDimensionToEntry(Object[] primaryKeyValues) {
        // Compares against getDimensionPkIds, so the existing keys are those of the dimension
        // entries that have a dimension set.
        Set<Object> indexPkIds = this.getDimensionPkIds();
        List<Object> list = new ArrayList<>();
        for (Object primaryKeyValue : primaryKeyValues) {
            if (!indexPkIds.contains(primaryKeyValue)) {
                list.add(primaryKeyValue);
            }
        }
        return list;
    }

    /**
     * Does nothing while the model has no table number; a LockException is rethrown as a business
     * exception.
     */
    public void tryLock(IndexModelLockType locktype) {
        try {
            IndexModelDLock lock = this.getDLock(locktype);
            if (lock != null) {
                lock.tryLock();
            }
        } catch (LockException lockException) {
            throw FAFUtils.bizExption(lockException);
        }
    }

    private IndexModelDLock getDLock(IndexModelLockType locktype) {
        String tablenumber = this.getTableNumberView();
        if (StringUtils.isNotBlank(tablenumber)) {
            if (this.dLock == null) {
                this.dLock = IndexModelDLock.create(this, locktype);
            }
            return dLock;
        }
        return null;
    }

    /**
     * Releases the lock only if getDLock created one on this instance.
     */
    public void unLock() {
        if (dLock != null) {
            dLock.unlock();
        }
    }

    /**
     * Columns come from the row metadata and a creation timestamp in milliseconds is added last.
     * Example: table number abc with a row field org writes column forg into table t_abc.
     */
    public XSQLBuilder buildInsertSQL(RowMeta rowMeta) {
        XSQLBuilder builder = this.buildXSQLBuilderInsert(this.getTableNumber(), rowMeta);
        builder.insert("fcreatestamp", System.currentTimeMillis());
        return builder;
    }

    private XSQLBuilder buildXSQLBuilderInsert(String entityname, RowMeta rowMeta) {
        XSQLBuilder builder = new XSQLBuilder(String.format("t_%s", entityname), XSQLBuilderType.INSERT);

        Field[] rowMetaFields = rowMeta.getFields();
        for (Field field : rowMetaFields) {
            // Each column is the field name with an "f" prefix, bound with that field's data type.
            builder.insert("f" + field.getName(), field.getDataType());
        }
        return builder;
    }

    /**
     * - 指标分录（indexentry）
     * -- 指标（index）
     * - 值类型（valuetype）
     *
     * @param indexPk 指标主键
     * @return 该指标各值类型的关联
     */
    public List<IndexValueLink> getIndexValueLinkList(Object indexPk) {
        DynamicObjectCollection indexentry = this.getDynamic().getDynamicObjectCollection("indexentry");
        List<IndexValueLink> list = new ArrayList<>(indexentry.size());
        // Every entry for the index adds links, so an index entered twice gets links from both
        // entries.
        for (DynamicObject entry : indexentry) {
            if (Objects.equals(indexPk, entry.getDynamicObject("index").getPkValue())) {
                String valuetypeStr = entry.getString("valuetype");
                if (StringUtils.isNotEmpty(valuetypeStr)) {
                    // Empty pieces are skipped: "a,,b" gives two links. An empty value gives one
                    // link with the C_00 code.
                    String[] valuetypes = valuetypeStr.split(",");
                    for (String valuetype : valuetypes) {
                        if (StringUtils.isNotEmpty(valuetype)) {
                            list.add(createIndexValueLink(entry.getDynamicObject("index"), valuetype));
                        }
                    }
                } else {
                    list.add(createIndexValueLink(entry.getDynamicObject("index"), FAFComparisonEnum.C_00.getCode()));
                }
            }
        }
        return list;
    }

    /**
     * The link stores the index id and the value type. The column key is built from the NONE
     * prefix plus the index number when the type's meta is NONE, and otherwise is the type's own
     * field name.
     */
    private IndexValueLink createIndexValueLink(DynamicObject index, String valuetype) {
        IndexValueLink link = new IndexValueLink();
        link.setIndexPk(index.getLong("id"));
        link.setValueType(valuetype);
        FAFComparisonEnum anEnum = FAFComparisonEnum.getEnum(valuetype);
        if (FAFComparisonMetaEnum.NONE.eq(anEnum.getMetaEnum())) {
            link.setColumnKey(FAFComparisonMetaEnum.NONE.getPrefix() + index.getString("number"));
        } else {
            link.setColumnKey(anEnum.getFiledName());
        }
        return link;
    }


    /**
     * Depends on getMainEntityType, so it throws while the table number is blank.
     */
    public DynamicProperty getProperty(String propName) {
        MainEntityType dataEntityType = getMainEntityType();
        return dataEntityType.getProperty(propName);
    }

    /**
     * Returns the first dimension whose number matches, or null when none does; with duplicate
     * numbers, later matches are never reached.
     */
    public Dimension getDimension(String dimensionNumber) {
        List<Dimension> dimensionList = getDimensions();
        for (Dimension dimension : dimensionList) {
            if (Objects.equals(dimensionNumber, dimension.getNumber())) {
                return dimension;
            }
        }
        return null;
    }
}
