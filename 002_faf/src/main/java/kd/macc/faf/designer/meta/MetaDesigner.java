/*
 * Builds or updates the designer metadata for one form, its entity and, optionally, a list page,
 * then saves them through the designer service in a single transaction. The constructor either
 * loads the existing entity and form metadata for the number or starts from a template. It then
 * clears operations and lays out a title panel, a toolbar and two field panels, whose keys are
 * tracked in keyMapId so later controls can find their parents. Callers add system fields, column
 * fields, list columns, filters, buttons, operations and plugins; list methods need
 * initListContainerAp to have set listMeta first. save validates a new page, creates or alters a
 * ClickHouse table for that database type, persists the metadata and the unit-relation record, and
 * afterwards creates registered indexes on the default database.
 */
package kd.macc.faf.designer.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.isv.ISVService;
import kd.bos.list.IListColumnAp;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.ImportParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.operation.OperationParameter;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.filter.CommonBaseDataFilterColumnAp;
import kd.bos.metadata.filter.CommonDateFilterColumnAp;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.filter.SchemeFilterColumnAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.list.DateListColumnAp;
import kd.bos.metadata.list.DecimalListColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.designer.enums.ControlApLang;
import kd.macc.faf.designer.enums.DataBaseType;
import kd.macc.faf.designer.enums.OperationLang;
import kd.macc.faf.designer.model.DimensionProp;
import kd.macc.faf.designer.model.MeasureProp;

/**
 * 构建动态表单及列表元数据并保存
 */
public class MetaDesigner {

    /**
     * Transaction name used by save; the designer save and the unit-relation record update run
     * under it and are rolled back together.
     */
    private static final String MDL_DEVPORTALUTIL_BUILDNEWPAGE = "mdl_DevportalUtil_buildNewPage";
    /**
     * Entity number of the record that links the form to a business app and business unit;
     * updateUnitRelForm creates or loads it.
     */
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    /**
     * Key of the title flex panel; the toolbar is placed under it by key, so this panel must be
     * registered before the toolbar is added.
     */
    private static final String PANELAP_TITLE = "flexpanelap";
    /**
     * Key of the panel that receives the fields built from column properties in setColumnProp.
     */
    private static final String PANELAP_FIELD = "fieldpanelap";
    /**
     * Key of the panel that receives the fields added through addSysField.
     */
    private static final String PANELAP_FIELD_SYS = "sysfieldpanelap";
    /**
     * 实体元数据
     */
    private final EntityMetadata entityMeta;

    /**
     * 实体根实体
     */
    private final MainEntity rootEntity;

    /**
     * 表单meta
     */
    private final FormMetadata formMeta;

    /**
     * kv映射
     */
    private final Map<String, String> keyMapId = new HashMap<>();

    /**
     * 应用ID
     */
    private final String bizAppId;
    /**
     * 业务单元ID
     */
    private final String bizUnitId;
    /**
     * 对象路由
     */
    private final DBRoute dbRoute;

    /**
     * Form number; it also becomes the root entity key for a new page, the table name t_<number>,
     * and the prefix of index names in saveAfter.
     */
    private final String number;

    /**
     * Name given to the entity, root entity, form and first base entity in the constructor; for a
     * new page it is validated together with the number in save.
     */
    private final LocaleString displayName;

    /**
     * True when no metadata existed for the number; it decides whether save validates name and
     * number and whether updateUnitRelForm inserts or loads the relation record.
     */
    private final boolean ifNewPage;

    /**
     * 系统字段
     */
    private final List<Field<?>> sysFields = new ArrayList<>();

    /**
     * BarItemAp
     */
    private final Map<String, BarItemAp> barItemApMap = new HashMap<>();

    /**
     * 创建索引
     */
    private final Map<String, String> createIndexMap = new LinkedHashMap<>();

    /**
     * 创建的列表APMeta
     */
    private FormMetadata listMeta;
    /**
     * Controls whether measure columns go into the ClickHouse summing-merge column list; true
     * unless setSummingMerge changes it.
     */
    private Boolean isSummingMerge = Boolean.TRUE;
    /**
     * Column definitions from setColumnProp; saveBefore reads them again to describe the
     * ClickHouse table, so they must be set before save.
     */
    private List<ColumnProp> props = new ArrayList<>();
    /**
     * Result of createOrAlterTable in saveBefore; it stays false for other database types and
     * before save runs.
     */
    private boolean isLazyTask = false;

    /**
     * Delegates with the business unit that the database type itself carries.
     */
    public MetaDesigner(DataBaseType databaseType, String number, LocaleString displayName) {
        this(databaseType, databaseType.getBizUnitId(), number, displayName);
    }

    /**
     * Loads the stored entity and form when checkNumber is true for the number; otherwise it
     * builds both from a template and points the root entity at table t_<number> on the type's
     * route. Either way it then resets names, root layout, operations and the standard containers,
     * so callers always start from the same form shape.
     */
    public MetaDesigner(DataBaseType databaseType, String bizUnitId, String number,
                        LocaleString displayName) {
        this.bizAppId = databaseType.getBizAppId();
        this.dbRoute = DBRoute.of(databaseType.getDBRoute());
        this.bizUnitId = bizUnitId;

        this.number = number;
        this.displayName = displayName;
        if (MetadataDao.checkNumber(number)) {
            this.ifNewPage = false;
            String entityid = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
            this.entityMeta = (EntityMetadata) MetadataDao.readMeta(entityid, MetaCategory.Entity);
            this.rootEntity = entityMeta.getRootEntity();
            String formid = MetadataDao.getIdByNumber(number, MetaCategory.Form);
            this.formMeta = (FormMetadata) MetadataDao.readMeta(formid, MetaCategory.Form);
        } else {
            // On a new page the entity metadata, root entity and form entity id all reuse the
            // template form's id, so form and entity share one id.
            this.ifNewPage = true;
            IFormTemplate formTemplate = FormTemplateFactory.createTemplate("BaseFormModel");
            this.formMeta = formTemplate.getFormMetadata();
            this.formMeta.setBizappId(bizAppId);
            this.formMeta.setKey(number);
            this.formMeta.setIsv(ISVService.getISVInfo().getId());
            this.formMeta.setIsvSign(ISVService.getIsvSign(number));
            this.formMeta.setDevType("0");
            this.entityMeta = formTemplate.getEntityMetadata();
            this.entityMeta.setId(formMeta.getId());
            this.entityMeta.setEnabled(true);

            this.rootEntity = entityMeta.getRootEntity();
            this.rootEntity.setId(entityMeta.getId());
            this.rootEntity.setKey(number);
            this.rootEntity.setTableName(String.format("t_%s", number));
            this.rootEntity.setdbRoute(dbRoute.getRouteKey());

            this.formMeta.setEntityId(formMeta.getId());
        }
        // Names are set in both branches, so an existing page that is built again takes the new
        // display name.
        this.entityMeta.setName(displayName);
        this.rootEntity.setName(displayName);
        this.formMeta.setName(displayName);

        List<EntityItem<?>> items = entityMeta.getItems();
        // Only the first entity item is renamed, and only when it is a BaseEntity; an empty item
        // list is skipped.
        if (!items.isEmpty() && items.get(0) instanceof BaseEntity) {
            BaseEntity baseEntity = (BaseEntity) entityMeta.getItems().get(0);
            baseEntity.setName(displayName);
        }

        FormAp rootAp = this.formMeta.getRootAp();
        rootAp.setBackColor("#E2E7EF");
        rootAp.setJustifyContent("flex-start");
        rootAp.setAlignItems("stretch");
        rootAp.setDirection("column");
        rootAp.setWrap(false);
        rootAp.setEnableInheritProperty(false);
        rootAp.setEnableExtendProperty(false);

        // Clearing operations means an existing page keeps only the operations added again below
        // and by callers, because setOperation only replaces entries whose keys match.
        this.rootEntity.getOperations().clear();

        this.rootEntity.getBusinessControl().setQingAnalysis(true);
        this.rootEntity.getBusinessControl().setEnableImport(true);

        // Containers already present, from loaded metadata or the template, are registered by key
        // so that getApId and addToContainerAp can find them; this must happen before
        // initContainerAp.
        List<ControlAp<?>> controlApList = this.formMeta.getItems();
        for (ControlAp<?> controlAp : controlApList) {
            if (controlAp instanceof ContainerAp) {
                putKvMap(controlAp);
            }
        }
        // On an existing page, containers with the same keys are updated in place by
        // addToContainerAp rather than added a second time.
        initContainerAp();
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /**
     * 新增系统列
     *
     * @param field         列
     * @param mustInput     是否必填
     * @param importable    是否可导入
     * @param exportable    是否可导出
     */
    public void addSysField(Field<?> field, boolean mustInput, boolean importable, boolean exportable) {
        // Duplicates by Field.equals are ignored, so a repeated call neither adds the field again
        // nor changes its flags.
        if (sysFields.contains(field)) {
            return;
        }
        sysFields.add(field);
        field.setMustInput(mustInput);
        Features features = field.getFeatures();
        features.setImportable(importable);
        features.setExportable(exportable);
        // addField may merge into an existing entity field with the same key, and in that case
        // copies these mandatory, import and export flags onto it.
        addField(PANELAP_FIELD_SYS, field);
    }

    /**
     * 新增系统列
     *
     * @param field 列
     */
    public void addSysField(Field<?> field) {
        // Keeps the field's own mandatory flag but switches import and export off.
        addSysField(field, field.isMustInput(), false, false);
    }

    /**
     * 移除字段
     *
     * @param controlApList 字段
     */
    private void removeFieldAp(List<ControlAp<?>> controlApList) {
        // An explicit iterator lets FieldAps be removed during the loop without
        // ConcurrentModificationException; containers are kept and searched recursively, so only
        // field controls disappear.
        for (Iterator<ControlAp<?>> apIterator = controlApList.iterator(); apIterator.hasNext(); ) {
            ControlAp<?> ap = apIterator.next();
            if (ap instanceof ContainerAp) {
                removeFieldAp(((ContainerAp) ap).getItems());
            } else if (ap instanceof FieldAp) {
                apIterator.remove();
            }
        }
    }

    /**
     * 是否存在需要删除的字段
     *
     * @param allColumn 所有新增字段
     * @return true 存在
     */
    public boolean existDeleteField(List<ColumnProp> allColumn) {
        // Matches by key only. Returns true if the entity holds a field whose key is neither among
        // the columns nor a registered system field, so system fields must be added through
        // addSysField first or they count as deletions. Example: columns {a,b} and entity fields
        // {a,c}, with no system field c, gives true.
        Set<String> allFields = allColumn.stream().map(ColumnProp::getKey).collect(Collectors.toSet());
        List<EntityItem<?>> items = entityMeta.getItems();
        for (EntityItem<?> item : items) {
            if (item instanceof Field && !allFields.contains(item.getKey()) && !isSysField(item.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否存在需要增加的字段
     *
     * @param allColumn 所有字段字段
     * @return true 存在
     */
    public boolean existAddField(List<ColumnProp> allColumn) {
        // Returns true at the first column key with no field in the entity metadata; an empty
        // column list gives false.
        Set<String> allFields = allColumn.stream().map(ColumnProp::getKey).collect(Collectors.toSet());
        for (String field : allFields) {
            Field<?> fieldByKey = entityMeta.getFieldByKey(field);
            if (fieldByKey == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是系统字段
     *
     * @param key 字段
     * @return true
     */
    private boolean isSysField(String key) {
        // Linear search by key over the fields registered with addSysField.
        for (Field<?> sysField : sysFields) {
            if (sysField.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除所有字段及字段AP
     */
    public void resetMetaTable() {
        // 删除实体元素
        entityMeta.getItems().removeIf(next -> next instanceof Field);
        // Fields are removed from both the entity item list and the root entity's own items, so
        // neither still holds them.
        rootEntity.getItems().removeIf(next -> next instanceof Field);

        // Only field controls leave the layout; the panels stay, so later addField calls place new
        // FieldAps under the same containers.
        removeFieldAp(formMeta.getItems());
        // Indexes are rebuilt after pruning so that later lookups by key or id match the shortened
        // lists.
        createIndex();
    }

    /**
     * 按照字段创建表单
     */
    public void setColumnProp(List<ColumnProp> props) {
        // Kept for saveBefore; the list order becomes the column order handed to the ClickHouse
        // builder.
        this.props = props;

        for (ColumnProp prop : props) {
            // addField skips null results and updates an existing field with the same key in
            // place.
            addField(PANELAP_FIELD, prop.createField());
        }
    }

    /**
     * 新增unitrelform
     */
    private void updateUnitRelForm() {
        DynamicObject dObject;
        // A new page inserts a fresh record for this form id; an existing page loads its record by
        // form id and overwrites app and unit on it.
        if (Boolean.TRUE.equals(ifNewPage)) {
            // 新增页面数据
            dObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
            dObject.set("form", formMeta.getId());
        } else {
            QFilter filter = new QFilter("form", "=", formMeta.getId());
            dObject = BusinessDataServiceHelper.loadSingle(BOS_DEVPORTAL_UNITRELFORM, filter.toArray());
        }
        dObject.set("bizapp", bizAppId);
        dObject.set("bizunit", bizUnitId);

        MainEntityType unitrelformEntityType = EntityMetadataCache
                .getDataEntityType(BOS_DEVPORTAL_UNITRELFORM);
        // Saved through the relation entity's type while save's transaction is still open.
        SaveServiceHelper.save(unitrelformEntityType, new DynamicObject[]{dObject});
    }

    /**
     * 分析保存结果
     *
     * @param content 表单meta内容
     * @param result  返回结果
     */
    private void analyseSaveResult(Map<String, Object> content, Map<String, Object> result) {
        // The result's "success" entry is cast to boolean; when it is false, the "errors" list is
        // turned into one KDBizException message.
        boolean success = (boolean) result.get("success");
        if (!success) {
            List<ErrorInfo> errorList = FAFUtils.cast(result.get("errors"));
            throw new KDBizException(buildErrMsg(errorList));
        }
    }

    /**
     * 错误信息连接
     *
     * @param errorList 错误信息
     * @return 连接后的错误
     */
    private String buildErrMsg(List<ErrorInfo> errorList) {
        // Error texts are joined with no separator, then each 。 except one in the last position
        // becomes ，, so the message reads as one sentence with a single final full stop. Example:
        // "A。B。" becomes "A，B。".
        List<String> list = new ArrayList<>(10);
        for (ErrorInfo error : errorList) {
            list.add(error.getError());
        }
        StringBuilder str = new StringBuilder();
        for (String c : list) {
            str.append(c);
        }

        for (int i = 0; i < str.length() - 1; i++) {
            if (str.charAt(i) == '。') {
                str.setCharAt(i, '，');
            }
        }
        return str.toString();
    }

    /**
     * kv映射
     *
     * @param ap 容器AP
     */
    private void putKvMap(ControlAp<?> ap) {
        // A later registration with the same key replaces the stored id.
        keyMapId.put(ap.getKey(), ap.getId());
    }

    /**
     * 获取APID
     *
     * @param key 容器AP Key
     * @return 返回ap对应ID
     */
    private String getApId(String key) {
        // Unknown keys, including the empty string used for top-level containers, resolve to the
        // root AP id, so such controls attach directly to the form root.
        return keyMapId.getOrDefault(key, formMeta.getRootAp().getId());
    }

    /**
     * 初始化容器AP
     */
    private void initContainerAp() {
        // Operations are registered through setOperation before their buttons are created,
        // replacing any entry with the same key.
        addOperation(OperationLang.save);
        addOperation(OperationLang.btn_close);
        addOperation(OperationLang.delete);

        FlexPanelAp titleAp = new FlexPanelAp();
        titleAp.setKey(PANELAP_TITLE);
        titleAp.setName(ControlApLang.titleap.getName());
        titleAp.setBackColor("#ffffff");
        titleAp.setGrow(0);
        titleAp.setShrink(0);
        // An empty parent key resolves to the root AP, so the title panel sits at the top level.
        addToContainerAp(titleAp, "");

        ToolbarAp toolbarAp = new ToolbarAp();
        toolbarAp.setKey("tbmain");
        toolbarAp.setName(ControlApLang.toolbarAp.getName());
        // The parent id is looked up through keyMapId, which works only because the title panel
        // was registered just above.
        addToContainerAp(toolbarAp, PANELAP_TITLE);

        BarItemAp save = OperationLang.save.createBarItemAp();
        save.setVisible("init,new");
        addToContainerAp(save, "tbmain");

        BarItemAp barClose = OperationLang.btn_close.createBarItemAp();
        // Placed under the toolbar registered as "tbmain" above, after the save button.
        addToContainerAp(barClose, "tbmain");

        FieldsetPanelAp fieldContainerAp = new FieldsetPanelAp();
        fieldContainerAp.setKey(PANELAP_FIELD);
        fieldContainerAp.setName(ControlApLang.panelap1.getName());
        fieldContainerAp.setCollapsible(true);
        // Both field panels share this one Style instance, so its margin applies to both, and
        // changing the object changes both panels.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("10px");
        margin.setLeft("10px");
        margin.setRight("10px");
        style.setMargin(margin);
        fieldContainerAp.setStyle(style);
        fieldContainerAp.setBackColor("#ffffff");
        fieldContainerAp.setLock("edit,view,submit,audit");
        fieldContainerAp.setGrow(0);
        // Added at root level after the title panel, so the column field panel follows it in the
        // items list.
        addToContainerAp(fieldContainerAp, "");

        FieldsetPanelAp sysFieldContainerAp = new FieldsetPanelAp();
        sysFieldContainerAp.setKey(PANELAP_FIELD_SYS);
        sysFieldContainerAp.setName(ControlApLang.panelap2.getName());
        sysFieldContainerAp.setCollapsible(true);
        sysFieldContainerAp.setStyle(style);
        sysFieldContainerAp.setBackColor("#ffffff");
        sysFieldContainerAp.setLock("edit,view,submit,audit");
        sysFieldContainerAp.setGrow(0);
        // The system field panel is added last, after the column field panel.
        addToContainerAp(sysFieldContainerAp, "");
    }

    /**
     * 初始化列表容器AP
     */
    public void initListContainerAp(LocaleString title) {
        // listMeta is assigned only here, so every list method (addControlApToList, addListPlugin,
        // getListMetaItemById and their callers) needs this to run first.
        this.listMeta = MetaTemplate.buildListMetaTemplate(formMeta, title);
    }

    /**
     * 添加其它容器
     *
     * @param ap        组件
     * @param parentKey 父组件key
     */
    private void addToContainerAp(ControlAp<?> ap, String parentKey) {
        // Items are matched on key. An existing control keeps its id and parent and only takes
        // display properties from ap. A new control gets a fresh id, its parent from parentKey,
        // and is registered so that children added later can find it.
        boolean exist = false;
        List<ControlAp<?>> items = this.formMeta.getItems();
        for (ControlAp<?> item : items) {
            if (Objects.equals(item.getKey(), ap.getKey())) {
                item.setName(ap.getName());
                item.setBackColor(ap.getBackColor());
                item.setGrow(ap.getGrow());
                item.setShrink(ap.getShrink());
                item.setVisible(ap.getVisible());
                item.setLock(ap.getLock());
                item.setStyle(ap.getStyle());
                exist = true;
                break;
            }
        }
        if (!exist) {
            ap.setId(MetaUtil.genMetaDataId());
            ap.setParentId(getApId(parentKey));
            this.formMeta.getItems().add(ap);
            putKvMap(ap);
        }
    }

    /**
     * 新增字段到面板
     *
     * @param panel 面板Key名称
     * @param field 字段
     */
    private void addField(String panel, Field<?> field) {
        // A null field is ignored, which lets ColumnProp.createField return null without harm.
        if(field == null) {
            return;
        }
        // An existing field with the same key is updated in place and keeps its id, so its FieldAp
        // stays linked. A type-specific branch runs only when both old and new fields are of that
        // type; assistant fields are checked before base data fields, since they are handled as
        // BasedataField too.
        Field<?> fieldByKey = entityMeta.getFieldByKey(field.getKey());
        Field<?> findField;
        if (fieldByKey != null) {
            findField = fieldByKey;
            if (findField instanceof AssistantField && field instanceof AssistantField) {
                ((AssistantField) findField).setAsstTypeId(((AssistantField) field).getAsstTypeId());
                ((AssistantField) findField).setDisplayProp("name");
                ((BasedataField) findField).getRefProps().clear();
                ((BasedataField) findField).getRefProps().addAll(((BasedataField) field).getRefProps());
            } else if (findField instanceof BasedataField && field instanceof BasedataField) {
                ((BasedataField) findField).setBaseEntityId(((BasedataField) field).getBaseEntityId());
                ((BasedataField) findField).setDisplayProp(((BasedataField) field).getDisplayProp());
                ((BasedataField) findField).getRefProps().clear();
                ((BasedataField) findField).getRefProps().addAll(((BasedataField) field).getRefProps());
            } else if (findField instanceof ComboField && field instanceof ComboField) {
                ((ComboField) findField).setItems(((ComboField) field).getItems());
            } else if (findField instanceof DecimalField && field instanceof DecimalField) {
                ((DecimalField) findField).setDefValue(((DecimalField) field).getDefValue());
            }
            // These common properties are copied for every field type, whichever branch ran above.
            findField.setName(field.getName());
            findField.setMustInput(field.isMustInput());
            findField.getFeatures().setExportable(field.getFeatures().isExportable());
            findField.getFeatures().setImportable(field.getFeatures().isImportable());
        } else {
            findField = field;
            // A new field gets a short uuid, the root entity as parent, and an index equal to the
            // current entity item count, so it is appended; with 7 items the index is 7.
            findField.setId(Uuid8.generateShortUuid());
            findField.setParentId(rootEntity.getId());
            findField.setIndex(entityMeta.getItems().size());
            findField.setEntityMetadata(entityMeta);
            entityMeta.getItems().add(findField);
        }

        // The form control is synchronised for both existing and new fields.
        addFieldAp(panel, findField);
    }

    /**
     * 添加字段到面板
     *
     * @param panel 面板Key名称
     * @param field 字段
     */
    private void addFieldAp(String panel, Field<?> field) {
        // A FieldAp shares its field's id, so looking up by field id finds a control created in an
        // earlier run.
        ControlAp<?> controlAp = formMeta.getItem(field.getId());
        FieldAp fieldAp;
        // 同步到AP中
        if (controlAp instanceof FieldAp) {
            fieldAp = (FieldAp) controlAp;
        } else {
            fieldAp = new FieldAp();
            fieldAp.setId(field.getId());
            // The parent comes from the panel key, or the root when the key is unregistered; the
            // index is the form item count, so the control is appended.
            fieldAp.setParentId(getApId(panel));
            fieldAp.setIndex(formMeta.getItems().size());
            fieldAp.setFieldId(field.getId());
            fieldAp.setField(field);
            formMeta.getItems().add(fieldAp);
        }

        // Key and name are refreshed for existing controls as well, so they follow a renamed
        // field.
        fieldAp.setKey(field.getKey());
        fieldAp.setName(field.getName());
    }

    /**
     * 添加快速查询面板
     *
     * @param fieldkey 字段key
     */
    public void addFastsearchgridview(String fieldkey) {
        // getField drops any suffix after a dot; an unknown field adds nothing.
        Field<?> field = getField(fieldkey);
        if (field != null) {
            FilterColumnAp filterColumnAp = new FilterColumnAp();
            filterColumnAp.setId(Uuid8.generateShortUuid());
            filterColumnAp.setKey("filtercolumnap");
            filterColumnAp.setFieldName(field.getKey());
            filterColumnAp.setName(field.getName());
            // The fixed key may get the list item count appended by addControlApToList.
            addControlApToList(filterColumnAp, "fastsearchgridview");
        }
    }

    /**
     * 添加过滤面板
     */
    public void addFilterGridViewAp(String fieldkey, boolean isMulti, boolean mustInput) {
        // Only base data and date-time fields get filter columns; other field types are ignored
        // without error.
        Field<?> field = getField(fieldkey);
        if (field instanceof BasedataField) {
            CommonBaseDataFilterColumnAp columnAp = new CommonBaseDataFilterColumnAp();
            columnAp.setType("text");
            columnAp.setId(Uuid8.generateShortUuid());
            columnAp.setKey("commonbasedatafiltercolumnap");
            // Base data filters compare on the referenced id, for example "org" filters on
            // "org.id".
            columnAp.setFieldName(field.getKey() + ".id");
            columnAp.setName(field.getName());
            columnAp.setBaseEntityId(((BasedataField) field).getBaseEntityId());
            columnAp.setMulti(isMulti);
            columnAp.setMustInput(mustInput);
            if (mustInput) {
                columnAp.setDefValue("");
            }
            addControlApToList(columnAp, "filtergridview");
        } else if (field instanceof DateTimeField) {
            CommonDateFilterColumnAp columnAp = new CommonDateFilterColumnAp();
            columnAp.setType("datetime");
            columnAp.setId(MetaUtil.genMetaDataId());
            columnAp.setKey("commondatefiltercolumnap");
            // The key is passed as given, including any dotted suffix.
            columnAp.setFieldName(fieldkey);
            columnAp.setName(field.getName());
            columnAp.setMulti(isMulti);
            columnAp.setMustInput(mustInput);
            columnAp.setCustom(true);
            columnAp.setDefValue("63");
            addControlApToList(columnAp, "filtergridview");
        }
    }

    /**
     * Adds the list columns and, when asked, one scheme filter per column, using that column's
     * list field id and name.
     */
    public List<ListColumnAp> addFieldToList(String fieldKey, boolean addToSchemaFilter) {
        List<ListColumnAp> apList = addFieldToList(fieldKey);
        if (addToSchemaFilter) {
            for (ListColumnAp listColumnAp : apList) {
                addSchemeFilterViewAp(listColumnAp.getListFieldId(), listColumnAp.getName());
            }
        }
        return apList;
    }

    /**
     * Returns the first column produced; for a base data field with several referenced properties,
     * the other columns are still added to the list.
     */
    public ListColumnAp addSingleFieldToList(String fieldKey) {
        List<ListColumnAp> listColumnAps = addFieldToList(fieldKey);
        if (listColumnAps.isEmpty()) {
            throw new KDBizException("addSingleFieldToList erro.");
        }
        return listColumnAps.get(0);
    }

    /**
     * 添加字段到字段列表中
     *
     * @param fieldKey 字段key
     */
    public List<ListColumnAp> addFieldToList(String fieldKey) {
        // Columns go under the list container keyed "gridview".
        return addFieldToList(fieldKey, "gridview");
    }

    /**
     * 添加字段到字段列表中
     *
     * @param fieldKey 字段key
     */
    public List<ListColumnAp> addFieldToList(String fieldKey, String parentId) {
        // An unknown field stops the build with an exception naming the key.
        Field<?> field = getField(fieldKey);
        if (field == null) {
            throw new KDBizException(String.format("not find field by “%s”.", fieldKey));
        }

        if (field instanceof BasedataField) {
            // Each referenced property of a base data field becomes its own column; when there are
            // none, the display property is used, so at least one column is produced.
            List<String> refProps = ((BasedataField) field).getRuntimeRefProps();
            List<ListColumnAp> listAp = new ArrayList<>(refProps.size());
            if (refProps.isEmpty()) {
                refProps.add(((BasedataField) field).getDisplayProp());
            }
            for (String refProp : refProps) {
                FieldPropColumnAp fieldPropColumnAp = new FieldPropColumnAp((BasedataField) field, refProp);
                ListColumnAp columnAp = new ListColumnAp();
                columnAp.setId(MetaUtil.genMetaDataId());
                columnAp.setListFieldId(fieldPropColumnAp.getFieldId());
                // The key is a prefix plus the field index, and addControlApToList may append the
                // list item count when it treats the control as a list column: index 3 with 12
                // list items gives listcolumnap312.
                columnAp.setKey("listcolumnap" + field.getIndex());
                columnAp.setName(fieldPropColumnAp.getName());
                columnAp.setSeqColumnType("NotSeq");
                columnAp.setOrder("NotOrder");
                columnAp.setColumnOrderAndFilter(fieldPropColumnAp.getColumnOrderAndFilter());
                addControlApToList(columnAp, parentId);
                listAp.add(columnAp);
            }
            return listAp;
        } else if (field instanceof DateTimeField) {
            // Date and decimal fields get typed column controls; like the generic case, sorting
            // and filtering are enabled and the sequence column is off.
            DateListColumnAp columnAp = new DateListColumnAp();
            columnAp.setId(MetaUtil.genMetaDataId());
            columnAp.setListFieldId(field.getKey());
            columnAp.setKey("datelistcolumnap" + field.getIndex());
            columnAp.setName(field.getName());
            columnAp.setSeqColumnType("NotSeq");
            columnAp.setOrder("NotOrder");
            columnAp.setColumnOrderAndFilter("true");
            addControlApToList(columnAp, parentId);
            return Collections.singletonList(columnAp);
        } else if (field instanceof DecimalField) {
            DecimalListColumnAp columnAp = new DecimalListColumnAp();
            columnAp.setId(MetaUtil.genMetaDataId());
            columnAp.setListFieldId(field.getKey());
            columnAp.setKey("decimallistcolumnap" + field.getIndex());
            columnAp.setName(field.getName());
            columnAp.setSeqColumnType("NotSeq");
            columnAp.setOrder("NotOrder");
            columnAp.setColumnOrderAndFilter("true");
            addControlApToList(columnAp, parentId);
            return Collections.singletonList(columnAp);
        }
        // Any other field type falls back to a plain list column bound to the field key.
        ListColumnAp columnAp = new ListColumnAp();
        columnAp.setId(MetaUtil.genMetaDataId());
        columnAp.setListFieldId(field.getKey());
        columnAp.setKey("listcolumnap" + field.getIndex());
        columnAp.setName(field.getName());
        columnAp.setSeqColumnType("NotSeq");
        columnAp.setOrder("NotOrder");
        columnAp.setColumnOrderAndFilter("true");
        addControlApToList(columnAp, parentId);
        return Collections.singletonList(columnAp);
    }

    /**
     * 添加方案过滤AP
     */
    public void addSchemeFilterViewAp(String fieldkey) {
        // Passing null makes the filter use the field's own name.
        addSchemeFilterViewAp(fieldkey, null);
    }

    public void addSchemeFilterViewAp(String fieldkey, LocaleString displayName) {
        Field<?> field = getField(fieldkey);
        // The display name defaults to the field's name only when the field exists.
        if (displayName == null && field != null) {
            displayName = field.getName();
        }
        if (field != null) {
            SchemeFilterColumnAp filterColumnAp = new SchemeFilterColumnAp();
            filterColumnAp.setKey("schemefiltercolumnap");
            if (field instanceof BasedataField) {
                // For base data, a dotted key such as "org.number" is kept so the filter targets
                // that referenced property, while a plain "org" filters on "org.id".
                if (fieldkey.contains(".")) {
                    filterColumnAp.setFieldName(fieldkey);
                } else {
                    filterColumnAp.setFieldName(fieldkey + ".id");
                }
            } else {
                // Other types use the found field's key, so any dotted suffix is dropped.
                filterColumnAp.setFieldName(field.getKey());
            }
            filterColumnAp.setName(displayName);
            addControlApToList(filterColumnAp, "schemefilterview");
        }
    }

    /**
     * 添加操作按钮
     *
     * @param opEnums 操作
     */
    public BarItemAp addBarItemApToList(OperationLang opEnums) {
        return addBarItemApToList(opEnums, null);
    }

    /**
     * 添加操作按钮
     *
     * @param opEnums   操作
     * @param parameter 操作参数
     */
    public BarItemAp addBarItemApToList(OperationLang opEnums, OperationParameter parameter) {
        // The key is the enum constant's name; an operation is registered only when the enum has
        // an operation key, otherwise the button has no operation.
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey(opEnums.name());
        if (StringUtils.isNotBlank(opEnums.getOperationKey())) {
            barItemAp.setOperationKey(opEnums.getOperationKey());
            addOperation(opEnums, parameter);
        }
        barItemAp.setName(opEnums.getName());
        addControlApToList(barItemAp, "_toolbar_");
        // Stored by enum name so addDropdownItemToList can attach items; a second button with the
        // same name replaces the first in the map.
        barItemApMap.put(opEnums.name(), barItemAp);
        return barItemAp;
    }

    /**
     * 添加下拉操作项
     *
     * @param dropby  所属按钮key
     * @param opEnums 操作
     */
    public void addDropdownItemToList(String dropby, OperationLang opEnums) {
        DropdownItem item = new DropdownItem();
        item.setKey(opEnums.name());
        // As for buttons, an operation is registered only when the enum carries an operation key.
        if (StringUtils.isNotBlank(opEnums.getOperationKey())) {
            item.setOperationKey(opEnums.getOperationKey());
            addOperation(opEnums);
        }
        item.setTitle(opEnums.getName());
        item.setIsSwitch(true);

        BarItemAp barItemAp = barItemApMap.get(dropby);
        // If no button was registered under dropby, the item is discarded, though its operation
        // has already been added.
        if (barItemAp != null) {
            barItemAp.setOperationStyle(0);
            barItemAp.getDropdownItems().add(item);
        }
    }

    /**
     * 添加ap到列表中
     *
     * @param controlAp 组件
     * @param parentId  父id
     */
    public void addControlApToList(ControlAp<?> controlAp, String parentId) {
        // An existing id is kept; a new one is generated only when none is set.
        if (controlAp.getId() == null) {
            controlAp.setId(MetaUtil.genMetaDataId());
        }
        controlAp.setParentId(parentId);
        // Container and list-column keys get the current listMeta item count appended, for example
        // key "x" with 12 items becomes "x12"; other controls keep their key.
        if (controlAp instanceof ContainerAp || controlAp instanceof IListColumnAp) {
            // key追加序号，避免重复
            controlAp.setKey(controlAp.getKey() + listMeta.getItems().size());
        }
        listMeta.getItems().add(controlAp);
    }

    /**
     * 获取自定义属性
     */
    public Map<String, Object> getCustomProperties() {
        // Returns the root entity's own map, so entries put into it are saved with the metadata.
        return rootEntity.getCustomProperties();
    }

    public void addOperation(OperationLang opEnum) {
        addOperation(opEnum, null);
    }

    public void addOperation(OperationLang opEnum, OperationParameter parameter) {
        // Each call generates a new id, but setOperation swaps in the existing id when the key is
        // already present.
        Operation operation = new Operation();
        operation.setId(MetaUtil.genMetaDataId());
        operation.setKey(opEnum.getOperationKey());
        operation.setOperationType(opEnum.getOperationType());
        operation.setName(opEnum.getName());
        operation.setParameter(parameter);
        setOperation(operation);
    }

    /**
     * 设置操作插件
     *
     * @param opKey  操作Key
     * @param plugin 插件
     */
    public void setOperationPlugin(String opKey, Plugin plugin) {
        // Replaces the plugin list of the first operation with this key; with no match nothing
        // happens, so the operation must be added first.
        List<Operation> operations = rootEntity.getOperations();
        for (Operation op : operations) {
            if (Objects.equals(op.getKey(), opKey)) {
                op.getPlugins().clear();
                op.getPlugins().add(plugin);
                break;
            }
        }
    }

    public void setOperationImportParameter(String opKey, Plugin plugin) {
        List<Operation> operations = rootEntity.getOperations();
        for (Operation op : operations) {
            if (Objects.equals(op.getKey(), opKey)) {
                ImportParameter importParameter = new ImportParameter();
                // A one-entry JSON plugin list, with the plugin's description and class name
                // inserted through positional format arguments.
                String text = "[{\"FPK\":\"\",\"Type\":0,\"Description\":\"%1$s\",\"RowKey\":0,\"ClassName\":\"%2$s\",\"DisplayName\":\"\",\"Enabled\":true,\"BizAppId\":\"\",\"Inherit\":false}]";
                importParameter.setPlugins(String.format(text, plugin.getDescription(), plugin.getClassName()));
                // Replaces any parameter set earlier, such as one passed to addOperation.
                op.setParameter(importParameter);
                break;
            }
        }
    }

    /**
     * 设置操作
     *
     * @param operation 操作
     */
    private void setOperation(Operation operation) {
        List<Operation> operations = rootEntity.getOperations();
        boolean exist = false;
        // A matching key replaces the entry in place and inherits its id and parent, so references
        // to the old operation stay valid; otherwise the operation is appended.
        for (int i = 0; i < operations.size(); i++) {
            Operation op = operations.get(i);
            if (Objects.equals(op.getKey(), operation.getKey())) {
                operation.setId(op.getId());
                operation.setParentId(op.getParentId());
                operations.set(i, operation);
                exist = true;
                break;
            }
        }
        if (!exist) {
            operations.add(operation);
        }
    }

    /**
     * 添加插件
     *
     * @param plugin 插件
     */
    public void addFormPlugin(Plugin plugin) {
        // Appended on every call, so adding the same plugin twice registers it twice.
        List<Plugin> plugins = formMeta.getRootAp().getPlugins();
        plugins.add(plugin);
    }

    /**
     * 列表的插件
     *
     * @param plugin 插件
     */
    public void addListPlugin(Plugin plugin) {
        // Requires listMeta, which only initListContainerAp sets.
        List<Plugin> plugins = listMeta.getRootAp().getPlugins();
        plugins.add(plugin);
    }

    /**
     * 重建元数据索引
     */
    public void createIndex() {
        // Refreshes both entity and form indexes; resetMetaTable calls this after pruning fields.
        this.entityMeta.createIndex(true);
        this.formMeta.createIndex(true);
    }

    /**
     * 获取字段
     *
     * @param fieldkey 字段Key
     */
    public Field<?> getField(String fieldkey) {
        String field;
        // 取点号之前的字段key
        if (fieldkey.contains(".")) {
            field = fieldkey.substring(0, fieldkey.indexOf("."));
        } else {
            field = fieldkey;
        }
        return entityMeta.getFieldByKey(field);
    }

    /**
     * ListMeta根据ID获取元素
     *
     * @param id ControlAp的id
     * @return 元素
     */
    public ControlAp<?> getListMetaItemById(String id) {
        // The index is rebuilt on each call so that controls added since the last lookup can be
        // found.
        this.listMeta.createIndex();
        return this.listMeta.getItem(id);
    }

    /**
     * 保存
     *
     * @return null
     */
    public Map<String, Object> save(DataBaseType dataBaseType) {
        // The form's entity id is realigned with its own id and the entity is bound before the
        // design content is built.
        this.formMeta.setEntityId(this.formMeta.getId());
        this.formMeta.bindEntityMetadata(this.entityMeta);

        if (ifNewPage) {
            // Only new pages are validated; a blank message means name and number passed.
            StringBuilder errorMsg = PageBuilder.validateNameAndNumber(number, displayName, false);
            if (StringUtils.isNotBlank(errorMsg.toString())) {
                throw new KDBizException(errorMsg.toString());
            }
        }
        // 填充数据
        saveBefore(dataBaseType);
        // saveBefore has already run before this transaction opens, so the table changes it makes
        // are not part of the rollback.
        try (TXHandle tx = TX.required(MDL_DEVPORTALUTIL_BUILDNEWPAGE)) {
            try {
                // Design content is built for the zh_CN locale before handing it to the designer
                // save.
                Map<String, Object> content = this.formMeta.buildDesignMeta("zh_CN");
                Map<String, Object> result;
                // 保存
                result = new DesignerData().save(content);
                // The relation record is saved before the result is checked; a failed result
                // throws inside the transaction, so both are rolled back.
                updateUnitRelForm();
                // 分析结果
                analyseSaveResult(content, result);
            } catch (Exception e) {
                // Any exception is logged, the transaction is marked for rollback, and it is
                // rethrown as a KDBizException carrying the stack trace text.
                LogFactory.getLog(MetaDesigner.class).error("meta designer save", e);
                tx.markRollback();
                throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        // Index creation runs only after the transaction closed without an exception.
        saveAfter(dataBaseType);
        // Always returns null; failure is reported only through exceptions.
        return null;
    }

    /**
     * 保存之前
     *
     * @param dataBaseType 数据库类型
     */
    private void saveBefore(DataBaseType dataBaseType) {
        // Only the ClickHouse database type builds table definitions here; other types skip this
        // step.
        if (DataBaseType.FAF_CK.eq(dataBaseType)) {
            ClickHouseSQLBuilder sqlBuilder = new ClickHouseSQLBuilder(dbRoute, number);
            // System fields come first, then the column properties in list order.
            for (Field<?> sysField : sysFields) {
                sqlBuilder.getColums().add(sysField);
            }

            for (ColumnProp prop : props) {
                sqlBuilder.getColums().add(prop.createField());
                if (prop instanceof DimensionProp) {
                    // 期间维度放在主键和排序的第一列，并作为分区
                    if (((DimensionProp) prop).isPeriod()) {
                        // A period dimension goes to the front of the primary key and order, and
                        // also becomes the partition. Example: dimensions A, P (period), B give
                        // key and order [P, A, B] and partition [P]; with two period dimensions,
                        // the later one ends up first.
                        sqlBuilder.getPrimaryKey().add(0, prop.getFieldName());
                        sqlBuilder.getOrderBy().add(0,prop.getFieldName());
                        sqlBuilder.getPartitionBy().add(prop.getFieldName());
                    } else {
                        sqlBuilder.getPrimaryKey().add(prop.getFieldName());
                        sqlBuilder.getOrderBy().add(prop.getFieldName());
                    }
                } else if (prop instanceof MeasureProp && isSummingMerge()) {
                    // Measures are listed for summing merge only while isSummingMerge is true;
                    // otherwise they remain plain columns.
                    sqlBuilder.getSummingMergeColums().add(prop.getFieldName());
                }
            }
            // The builder's result is kept for isLazyTask.
            isLazyTask = sqlBuilder.createOrAlterTable();
        }
    }

    /**
     * Creates the registered indexes on the default database after a successful save, but only
     * when table t_<number> exists.
     */
    private void saveAfter(DataBaseType dataBaseType) {
        if (DataBaseType.DEFAULT.eq(dataBaseType.getCode())) {
            try {
                String tableName = String.format("t_%s", number);
                if (DB.exitsTable(this.dbRoute, tableName)) {
                    // 根据登记的索引创建
                    Set<Map.Entry<String, String>> entries = createIndexMap.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        // Example: number abc, index "01" with fields a,b gives idx_abc01 on t_abc
                        // (a,b); the check against KSQL_INDEXES skips indexes that already exist,
                        // so a repeated save does not recreate them.
                        String indexName = String.format("idx_%s%s", this.number, entry.getKey());
                        String indexFields = entry.getValue();
                        String createIndexSQL = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%1$s') CREATE INDEX %1$s ON %2$s ( %3$s );",
                                indexName, tableName, indexFields);
                        DB.execute(this.dbRoute, createIndexSQL);
                    }
                }
            } catch (Exception ex) {
                // Failures are only logged, so index problems never fail the save.
                LogFactory.getLog(MetaDesigner.class).error("[faf]designer,createindex", ex);
            }
        }
    }

    /**
     * 登记索引，保存后在默认库中创建
     *
     * @param indexName   索引名称
     * @param indexFields 索引字段
     */
    public void createIndex(String indexName, String... indexFields) {
        // LinkedHashMap keeps registration order; a repeated name replaces the earlier field list.
        // Example: ("01", "a", "b") stores "a,b".
        createIndexMap.put(indexName, String.join(",", indexFields));
    }

    /**
     * Unboxes the flag; it defaults to true.
     */
    public boolean isSummingMerge() {
        return isSummingMerge;
    }

    /**
     * Read by saveBefore, so it must be set before save.
     */
    public void setSummingMerge(Boolean summingMerge) {
        isSummingMerge = summingMerge;
    }

    /**
     * True only when saveBefore ran for ClickHouse and createOrAlterTable returned true.
     */
    public boolean isLazyTask() {
        return isLazyTask;
    }
}
