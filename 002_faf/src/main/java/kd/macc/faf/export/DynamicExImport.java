/*
 * Exports the rows of one entity as a base64 string, and imports such a string back as new objects
 * that are cached for a later save. A subclass names the entity and can supply the select list,
 * filter, sort order, excluded fields, and references to other exporters through fillRef. Export
 * runs loadData then exportToString: ids are queried with the filter and order, full objects are
 * read through a type narrowed to the selected fields, and the result is re-sorted to the id
 * order. Import runs importString, then parseImport, then importDynmicObjectToNew: each object is
 * copied field by field onto a new one with a fresh id, base data is relinked by number, and the
 * copy is stored in dynaMaps under getKey() and its number.
 */
package kd.macc.faf.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <pre>
 *    动态对象导入导出基类
 *    支持子类自定义查询范围，支持自定义查询字段，支持引用字段查询替换，支持不导入字段，支持单据与单据间关联导出导入
 *    实现exportToString、importString等IDataExImport方法接口的字符串导出，	parseImport(String str)接口从字符串转换成数据库对象
 * </pre>
 */
public abstract class DynamicExImport implements IDataExImport {
    protected final static Log logger = LogFactory.getLog(DynamicExImport.class);

    /**
     * Algorithm key passed to the id query in loadData.
     */
    protected static final String ALGO_KEY = "FAFDynamicExImport.load";

    /**
     * When false, DynamicExImportProcessor.executeSave skips this exporter's cached objects; the
     * no-arg constructor sets it to true.
     */
    private final boolean byImport;
    /**
     * Set by the processor after each save of this exporter's objects, so it holds the outcome of
     * the last save.
     */
    private boolean importSuccess;
    private final Object pkvalue;
    /**
     * Filled by fillExcludeProperties during init; getFields drops these names only when no custom
     * select is given.
     */
    private final Set<String> excludeSet = new HashSet<>();
    /**
     * Map from field key to property, built on first use by createDctFields; header fields use
     * their plain name and fields of other types use parent.field.
     */
    transient volatile Map<String, IDataEntityProperty> dctFields = null;

    /**
     * Maps a field name, or a multi-select base data field name, to the exporter whose cache
     * supplies that base data on import.
     */
    private final Map<String, DynamicExImport> ref = new HashMap<>();
    /**
     * Cache shared across exporters and owned by the caller, keyed by exporter key and then by
     * number, so that one exporter can resolve rows imported by another.
     */
    protected final Map<String, Map<Object, DynamicObject>> dynaMaps;
    private MainEntityType dataEntityType;

    /**
     * init is not run here, so dataEntityType stays null and no cache slot is registered.
     */
    public DynamicExImport() {
        this.dynaMaps = null;
        this.pkvalue = null;
        this.byImport = true;
        this.dataEntityType = null;
    }

    public DynamicExImport(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
        this(maps, pkvalue, true);
    }

    /**
     * Registers an empty slot under getKey() before init so that putDynamic has a map to write
     * into; getKey and getEntityName run from the constructor, so subclass overrides of them
     * cannot rely on subclass fields.
     */
    public DynamicExImport(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue, boolean byImport) {
        this.dynaMaps = maps;
        this.pkvalue = pkvalue;
        this.byImport = byImport;
        dynaMaps.put(getKey(), new HashMap<>());
        init();
    }

    /**
     * Metadata must be loaded first because the field lookups depend on it; the two hooks fill
     * excludeSet and ref once per instance.
     */
    protected final void init() {
        this.dataEntityType = EntityMetadataCache.getDataEntityType(getEntityName());
        fillExcludeProperties(excludeSet);
        fillRef(ref);
    }

    /**
     * 查询实体名称
     *
     * @return
     */
    public String getEntityName() {
        return "";
    }

    /**
     * 查询字段，逗号分隔
     *
     * @return
     */
    protected String getSelect() {
        return "";
    }


    /**
     * A blank getSelect falls back to every key of getAllFields, including entry fields written as
     * parent.field and the _tag companions of large text fields.
     */
    public String getSelectProperties() {
        String select = getSelect();
        if (StringUtils.isBlank(select)) {

            return String.join(",", getAllFields().keySet());
        }
        return select;
    }

    /**
     * A null filter, or one whose value is null, makes loadData return null, so the export holds
     * only the key.
     */
    public QFilter getQFilter() {
        return null;
    }

    public boolean byImport() {
        return byImport;
    }

    public Object getPkvalue() {
        return pkvalue;
    }

    /**
     * 加载数据时排序规则
     *
     * @return ORDER BY 后面内容
     * <pre>
     *     return "forderentry.fentryid,fmaterialid.fid";
     * </pre>
     */
    public String orderBy() {
        return "";
    }

    // 返回key：导出对象字段名，值为值为字段对应DynamicExImport
    protected Map<String, DynamicExImport> getRef() {
        return ref;
    }

    public boolean isImportSuccess() {
        return importSuccess;
    }

    public void setImportSuccess(boolean importSuccess) {
        this.importSuccess = importSuccess;
    }

    /**
     * 获取缓存
     *
     * @param key    DynamicExImport key
     * @param number 缓存在保存时 生成 一般是 编码 作为 key
     * @return
     */
    protected DynamicObject getDynamic(String key, Object number) {
        // Returns null when the key has no slot or the number is not cached; key is another
        // exporter's getKey().
        Map<Object, DynamicObject> ref = dynaMaps.get(key);
        return ref != null ? ref.get(number) : null;
    }

    protected void putDynamic(DynamicObject newDyn) {
        putDynamic(null, newDyn);
    }

    /**
     * The base version keys the cache by the number field of newDyn alone, so a later object with
     * the same number replaces an earlier one.
     */
    protected void putDynamic(DynamicObject importDyn, DynamicObject newDyn) {
        if (newDyn != null) {
            dynaMaps.get(getKey()).put(newDyn.get("number"), newDyn);
        }
    }

    /**
     * 导入时不做导入的字段，根据逻辑不同有可能导入时copy不会有那么多字段，或者不应该导入，比如导入人，则要根据业务来决定
     */
    protected void fillExcludeProperties(Set<String> excludeSet) {
        // Audit fields are not copied; setCommonFields sets them afterwards from the current user
        // and time.
        excludeSet.add("creator");
        excludeSet.add("createtime");
        excludeSet.add("modifier");
        excludeSet.add("modifytime");
    }

    protected void fillRef(Map<String, DynamicExImport> ref) {
    }

    /**
     * Runs on each deserialized object before it is copied; returning null skips that object.
     */
    protected DynamicObject validDynamic(DynamicObject importDyn) {
        return importDyn;
    }

    /**
     * Runs after the copy; whatever it returns is what putDynamic caches, and a null return is not
     * cached.
     */
    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return newDynamic;
    }

    @Override
    public Object loadData() {
        QFilter qFilter = getQFilter();
        if (qFilter == null || qFilter.getValue() == null) {
            return null;
        }
        // Ids are queried first so that the filter and sort run in the database.
        List<Object> idList = new ArrayList<>();
        //取出id字段
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, getEntityName(), "id", qFilter.toArray(),
                orderBy(), -1, WithEntityEntryDistinctable.get())) {
            ds.forEach(row -> idList.add(row.get(0)));
        }
        // The sub-type restricts the read to the selected properties.
        DynamicObjectType type = getSubEntityType(getEntityName(), getSelectProperties());
        DynamicObject[] load = BusinessDataReader.load(idList.toArray(), type, Boolean.TRUE);
        if (load != null) {
            // Clears the from-database flag on each loaded object before the array is returned for
            // serialization.
            for (DynamicObject dynamicObject : load) {
                dynamicObject.getDataEntityState().setFromDatabase(false);
            }
            // Re-sorts to the query's id order when an orderBy is set.
            return orderBy(load, idList, orderBy());
        }
        return null;
    }

    /**
     * Rebuilds the array in idList order through a pk map and drops ids that have no loaded
     * object. For example, ids [7,3,5] with objects loaded as [3,5,7] give [7,3,5]. Skipped when
     * no order is set or when there is at most one id.
     */
    private DynamicObject[] orderBy(DynamicObject[] objs, List<Object> idList, String orderBy) {
        if (StringUtils.isBlank(orderBy) || idList.size() <= 1) {
            return objs;
        }
        Map<Object, DynamicObject> maps = new HashMap<>(objs.length);
        for (DynamicObject o : objs) {
            maps.put(o.getPkValue(), o);
        }
        List<DynamicObject> listDyn = new ArrayList<>(objs.length);
        for (Object id : idList) {
            DynamicObject o = maps.get(id);
            if (o != null) {
                listDyn.add(o);
            }
        }
        return listDyn.toArray(new DynamicObject[0]);
    }

    /**
     * Each comma-separated name is trimmed, so "a, b" selects a and b; an empty list returns the
     * full entity type.
     */
    private DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (StringUtils.isNotEmpty(selectProperties)) {
            String[] properties = selectProperties.split(",");
            Set<String> select = new HashSet<>(properties.length);
            for (String prop : properties) {
                select.add(prop.trim());
            }
            return dataEntityType.getSubEntityType(select);
        }
        return dataEntityType;
    }

    @Override
    public void parseImport(String dynbase64) {
        // Blank input, or a null result from deserialization, imports nothing.
        if (StringUtils.isNotBlank(dynbase64)) {
            DynamicObject[] dyns = deSerialize(dynbase64);
            if (dyns == null)
                return;

            DynamicObject importDyn;
            for (DynamicObject _importDyn : dyns) {
                importDyn = validDynamic(_importDyn);
                if (importDyn == null)
                    continue;
                DynamicObject newDynamic = importDynmicObjectToNew(importDyn);
                putDynamic(importDyn, validDynamic(importDyn, newDynamic));
            }
        }
    }

    /**
     * Creates a new object of the entity with a fresh global id and copies each property returned
     * by getFields. Entry rows are added one per imported row, and only the subfields listed in
     * getAllFields as entry.field are copied. For a multi-select base data field, only fbasedataid
     * of each item is copied, which relinks the item. Audit fields are set last.
     */
    private DynamicObject importDynmicObjectToNew(DynamicObject importDyn) {
        DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject(getEntityName());
        newDyn.set("id", DB.genGlobalLongId());

        final List<IDataEntityProperty> fields = getFields();
        final Map<String, IDataEntityProperty> allFields = getAllFields();

        for (final IDataEntityProperty property : fields) {
            if (property instanceof ICollectionProperty) {
                DynamicObjectCollection imprtDynColl = importDyn.getDynamicObjectCollection(property.getName());
                DynamicObjectCollection newDynColl = newDyn.getDynamicObjectCollection(property.getName());

                for (int i = 0; i < imprtDynColl.size(); i++) {
                    DynamicObject importCollDyn = imprtDynColl.get(i);
                    DynamicObject newCollDyn = newDynColl.addNew();
                    IDataEntityType itemType = ((ICollectionProperty) property).getItemType();
                    if (property instanceof EntryProp) {
                        DataEntityPropertyCollection properties = itemType.getProperties();
                        for (IDataEntityProperty dp : properties) {
                            if (allFields.containsKey(property.getName() + "." + dp.getName())) {
                                setDynamicObjectValue(newCollDyn, importCollDyn, dp);
                            } else {
                                // A seq that is not copied is renumbered from the row index,
                                // starting at 1 for index 0.
                                if ("seq".equals(dp.getName())) {
                                    dp.setValueFast(newCollDyn, i + 1);
                                }
                            }
                        }
                    } else if (property instanceof MulBasedataProp) {
                        if (allFields.containsKey(property.getName())) {
                            IDataEntityProperty fbasedataid = itemType.getProperties().get("fbasedataid");
                            setDynamicObjectValue(newCollDyn, importCollDyn, fbasedataid);
                        }
                    }
                }
            } else {
                setDynamicObjectValue(newDyn, importDyn, property);
            }
        }
        setCommonFields(newDyn);
        return newDyn;
    }


    /**
     * Overwrites the audit fields with the current user and time; setValueFast skips any of these
     * properties that the type lacks.
     */
    private void setCommonFields(DynamicObject newDyn) {
        DataEntityPropertyCollection properties = newDyn.getDynamicObjectType().getProperties();
        long userId = RequestContext.get().getCurrUserId();
        setValueFast(properties.get("creator"), newDyn, userId);
        setValueFast(properties.get("createtime"), newDyn, new Date());
        setValueFast(properties.get("modifier"), newDyn, userId);
        setValueFast(properties.get("modifytime"), newDyn, new Date());
    }

    private void setValueFast(IDataEntityProperty property, DynamicObject newDyn, Object obj) {
        if (property != null)
            property.setValueFast(newDyn, obj);
    }

    private Map<String, IDataEntityProperty> getAllFields() {
        createDctFields();
        return dctFields;
    }

    /**
     * Built under the instance lock and published through the volatile field. With a custom
     * select, only the listed names are looked up, untrimmed, in the entity's all-fields map;
     * otherwise every field is taken.
     */
    private void createDctFields() {
        if (dctFields == null) {
            synchronized (this) {
                Map<String, IDataEntityProperty> collMap = new LinkedHashMap<>();
                Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                String cusSelect = getSelect();
                if (StringUtils.isNotBlank(cusSelect)) {
                    String[] split = cusSelect.split(",");
                    for (String field : split) {
                        final IDataEntityProperty property = allFields.get(field);
                        putPropertyToCollMap(collMap, property);
                    }
                } else {
                    final Collection<IDataEntityProperty> values = allFields.values();
                    for (final IDataEntityProperty property : values) {
                        putPropertyToCollMap(collMap, property);
                    }
                }
                dctFields = collMap;
            }
        }
    }

    /**
     * Header fields keep their own name, while a field whose parent is another type gets
     * parent.field; for example, field qty in entryentity becomes entryentity.qty. A large text
     * field also adds its name_tag companion under the same scheme.
     */
    private void putPropertyToCollMap(Map<String, IDataEntityProperty> collMap, final IDataEntityProperty property) {
        IDataEntityType parent = property.getParent();
        if (parent.getName().equals(getEntityName())) {
            collMap.put(property.getName(), property);
            if (property instanceof LargeTextProp) {
                final IDataEntityProperty tagProperty = parent.getProperties().get(property.getName() + "_tag");
                collMap.put(tagProperty.getName(), tagProperty);
            }
        } else {
            collMap.put(parent.getName() + "." + property.getName(), property);
            if (property instanceof LargeTextProp) {
                final IDataEntityProperty tagProperty = parent.getProperties().get(property.getName() + "_tag");
                collMap.put(parent.getName() + "." + tagProperty.getName(), tagProperty);
            }
        }
    }

    /**
     * With a custom select, keeps the properties whose names appear in it, in the type's order,
     * with blanks dropped; excludeSet is not applied here. Otherwise keeps collections and plain
     * fields, and drops locale properties and excluded names.
     */
    private List<IDataEntityProperty> getFields() {
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        String cusSelect = getSelect();
        if (StringUtils.isNotBlank(cusSelect)) {
            String[] split = cusSelect.split(",");
            Set<String> set = Arrays.stream(split).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            return properties.stream().filter(p -> set.contains(p.getName())).collect(Collectors.toList());
        } else {
            Map<String, IDataEntityProperty> fields = dataEntityType.getFields();
            return properties.stream()
                    .filter(p -> !(p instanceof DynamicLocaleProperty))
                    .filter(p -> p instanceof ICollectionProperty || fields.containsKey(p.getName()))
                    .filter(p -> !excludeSet.contains(p.getName()))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Copies one simple or reference value. When the imported type lacks the property, an integer
     * takes its declared default, another dynamic property takes its default if it has one, and
     * any other property is left unset.
     */
    private void setDynamicObjectValue(DynamicObject newDyn, DynamicObject importDyn, IDataEntityProperty property) {
        if (property instanceof ICollectionProperty)
            return;
        IDataEntityProperty importProp = importDyn.getDynamicObjectType().getProperties().get(property.getName());
        Object value;
        if (importProp == null) {
            if (property instanceof IntegerProp) {
                value = ((IntegerProp) property).getDefValue();
            } else {
                if (property.hasDefaultValue() && property instanceof DynamicProperty)
                    value = ((DynamicProperty) property).getDefaultValue();
                else
                    return;
            }
        } else {
            value = importDyn.get(property.getName());
        }
        if (property instanceof MuliLangTextProp) {
            // Multi-language text is stored as the string form of the imported value.
            property.setValueFast(newDyn, value == null ? null : String.valueOf(value));

        } else if (property instanceof LargeTextProp) {
            property.setValueFast(newDyn, value);

        } else if (property instanceof BasedataProp) { //包含MulBasedata
            DynamicObject val = (DynamicObject) value;
            // Items of a multi-select field are named fbasedataid, so the name of the parent
            // collection serves as the ref key.
            String refKey = "fbasedataid".equals(property.getName()) ? property.getParent().getName() : property.getName();
            DynamicExImport exImport = getRef().get(refKey);
            // With a ref exporter, the base data must already have been imported by that exporter
            // in the same run and is found by number in its cache; if it is missing, the method
            // throws. An empty number leaves the field unset.
            if (exImport != null && val != null) {
                String number = val.getString("number");
                if (StringUtils.isNotEmpty(number)) {
                    DynamicObject dynamic = getDynamic(exImport.getKey(), number);
                    if (dynamic == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s：导入数据关联属性确实，基础资料（编号：%2$s；名称：%3$s）无法找到。", "DynamicExImport_3", "macc-faf-business", new Object[0]), getTip(), number, getEntityCaption(exImport.getEntityName())));
                    }
                    property.setValueFast(newDyn, dynamic);
                }
            } else {
                // Without a ref exporter, the field is relinked to existing data by number; for an
                // item-class field with no value, the type id is still copied from the import.
                DynamicObject link = loadDynamic((DynamicObject) value);
                property.setValueFast(newDyn, link);
                if (value == null && (property instanceof ItemClassProp)) {
                    IDataEntityProperty refIdProp = ((ItemClassProp) property).getRefIdProp();
                    Object refId = importDyn.get(refIdProp.getName());
                    refIdProp.setValueFast(newDyn, refId);
                }
            }
        } else {
            property.setValueFast(newDyn, value);
        }

    }

    /**
     * Looks up the existing record by the number of the imported one within its own entity. A
     * single match is used. With several matches, the imported pk is tried and kept only if its
     * number matches; otherwise the method throws. No match also throws. A null value or empty
     * number gives null.
     */
    private DynamicObject loadDynamic(DynamicObject value) {
        if (value == null)
            return null;
        DynamicObjectType objectType = value.getDynamicObjectType();
        String entityname = objectType.getName();
        String number = value.getString("number");
        if (StringUtils.isEmpty(number))
            return null;
        DynamicObject[] fromByNumber = BusinessDataServiceHelper.load(entityname, "number", new QFilter("number", "=", number).toArray());
        if (fromByNumber.length == 1)
            return fromByNumber[0];
        if (fromByNumber.length > 1) {
            DynamicObject fromSystem = BusinessDataServiceHelper.loadSingleFromCache(value.getPkValue(), objectType);
            if (fromSystem != null && StringUtils.equals(number, fromSystem.getString("number"))) {
                return fromSystem;
            }
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s：导入数据关联属性，基础资料（编号：%2$s；名称：%3$s）找到多个，无法关联。", "DynamicExImport_1", "macc-faf-business", new Object[0]), getTip(), number, getEntityCaption(entityname)));
        }
        throw new KDBizException(String.format(ResManager.loadKDString("%1$s：导入数据关联属性缺失，基础资料（编号：%2$s；名称：%3$s）无法找到。", "DynamicExImport_2", "macc-faf-business", new Object[0]), getTip(), number, getEntityCaption(entityname)));
    }

    /**
     * Returns the form caption in the current locale, used to name the entity in error messages.
     */
    protected String getEntityCaption(String entityname) {
        return FormMetadataCache.getFormConfig(entityname).getCaption().getLocaleValue();
    }

}
