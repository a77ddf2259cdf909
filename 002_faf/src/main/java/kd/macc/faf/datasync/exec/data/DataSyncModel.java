/*
 * Wraps an analysis-model record and derives from it what data synchronisation needs: the
 * organisation, period and account dimensions, the column list, plain and calculated measures,
 * import mappings, update and delete SQL, and a model lock. The constructor scans the dimension
 * entry once. Most other values are built lazily on first use and cached in fields, so a single
 * instance should serve one sync run. generator() fills the column and measure lists together. The
 * import-link methods record the model's single import source type as a side effect, which
 * getSourceType() and getImportInfo() rely on. tryLock() stores the lock that unLock() releases.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.algox.XSQLBuilder;
import kd.macc.faf.algox.XSQLBuilderType;
import kd.macc.faf.bservice.lock.LockException;
import kd.macc.faf.bservice.lock.ModelDLock;
import kd.macc.faf.bservice.lock.ModelLockType;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasync.exec.util.DataSyncBusinessServiceHelper;
import kd.macc.faf.designer.meta.ClickHouseSQLBuilder;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DataStatusEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.EnableStatusEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.enums.OperationStatusEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.fas.FAFIndexBusinessHelper;
import kd.macc.faf.helper.BizVoucherHelper;
import kd.macc.faf.util.AnalysisModelHashUtil;

/**
 * <p>DataSync引用到的单据字段
 * <p><code>请统一使用该类，避免重复取值出错</code>
 */
public class DataSyncModel extends DataSync {

    private static final long serialVersionUID = -3427836709756664553L;

    /**
     * Designer view of the same model record; table numbers, the ClickHouse flag, database route
     * and SQL builders come from here.
     */
    private final ModelBusinessDynamic modeldesigner;

    /**
     * Dimension numbers in the order of the dimension entry, filled once by the constructor.
     */
    private final List<String> allDimensionFields;

    private String entityname;

    private String entityname_d;

    /**
     * Set by the constructor from the entry row whose necessity code marks the organisation
     * dimension; stays null when no row does.
     */
    private DynamicObject orgField = null;

    private DynamicObject periodField = null;

    private DynamicObject accountField = null;

    /**
     * Select column list, built by generator() together with ordinaryMeasure and calculateMeasure;
     * null until one of their getters runs.
     */
    private List<String> fields;
    private List<String> ordinaryMeasure;

    private List<DynamicObject> calculateMeasure;

    /**
     * group_id of the period dimension, used as the period type when looking up the previous
     * period.
     */
    private Object periodtypeID;
    /**
     * Cached answer of haveHashDim(); a null Boolean means not checked yet.
     */
    private Boolean haveHashDim;
    private Object accountTableId;

    private List<DynamicObject> importDimensionLinkList;

    /**
     * Import source shared by the dimension and measure link lookups; the first non-NEW type found
     * is kept, and a different type later throws.
     */
    private ImportSystemSourceTypeEnum importSystemSource = null;

    private List<CalcMeasure> calcMeasureList;

    /**
     * Cached ids of accounts with pltype 0 in the model's account table.
     */
    private Set<Long> accountPltype0Set;

    /**
     * Lock taken by tryLock(), kept so unLock() releases the same instance.
     */
    private ModelDLock lock;

    public DataSyncModel(DynamicObject dynamic) {
        super(dynamic);
        // Any failure while reading the entry, such as a row without a dimension, is rethrown as a
        // business exception with the cause attached. If several rows carry the same necessity
        // code, the last one wins.
        try {
            this.modeldesigner = ModelBusinessDynamic.create(dynamic);
            DynamicObjectCollection entry = dynamic.getDynamicObjectCollection("dimension_entry");
            this.allDimensionFields = new ArrayList<>(entry.size());
            for (DynamicObject dyn : entry) {
                DynamicObject dimension = dyn.getDynamicObject("dimension");
                String number = dimension.getString("number");
                this.allDimensionFields.add(number);

                String necessity = dyn.getString("necessity_dim");
                if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                    this.orgField = dimension;
                }
                if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                    this.periodField = dimension;
                    this.periodtypeID = dimension.get("group_id");
                }
                if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
                    this.accountField = dimension;
                    this.accountTableId = dimension.get("group_id");
                }
            }
        } catch (Exception ex) {
            throw FAFUtils.bizExption("create DataSyncModel erro:", ex);
        }
    }

    /**
     * Accepts either a loaded model record or its Long id, which is read from the pa_analysismodel
     * cache; any other argument, null included, throws.
     */
    public static DataSyncModel create(Object object) {
        if (object instanceof DynamicObject) {
            return new DataSyncModel((DynamicObject) object);
        }
        if (object instanceof Long) {
            return new DataSyncModel(
                    BusinessDataServiceHelper.loadSingleFromCache(object, "pa_analysismodel"));
        }
        throw new KDBizException("create DataSyncModel fail.");
    }

    /**
     * Throws when the model's enable flag equals the disabled code, then lets the designer check
     * that the model can be used.
     */
    public void valid() {
        if (EnableStatusEnum.disable.getCodeString().equals(this.getDynamic().getString("enable"))) {
            throw new KDBizException(ResManager.loadKDString("所选分析模型已被禁用，请重新选择。", "DataSyncModel_1", "macc-faf-business"));
        }

        ModelBusinessDynamic modelBusinessDynamic = this.getModeldesigner();
        modelBusinessDynamic.validToUse();
    }


    public ModelBusinessDynamic getModeldesigner() {
        return this.modeldesigner;
    }

    public ModelDLock getDLock(ModelLockType modelLockType) {
        return ModelDLock.create(this.getDynamic(), modelLockType);
    }

    /**
     * True only when all three required dimensions are configured and the key matches one of them;
     * with any of them missing it returns false even for a matching key.
     */
    public boolean isNecessity(Object pkValue) {
        if (pkValue == null) {
            return false;
        }
        if (this.orgField == null || this.periodField == null || this.accountField == null) {
            return false;
        }
        return Objects.equals(pkValue, this.orgField.getPkValue())
                || Objects.equals(pkValue, this.periodField.getPkValue())
                || Objects.equals(pkValue, this.accountField.getPkValue());
    }

    /**
     * The argument is reduced to a key by FAFUtils.getPkvalue, so both a record and a raw id can
     * be passed.
     */
    public boolean isOrg(Object obj) {
        if (this.orgField == null) {
            return false;
        }
        return Objects.equals(FAFUtils.getPkvalue(obj), this.orgField.getPkValue());
    }

    public boolean isPeriod(Object obj) {
        if (this.periodField == null) {
            return false;
        }
        return Objects.equals(FAFUtils.getPkvalue(obj), this.periodField.getPkValue());
    }

    /**
     * The first call validates the model, so a disabled or unusable model throws here; later calls
     * return the cached table number without checking again.
     */
    public String getEntitynumber() {
        if (this.entityname == null) {
            this.valid();
            this.entityname = this.modeldesigner.getTableNumber();
        }
        return entityname;
    }

    /**
     * Detail-table number, cached on first call and, unlike getEntitynumber(), never validated.
     */
    public String getEntitynumber_d() {
        if (this.entityname_d == null) {
            this.entityname_d = this.modeldesigner.getTableNumber_d();
        }
        return this.entityname_d;
    }

    /**
     * 唯一标识的组织维度字段
     */
    public String getOrgNumber() {
        // Returns an empty string instead of throwing, so SQL built from it gets a bare "f" column
        // name when no organisation dimension exists.
        if (this.orgField == null) {
            return "";
        }
        return this.orgField.getString("number");
    }

    /**
     * Throwing accessor for callers that cannot proceed without an organisation dimension.
     */
    public DynamicObject getOrgField() {
        if (this.orgField == null) {
            throw new KDBizException("org is null.");
        }
        return this.orgField;
    }

    /**
     * 唯一标识的会计期间维度字段
     */
    public String getPeriodNumber() {
        if (this.periodField == null) {
            return "";
        }
        return this.periodField.getString("number");
    }

    public DynamicObject getPeriodField() {
        if (this.periodField == null) {
            throw new KDBizException("period is null.");
        }
        return this.periodField;
    }

    /**
     * Returns the id of the period dimension's source entity, or "" when that source is not a
     * record; throws when the model has no period dimension.
     */
    public String getPeriodEntitynumber() {
        Object object = getPeriodField().get("dimensionsource");
        if (object instanceof DynamicObject) {
            return ((DynamicObject) object).getString("id");
        }
        return "";
    }

    /**
     * 唯一标识的会计科目维度字段
     */
    public String getAccountFieldNumber() {
        if (this.accountField == null) {
            return "";
        }
        return this.accountField.getString("number");
    }

    /**
     * May return null; unlike the organisation and period getters this accessor does not throw.
     */
    public DynamicObject getAccountField() {
        return this.accountField;
    }

    public Object getAccountTableId() {
        return this.accountTableId;
    }

    /**
     * Comma-joined select list, e.g.
     * "id,dimhash,operationstatus,collectstatus,org,period,account,amt,begbal" for three
     * dimensions, one plain measure and one calculated measure.
     */
    public String getSelectFields() {
        if (this.fields == null) {
            this.generator();
        }
        return String.join(",", this.fields);
    }

    public List<String> getSelectFieldList() {
        if (this.fields == null) {
            this.generator();
        }
        return this.fields;
    }

    /**
     * Built once from the calculated measures: each CalcMeasure keeps the measure number, the
     * number of the measure it links to and its comma-separated dimensionattrnb value.
     */
    public List<CalcMeasure> getCalcMeasureList() {
        if (this.calcMeasureList == null) {
            List<DynamicObject> calculateMeasureList = getCalculateMeasureList();
            this.calcMeasureList = new ArrayList<>(calculateMeasureList.size());
            CalcMeasure calcMeasure;
            for (DynamicObject measure : calculateMeasureList) {
                calcMeasure = new CalcMeasure();
                calcMeasure.setNumber(measure.getString("number"));
                calcMeasure.setLinkNumber(measure.getDynamicObject("measure").getString("number"));
                calcMeasure.setDimensionattrnb(measure.getString("dimensionattrnb"));
                this.calcMeasureList.add(calcMeasure);
            }
        }
        return this.calcMeasureList;
    }

    /**
     * Returns a new list made by passing each cached CalcMeasure to the CalcMeasure constructor;
     * buildDataExecCalculate calls calc on this result rather than on the cached list.
     */
    public List<CalcMeasure> copyCalcMeasureList() {
        List<CalcMeasure> calcMeasures = getCalcMeasureList();
        return calcMeasures.stream().map(CalcMeasure::new).collect(Collectors.toList());
    }

    public List<DynamicObject> getCalculateMeasureList() {
        if (this.calculateMeasure == null) {
            this.generator();
        }
        return this.calculateMeasure;
    }

    public List<String> getCalculateMeasureNumbers() {
        if (this.calculateMeasure == null) {
            this.generator();
        }
        return this.calculateMeasure.stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toList());
    }

    /**
     * Returns the group_id captured by the constructor from the period dimension; when it is null,
     * generator() runs first.
     */
    public Object getPeriodtypeID() {
        if (this.periodtypeID == null) {
            this.generator();
        }
        return this.periodtypeID;
    }

    public DynamicObjectCollection getDimensionEntry() {
        return this.dynamic.getDynamicObjectCollection("dimension_entry");
    }

    public DynamicObjectCollection getMeasureEntry() {
        return this.dynamic.getDynamicObjectCollection("measure_entry");
    }

    public List<String> getAllDimensionFields() {
        return this.allDimensionFields;
    }

    /**
     * Array view in the same entry order as getAllDimensionFields().
     */
    public String[] getAllDimensionFieldArray() {
        return this.allDimensionFields.toArray(new String[0]);
    }

    // 普通计量 number
    public List<String> getOrdinaryMeasure() {
        if (ordinaryMeasure == null) {
            this.generator();
        }
        return ordinaryMeasure;
    }


    // 普通计量 number + 计算计量 number
    public List<String> getAllMeasures() {
        // Plain measure numbers first, then calculated ones, the same order generator() puts them
        // in the select list.
        List<String> list = new ArrayList<>(this.getOrdinaryMeasure().size() + this.getCalculateMeasureNumbers().size());
        list.addAll(this.getOrdinaryMeasure());
        list.addAll(this.getCalculateMeasureNumbers());
        return list;
    }

    /**
     * ordinaryMeasure 普通计量
     * calculateMeasure 计算计量
     */
    private void generator() {
        DynamicObjectCollection dEntry = dynamic.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection mEntry = dynamic.getDynamicObjectCollection("measure_entry");

        // Column order is fixed: id, dimhash, the two status columns (omitted for ClickHouse
        // models), dimension numbers, plain measures, then calculated measures. The update
        // builders and row readers depend on this order.
        this.fields = new ArrayList<>(dEntry.size() + mEntry.size());
        this.fields.add("id");
        // Both the summary and detail tables must contain dimhash, otherwise the sync stops. This
        // check also resolves the table numbers, so it can throw for a disabled model too.
        if (!haveHashDim()) {
            throw new KDBizException(ResManager.loadKDString("分析模型数据表缺少系统字段“dimhash”，请先保存一下分析模型基础资料以更新分析模型数据表。",
                    "DataSyncModel_2", "macc-faf-business"));
        }
        this.fields.add("dimhash");
        if (!isCK()) {
            this.fields.add("operationstatus");
            this.fields.add("collectstatus");
        }
        for (DynamicObject entry : dEntry) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String number = dimension.getString("number");
            this.fields.add(number);
        }

        this.calculateMeasure = new ArrayList<>(mEntry.size());
        this.ordinaryMeasure = new ArrayList<>(8);
        List<String> tempCalculatefields = new ArrayList<>(2);

        for (DynamicObject entry : mEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String number = measure.getString("number");
            String measuretype = measure.getString("measuretype");
            // A calculation-type measure is kept only if ableCalculate accepts it; one that fails
            // is dropped from both the column list and calculateMeasure, and it is not counted as
            // a plain measure either.
            if (String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measuretype)) {
                if (this.ableCalculate(measure)) {
                    tempCalculatefields.add(number);
                    this.calculateMeasure.add(measure);
                }
            } else {
                this.ordinaryMeasure.add(number);
                this.fields.add(number);
            }
        }
        this.fields.addAll(tempCalculatefields); // 计算计量放到最后
    }


    /**
     * <p>检测测量是否可计算
     * <p>测量与期间维度关联且是期间虚拟维度才可计算
     */
    private boolean ableCalculate(DynamicObject measure) {
        // The measure's linked dimension is reloaded from the pa_dimension cache so its number and
        // dimension source can be read.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(measure.getDynamicObject("dimension").getPkValue(),
                "pa_dimension");
        String number = dimension.getString("number");
        //测量关联的是期间维度且是期间虚拟维度， 满足
        if (this.getPeriodNumber().equals(number)
                && "bd_period".equals(dimension.getDynamicObject("dimensionsource").getPkValue())) {
            return true;
        }
        return false;
    }

    public Map<String, Object> getImportInfo() {
        // The two link lookups must run before getSourceType() is read, because they are what set
        // importSystemSource.
        Map<String, Object> map = new HashMap<>();
        List<DynamicObject> importdimensionLinkList = getImportDimensionLinkList();
        List<DynamicObject> importMeasurenLinkList = getImportMeasureLinkList();
        if (getSourceType() == null) {
            return Collections.emptyMap();
        }
        // A model whose dimensions and measures are all locally created has no import info.
        if (getSourceType() == ImportSystemSourceTypeEnum.NEW) {
            return Collections.emptyMap();
        }
        map.put("importType", getSourceType());
        map.put("importdimensionLinkList", importdimensionLinkList);
        map.put("importMeasurenLinkList", importMeasurenLinkList);

        // For ASSTACT the result holds the type and both lists, without an import system id.
        if (getSourceType() == ImportSystemSourceTypeEnum.ASSTACT) {
            return map;
        }

        // Other types take importSystemId from the immodel of the first dimension link, or of the
        // first measure link when there are no dimension links; with neither, the map is empty.
        if (!importdimensionLinkList.isEmpty()) {
            for (DynamicObject next : importdimensionLinkList) {
                map.put("importSystemId", next.get("immodel"));
                break;
            }
            return map;
        }

        if (!importMeasurenLinkList.isEmpty()) {
            for (DynamicObject next : importMeasurenLinkList) {
                map.put("importSystemId", next.get("immodel"));
                break;
            }
            return map;
        }

        return Collections.emptyMap();
    }

    public List<DynamicObject> getImportDimensionLinkList() {
        DynamicObjectCollection dEntry = getDimensionEntry();

        // 取出有引入的维度
        Map<Long, DynamicObject> dimensionMap = dEntry.stream()
                .map(entry -> entry.getDynamicObject("dimension"))
                .filter(dynamicObject -> {
                    ImportSystemSourceTypeEnum systemsource = ImportSystemSourceTypeEnum.getEnumByCode(dynamicObject.getString("systemsource"));
                    return systemsource != ImportSystemSourceTypeEnum.NEW;
                })
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),
                        dynamicObject -> dynamicObject));
        if (dimensionMap.isEmpty()) {
            return Collections.emptyList();
        }
        for (DynamicObject dimension : dimensionMap.values()) {
            ImportSystemSourceTypeEnum systemsource = ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));
            if (systemsource == ImportSystemSourceTypeEnum.NEW) {
                continue;
            }
            // GL dimensions are kept in the id map but do not take part in choosing the source
            // type, so GL can be mixed with one other type.
            if (systemsource == ImportSystemSourceTypeEnum.GL) {
                // 总账的不算在内
                continue;
            }
            if (this.importSystemSource == null) {
                this.importSystemSource = systemsource;
            } else if (this.importSystemSource != systemsource) {
                throw new KDBizException("sync schema import dimensino/measure is multi type.");
            }
        }
        // ASSTACT mapping rows are matched on their id column, while BCM and EPM rows are matched
        // on their dimension column; every other type yields no links.
        if (this.importSystemSource == ImportSystemSourceTypeEnum.ASSTACT) {
            QFilter qfilter = new QFilter("id", "in", dimensionMap.keySet());
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    this.importSystemSource.getDimmappingTable(),
                    this.importSystemSource.getSelectFields(),
                    qfilter.toArray());

            return new ArrayList<>(collection);
        } else if (this.importSystemSource == ImportSystemSourceTypeEnum.BCM
                || this.importSystemSource == ImportSystemSourceTypeEnum.EPM) {
            QFilter qfilter = new QFilter("dimension", "in", dimensionMap.keySet());
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    this.importSystemSource.getDimmappingTable(),
                    this.importSystemSource.getSelectFields(),
                    qfilter.toArray());
            return new ArrayList<>(collection);
        } else {
            return Collections.emptyList();
        }
    }

    public List<DynamicObject> getImportMeasureLinkList() {
        DynamicObjectCollection mEntry = getMeasureEntry();

        // 取出有引入的测量
        Map<Long, DynamicObject> measureMap = mEntry.stream()
                .map(entry -> entry.getDynamicObject("measure"))
                .filter(dynamicObject -> {
                    ImportSystemSourceTypeEnum systemsource = ImportSystemSourceTypeEnum.getEnumByCode(dynamicObject.getString("systemsource"));
                    return systemsource != ImportSystemSourceTypeEnum.NEW;
                })
                .collect(
                        Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),
                                dynamicObject -> dynamicObject));
        if (measureMap.isEmpty()) {
            return Collections.emptyList();
        }
        for (DynamicObject measure : measureMap.values()) {
            ImportSystemSourceTypeEnum systemsource = ImportSystemSourceTypeEnum.getEnumByCode(measure.getString("systemsource"));
            if (systemsource == ImportSystemSourceTypeEnum.NEW) {
                continue;
            }
            if (this.importSystemSource == null) {
                this.importSystemSource = systemsource;
            } else if (this.importSystemSource != systemsource) {
                throw new KDBizException("sync schema import dimensino/measure is multi type.");
            }
        }
        // Only BCM and EPM have measure mapping tables; for every other type, including ASSTACT,
        // the result is empty.
        ImportSystemSourceTypeEnum importSourceType = this.importSystemSource;
        if (importSourceType == ImportSystemSourceTypeEnum.BCM
                || importSourceType == ImportSystemSourceTypeEnum.EPM) {
            QFilter qfilter = new QFilter("measure", "in", measureMap.keySet());
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    importSourceType.getMeasureMappingTable(),
                    importSourceType.getMeasureMappingSelectFields(),
                    qfilter.toArray());
            return new ArrayList<>(collection);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * <p>按数据来源类型返回引入维度的映射字段
     * <p><code>key</code>-字段标识
     * <p><code>value</code>-字段名称
     *
     * @param sourceType  数据来源类型
     * @param dimensionId 维度id，为空时返回全部
     * @return 映射字段
     */
    public Map<String, String> getMatchImportDimension(DataSourceTypeEnum sourceType, Long dimensionId) {
        // Link rows are loaded once and reused for every later call, whatever the arguments.
        if (this.importDimensionLinkList == null) {
            this.importDimensionLinkList = getImportDimensionLinkList();
        }
        Map<String, String> map = new HashMap<>();
        for (DynamicObject dynamicObject : this.importDimensionLinkList) {
            long dimension = dynamicObject.getLong("dimension");

            // 如果传入了维度id，则仅返回对应的关系
            if (dimensionId != null) {
                if (!Objects.equals(dimensionId, dimension))
                    continue;
            }
            // Voucher sources key on the assistant type's flex field and name with
            // BizVoucherHelper prefixes added; BCM and EPM key on the mapped dimension number and
            // name. Any other source type returns an empty map.
            if (sourceType == DataSourceTypeEnum.BIZVOUCHER) {
                map.put(BizVoucherHelper.addPrefix(dynamicObject.getString("asstacttype.flexfiled")),
                        BizVoucherHelper.addNamePrefix(dynamicObject.getString("asstacttype.name")));
            } else if (sourceType == DataSourceTypeEnum.BCM || sourceType == DataSourceTypeEnum.EPM) {
                map.put(dynamicObject.getString("imdimnumber"),
                        dynamicObject.getString("imdimname"));
            }
        }
        // Rows with no mapped field would all fall under a null key; removing it keeps only real
        // field names.
        map.remove(null);
        return map;
    }

    public List<String> getHashDimensionList() {
        DynamicObjectCollection dEntry = this.dynamic.getDynamicObjectCollection("dimension_entry");

        // Dimension numbers used for the hash, with the period left out and the rest sorted by
        // dimension id so the order does not depend on entry order; throws when the model has no
        // period dimension.
        return dEntry.stream().map(dynamicObject -> dynamicObject.getDynamicObject("dimension"))
                .filter(dynamicObject -> !Objects.equals(dynamicObject.getPkValue(), this.getPeriodField().getPkValue()))
                .sorted(Comparator.comparingLong(dy -> dy.getLong("id")))
                .map(dy -> dy.getString("number")).collect(Collectors.toList());
    }

    public XSQLBuilder buildXSQLBuilderInsertDetail(RowMeta rowMeta, String sourceformid) {
        return this.modeldesigner.buildXSQLBuilderInsertDetail(rowMeta, sourceformid);
    }

    public XSQLBuilder buildXSQLBuilderInsertSum(RowMeta rowMeta) {
        return this.modeldesigner.buildXSQLBuilderInsertSum(rowMeta);
    }

    /**
     * 拼更新中间表的sql
     *
     * @return
     */
    public XSQLBuilder getUpdateDetailTableSQL() {
        // Parameters bind in order: summary id, then dimhash when present, then the detail row id.
        // The operation status is written as the constant USED code.
        XSQLBuilder builder = new XSQLBuilder("t_" + this.getEntitynumber_d(), XSQLBuilderType.UPDATE);
        //回写汇总表ID
        builder.set("fsummaryid", DataType.LongType);
        if (this.haveHashDim()) {
            builder.set("fdimhash", DataType.StringType);
        }
        builder.set("foperationstatus", OperationStatusEnum.USED.getLongCode())
                .where().eq("fid", DataType.LongType);
        return builder;
    }

    /**
     * 同getUpdateSumTableSQL 配合使用
     *
     * @return
     */
    public String[] getUpdateSelectRows() {
        // Column names in the binding order of getUpdateSumTableSQL(): plain measures, calculated
        // measures, then id, organisation and period for the WHERE clause.
        List<String> list = new ArrayList<>(this.getOrdinaryMeasure());
        list.addAll(this.getCalculateMeasureNumbers());
        list.add("id");
        list.add(this.getOrgNumber());
        list.add(this.getPeriodNumber());
        return list.toArray(new String[0]);
    }

    /**
     * 拼更新汇总表的sql
     *
     * @return
     */
    public XSQLBuilder getUpdateSumTableSQL() {
        // Every measure column is set as a decimal, and the row is matched on id, organisation and
        // period together, so a row outside the given organisation or period is left unchanged.
        XSQLBuilder builder = new XSQLBuilder("t_" + this.getEntitynumber(), XSQLBuilderType.UPDATE);
        List<String> measureList = this.getOrdinaryMeasure();
        for (String field : measureList) {
            builder.set("f" + field, DataType.BigDecimalType);
        }
        for (DynamicObject dynamicObject : this.getCalculateMeasureList()) {
            builder.set("f" + dynamicObject.get("number"), DataType.BigDecimalType);
        }
        builder.where().eq("fid", DataType.LongType)
                .eq("f" + this.getOrgNumber(),
                        DataType.LongType).eq("f" + this.getPeriodNumber(), DataType.LongType).toUpdateSQL();
        return builder;
    }

    /**
     * Binding order for getUpdateCalcMeasureSumTableSQL(): calculated measures, then id,
     * organisation and period.
     */
    public String[] getUpdateCalcMeasureSelectRows() {
        List<String> list = new ArrayList<>(this.getCalculateMeasureNumbers());
        list.add("id");
        list.add(this.getOrgNumber());
        list.add(this.getPeriodNumber());
        return list.toArray(new String[0]);
    }

    public String getUpdateCalcMeasureSumTableSQL() {
        FAFSQLBuilder builder = new FAFSQLBuilder("t_" + this.getEntitynumber());
        for (DynamicObject dynamicObject : this.getCalculateMeasureList()) {
            builder.set("f" + dynamicObject.get("number"));
        }
        return builder.where("fid").eq("f" + this.getOrgNumber(),
                        DataType.LongType).eq("f" + this.getPeriodNumber(), DataType.LongType)
                .toUpdateSQL();
    }

    public boolean haveHashDim() {
        if (this.haveHashDim == null) {
            // Both the summary and the detail table must contain the dimhash column; the result is
            // checked once and cached.
            this.haveHashDim =
                    AnalysisModelHashUtil.isModelContainsDimHash(getEntitynumber())
                            && AnalysisModelHashUtil.isModelContainsDimHash(getEntitynumber_d());
        }
        return haveHashDim;
    }

    public Long getSystemId() {
        return this.getDynamic().getLong("analysis_system_id");
    }

    public ImportSystemSourceTypeEnum getSourceType() {
        return this.importSystemSource;
    }

    /**
     * Looks up an entry row by dimension number and returns its dimension, or null when no row
     * matches.
     */
    public DynamicObject getDimension(String dimensionNumber) {
        DynamicObjectCollection dEntry = this.dynamic.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dynamicObject : dEntry) {
            if (Objects.equals(dimensionNumber, dynamicObject.getString("dimension.number"))) {
                return dynamicObject.getDynamicObject("dimension");
            }
        }
        return null;
    }


    /**
     * Null when the model has no dimension with that number.
     */
    public QFilter getDimensionQFilter(String dimensionNumber) {
        DynamicObject dimension = this.getDimension(dimensionNumber);
        if (dimension != null) {
            return FAFIndexBusinessHelper.getQFilterByDimension(dimension);
        }
        return null;
    }


    public Set<Long> queryAccountPltype0Set() {
        if (this.accountPltype0Set == null) {
            this.accountPltype0Set = new HashSet<>();

            QFilter qFilter = new QFilter("accounttable", "=", this.getAccountTableId())
                    .and(new QFilter("pltype", "=", "0"));
            // Reads up to 100000 account ids from bd_accountview; try-with-resources closes the
            // DataSet even if reading fails.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf-query-queryPeriodCalcMap",
                    "bd_accountview", "id", qFilter.toArray(), null, 100000)) {
                for (Row row : dataSet) {
                    accountPltype0Set.add(row.getLong("id"));
                }
            }
        }
        return this.accountPltype0Set;
    }

    /**
     * <pre>是否需要计算
     * @return false 表示未配置类型为计算的测量字段
     */
    public boolean needCalc() {
        // False when the model has no calculation measure that passed ableCalculate.
        return !this.getCalcMeasureList().isEmpty();
    }

    public DataExecCalculate buildDataExecCalculate(Object periodObj) {
        DataExecCalculate execCalculate = new DataExecCalculate();
        execCalculate.setAccountNumber(this.getAccountFieldNumber());
        execCalculate.setPeriodNumber(this.getPeriodNumber());
        execCalculate.setOrdinaryMeasure(this.getOrdinaryMeasure());
        // Calculation runs only when such measures exist and the period is given as an id or a
        // record; any other value, null included, returns a plain-only result with calc set to
        // false.
        if (this.needCalc() && (periodObj instanceof Long || periodObj instanceof DynamicObject)) {
            execCalculate.setCalc(Boolean.TRUE);
            Long periodId;
            if (periodObj instanceof DynamicObject) {
                periodId = ((DynamicObject) periodObj).getLong("id");
            } else {
                periodId = (Long) periodObj;
            }
            execCalculate.setPeriodId(periodId);

            // 获取计量字段 计算类型引用的期初期末的字段集合
            List<CalcMeasure> calcMeasures = this.copyCalcMeasureList();

            // Collects the field names referenced by all calculated measures, e.g. "a,b" and ",c"
            // give {a, b, c}; blank pieces are dropped.
            Set<String> fields = calcMeasures.stream()
                    .map(CalcMeasure::getDimensionattrnb)
                    .flatMap(s -> Arrays.stream(s.split(",")))
                    .filter(StringUtils::isNotBlank) // filter银行对账的
                    .collect(Collectors.toSet());

            // Values are read for the given period and for the one before it, and each copied
            // measure computes its result from both maps.
            Map<String, Object> periodCalcMap = DataSyncBusinessServiceHelper.queryPeriodCalcMap(fields, periodId);
            // 查询上一期（若有计算字段）
            Map<String, Object> prePeriodCalcMap = DataSyncBusinessServiceHelper.queryPeriodCalcMap(fields, getOnePrePeriod(periodId));
            // 设置计算类型字段的值
            for (CalcMeasure calcMeasure : calcMeasures) {
                calcMeasure.calc(periodCalcMap, prePeriodCalcMap);
                execCalculate.getCalcMeasureList().add(calcMeasure);
            }

            // Any calculated measure with a blank dimensionattrnb also needs the set of pltype 0
            // accounts.
            if (haveBankDimensionattrnb(calcMeasures)) {
                execCalculate.setPltype0Set(this.queryAccountPltype0Set());
            }
            return execCalculate;
        } else {
            execCalculate.setCalc(Boolean.FALSE);
            return execCalculate;
        }
    }

    /**
     * Returns null without a lookup when there are no calculated measures; otherwise asks for the
     * period before periodId within the model's period type.
     */
    public Long getOnePrePeriod(Long periodId) {
        List<CalcMeasure> calcMeasures = this.getCalcMeasureList();
        if (calcMeasures == null || calcMeasures.isEmpty()) {
            return null;
        }
        return DataSyncBusinessServiceHelper.getOnePrePeriod(this.getPeriodtypeID(), periodId);
    }


    /**
     * True as soon as one measure's dimensionattrnb is blank.
     */
    private boolean haveBankDimensionattrnb(List<CalcMeasure> calcMeasures) {
        for (CalcMeasure calcMeasure : calcMeasures) {
            if (StringUtils.isBlank(calcMeasure.getDimensionattrnb())) {
                return true;
            }
        }
        return false;
    }

    public boolean isCK() {
        return this.modeldesigner.isCK();
    }

    /**
     * ClickHouse path: removes the rows for one organisation and period from the summary table and
     * from the detail table, on the model's own database route.
     */
    public void deleteData(Long org, Long period) {
        DBRoute dbRoute = DBRoute.of(this.modeldesigner.getDataBaseType().getDBRoute());
        new ClickHouseSQLBuilder(dbRoute, this.getEntitynumber())
                .deleteData(this.getOrgNumber(), org, this.getPeriodNumber(), period);
        new ClickHouseSQLBuilder(dbRoute, this.getEntitynumber_d())
                .deleteDataDetail(this.getOrgNumber(), org, this.getPeriodNumber(), period);
    }

    /**
     * 删除汇总表和中间表数据，CK模型不处理
     */
    public void deleteData(DataSyncParams syncParams) {
        // ClickHouse models are skipped here; the (org, period) overload covers them.
        if (this.isCK()) {
            return;
        }

        this.deleteTableData(this.getEntitynumber(), syncParams);
        this.deleteTableData(this.getEntitynumber_d(), syncParams);
    }

    private void deleteTableData(String entityNumber, DataSyncParams syncParams) {
        FAFSQLBuilder xsqlBuilder = new FAFSQLBuilder(String.format("t_%s", entityNumber));
        Set<Long> orgIdSet = syncParams.getOrgIdSet();
        // One IN placeholder per organisation id, bound from the set.
        xsqlBuilder.where().in("f" + this.getOrgNumber(), orgIdSet.size())
                .params(orgIdSet);

        // 期间范围
        if (TimeTypeEnum.PERIOD.getCode().equals(syncParams.getTimeType())) {
            Set<Long> periodIdSet = syncParams.getPeriodIdSet();
            xsqlBuilder.where().in("f" + this.getPeriodNumber(), periodIdSet.size())
                    .params(periodIdSet);
        } else if (TimeTypeEnum.DATE.getCode().equals(syncParams.getTimeType()))  {
            xsqlBuilder.betweenAnd("f" + this.getPeriodNumber(), DataType.TimestampType)
                    .params(syncParams.getStartDate())
                    .params(syncParams.getEndDate());
        }

        // 注意中间表除了导入的行都删除
        if (Objects.equals(getEntitynumber_d(), entityNumber)) {
            xsqlBuilder.eq("fimportbatch", "' '");
            // 排除摊销的数据
            xsqlBuilder.notIn("fdatastatus", DataStatusEnum.AMORTIZE.getCode(), DataStatusEnum.OFF_AMORTIZE.getCode(), DataStatusEnum.UNDO_AMORTIZE.getCode());
        }
        DB.execute(DBRoute.of("fias"),
                xsqlBuilder.toDeleteSQL(), xsqlBuilder.getParams());
    }

    /**
     * The lock is stored before lock() is called, so unLock() can later find it; a LockException
     * becomes a business exception carrying its message.
     */
    public void tryLock(ModelLockType modelLockType) {
        try {
            this.lock = this.getDLock(modelLockType);
            this.lock.lock();
        } catch (LockException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public void unLock(ModelLockType modelLockType) {
        // When tryLock() was never called on this instance, a new lock object of the given type is
        // created and unlock() is called on it.
        if (this.lock == null) {
            lock = this.getDLock(modelLockType);
        }
        lock.unlock();
    }

    /**
     * <p>构建所有度量不等于0的过滤脚本
     * <p>m1 != 0 or m2 != 0 ...
     *
     * @return 过滤脚本，无普通计量时为null
     */
    public QFilter buildAllMeasureNotEqualsZeroQFilter() {
        // Chains the plain measures with OR, e.g. amt and qty give "amt != 0 or qty != 0";
        // calculated measures are not included.
        List<String> ordinaryMeasure = this.getOrdinaryMeasure();
        QFilter qFilter = null;
        for (String measure : ordinaryMeasure) {
            if (qFilter == null) {
                qFilter = new QFilter(measure, "!=", 0);
            } else {
                qFilter.or(measure, "!=", 0);
            }
        }
        return qFilter;
    }


}
