/*
 * Builds an editable entry grid on a child page whose columns are the dimensions of the parent
 * form's selected "index", and fills, restricts and copies its rows. Dimension DTOs are loaded
 * once from the parent model, from the serialized "dimensionids_tag" ids when present or else from
 * the index id, and cached in the dimensions field that every hook reads. initialize registers one
 * runtime edit control per dimension, getEntityType adds a matching property per dimension to a
 * cloned entity type, and afterCreateNewData sends the column layout to the client and then loads
 * rows from the parent's JSON "dimensiondetail_tag". Field numbers tie these together, since each
 * property name, control key and grid dataIndex is the dimension's field number. Basedata lookups
 * are narrowed in beforeF7Select, and the toolbar's "copy" item duplicates selected rows.
 */
package kd.macc.faf.budget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.macc.faf.budget.dto.AgentIBRelationShipDTO;
import kd.macc.faf.budget.dto.AgentIndexBudgetDTO;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.helper.FAFDimensionHelper;

/**
 * Registered as the F7 listener of every basedata column it creates, and as an upload listener of
 * the toolbar, so both kinds of events arrive here.
 */
public class BudgetChildFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UploadListener {

    private static final Log LOG = LogFactory.getLog(BudgetChildFormPlugin.class);

    /**
     * Key of the dynamic entry, used for the entity property, the grid control, the runtime
     * controls and all row operations.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Lazily filled by getAllDimensionDTOs and shared by every hook of this plugin instance; an
     * empty result is not kept, so a later call queries the parent again.
     */
    private List<AgentIndexBudgetDTO> dimensions;

    //添加监听
    @Override
    public void registerListener(EventObject e) {
        // The same toolbar key receives both item clicks and upload events.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});

        Toolbar toolbar = getControl("advcontoolbarap");
        toolbar.addUploadListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        try {
            // Only the "copy" item is handled; other item keys fall through, and any failure is
            // rethrown through PluginExceptionHelper.
            if ("copy".equals(itemKey)) {
                this.copyRelationMappingRows();
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void initialize() {
        try {
            // Runs before the data model is created, so the runtime controls for the dimension
            // columns are registered before any row is built or bound.
            initRunTimeColumnMeta();
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        try {
            buildColumnUI();//1、根据上游模型，循环构建列
            fillingColumnDataByParentInitialize();//2、回填模型数据
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        try {
            // When the parent page is shown in VIEW status, the grid is disabled and the toolbar
            // hidden, which also removes the copy action.
            if (OperationStatus.VIEW.equals(this.getView().getParentView().getFormShowParameter().getStatus())) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advcontoolbarap"});
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // With no dimensions the event is left untouched, so the form keeps its original
            // entity type.
            List<AgentIndexBudgetDTO> dimensions = getAllDimensionDTOs();
            if (CollectionUtils.isEmpty(dimensions)) return;
            // 克隆单据实体类，备用
            MainEntityType originalEntityType = e.getOriginalEntityType();
            // The dimension properties are added to this clone, which is then handed back through
            // setNewEntityType.
            MainEntityType newEntityType = (MainEntityType) originalEntityType.clone();

            // 获取单据分录实体类，备用
            final EntryProp entry = (EntryProp) newEntityType.getProperty(ENTRY_ENTITY);
            final DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();
            // Each dimension adds one property named by its field number: PERIOD, DATABASE and
            // ASSISTANTDATA become basedata, OTHER text, DENUMS combo and DATE time; any other
            // type throws.
            for (AgentIndexBudgetDTO dimension : dimensions) {
                String fieldNumber = dimension.getFieldNumber();
                FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(dimension.getType());
                String entityId = dimension.getBaseDataSourceNumber();
                // 根据维度参数，给分录实体添加字段字段
                switch (type) {
                    case PERIOD:
                    case DATABASE:
                    case ASSISTANTDATA: {
                        final BasedataProp newBaseDataProperty = new BasedataProp();
                        newBaseDataProperty.setName(fieldNumber);
                        newBaseDataProperty.setBaseEntityId(entityId);
                        newBaseDataProperty.setDisplayName(new LocaleString(dimension.getName()));
                        newBaseDataProperty.setComplexType(EntityMetadataCache.getDataEntityType(entityId));

                        final PKFieldProp refIdProp;
                        // The referenced entity's primary key type picks the id column: String
                        // keys get a VarcharProp and any other type a LongProp, named field number
                        // plus "_id", e.g. "dept" gives "dept_id".
                        final Class<?> propertyType = EntityMetadataCache.getDataEntityType(entityId).getPrimaryKey().getPropertyType();

                        if (String.class.isAssignableFrom(propertyType)) {
                            refIdProp = new VarcharProp();
                        } else {
                            refIdProp = new LongProp();
                        }
                        refIdProp.setName(fieldNumber + "_id");
                        newBaseDataProperty.setRefIdProp(refIdProp);
                        newBaseDataProperty.setRefIdPropName(refIdProp.getName());

                        // Both the basedata property and its id property go on the entry type, so
                        // the entry stores the id and can also load the referenced object.
                        entryType.addProperty(newBaseDataProperty);
                        entryType.addProperty(refIdProp);
                        break;
                    }
                    case OTHER: {
                        final TextProp newTextProperty = new TextProp();
                        newTextProperty.setName(fieldNumber);
                        newTextProperty.setDisplayName(new LocaleString(dimension.getName()));

                        entryType.addProperty(newTextProperty);
                        break;
                    }
                    case DENUMS: {
                        final ComboProp newComboProperty = new ComboProp();
                        newComboProperty.setName(fieldNumber);
                        newComboProperty.setDisplayName(new LocaleString(dimension.getName()));

                        // 下拉选项
                        List<ValueMapItem> comboItems = dimension.getEnumMap().entrySet().stream().map(dy -> new ValueMapItem(null, dy.getKey(), new LocaleString(dy.getValue()))).collect(Collectors.toList());
                        newComboProperty.setComboItems(comboItems);

                        entryType.addProperty(newComboProperty);
                        break;
                    }
                    case DATE: {
                        final TimeProp newTimeProp = new TimeProp();
                        newTimeProp.setName(fieldNumber);
                        newTimeProp.setDisplayName(new LocaleString(dimension.getName()));
                        entryType.addProperty(newTimeProp);
                        break;
                    }
                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型。", "BudgetChildFormPlugin_1", "macc-faf-formplugin", new Object[0]));
                }
                // 创建实体索引
                newEntityType.createPropIndexsNoCache();
                // The property index is rebuilt and the new type set after every dimension, so the
                // last pass leaves a type holding all added properties.
                e.setNewEntityType(newEntityType);
            }
        } catch (Exception exception) {
            // Any failure is reported as a KDBizException carrying the cause's message when there
            // is one, otherwise the exception's own message.
            throw new KDBizException(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        try {
            // Only basedata edits built in buildRunTimeFieldMeta register this listener, so the
            // property is expected to be a BasedataProp.
            final BasedataProp prop = (BasedataProp) beforeF7SelectEvent.getProperty();
            final String baseEntityId = prop.getBaseEntityId();
            BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
            String key = source.getKey();
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The edit's key was set to the dimension's field number, which is how the clicked
            // column is matched to its DTO; the first match wins.
            final AgentIndexBudgetDTO dimensionDTO = getAllDimensionDTOs().stream()
                    .filter(dto -> key.equals(dto.getFieldNumber())).findFirst().orElse(null);
            if (dimensionDTO == null) {
                throw new KDBizException("dimension number " + key + " not exist");
            }
            // Assistant data lists are limited to the group given by the dimension's assistant
            // data type id.
            if ("bos_assistantdata_detail".equals(baseEntityId)) {
                Long groupId = dimensionDTO.getAssistantDataTypeId();
                ListFilterParameter listFilter = param.getListFilterParameter();
                listFilter.setFilter(new QFilter("group", "=", groupId));
            } else {
                // Any other basedata reads the dimension record by pkId to learn its source
                // system, type field, group and source entity.
                QFilter idFilter = new QFilter("id", "=", dimensionDTO.getPkId());
                DynamicObject dimension = QueryServiceHelper.queryOne("pa_dimension",
                        "id,dimensionsource.number,typefield,group,systemsource",
                        new QFilter[]{idFilter});
                final ImportSystemSourceTypeEnum systemSourceTypeEnum =
                        ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));

                QFilter filter = null;
                // BCM and EPM dimensions are limited to the model and dimension of the first
                // mapping found; with no mapping the list keeps no extra filter.
                switch (systemSourceTypeEnum) {
                    case BCM:
                    case EPM:
                        final DynamicObjectCollection dimensionMappings =
                                FAFDimensionHelper.queryDimensionMappingByDimensionIds(
                                Collections.singletonList(dimension.getLong("id")), systemSourceTypeEnum);
                        if (!CollectionUtils.isEmpty(dimensionMappings)) {
                            filter =
                                    new QFilter("model.id", "=", dimensionMappings.get(0).getLong("immodel")).and(
                                            new QFilter("dimension", "=", dimensionMappings.get(0).getLong("imdimension")));
                            // 排除存储类型为3的成员
                            if (ImportSystemSourceTypeEnum.BCM == systemSourceTypeEnum) {
                                // For BCM, members whose storage type is "3" are left out of the
                                // list.
                                filter.and(new QFilter("storagetype", "!=", "3"));
                            }
                            if ("epm_audittrialmembertree".equals(dimension.getString("dimensionsource.number"))) {
                                // For this EPM member tree source the list is switched to
                                // click-by-filter mode.
                                param.setF7ClickByFilter(true);
                            }
                        }
                        break;
                    case NEW:
                        final String typeField = dimension.getString("typefield");
                        final long group = dimension.getLong("group");
                        // A filter is built only when a type field is set and the group is
                        // positive; e.g. typefield "group" with group 100 filters the list to
                        // group = 100.
                        if (StringUtils.isNotBlank(typeField)
                            && group > 0L) {
                            // 维度类型下拉的参数设置
                            filter = new QFilter(typeField, "=", group);
                            // 当维度类型是树型的时候，添加树过滤
                            final String dimensionSourceNumber =
                                    dimension.getString("dimensionsource.number");
                            // When the type field on the source entity is a GroupProp, the tree
                            // panel is also narrowed to the node whose id is the group.
                            if (EntityMetadataCache.getDataEntityType(dimensionSourceNumber)
                                                   .getProperty(typeField) instanceof GroupProp) {
                                TreeFilterParameter treeFilterParameter =
                                        new TreeFilterParameter(new QFilter("id", "=", group));
                                param.setTreeFilterParameter(treeFilterParameter);
                            }
                        }
                        break;
                    default:
                        break;
                }
                ListFilterParameter listFilter = param.getListFilterParameter();
                // A null filter leaves the list's filter parameter as it was.
                if (filter != null) {
                    listFilter.setFilter(filter);
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    //拷贝行
    private void copyRelationMappingRows() {
        EntryGrid control = getControl("entryentity");
        int[] selectedRows = control.getEntryState().getSelectedRows();

        // With no selected rows a tip is shown and nothing is copied.
        if (selectedRows.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的行数据。",
                    "BudgetChildFormPlugin_2",
                    "macc-faf-formplugin",
                    new Object[0]));
            return;
        }

        IDataModel model = getModel();
        // Rows are created and filled between beginInit and endInit, and the grid is refreshed
        // once by updateView at the end.
        model.beginInit();
        // createRows[i] receives a copy of selectedRows[i]; e.g. selected rows {0, 2} with created
        // rows {3, 4} make row 3 a copy of row 0 and row 4 a copy of row 2.
        int[] createRows = getModel().batchCreateNewEntryRow(ENTRY_ENTITY, selectedRows.length);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        // All entry rows share one type, so the first row's property list serves every copy; it
        // includes the dynamic dimension properties added in getEntityType.
        DataEntityPropertyCollection properties = entryEntity.get(0).getDynamicObjectType().getProperties();
        for (int i = 0; i < selectedRows.length; i++) {
            DynamicObject selectObj = entryEntity.get(selectedRows[i]);
            DynamicObject newObj = entryEntity.get(createRows[i]);
            for (IDataEntityProperty property : properties) {
                // The sequence number is not copied, so each new row keeps the one it was created
                // with.
                if ("seq".equals(property.getName())) {
                    continue;
                }
                // setValueFast writes each raw value, including basedata objects and their id
                // columns, straight onto the new row.
                property.setValueFast(newObj, property.getValue(selectObj));
            }
        }
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    //创建列
    private void buildColumnUI() {
        List<AgentIndexBudgetDTO> dimensions = getAllDimensionDTOs();
        // The map sent to the client holds the "rk" and "fseq" entries plus the column list, with
        // the "#" sequence column first and then one column per dimension in DTO order.
        Map<String, Object> entryEntityMap = new HashMap<>(8);
        entryEntityMap.put("rk", "rk");
        entryEntityMap.put("fseq", "fseq");

        List<Map<String, Object>> list = new ArrayList<>(8);
        list.add(genRKColumn());

        if (!dimensions.isEmpty()) {
            for (AgentIndexBudgetDTO dimension : dimensions) {
                String fieldNumber = dimension.getFieldNumber();
                // genEditorByDimensionType handles only DATABASE, ASSISTANTDATA, OTHER and DENUMS;
                // any other dimension type throws here.
                FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(dimension.getType());
                String name = dimension.getName();
                Map<String, Object> cssMap = genColumn(fieldNumber, name, genEditorByDimensionType(type));
                list.add(cssMap);
            }
        }
        entryEntityMap.put("columns", list);
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // The createGridColumns call is queued on the entry grid through the client view proxy
        // with the column map as its single argument.
        clientViewProxy.preInvokeControlMethod(ENTRY_ENTITY, "createGridColumns", new Object[]{entryEntityMap});
    }

    /**
     * 初始化运行时元数据对象
     */
    private void initRunTimeColumnMeta() {
        /* 获取维度信息 */
        List<AgentIndexBudgetDTO> agentIndexBudgetDTOS = getAllDimensionDTOs();
        if (CollectionUtils.isEmpty(agentIndexBudgetDTOS)) {
            return;
        }
        // One runtime control per dimension, built in DTO order; buildRunTimeFieldMeta throws for
        // any type other than DATABASE, ASSISTANTDATA, OTHER and DENUMS, which aborts the whole
        // initialize.
        List<Control> controlList = new ArrayList<>(agentIndexBudgetDTOS.size());
        for (AgentIndexBudgetDTO agentIndexBudgetDTO : agentIndexBudgetDTOS) {
            controlList.add(buildRunTimeFieldMeta(agentIndexBudgetDTO));
        }
        if (!controlList.isEmpty()) {
            // 将创建的分录控件数组，添加到视图控件索引中
            getView().createControlIndex(controlList);
        }
    }

    private Control buildRunTimeFieldMeta(AgentIndexBudgetDTO agentIndexBudgetDTO) {
        // 数据表格控件
        Container entryContainer = this.getControl(ENTRY_ENTITY);

        MainEntityType mainType = this.getModel().getDataEntityType();
        // 读取表单元数据 附属类型数据 + 附属类型 + 表单ID
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        // 通过ID 数据对象实体元数据ID 全局ID 附属类型数据 + 表单元数据ID
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        // 实体字段
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(agentIndexBudgetDTO.getType());
        switch (type) {
            case DATABASE:
            case ASSISTANTDATA: {
                BasedataField basedataField = new BasedataField();
                // The field gets a fresh short id, while the field appearance uses the dimension's
                // pkId as both its id and field id.
                basedataField.setId(Uuid8.generateShortUuid());
                basedataField.setKey(agentIndexBudgetDTO.getFieldNumber());
                basedataField.setName(new LocaleString(agentIndexBudgetDTO.getName()));
                basedataField.setBaseEntityId(agentIndexBudgetDTO.getBaseDataSourceNumber());
                // 必填
                basedataField.setMustInput(false);
                basedataField.setDisplayProp("name");
                basedataField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(basedataField);

                entryFieldAp.setId(agentIndexBudgetDTO.getPkId().toString());
                entryFieldAp.setFieldId(agentIndexBudgetDTO.getPkId().toString());
                entryFieldAp.setKey(agentIndexBudgetDTO.getFieldNumber());
                entryFieldAp.setName(new LocaleString(agentIndexBudgetDTO.getName()));
                entryFieldAp.setField(basedataField);
                entryFieldAp.setWidth(new LocaleString("100px"));
                entryFieldAp.setQuickAddNew(false);

                // The edit's key and field key are set to the field number, which beforeF7Select
                // relies on to find the dimension, and this plugin is attached as its F7 listener.
                BasedataEdit bsEdit = (BasedataEdit) entryFieldAp.buildRuntimeControl();
                bsEdit.setKey(agentIndexBudgetDTO.getFieldNumber());
                bsEdit.setFieldKey(agentIndexBudgetDTO.getFieldNumber());

                bsEdit.setModel(this.getModel());
                bsEdit.setView(this.getView());
                bsEdit.setEntryKey(ENTRY_ENTITY);
                // Only one value may be picked per cell, and batch fill and batch change events
                // are turned off for this column.
                bsEdit.setF7MultipleSelect(false);
                bsEdit.addBeforeF7SelectListener(this);
                // 单据体批量填充
                bsEdit.setF7BatchFill(false);
                // 关闭批量触发值改变
                bsEdit.setBatchFirePropChanged(false);

                entryContainer.getItems().add(bsEdit);
                return bsEdit;
            }
            case OTHER: {
                TextField textField = new TextField();
                textField.setId(Uuid8.generateShortUuid());
                textField.setKey(agentIndexBudgetDTO.getFieldNumber());
                textField.setName(new LocaleString(agentIndexBudgetDTO.getName()));
                textField.setMustInput(false);
                textField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(textField);

                entryFieldAp.setId(agentIndexBudgetDTO.getPkId().toString());
                entryFieldAp.setFieldId(agentIndexBudgetDTO.getPkId().toString());
                entryFieldAp.setKey(agentIndexBudgetDTO.getFieldNumber());
                entryFieldAp.setName(new LocaleString(agentIndexBudgetDTO.getName()));
                entryFieldAp.setField(textField);
                entryFieldAp.setWidth(new LocaleString("100px"));

                // Text edits get their key from the appearance built above; only the field key,
                // model, view and entry are set here.
                TextEdit textEdit = (TextEdit) entryFieldAp.buildRuntimeControl();
                textEdit.setFieldKey(agentIndexBudgetDTO.getFieldNumber());

                textEdit.setModel(this.getModel());
                textEdit.setView(this.getView());
                textEdit.setEntryKey(ENTRY_ENTITY);
                entryContainer.getItems().add(textEdit);
                return textEdit;
            }
            case DENUMS: {
                ComboField comboField = new ComboField();

                comboField.setId(Uuid8.generateShortUuid());
                comboField.setKey(agentIndexBudgetDTO.getFieldNumber());
                comboField.setName(new LocaleString(agentIndexBudgetDTO.getName()));
                comboField.setMustInput(false);
                comboField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(comboField);

                entryFieldAp.setId(agentIndexBudgetDTO.getPkId().toString());
                entryFieldAp.setFieldId(agentIndexBudgetDTO.getPkId().toString());
                entryFieldAp.setKey(agentIndexBudgetDTO.getFieldNumber());
                entryFieldAp.setName(new LocaleString(agentIndexBudgetDTO.getName()));
                entryFieldAp.setField(comboField);
                entryFieldAp.setWidth(new LocaleString("100px"));

                ComboEdit comboEdit = (ComboEdit) entryFieldAp.buildRuntimeControl();
                comboEdit.setFieldKey(agentIndexBudgetDTO.getFieldNumber());

                comboEdit.setModel(this.getModel());
                comboEdit.setView(this.getView());
                comboEdit.setEntryKey(ENTRY_ENTITY);

                // 下拉选项
                List<ComboItem> comboItemsEdit = agentIndexBudgetDTO.getEnumMap().entrySet().stream().map(dy -> new ComboItem(new LocaleString(dy.getValue()), dy.getKey())).collect(Collectors.toList());
                comboEdit.setComboItems(comboItemsEdit);

                entryContainer.getItems().add(comboEdit);
                return comboEdit;
            }
            default:
                throw new KDBizException(ResManager.loadKDString("不支持的维度类型。", "BudgetChildFormPlugin_1", "macc-faf-formplugin", new Object[0]));
        }
    }

    //初始化完成后回填值
    private void fillingColumnDataByParentInitialize() {
        IDataModel parentModel = getParentModel();
        if (parentModel == null) {
            return;
        }
        // 父页面设置
        final String dimensiondetail = (String) parentModel.getValue("dimensiondetail_tag");
        if (StringUtils.isEmpty(dimensiondetail)) {
            return;
        }
        List<Map<String, Object>> maps = (List<Map<String, Object>>) SerializationUtils.fromJsonString(dimensiondetail, List.class);
        if (CollectionUtils.isEmpty(maps)) {
            return;
        }

        // 将字符串数据转为DTO
        AgentIBRelationShipDTO agentIBRelationShipDTO = transferTag2MappingDTO(maps);
        int rowCount = agentIBRelationShipDTO.getRowCount();
        if (rowCount == 0) {
            return;
        }
        // 填充列数据
        fillingColumnData(agentIBRelationShipDTO);
    }

    private AgentIBRelationShipDTO transferTag2MappingDTO(List<Map<String, Object>> maps) {
        AgentIBRelationShipDTO dto = new AgentIBRelationShipDTO();
        dto.setRowCount(maps.size());
        dto.setDimensions(getAllDimensionDTOs());
        dto.setDimensionsValue(maps);
        return dto;
    }

    private void fillingColumnData(AgentIBRelationShipDTO agentIBRelationShipDTO) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Existing rows are deleted first, so the parent's data replaces the entry rather than
        // being added to it.
        model.deleteEntryData(ENTRY_ENTITY);
        model.beginInit();
        // Values are read in the order of the dimension numbers; a key missing from a row map
        // yields null, e.g. numbers [dept, proj] and row {dept=10} give [10, null].
        String[] allDimNumbers = agentIBRelationShipDTO.getAllDimNumbers();
        TableValueSetter tableValueSetter = new TableValueSetter(allDimNumbers);
        List<Map<String, Object>> dimensionsValue = agentIBRelationShipDTO.getDimensionsValue();
        for (int i = 0; i < agentIBRelationShipDTO.getRowCount(); i++) {
            Map<String, Object> objectMap = dimensionsValue.get(i);
            Object[] dimArr = new Object[allDimNumbers.length];
            for (int j = 0; j < allDimNumbers.length; j++) {
                dimArr[j] = objectMap.get(allDimNumbers[j]);
            }
            tableValueSetter.addRow(dimArr);
        }
        // All rows are created in one batch from the collected value table before endInit and the
        // view refresh.
        model.batchCreateNewEntryRow(ENTRY_ENTITY, tableValueSetter);
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    //获取全部维度
    private List<AgentIndexBudgetDTO> getAllDimensionDTOs() {
        // A non-empty cached list is returned as is; otherwise the parent is queried and the
        // result stored.
        if (!CollectionUtils.isEmpty(dimensions)) {
            return dimensions;
        }
        dimensions = getSourceDimensions();
        return dimensions;
    }

    //从父页面的指标获取维度
    private List<AgentIndexBudgetDTO> getSourceDimensions() {
        IDataModel parentModel = getParentModel();
        // Without a parent model or a selected index an empty list is returned.
        if (parentModel == null || Objects.isNull(parentModel.getValue("index"))) {
            return new ArrayList<>(8);
        }
        try {
            // If reading the parent's data entity throws, the parent is treated as unavailable and
            // an empty list is returned.
            parentModel.getDataEntity();
        } catch (Exception ignoreException) {
            return new ArrayList<>(8);
        }
        DynamicObject index = (DynamicObject) parentModel.getValue("index");
        Object dimensionids_tag = parentModel.getValue("dimensionids_tag");
        // A non-empty "dimensionids_tag" JSON set limits the dimensions to those ids; otherwise
        // every dimension of the selected index is loaded by its id.
        if (Objects.nonNull(dimensionids_tag)) {
            String dimension = (String) dimensionids_tag;
            if (StringUtils.isNotEmpty(dimension)) {
                Set<Long> dimensionids = (Set<Long>) SerializationUtils.fromJsonString(dimension, Set.class);
                return AgentIndexBudgetHelper.getDimensionInfoByIds(dimensionids);
            }
        }
        return AgentIndexBudgetHelper.getDimensionList(index.getLong("id"));
    }

    //获取父视图模型数据
    private IDataModel getParentModel() {
        IFormView parentView = this.getParentView();
        // Returns null when this page has no parent view, which the callers treat as having no
        // dimensions or no rows.
        return parentView != null ? parentView.getModel() : null;
    }

    //获取父类视图
    private IFormView getParentView() {
        return this.getView().getParentView();
    }

    //根据维度类型匹配模板
    private Map<String, Object> genEditorByDimensionType(FAFDimensionTypeEnum type) {
        // Builds the client editor description placed in each dimension column; the keys and
        // values are passed unchanged to the grid's createGridColumns call.
        Map<String, Object> editor;
        switch (type) {
            case DATABASE:
            case ASSISTANTDATA: {
                editor = new HashMap<>(8);
                editor.put("con", "()");
                editor.put("dsp", "name,number");
                editor.put("dst", 0);
                editor.put("ep", 0);
                editor.put("mi", Boolean.FALSE);
                editor.put("type", "basedata");
                editor.put("qan", false);
                break;
            }
            case OTHER: {
                editor = new HashMap<>(8);
                editor.put("mi", Boolean.FALSE);
                editor.put("type", "text");
                editor.put("eb", Boolean.TRUE);
                editor.put("showEditButton", Boolean.FALSE);
                editor.put("isshowtooltip", Boolean.TRUE);
                break;
            }
            case DENUMS: {
                editor = new HashMap<>(8);
                editor.put("mi", Boolean.FALSE);
                editor.put("eb", Boolean.TRUE);
                editor.put("st", new ArrayList<String>(4));
                editor.put("type", "combo");
                editor.put("sd", Boolean.FALSE);
                editor.put("vas", "underline");
                break;
            }
            default:
                throw new KDBizException(ResManager.loadKDString("不支持的维度类型。", "BudgetChildFormPlugin_1", "macc-faf-formplugin", new Object[0]));
        }
        return editor;
    }

    //构建#号列表头
    public Map<String, Object> genRKColumn() {
        // Always the first column in the list built by buildColumnUI, bound to the row's sequence
        // number.
        Map<String, Object> map = new HashMap<>(8);
        map.put("dataIndex", "seq");
        map.put("header", new LocaleString("#"));
        map.put("visible", Boolean.TRUE);
        map.put("filter", Boolean.FALSE);
        map.put("sort", Boolean.FALSE);
        map.put("width", 50);

        return map;
    }

    //根据字段、标题、列编辑器生成表头
    public Map<String, Object> genColumn(String key, String name, Map<String, Object> editor) {
        // The dataIndex is the field number, which must equal the property name added in
        // getEntityType so the grid column binds to the entry values; every dimension column is
        // 150px wide, filterable and not sortable.
        Map<String, Object> map = new HashMap<>(8);
        map.put("dataIndex", key);
        map.put("filter", Boolean.TRUE);
        map.put("l", 0);
        map.put("vi", 63);
        map.put("sort", Boolean.FALSE);
        map.put("w", new LocaleString(150 + "px"));
        map.put("header", new LocaleString(name));
        map.put("editor", editor);
        return map;
    }


}
