/*
 * Reads entity metadata to list fields for display and to find flexible-field properties.
 * parseEntryeEtityFields walks a type's properties recursively, descending into entries and
 * referenced base data, and returns name, number and data-type maps with dotted paths.
 * initEntryEntity writes those maps into the entryentity grid of a form model between beginInit
 * and endInit. getPropertyInHeadAndEntry passes header, entry and optionally subentry properties
 * to a consumer, and both matchFlex methods use it to collect FlexProp names. getBaseEntityId
 * finds the entity referenced by a header base-data field.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.enums.DataValueTypeEnum;
import kd.macc.faf.util.IDataValueUtil;

public class EntityMetaHelper {

    private static final Log logger = LogFactory.getLog(EntityMetaHelper.class);

    /**
     * Field numbers ending with either suffix are skipped by parseEntryeEtityFields.
     */
    private static final String ENDSWITH_LK = "_lk";
    private static final String ENDSWITH_ID = "_id";
    private static final String LanguageGLang = "GLang";

    /**
     *
     * @param dataEntityType 来源基础资料或单据
     * @param model 需要初始化的FormModel
     * @param view 界面View容器
     * @param excludes 需要过滤的字段编码，如："payablebalance_id"
     */
    public static void initEntryEntity(MainEntityType dataEntityType, AbstractFormDataModel model,IFormView view, List<String> excludes) {
        // Any null argument makes this a no-op, so the grid is left untouched and the view is not
        // refreshed.
        if (dataEntityType == null || model== null|| view==null) {
            return;
        }
        // Null prefixes give top-level numbers without a leading dot, e.g. a header field "org"
        // and an entry field "entry.qty".
        List<Map<String, String>> returnDataList = parseEntryeEtityFields(dataEntityType,null,null);
        StringBuilder logs = new StringBuilder();
        // Rows are added between beginInit and endInit so the model builds them in init mode, and
        // updateView runs only after endInit.
        model.beginInit();
        // The column order here must match the Object array order in addRow: name, number, data
        // type.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("showname");
        vs.addField("shownumber");
        vs.addField("showdatatype");
        for (Map<String, String> map : returnDataList) {
            String showName = map.get("showname");
            String showNumber = map.get("shownumber");
            String showdatatype = map.get("showdatatype");
            // Rows missing any of the three values are dropped, and their numbers are gathered
            // into one log line.
            if (StringUtils.isBlank(showName) || StringUtils.isBlank(showNumber) || StringUtils.isBlank(showdatatype)) {
                logs.append(" ");
                logs.append(showNumber);
                continue;
            }
            // excludes is matched against the full dotted number, such as payablebalance_id.
            if (excludes != null && excludes.contains(showNumber)) {
                logs.append(" ");
                logs.append(showNumber);
                continue;
            }
            vs.addRow(new Object[]{showName, showNumber, showdatatype});
        }
        if (logs.length() > 0) {
            logs.insert(0,ResManager.loadKDString("过滤已选字段或信息不全字段。","EntityMetaHelper_0","macc-faf-common"));
            logger.info(logs.toString());
        }
        int count = vs.getCount();
        // Skips the batch call when every row was filtered out, but endInit and updateView still
        // run.
        if (count > 0) {
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        model.endInit();
        view.updateView("entryentity");
    }

    /**
     * 解析所有子 分录及分录实体
     *
     * @param sourceDataType 来源实体类型
     * @param fullEntryPrefixNum 全编码
     * @param fullEntryPrefixName 全名称
     * @return Map包含3个Key值：showname（字段名称），shownumber（字段编码），showdatatype（字段数据类型）
     */
    @Deprecated
    public static List<Map<String, String>> parseEntryeEtityFields(IDataEntityType sourceDataType,String fullEntryPrefixNum, String fullEntryPrefixName) {
        List<Map<String, String>> resultList = new ArrayList<>();
        if (sourceDataType == null) {
            return resultList;
        }
        String entityNumber = sourceDataType.getAlias();
        if (StringUtils.isBlank(entityNumber)) {
            return resultList;
        }

        StringBuilder endsWithLogs = new StringBuilder();
        StringBuilder displayNameLogs = new StringBuilder();
        StringBuilder aliasNameLogs = new StringBuilder();
        for (IDataEntityProperty prop : sourceDataType.getProperties()) {
            // Null names become empty strings so that addPre and endsWith never see null.
            String fieldNumber_ = prop.getName() == null ? "" : prop.getName();
            // With prefix "entry" and name "qty" the number becomes "entry.qty"; nested calls
            // chain prefixes, e.g. "entry.material.name".
            String fieldNumber = addPre(fullEntryPrefixNum, fieldNumber_);

            LocaleString displayName = prop.getDisplayName();
            String fieldName_ =  displayName == null ? "" : displayName.toString();
            String fieldName = addPre(fullEntryPrefixName, fieldName_);

            // The suffix checks run on the full dotted number, so fields such as "org_id" or
            // "entry.material_lk" are dropped before any recursion.
            if (fieldNumber.endsWith(ENDSWITH_LK) || fieldNumber.endsWith(ENDSWITH_ID)) {
                endsWithLogs.append(" ");
                endsWithLogs.append(fieldNumber);
                continue;
            }
            // Checked after the suffix test, so a nameless field ending in _id is logged only
            // under the suffix log.
            if (displayName == null) {
                displayNameLogs.append(" ");
                displayNameLogs.append(fieldNumber);
                continue;
            }
            // Entry properties add no row of their own; only the fields of their item type,
            // prefixed with the entry number, are returned.
            if (prop instanceof EntryProp) {
                //获取当前分录的类型
                resultList.addAll(parseEntryeEtityFields(((EntryProp) prop).getItemType(), fieldNumber, fieldName));
            }else {
                //忽略表数据库没有，的字段
                if (StringUtils.isBlank(prop.getAlias())) {
                    // Properties with a blank alias are treated as having no database column and
                    // are skipped.
                    aliasNameLogs.append(" ");
                    aliasNameLogs.append(fieldNumber);
                    continue;
                }
                Map<String, String> map = new HashMap<>(16);
                DataValueTypeEnum propertyDataType = IDataValueUtil.getDataType(prop);
                map.put("showname", fieldName);
                map.put("shownumber", fieldNumber);
                // The data type is stored as its enum code in text form, and initEntryEntity
                // writes it unchanged into showdatatype.
                map.put("showdatatype", String.valueOf(propertyDataType.getCode()));

                // For base-data fields the referenced type's fields are appended first and the
                // field itself afterwards, so a reference field follows its own subfields in the
                // list. The cast relies on BaseProp-typed properties implementing IBasedataField.
                if(DataValueTypeEnum.BaseProp == propertyDataType) {
                    IBasedataField refBaseProp = (IBasedataField) prop;
                    List<Map<String, String>> childObjectFields = parseEntryeEtityFields(refBaseProp.getComplexType(), fieldNumber, fieldName);
                    if (!childObjectFields.isEmpty()) {
                        resultList.addAll(childObjectFields);
                        childObjectFields.clear();
                    }
                }

                resultList.add(map);
            }
        }
        // One info line is written per skip reason, covering only this level; nested calls log
        // their own skips.
        if (endsWithLogs.length() > 0) {
            logger.info(endsWithLogs.insert(0,"忽略显示 _lk或_id结尾的属性字段").toString());
        }
        if (displayNameLogs.length() > 0) {
            logger.info(displayNameLogs.insert(0,"忽略显示名称为空的字段").toString());
        }
        if (aliasNameLogs.length() > 0) {
            logger.info(aliasNameLogs.insert(0,"忽略数据库没有的字段").toString());
        }
        return resultList;
    }

    private static String addPre(String pre, String field){
        // A null or empty prefix returns the field unchanged; otherwise the two are joined with a
        // dot.
        if(pre!=null && pre.length()>0){
            field = pre+'.'+field;
        }
        return field;
    }

    /**
     * 判断字段是否未被使用
     * 以 ## 开头的表格类型为未被使用，不纳入数据展示
     * @return 为空或以 ## 开头则返回true，否则返回false
     */
    public static boolean isUsed(String propertyName){
        // A true result means skip: the matchFlex methods keep a property only when its alias is
        // non-empty and does not start with ##.
        return StringUtils.isEmpty(propertyName) || propertyName.startsWith("##");
    }

    /**
     * 获取实体特定分录、子分录之下所有的属性
     *
     * @param entityNumber 实体编码
     * @param entryNumber 分录标识
     * @param hasSubEntry 是否拿子分录
     * @param subEntryNumber 子分录标识
     * @param consumer 字段的处理方式
     */
    public static void getPropertyInHeadAndEntry(String entityNumber, String entryNumber, boolean hasSubEntry, String subEntryNumber, Consumer<IDataEntityProperty> consumer){
        // The entity type comes from the metadata cache, and nesting is walked at most two levels
        // deep, entry then subentry.
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
        if (properties != null && !properties.isEmpty()) {
            // 实体所有属性遍历
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                // The header-level id property is never passed to the consumer.
                if ("id".equals(name)) {
                    continue;
                }
                // 单据体
                if (property instanceof EntryProp) {
                    // 是特定分录
                    if (StringUtils.isNotBlank(entryNumber) && !property.getName().equals(entryNumber)) {
                        continue;
                    }
                    // Reads the item type field directly to list the entry's columns.
                    DataEntityPropertyCollection entryProperties = ((EntryProp)property)._collectionItemPropertyType.getProperties();
                    for (IDataEntityProperty subProp : entryProperties) {
                        // 子分录
                        if(subProp instanceof SubEntryProp){
                            // 不拿子分录；当前不是特定子分录
                            if(!hasSubEntry || (StringUtils.isNotBlank(subEntryNumber) && !subProp.getName().equals(subEntryNumber))){
                                continue;
                            }
                            DataEntityPropertyCollection subEntryProperties = ((SubEntryProp)subProp)._collectionItemPropertyType.getProperties();
                            for (IDataEntityProperty subEntryProperty : subEntryProperties) {
                                // The id skip above applies only to header-level properties, so
                                // nested properties are passed on unfiltered.
                                consumer.accept(subEntryProperty);
                            }
                            continue;
                        }
                        // Non-subentry properties of an entry go to the consumer in the order they
                        // are met.
                        consumer.accept(subProp);
                    }
                    // The entry property itself is never passed to the consumer, only its
                    // contents.
                    continue;
                }
                consumer.accept(property);
            }
        }
    }

    /**
     * 拿实体中被匹配的 FlexProp 属性集合
     *
     * @param entityNumber 要找的实体
     * @return 匹配上的 FlexProp 属性集合
     */
    public static List<String> matchFlexProperty(String entityNumber){
        List<String> flexProperty = new ArrayList<>(2);
        // hasSubEntry is false, so only header and entry fields are checked and subentry flex
        // fields are never found.
        getPropertyInHeadAndEntry(entityNumber, null, false, null, property -> {
            String name = property.getName();
            if(!isUsed(property.getAlias()) && property instanceof FlexProp){
                // Entry fields are returned as entry.field, e.g. "entryentity.flex1", while header
                // fields keep the bare name.
                if(property.getParent() instanceof EntryType){
                    EntryType parentType = (EntryType)property.getParent();
                    String parentName = parentType.getName();
                    String subPropertyName = parentName + "." + name;
                    // 分录中的flex字段拼上父实体名称
                    flexProperty.add(subPropertyName);
                }else {
                    flexProperty.add(name);
                }
            }
        });
        return flexProperty;
    }

    /**
     * 拿实体中被匹配的 FlexProp 属性集合，不拼父实体名称
     * @param entityNumber 要找的实体
     * @return 匹配上的 FlexProp 属性集合
     */
    public static Set<String> matchFlexPropertyWithoutParent(String entityNumber){
        // A Set is used, so the same flex name appearing in the header and in an entry is kept
        // once, without any parent prefix.
        Set<String> flexProperty = new HashSet<>(2);
        getPropertyInHeadAndEntry(entityNumber, null, false, null, property -> {
            String name = property.getName();
            if(!isUsed(property.getAlias()) && property instanceof FlexProp){
                    flexProperty.add(name);
            }
        });
        return flexProperty;
    }

    /**
     * 根据所在实体和字段的Name拿对应的基础资料详情 ID
     *
     * @param entityName 所在实体的编码
     * @param fieldName 字段的标识
     * @return 用 Optional 包装的基础资料详情 ID
     */
    public static Optional<String> getBaseEntityId(String entityName, String fieldName){
        // A blank entity name gives an empty result without reading metadata.
        if(StringUtils.isBlank(entityName)){
            return Optional.empty();
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // Only top-level properties are searched, so an entry field never matches. The first
        // BasedataProp with exactly this name supplies its base entity ID, and no match yields an
        // empty Optional.
        return dataEntityType.getProperties()
            .stream()
            .filter(property -> property.getName().equals(fieldName) && property instanceof BasedataProp)
            .findFirst()
            .map( property -> ((BasedataProp)property).getBaseEntityId());
    }
}
